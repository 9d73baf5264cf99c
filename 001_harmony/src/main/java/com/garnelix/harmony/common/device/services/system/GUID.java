/*
 * Represents a 48-byte identifier as text made of three brace-enclosed groups, each split into hex
 * fields of 4, 2, 2, 2 and 6 bytes. Bytes become text through createGUIDFromBytes, which calls
 * getPartialGUID three times, each call consuming 16 bytes. getBytes parses the text back, and
 * createGUID and toIntegers move the same bytes to and from three 16-element int arrays. The
 * reversedBytes flag swaps byte order inside the first three fields of every group in both
 * directions.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

import java.io.Serializable;

public class GUID implements Serializable
{
  static final long serialVersionUID = -6163239155380515945L;
  public static final int GUID_SIZE = 48;
  public static final GUID INVALID_GUID = new GUID("{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}");

  /**
   * Keeps only the low eight bits of each int and needs at least 16 elements per array. The bytes
   * are treated as reversed, matching the getBytes(true) call in toIntegers.
   */
  public static GUID createGUID(int[] serial1, int[] serial2, int[] serial3)
  {
    byte guid[] = new byte[48];
    int offset = 0;
    for (int i = 0; i < 16; ++i)
    {
      guid[i + offset] = (byte) (serial1[i] & 0xff);
    }
    offset = 16;
    for (int i = 0; i < 16; ++i)
    {
      guid[i + offset] = (byte) (serial2[i] & 0xff);
    }
    offset = 32;
    for (int i = 0; i < 16; ++i)
    {
      guid[i + offset] = (byte) (serial3[i] & 0xff);
    }
    return new GUID(guid, true);
  }

  // Three brace-enclosed GUID groups, e.g. "{...}{...}{...}"
  private String m_Guid;

  /**
   * Rejects any length other than 48 with an IllegalArgumentException before formatting.
   */
  public GUID(byte[] bytes, boolean reversedBytes)
  {
    if (bytes.length != GUID_SIZE)
    {
      throw new IllegalArgumentException("Invalid GUID");
    }
    m_Guid = createGUIDFromBytes(bytes, reversedBytes);
  }

  private String createGUIDFromBytes(byte[] bytes, boolean reversedBytes)
  {
    StringBuffer buf = new StringBuffer();

    int counter = 0;
    counter = getPartialGUID(bytes, buf, counter, reversedBytes);
    counter = getPartialGUID(bytes, buf, counter, reversedBytes);
    counter = getPartialGUID(bytes, buf, counter, reversedBytes);

    return buf.toString();
  }

  /**
   * Appends one group for the 16 bytes starting at counter and returns counter advanced by 16, so
   * successive calls chain through the array.
   */
  private int getPartialGUID(byte[] bytes, StringBuffer buf, int counter, boolean reversedBytes)
  {
    buf.append("{");
    // Part 1
    if (reversedBytes)
    {
      buf.append(ByteUtil.getReverseHexStringFromByteArray(bytes, counter, 4));
      counter += 4;
    }
    else
    {
      for (int i = 0; i < 4; ++i)
      {
        buf.append(ByteUtil.getHexFromByte(bytes[counter++]));
      }
    }
    buf.append("-");
    // Part 2
    if (reversedBytes)
    {
      buf.append(ByteUtil.getReverseHexStringFromByteArray(bytes, counter, 2));
      counter += 2;
    }
    else
    {
      for (int i = 0; i < 2; ++i)
      {
        buf.append(ByteUtil.getHexFromByte(bytes[counter++]));
      }
    }
    buf.append("-");
    // Part 3
    if (reversedBytes)
    {
      buf.append(ByteUtil.getReverseHexStringFromByteArray(bytes, counter, 2));
      counter += 2;
    }
    else
    {
      for (int i = 0; i < 2; ++i)
      {
        buf.append(ByteUtil.getHexFromByte(bytes[counter++]));
      }
    }
    buf.append("-");
    // Part 4
    for (int i = 0; i < 2; ++i)
    {
      buf.append(ByteUtil.getHexFromByte(bytes[counter++]));
    }
    buf.append("-");
    // Part 5
    for (int i = 0; i < 6; ++i)
    {
      buf.append(ByteUtil.getHexFromByte(bytes[counter++]));
    }
    buf.append("}");
    return counter;
  }

  /**
   * Stores the text as given, without checking its format.
   */
  public GUID(String guid)
  {
    m_Guid = guid;
  }

  public byte[] getBytes()
  {
    return getBytes(false);
  }

  public byte[] getBytes(boolean reversedBytes)
  {
    byte[] bytes = new byte[48];
    String buffer = m_Guid.replaceAll("\\{", "");
    buffer = buffer.replaceAll("\\}", "");
    buffer = buffer.replaceAll("-", "");
    int[] indices = null;
    if (reversedBytes)
    {
      indices = new int[]
      { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
    }
    else
    {
      indices = new int[]
      { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    }
    int counter = 0;
    // Stripping braces and dashes from a full GUID leaves 96 hex digits, read two at a time.
    // Position selects the byte within a group, and group offsets by 16. With the reversed table,
    // digits 01020304 at the start land as bytes 04 03 02 01.
    for (int i = 0; i < buffer.length(); i += 2)
    {
      String data = buffer.substring(i, i + 2);
      int position = counter % 16;
      int group = counter / 16;
      bytes[indices[position] + group * 16] = ByteUtil.getByteFromInt(Integer.valueOf(data, 16).intValue());
      ++counter;
    }
    return bytes;
  }

  public void toIntegers(int[] serial1, int[] serial2, int[] serial3)
  {

    byte[] guid = getBytes(true);

    int offset = 0;

    for (int i = 0; i < 16; ++i)
    {
      // Byte values above 0x7F become negative ints here, because the byte is sign-extended when
      // widened.
      serial1[i] = guid[i + offset];
    }
    
    offset = 16;
    
    for (int i = 0; i < 16; ++i)
    {
      serial2[i] = guid[i + offset];
    }
    
    offset = 32;
    
    for (int i = 0; i < 16; ++i)
    {
      serial3[i] = guid[i + offset];
    }
  }

  public String toString()
  {
    return m_Guid;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof GUID && m_Guid.equals(((GUID) obj).m_Guid))
    {
      return true;
    }
    return false;
  }

  public int hashCode()
  {
    return m_Guid.hashCode();
  }
}
