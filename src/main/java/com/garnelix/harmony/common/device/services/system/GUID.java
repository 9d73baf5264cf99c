/*
 * Holds a device identifier made of three 16-byte GUIDs, 48 bytes in all, kept only as text: three
 * brace-wrapped groups of hyphenated hex. The byte constructor formats each group through
 * getPartialGUID, optionally taking the first three chunks of each group through the reversing
 * ByteUtil call. The string constructor stores its text as given. createGUID builds the bytes from
 * three int arrays. getBytes parses the text back into 48 bytes, and toIntegers splits the
 * reversed-order bytes into three caller-supplied int arrays. Equality and hashing look only at
 * the text. Sixteen repeated-digit patterns count as invalid, and the all-F one is also the erased
 * value.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a GUID of a device.
 */
public class GUID implements Serializable
{
   static final long serialVersionUID = -6163239155380515945L;

   //Constants
   public static final int GUID_SIZE = 48;//16*3
   /**
    * Declared above the static block, so it is already set when the block adds it: static
    * initializers run in textual order.
    */
   public static final GUID INVALID_GUID = new GUID("{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}");
   /**
    * Lookups go through GUID.equals and hashCode, which compare the exact text. A GUID spelled
    * with lowercase hex would therefore not match these uppercase entries.
    */
   private static final Set INVALID_GUIDS;
   static {
      // Holds sixteen patterns: the all-F value, then each digit 0 to 9 and A to E repeated across
      // all three groups.
      INVALID_GUIDS = new HashSet();
      INVALID_GUIDS.add(INVALID_GUID);
      INVALID_GUIDS.add(new GUID("{00000000-0000-0000-0000-000000000000}{00000000-0000-0000-0000-000000000000}{00000000-0000-0000-0000-000000000000}"));
      INVALID_GUIDS.add(new GUID("{11111111-1111-1111-1111-111111111111}{11111111-1111-1111-1111-111111111111}{11111111-1111-1111-1111-111111111111}"));
      INVALID_GUIDS.add(new GUID("{22222222-2222-2222-2222-222222222222}{22222222-2222-2222-2222-222222222222}{22222222-2222-2222-2222-222222222222}"));
      INVALID_GUIDS.add(new GUID("{33333333-3333-3333-3333-333333333333}{33333333-3333-3333-3333-333333333333}{33333333-3333-3333-3333-333333333333}"));
      INVALID_GUIDS.add(new GUID("{44444444-4444-4444-4444-444444444444}{44444444-4444-4444-4444-444444444444}{44444444-4444-4444-4444-444444444444}"));
      INVALID_GUIDS.add(new GUID("{55555555-5555-5555-5555-555555555555}{55555555-5555-5555-5555-555555555555}{55555555-5555-5555-5555-555555555555}"));
      INVALID_GUIDS.add(new GUID("{66666666-6666-6666-6666-666666666666}{66666666-6666-6666-6666-666666666666}{66666666-6666-6666-6666-666666666666}"));
      INVALID_GUIDS.add(new GUID("{77777777-7777-7777-7777-777777777777}{77777777-7777-7777-7777-777777777777}{77777777-7777-7777-7777-777777777777}"));
      INVALID_GUIDS.add(new GUID("{88888888-8888-8888-8888-888888888888}{88888888-8888-8888-8888-888888888888}{88888888-8888-8888-8888-888888888888}"));
      INVALID_GUIDS.add(new GUID("{99999999-9999-9999-9999-999999999999}{99999999-9999-9999-9999-999999999999}{99999999-9999-9999-9999-999999999999}"));
      INVALID_GUIDS.add(new GUID("{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}"));
      INVALID_GUIDS.add(new GUID("{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}"));
      INVALID_GUIDS.add(new GUID("{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}"));
      INVALID_GUIDS.add(new GUID("{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}"));
      INVALID_GUIDS.add(new GUID("{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}{EEEEEEEE-EEEE-EEEE-EEEE-EEEEEEEEEEEE}"));

   }

