/*
 * Checks GUID parsing, conversion and validation, and SystemInfo decoding. A GUID is built from
 * GUID_SIZE device bytes, with or without byte swapping, and turns back into bytes, a braced
 * string or three int arrays. Erased and repeated-byte GUIDs must be recognised. SystemInfo
 * decodes a 15-byte block into ids and friendly revision strings and encodes it back unchanged.
 */
package com.garnelix.harmony.common.device.services.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GUIDTest
{
    @Test
    void parsesDeviceBytesInBothByteOrders()
    {
        // Byte i holds i, so the string shows each position directly; swapping reverses the first
        // four bytes and each of the next two pairs, giving 03020100-0504-0706.
        byte[] bytes = new byte[GUID.GUID_SIZE];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)i;
        }
        GUID plain = new GUID(bytes, false);
        GUID swapped = new GUID(bytes, true);

        // The string holds more than one braced group, because GUID_SIZE exceeds 16 bytes; the
        // second group starts with byte 0x10.
        assertTrue(plain.toString().startsWith("{00010203-0405-0607-0809-0A0B0C0D0E0F}{10111213-"));
        assertTrue(swapped.toString().startsWith("{03020100-0504-0706-0809-0A0B0C0D0E0F}"));
        assertArrayEquals(bytes, plain.getBytes());
        assertArrayEquals(bytes, swapped.getBytes(true));
        assertEquals(plain, new GUID(plain.toString()));
        // A plain 16-byte array is refused, since the constructor needs GUID_SIZE bytes.
        assertThrows(IllegalArgumentException.class, () -> new GUID(new byte[16], false));
    }

    @Test
    void integersReadFromTheEepromAreWrittenBackUnchanged()
    {
        // Three 16-int arrays with distinct value ranges, so any mix-up of arrays or positions
        // would fail the comparisons.
        int[] first = new int[16];
        int[] second = new int[16];
        int[] third = new int[16];
        for (int i = 0; i < 16; i++) {
            first[i] = i + 1;
            second[i] = 0x20 + i;
            third[i] = 0x40 + i;
        }
        int[] first2 = new int[16];
        int[] second2 = new int[16];
        int[] third2 = new int[16];
        GUID.createGUID(first, second, third).toIntegers(first2, second2, third2);

        assertArrayEquals(first, first2);
        assertArrayEquals(second, second2);
        assertArrayEquals(third, third2);
    }

    @Test
    void rejectsErasedAndRepeatedDigitPatterns()
    {
        byte[] erased = new byte[GUID.GUID_SIZE];
        Arrays.fill(erased, (byte)0xFF);
        byte[] repeated = new byte[GUID.GUID_SIZE];
        Arrays.fill(repeated, (byte)0x77);

        // All 0xFF bytes count as erased and as invalid; all zero bytes and a single repeated byte
        // count as invalid, but a repeated byte other than 0xFF is not erased.
        assertTrue(GUID.isErasedGUID(new GUID(erased, true)));
        assertTrue(GUID.isInvalidGUID(new GUID(erased, false)));
        assertTrue(GUID.isInvalidGUID(new GUID(new byte[GUID.GUID_SIZE], true)));
        assertTrue(GUID.isInvalidGUID(new GUID(repeated, true)));
        assertFalse(GUID.isErasedGUID(new GUID(repeated, true)));

        // Changing one byte breaks the repeated pattern, and the GUID becomes valid.
        repeated[47] = 0x78;
        assertFalse(GUID.isInvalidGUID(new GUID(repeated, true)));
    }

    @Test
    void parsesSystemInfoIntoFriendlyRevisions()
    {
        // Two-byte fields read low byte first: 0x6D, 0x04 is vendor 0x046D and 0xC1, 0xC1 is
        // product 0xC1C1.
        byte[] raw = { 0x6D, 0x04, (byte)0xC1, (byte)0xC1, 0x0C, 0x00, 0x02, 0x00, 0x10, 0x00, 0x01, 0x3D, 0x00, 0x12, 0x00 };
        SystemInfo info = new SystemInfo(raw);

        assertEquals(0x046D, info.getUsbVendorId());
        assertEquals(0xC1C1, info.getUsbProductId());
        assertEquals(12, info.getProductType());
        assertEquals("2.16", info.getFriendlyFirmwareRevision());
        assertEquals(0x3D, info.getSkin());
        assertEquals("1.2.0", info.getFriendlyBoardRevision());
        assertEquals("TEST", SystemInfo.getFirmwareTypeAsString(info.getFirmwareType()));
        // the unit factories add the flash chip, which the bytes do not carry
        info.setMemoryManufacturer(0x01);
        info.setMemoryDevice(0x37);
        assertEquals("Board 1.2.0 (0x01:0x37) Production", info.getFriendlyHardwareRevision());
        assertArrayEquals(raw, info.getBytes());
        // Equality must hold between the decoded info and a second decode of its own encoded
        // bytes.
        assertEquals(info, new SystemInfo(info.getBytes()));
    }
}
