/*
 * Holds a 48-byte identifier as text made of three brace-wrapped groups, and converts between that
 * text, a raw byte array and three 16-entry int arrays. Each group holds fields of 4, 2, 2, 2 and
 * 6 bytes separated by dashes. createGUID packs the int arrays into bytes and hands them to the
 * byte constructor, which builds the text through createGUIDFromBytes and three getPartialGUID
 * calls. getBytes parses the text back, and toIntegers splits those bytes into the int arrays. The
 * string m_Guid is the only instance state, so equals, hashCode and the INVALID_GUIDS lookup all
 * compare text exactly.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

import java.io.Serializable;

public class GUID implements Serializable
{

    /**
     * Each array must hold at least 16 entries, or indexing throws ArrayIndexOutOfBoundsException.
     * Only the low 8 bits of each entry are kept, so 0x1C8 and -56 both become byte 0xC8. aSerial1
     * fills bytes 0-15, aSerial2 fills 16-31 and aSerial3 fills 32-47.
     */
    public static GUID createGUID(int aSerial1[], int aSerial2[], int aSerial3[])
    {
        byte guid[] = new byte[48];
        int offset = 0;
        int i = 0;
        do
        {
            if(i >= 16)
                break;
            guid[i + offset] = (byte)(aSerial1[i] & 0xff);
            i++;
        } while(true);
        offset = 16;
        for(i = 0; i < 16; i++)
            guid[i + offset] = (byte)(aSerial2[i] & 0xff);

        offset = 32;
        for(i = 0; i < 16; i++)
            guid[i + offset] = (byte)(aSerial3[i] & 0xff);

        // Passing true sends the first three fields of every group through the reversing ByteUtil
        // call; toIntegers likewise parses with getBytes(true).
        return new GUID(guid, true);
    }

    /**
     * Matching uses exact string equality, so text written in lowercase is not matched by the
     * uppercase patterns below. A null argument returns false, because equals rejects anything
     * that is not a GUID.
     */
    public static boolean isInvalidGUID(GUID guid)
    {
        for(int i = 0; i < INVALID_GUIDS.length; i++)
            if(INVALID_GUIDS[i].equals(guid))
                return true;

        return false;
    }

    public GUID(byte guid[], boolean swap)
    {
        // Only the length is checked, not the byte values; a null array throws
        // NullPointerException here.
        if(guid.length != 48)
        {
            throw new IllegalArgumentException("Invalid GUID");
        } else
        {
            m_Guid = createGUIDFromBytes(guid, swap);
            return;
        }
    }

    /**
     * Each getPartialGUID call consumes 16 bytes and returns the advanced offset, so the three
     * calls cover bytes 0-15, 16-31 and 32-47 in turn without overlapping.
     */
    private String createGUIDFromBytes(byte guid[], boolean swap)
    {
        StringBuffer buf = new StringBuffer();
        int counter = 0;
        counter = getPartialGUID(guid, buf, counter, swap);
        counter = getPartialGUID(guid, buf, counter, swap);
        counter = getPartialGUID(guid, buf, counter, swap);
        return buf.toString();
    }

    /**
     * Writes one brace-wrapped group of 16 bytes starting at counter and returns counter plus 16.
     * isReversed affects only the first three fields, which are handed to
     * getReverseHexStringFromByteArray. The last two fields are always written byte by byte in
     * array order.
     */
    private int getPartialGUID(byte guid[], StringBuffer buf, int counter, boolean isReversed)
    {
        buf.append("{");
        if(isReversed)
        {
            buf.append(ByteUtil.getReverseHexStringFromByteArray(guid, counter, 4));
            counter += 4;
        } else
        {
            for(int i = 0; i < 4; i++)
                buf.append(ByteUtil.getHexFromByte(guid[counter++]));

        }
        buf.append("-");
        if(isReversed)
        {
            buf.append(ByteUtil.getReverseHexStringFromByteArray(guid, counter, 2));
            counter += 2;
        } else
        {
            for(int i = 0; i < 2; i++)
                buf.append(ByteUtil.getHexFromByte(guid[counter++]));

        }
        buf.append("-");
        if(isReversed)
        {
            buf.append(ByteUtil.getReverseHexStringFromByteArray(guid, counter, 2));
            counter += 2;
        } else
        {
            for(int i = 0; i < 2; i++)
                buf.append(ByteUtil.getHexFromByte(guid[counter++]));

        }
        buf.append("-");
        for(int i = 0; i < 2; i++)
            buf.append(ByteUtil.getHexFromByte(guid[counter++]));

        buf.append("-");
        for(int i = 0; i < 6; i++)
            buf.append(ByteUtil.getHexFromByte(guid[counter++]));

        buf.append("}");
        return counter;
    }

    /**
     * Stores the text unchecked; nothing verifies its format or length, so a malformed string
     * makes getBytes throw later.
     */
    public GUID(String aGuid)
    {
        m_Guid = aGuid;
    }

    public byte[] getBytes()
    {
        return getBytes(false);
    }

    /**
     * Strips braces and dashes, then parses two hex digits at a time. counter%16 picks the byte
     * within a group, counter/16 picks the group, and indices remaps the position. With
     * isReversed, counter 17 gives position 1, group 1 and index 2, so the byte lands at
     * result[18]. Fewer than 96 digits leave the tail zero, and more overrun the 48-byte array. An
     * odd digit count makes substring throw, and a non-hex pair throws NumberFormatException.
     */
    public byte[] getBytes(boolean isReversed)
    {
        byte result[] = new byte[48];
        String buffer = m_Guid.replaceAll("\\{", "");
        buffer = buffer.replaceAll("\\}", "");
        buffer = buffer.replaceAll("-", "");
        int indices[] = null;
        // The reversed table reverses bytes 0-3 and swaps 4-5 and 6-7 within every 16-byte group;
        // bytes 8-15 keep their place.
        if(isReversed)
            indices = (new int[] {
                3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 
                10, 11, 12, 13, 14, 15
            });
        else
            indices = (new int[] {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
                10, 11, 12, 13, 14, 15
            });
        int counter = 0;
        for(int i = 0; i < buffer.length(); i += 2)
        {
            String data = buffer.substring(i, i + 2);
            int position = counter % 16;
            int group = counter / 16;
            result[indices[position] + group * 16] = ByteUtil.getByteFromInt(Integer.valueOf(data, 16).intValue());
            counter++;
        }

        return result;
    }

    /**
     * Parses with getBytes(true) and copies groups 0, 1 and 2 into aSerial1, aSerial2 and
     * aSerial3, each of which needs at least 16 entries. Java sign-extends byte to int, so 0xC8
     * arrives as -56; the & 0xff in createGUID turns it back into 0xC8.
     */
    public void toIntegers(int aSerial1[], int aSerial2[], int aSerial3[])
    {
        byte guid[] = getBytes(true);
        int offset = 0;
        int i = 0;
        do
        {
            if(i >= 16)
                break;
            aSerial1[i] = guid[i + offset];
            i++;
        } while(true);
        offset = 16;
        for(i = 0; i < 16; i++)
            aSerial2[i] = guid[i + offset];

        offset = 32;
        for(i = 0; i < 16; i++)
            aSerial3[i] = guid[i + offset];

    }

    public boolean equals(Object obj)
    {
        return (obj instanceof GUID) && m_Guid.equals(((GUID)obj).m_Guid);
    }

    public String toString()
    {
        return m_Guid;
    }

    /**
     * Hashes the same string that equals compares, so equal GUIDs always hash alike.
     */
    public int hashCode()
    {
        return m_Guid.hashCode();
    }

    static final long serialVersionUID = -6163239155380515945L;
    public static final int GUID_SIZE = 48;
    /**
     * Same text as the last entry of INVALID_GUIDS, so isInvalidGUID(INVALID_GUID) returns true.
     */
    public static final GUID INVALID_GUID = new GUID("{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}");
    /**
     * Set in the static block below to the sixteen GUIDs whose hex digits are all one repeated
     * character, 0 through F.
     */
    public static final GUID INVALID_GUIDS[];
    private String m_Guid;

    static 
    {
        INVALID_GUIDS = (new GUID[] {
            new GUID("{00000000-0000-0000-0000-000000000000}{00000000-0000-0000-0000-000000000000}{00000000-0000-0000-0000-000000000000}"), new GUID("{11111111-1111-1111-1111-111111111111}{11111111-1111-1111-1111-111111111111}{11111111-1111-1111-1111-111111111111}"), new GUID("{22222222-2222-2222-2222-222222222222}{22222222-2222-2222-2222-222222222222}{22222222-2222-2222-2222-222222222222}"), new GUID("{33333333-3333-3333-3333-333333333333}{33333333-3333-3333-3333-333333333333}{33333333-3333-3333-3333-333333333333}"), new GUID("{44444444-4444-4444-4444-444444444444}{44444444-4444-4444-4444-444444444444}{44444444-4444-4444-4444-444444444444}"), new GUID("{55555555-5555-5555-5555-555555555555}{55555555-5555-5555-5555-555555555555}{55555555-5555-5555-5555-555555555555}"), new GUID("{66666666-6666-6666-6666-666666666666}{66666666-6666-6666-6666-666666666666}{66666666-6666-6666-6666-666666666666}"), new GUID("{77777777-7777-7777-7777-777777777777}{77777777-7777-7777-7777-777777777777}{77777777-7777-7777-7777-777777777777}"), new GUID("{88888888-8888-8888-8888-888888888888}{88888888-8888-8888-8888-888888888888}{88888888-8888-8888-8888-888888888888}"), new GUID("{99999999-9999-9999-9999-999999999999}{99999999-9999-9999-9999-999999999999}{99999999-9999-9999-9999-999999999999}"), new GUID("{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}"), new GUID("{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}"), new GUID("{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}"), new GUID("{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}"), new GUID("{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}"), new GUID("{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}")
        });
    }
}