   /**
    * Also true for the erased value, since INVALID_GUID is in the set. HashSet.contains(null)
    * returns false, so a null argument is not reported as invalid.
    */
   public static boolean isInvalidGUID(GUID i_Guid)
   {
      return INVALID_GUIDS.contains(i_Guid);
   }

   /**
    * Only the all-F value counts as erased. A null argument gives false, because equals rejects it
    * through the instanceof check.
    */
   public static boolean isErasedGUID(GUID i_Guid)
   {
      return INVALID_GUID.equals(i_Guid);
   }

   /**
    * Creates GUID from ints
    * @param i_First the first 16 ints of GUID
    * @param i_Second the second 16 ints of GUID
    * @param i_Third the third 16 ints of GUID
    * @return created GUID
    */
   public static GUID createGUID(int[] i_First, int[] i_Second, int[] i_Third)
   {
      // Each array must hold at least 16 entries or the loop throws
      // ArrayIndexOutOfBoundsException. Extra entries are ignored, and only the low 8 bits of each
      // int are kept, so 0x1A3 becomes byte 0xA3. The bytes are passed with reverseBytes true, the
      // same layout toIntegers reads back through getBytes(true).
      byte[] guid = new byte[GUID_SIZE];
      int offSet = 0;
      for (int i = 0; i < 16; i++)
         guid[i + offSet] = (byte)(i_First[i] & 0x00FF);
      offSet = 16;
      for (int i = 0; i < 16; i++)
         guid[i + offSet] = (byte)(i_Second[i] & 0x00FF);
      offSet = 32;
      for (int i = 0; i < 16; i++)
         guid[i + offSet] = (byte)(i_Third[i] & 0x00FF);
      return new GUID(guid, true);
   }

   //Instance data
   private String m_Guid;

   /**
    * Constructs GUID from a sequence of 3 GUIDs, stored "up-side down" 
    * @param i_Bytes
    */
   public GUID(byte[] i_Bytes, boolean reverseBytes)
   {
      // Exactly 48 bytes are required; any other length throws IllegalArgumentException, and a
      // null array fails on the length read.
      if (i_Bytes.length != GUID_SIZE)
         throw new IllegalArgumentException("Invalid GUID");
      m_Guid = createGUIDFromBytes(i_Bytes, reverseBytes);
   }

   private String createGUIDFromBytes(byte[] i_Bytes, boolean reverseBytes)
   {
      StringBuffer buf = new StringBuffer();
      int ctr = 0;
      // Each call consumes one 16-byte group and returns the advanced counter, so the next call
      // starts where the last stopped: 0, then 16, then 32, ending at 48.
      ctr = getPartialGUID(i_Bytes, buf, ctr, reverseBytes);
      ctr = getPartialGUID(i_Bytes, buf, ctr, reverseBytes);
      ctr = getPartialGUID(i_Bytes, buf, ctr, reverseBytes);
      return buf.toString();
   }

   /**
    * Appends one group in the 4-2-2-2-6 byte layout, i.e. 8-4-4-4-12 hex digits. Only the first
    * three chunks depend on reverseBytes. The function returns ctr plus 16.
    */
   private int getPartialGUID(byte[] i_Bytes, StringBuffer buf, int ctr, boolean reverseBytes)
   {
      buf.append("{");
      if (reverseBytes) {
         buf.append(ByteUtil.getReverseHexStringFromByteArray(i_Bytes, ctr, 4));
         ctr = ctr + 4;
      } else {
         for (int i = 0; i < 4; i++)
            buf.append(ByteUtil.getHexFromByte(i_Bytes[ctr++]));
      }
      buf.append("-");
      if (reverseBytes) {
         buf.append(ByteUtil.getReverseHexStringFromByteArray(i_Bytes, ctr, 2));
         ctr = ctr + 2;
      } else {
         for (int i = 0; i < 2; i++)
            buf.append(ByteUtil.getHexFromByte(i_Bytes[ctr++]));
      }
      buf.append("-");
      if (reverseBytes) {
         buf.append(ByteUtil.getReverseHexStringFromByteArray(i_Bytes, ctr, 2));
         ctr = ctr + 2;
      } else {
         for (int i = 0; i < 2; i++)
            buf.append(ByteUtil.getHexFromByte(i_Bytes[ctr++]));
      }
      buf.append("-");
      // The last two chunks are always written in stored order, matching the identity entries 8 to
      // 15 in getBytes' index table.
      for (int i = 0; i < 2; i++)
         buf.append(ByteUtil.getHexFromByte(i_Bytes[ctr++]));
      buf.append("-");
      for (int i = 0; i < 6; i++)
         buf.append(ByteUtil.getHexFromByte(i_Bytes[ctr++]));
      buf.append("}");
      return ctr;
   }

   /**
    * Constructs GUID from string
    * @param i_Guid sequence of 3 GUIDs, stored "up-side down" 
    */
   public GUID(String i_Guid)
   {
      // The text is stored without validation; any problems in it show up only when getBytes
      // parses it.
      m_Guid = i_Guid;
   }

   public byte[] getBytes()
   {
      // Uses the identity index table, so bytes come out in the same order as the hex pairs in the
      // text.
      return getBytes(false);
   }

   public byte[] getBytes(boolean reverseBytes)
   {
      byte[] retVal = new byte[GUID_SIZE];
      //remove unneeded characters
      String buffer = m_Guid.replaceAll("\\{", "");
      buffer = buffer.replaceAll("\\}", "");
      buffer = buffer.replaceAll("-", "");

      int[] guidIndices = null;
      // With reverseBytes, the first eight bytes of each 16-byte group are reordered by the table
      // below, and bytes 8 to 15 keep their place.
      if (reverseBytes)
      {
         //chunk order in UUID string: 4-2-2-2-6
         //the first three chunks are reversed:
         //0,1,2,3 4,5 then 6,7 --> 3,2,1,0 5,4 7,6
         guidIndices = new int[] { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
      } else
      {
         guidIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
      }
      //convert string back to bytes
      int i = 0;
      int ctr = 0;
      // Two hex digits make one byte. An odd digit count makes substring throw, non-hex text
      // throws NumberFormatException, and more than 96 digits overruns retVal. Fewer digits leave
      // the trailing bytes zero.
      while (i < buffer.length())
      {
         String data = buffer.substring(i, i + 2);
         //map the byte position inside its 16 byte group
         //through the index array, then add the group offset
         int position = ctr % 16;
         // Example: the pair at ctr 18 has position 2 in group 1. With reverseBytes,
         // guidIndices[2] is 1, so the byte lands at 1 + 16 = 17.
         int group = ctr / 16;
         retVal[guidIndices[position] + (group * 16)] = ByteUtil.getByteFromInt(Integer.valueOf(data, 16).intValue());
         ctr++;
         i += 2;
      }
      return retVal;
   }

   /**
    * Returns ints of the GUID
    * @param i_First allocated array for first 16 integers
    * @param i_Second allocated array for second 16 integers
    * @param i_Third allocated array for third 16 integers
    */
   public void toIntegers(int[] i_First, int[] i_Second, int[] i_Third)
   {
      // The caller must allocate each array with at least 16 entries. Bytes widen to int with sign
      // extension, so byte 0xA3 is stored as -93.
      byte[] guid = getBytes(true);
      int offSet = 0;
      for (int i = 0; i < 16; i++)
         i_First[i] = guid[i + offSet];
      offSet = 16;
      for (int i = 0; i < 16; i++)
         i_Second[i] = guid[i + offSet];
      offSet = 32;
      for (int i = 0; i < 16; i++)
         i_Third[i] = guid[i + offSet];
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // Returns the stored text exactly, whether it came from bytes or was passed in as a string.
      return m_Guid;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      // instanceof is false for null, so equals(null) returns false. The text comparison is
      // case-sensitive.
      if (!(obj instanceof GUID))
         return false;
      final GUID other = (GUID)obj;
      if (!m_Guid.equals(other.m_Guid))
         return false;
      return true;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      // Uses the same text as equals, so equal GUIDs hash alike, which the INVALID_GUIDS lookup
      // depends on.
      return m_Guid.hashCode();
   }
}
