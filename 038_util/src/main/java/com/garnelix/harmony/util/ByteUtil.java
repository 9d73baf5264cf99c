/*
 * Converts between ints, longs, byte arrays, hexadecimal and binary strings, compares and copies
 * byte ranges, and computes XOR checksums. Each capitalized static method only forwards to its
 * lowercase twin, which holds the logic. Multi-byte conversions default to little-endian order,
 * where the byte at the lowest index is least significant, unless a ByteOrder is passed. Range and
 * length rules are checked only with assert, so when assertions are disabled a bad offset shows up
 * as an array index exception or a silently truncated value. The checksum methods read each byte
 * or 16-bit word through getIntFromByteArray.
 */
package com.garnelix.harmony.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class ByteUtil
{
   /**
    * Used only by calculateChecksum, which logs every checksum it computes at debug level.
    */
   private static final Logger g_logger = Logger.getLogger(com.garnelix.harmony.util.ByteUtil.class);
   
   public static byte GetByteFromInt(int i_Value)
   {
      return getByteFromInt(i_Value);
   }
   
   public static byte GetByteFromLong(long i_Value)
   {
      return getByteFromLong(i_Value);
   }
   
   public static int GetIntFromByte(byte i_Value)
   {
      return getIntFromByte(i_Value);
   }
   
   public static int GetIntFromBytes(byte[] i_Data)
   {
      return getIntFromBytes(i_Data);
   }
   
   public static int GetIntFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      return getIntFromByteArray(i_Data, i_Offset, i_Length);
   }
   
   
   public static int GetIntFromByteArray(byte[] i_Data, int i_Offset, int i_Length, ByteOrder byteOrder)
   {
      return getIntFromByteArray(i_Data, i_Offset, i_Length, byteOrder);
   }
   public static long GetLongFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      return getLongFromByteArray(i_Data, i_Offset, i_Length);
   }
   
   public static int CompareMemory(byte[] i_Memory1, byte[] i_Memory2)
   {
      return compareMemory(i_Memory1, i_Memory2);
   }
   
   public static int CompareByteArray(byte[] i_Memory1, int i_Offset1, byte[] i_Memory2, int i_Offset2, int i_Length)
   {
      return compareByteArray(i_Memory1, i_Offset1, i_Memory2, i_Offset2, i_Length);
   }
   
   public static void CopyMemoryPortion(byte[] i_Destination, int i_DestinationOffset, byte[] i_Source, int i_SourceOffset, int i_Length)
   {
      copyMemoryPortion(i_Destination, i_DestinationOffset, i_Source, i_SourceOffset, i_Length);
   }
   
   public static byte[] GetBytesFromInt(int i_Value, int i_NumBytes)
   {
      return getBytesFromInt(i_Value, i_NumBytes);
   }
   
   public static byte[] GetBytesFromLong(long i_Value, int i_NumBytes)
   {
      return getBytesFromLong(i_Value, i_NumBytes);
   }
   
   public static String GetHexStringFromBytes(byte[] i_Data)
   {
      return getHexStringFromBytes(i_Data);
   }
   
   public static String GetHexFromByte(byte i_Value)
   {
      return getHexFromByte(i_Value);
   }
   
   public static String GetHexStringFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      return getHexStringFromByteArray(i_Data, i_Offset, i_Length);
   }
   
   public static String GetReverseHexStringFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      return getReverseHexStringFromByteArray(i_Data, i_Offset, i_Length);
   }
   
   public static boolean IsMemoryFilled(byte[] i_Data, int i_Value)
   {
      return isMemoryFilled(i_Data, i_Value);
   }
   
   public static byte[] GetBytesFromHexString(String i_Data)
   {
      return getBytesFromHexString(i_Data);
   }
   
   public static byte[] GetBytesFromReverseHexString(String i_Data)
   {
      return getBytesFromReverseHexString(i_Data);
   }
   
   public static byte GetByteFromHexString(String i_Data)
   {
      return getByteFromHexString(i_Data);
   }
   
   public static String GetHexStringFromInt(int i_Value, int i_NumCharacters)
   {
      return getHexStringFromInt(i_Value, i_NumCharacters);
   }
   
   public static String Hex2(int i_Value)
   {
      return hex2(i_Value);
   }
   
   public static String Hex8(int i_Value)
   {
      return hex8(i_Value);
   }
   
   public static String GetStringFromBytes(byte[] i_Data, int i_Offset, int i_Length)
   {
      return getStringFromBytes(i_Data, i_Offset, i_Length);
   }
   
   public static String GetBinaryStringFromHexString(String i_String)
   {
      return getBinaryStringFromHexString(i_String);
   }
   
   /**
    * Keeps the low 8 bits. The assert accepts only 0..255, so 300 or -1 fail when assertions are
    * on; with them off, 300 (0x12C) becomes 0x2C, which is 44.
    */
   public static byte getByteFromInt(int i_Value)
   {
      byte Dummy = (byte) i_Value;
      assert((i_Value == (Dummy & 0xff)));
      return (byte) i_Value;
   }
   
   /**
    * Same narrowing as getByteFromInt, for a long argument.
    */
   public static byte getByteFromLong(long i_Value)
   {
      byte Dummy = (byte) i_Value;
      assert((i_Value == (Dummy & 0xff)));
      return (byte) i_Value;
   }
   
   
   /**
    * Masking with 0xff reads the byte as unsigned, so (byte)0xF0 gives 240 rather than -16; every
    * multi-byte reader below depends on this to avoid sign extension.
    */
   public static int getIntFromByte(byte i_Value)
   {
      int Dummy = i_Value & 0xff;
      assert(Dummy >= 0);
      assert(i_Value == (byte) Dummy);
      return i_Value & 0xff;
   }
   
   
   /**
    * Reads the whole array as little-endian; bytes beyond the fourth push the earlier high bytes
    * out of the int.
    */
   public static int getIntFromBytes(byte[] i_Data)
   {
      return getIntFromByteArray(i_Data, 0, i_Data.length);
   }
   
   public static int getIntFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
	   return getIntFromByteArray(i_Data, i_Offset, i_Length, ByteOrder.LITTLE_ENDIAN);
   }
   
   
   /**
    * For {0x01, 0x02}, little-endian walks from the last byte down: 0x02, then shift and OR 0x01,
    * giving 0x0201 = 513. Big-endian gives 0x0102 = 258. Only up to 4 bytes fit. With i_Length 0,
    * little-endian returns 0, while big-endian still reads the byte at i_Offset.
    */
   public static int getIntFromByteArray(byte[] i_Data, int i_Offset, int i_Length, ByteOrder byteOrder)
   {
      assert(i_Offset >= 0);
      assert(i_Length >= 0);
      assert(i_Data.length >= (i_Offset + i_Length));
      
      int ReturnValue = 0;
      // ByteOrder has only two constant instances, so identity comparison works, and anything
      // other than LITTLE_ENDIAN takes the big-endian branch.
      if(byteOrder == ByteOrder.LITTLE_ENDIAN)
      {
          for (int Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
          {
             ReturnValue <<= 8;
             ReturnValue |= getIntFromByte(i_Data[Index]);
          }
      }
      else              // big endian
      {
          int Index = i_Offset; 
          ReturnValue |= getIntFromByte(i_Data[Index]); 
          
          for (Index = i_Offset +1; Index < i_Offset + i_Length; Index++)
          {
              ReturnValue <<= 8;
              ReturnValue |= getIntFromByte(i_Data[Index]);
           }   
      }
      return ReturnValue;
   }
   
   /**
    * Little-endian only, like the default int reader, but holds up to 8 bytes; the unsigned int
    * from getIntFromByte keeps high bits clear when it is ORed into the long.
    */
   public static long getLongFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      assert(i_Offset >= 0);
      assert(i_Length >= 0);
      assert(i_Data.length >= (i_Offset + i_Length));
      
      long ReturnValue = 0;
      for (int Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
      {
         ReturnValue <<= 8;
         ReturnValue |= getIntFromByte(i_Data[Index]);
      }
      return ReturnValue;
   }
   
   /**
    * Bytes compare as signed values, so 0x80 (-128) orders before 0x7F. The method returns at the
    * first differing index and returns 0 only when every byte matches.
    */
   public static int compareMemory(byte[] i_Memory1, byte[] i_Memory2)
   {
      assert(i_Memory1.length == i_Memory2.length);
      
      for (int Index = 0; Index < i_Memory1.length; Index++)
      {
         if (i_Memory1[Index] != i_Memory2[Index])
         {
            if (i_Memory1[Index] < i_Memory2[Index])
            {
               return -1;
            }
            else if (i_Memory1[Index] > i_Memory2[Index])
            {
               return 1;
            }
            else
            {
               assert(false);
            }
         }
      }
      
      return 0;
   }
   
   /**
    * Compares i_Length bytes starting at each offset, with the same signed ordering as
    * compareMemory. Both offsets advance together at the end of each pass, and there are no bounds
    * asserts.
    */
   public static int compareByteArray(byte[] i_Memory1, int i_Offset1, byte[] i_Memory2, int i_Offset2, int i_Length)
   {
      for (int Index = 0; Index < i_Length; Index++)
      {
         if (i_Memory1[i_Offset1] != i_Memory2[i_Offset2])
         {
            if (i_Memory1[i_Offset1] < i_Memory2[i_Offset2])
            {
               return -1;
            }
            else if (i_Memory1[i_Offset1] > i_Memory2[i_Offset2])
            {
               return 1;
            }
            else
            {
               assert(false);
            }
         }
         
         i_Offset1++;
         i_Offset2++;
      }
      
      return 0;
   }
   
   /**
    * Only the upper ends are asserted; System.arraycopy itself throws for negative offsets or
    * lengths and for ranges that run past either array.
    */
   public static void copyMemoryPortion(byte[] i_Destination, int i_DestinationOffset, byte[] i_Source, int i_SourceOffset, int i_Length)
   {
      assert(i_DestinationOffset + i_Length <= i_Destination.length);
      assert(i_SourceOffset + i_Length <= i_Source.length);
      
      System.arraycopy
      (
         i_Source, i_SourceOffset,
         i_Destination, i_DestinationOffset,
         i_Length
      );
   }
   
   public static byte[] getBytesFromInt(int i_Value, int i_NumBytes)
   {
	   return getBytesFromInt(i_Value, i_NumBytes, ByteOrder.LITTLE_ENDIAN);
   }
   /**
    * Allocates exactly i_NumBytes and lets setBytesFromInt fill it starting at index 0.
    */
   public static byte[] getBytesFromInt(int i_Value, int i_NumBytes, ByteOrder byteOrder)
   {
      assert(i_NumBytes >= 0);
      
      byte[] ReturnValue = new byte[i_NumBytes];
      setBytesFromInt(i_Value, i_NumBytes, ReturnValue, 0, byteOrder);
      return ReturnValue;
   }
   
   public static void setBytesFromInt(int i_Value, int i_NumBytes, byte[] bytes, int offset)
   {
	   setBytesFromInt(i_Value, i_NumBytes, bytes, offset, ByteOrder.LITTLE_ENDIAN);
   }
   /**
    * For 0x1234 with 2 bytes, little-endian writes {0x34, 0x12} from the offset upward, and
    * big-endian writes {0x12, 0x34} by filling from offset+i_NumBytes-1 backward. Fewer than 4
    * bytes drop the high bytes. Because >>= is an arithmetic shift, a negative value fills bytes
    * past the fourth with 0xFF.
    */
   public static void setBytesFromInt(int i_Value, int i_NumBytes, byte[] bytes, int i_Offset, ByteOrder byteOrder)
   {
      if(byteOrder.equals(ByteOrder.LITTLE_ENDIAN))
      {
          for (int Index = 0; Index < i_NumBytes; Index++)
          {
              // The mask keeps the argument within 0..255, so getByteFromInt's assert always holds
              // here.
              bytes[Index + i_Offset] = getByteFromInt((i_Value & 0xff));
              i_Value >>= 8;
          }
      }
      else
      {
          for (int Index = (i_Offset + i_NumBytes - 1); Index >= i_Offset; Index--)
          {
              bytes[Index] = getByteFromInt((i_Value & 0xff));
              i_Value >>= 8;
          }   
      }
      
   }
   
   /**
    * Always little-endian, with the same byte loop as setBytesFromInt but for a long.
    */
   public static byte[] getBytesFromLong(long i_Value, int i_NumBytes)
   {
      assert(i_NumBytes >= 0);
      byte[] ReturnValue = new byte[i_NumBytes];
      
      for (int Index = 0; Index < i_NumBytes; Index++)
      {
         ReturnValue[Index] = getByteFromLong((i_Value & 0xff));
         i_Value >>= 8;
      }
      
      return ReturnValue;
   }
   
   public static String getHexStringFromBytes(byte[] i_Data)
   {
      return getHexStringFromByteArray(i_Data, 0, i_Data.length);
   }
   
   /**
    * Produces two uppercase digits: (byte)-1 reads as 255 and becomes "FF".
    */
   public static String getHexFromByte(byte i_Value)
   {
      return getHexStringFromInt(getIntFromByte(i_Value), 2);
   }
   
   /**
    * The first assert requires i_Offset < length, so an empty array fails under assertions even
    * when i_Length is 0. The output holds two characters per byte, in array order.
    */
   public static String getHexStringFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      assert(i_Offset < i_Data.length);
      assert(i_Offset + i_Length <= i_Data.length);
      
      StringBuffer ReturnValue = new StringBuffer();
      for (int Index = i_Offset; Index < i_Offset + i_Length; Index++)
      {
         ReturnValue.append(getHexFromByte(i_Data[Index]));
      }
      return ReturnValue.toString();
   }
   
   public static String getReverseHexStringFromByteArray(byte[] i_Data, int i_Offset, int i_Length)
   {
      assert(i_Offset < i_Data.length);
      assert(i_Offset + i_Length <= i_Data.length);
      
      // Walks from the last byte to the first, so {0x01, 0x02} gives "0201", which reads a
      // little-endian value as a number.
      StringBuffer ReturnValue = new StringBuffer();
      for (int Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
      {
         ReturnValue.append(getHexFromByte(i_Data[Index]));
      }
      return ReturnValue.toString();
   }
   
   public static boolean isMemoryFilled(byte[] i_Data, int i_Value)
   {
      // Only the low 8 bits of i_Value matter, so 255 and -1 both match an all-0xFF array; an
      // empty array returns true.
      byte Value = (byte) i_Value;
      
      for (int Index = 0; Index < i_Data.length; Index++)
      {
         if (i_Data[Index] != Value)
         {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Each character pair becomes one byte in order: "0A1B" gives {0x0A, 0x1B}.
    */
   public static byte[] getBytesFromHexString(String i_Data)
   {
      assert(i_Data.length() % 2 == 0);
      final int NumBytes = i_Data.length() / 2;
      byte[] ReturnValue = new byte[NumBytes];
      
      for (int Index = 0; Index < NumBytes; Index++)
      {
         ReturnValue[Index] = getByteFromHexString(i_Data.substring(Index * 2, Index * 2 + 2));
      }
      
      return ReturnValue;
   }
   
   public static byte[] getBytesFromReverseHexString(String i_Data)
   {
      assert(i_Data.length() % 2 == 0);
      final int NumBytes = i_Data.length() / 2;
      byte[] ReturnValue = new byte[NumBytes];
      
      // Index i is filled from characters 2i and 2i+1, visiting the pairs from last to first.
      for (int Index = NumBytes - 1; Index >= 0; Index--)
      {
         ReturnValue[Index] = getByteFromHexString(i_Data.substring(Index * 2, Index * 2 + 2));
      }
      
      return ReturnValue;
   }
   
   public static byte getByteFromHexString(String i_Data)
   {
      assert(i_Data.length() == 2);
      // Parses in base 16; any value from 0 to 255 passes getByteFromInt, so "FF" gives the byte
      // -1.
      return getByteFromInt(Integer.valueOf(i_Data, 16).intValue());
   }
   
   /**
    * Left-pads with zeros and uppercases at the end: (10, 4) gives "a", then "000a", then "000A".
    * Integer.toHexString writes negatives as 8 two's-complement digits, so -1 yields "FFFFFFFF"
    * whatever width is asked for.
    */
   public static String getHexStringFromInt(int i_Value, int i_NumCharacters)
   {
      StringBuffer ReturnValue = new StringBuffer(i_NumCharacters);
      ReturnValue.append(Integer.toHexString(i_Value));
      assert(ReturnValue.length() <= i_NumCharacters);
      
      while (ReturnValue.length() < i_NumCharacters)
      {
         ReturnValue.insert(0, '0');
      }
      
      return ReturnValue.toString().toUpperCase();
   }
   
   public static String hex2(int i_Value)
   {
      // hex2(255) gives "0xFF".
      return new StringBuffer().append("0x").append(getHexStringFromInt(i_Value, 2)).toString();
   }
   
   public static String hex8(int i_Value)
   {
      // hex8(4096) gives "0x00001000".
      return new StringBuffer().append("0x").append(getHexStringFromInt(i_Value, 8)).toString();
   }
   
   public static String getStringFromBytes(byte[] i_Data, int i_Offset, int i_Length)
   {      
      assert(i_Offset >= 0);
      assert(i_Length >= 0);
      assert(i_Data.length >= (i_Offset + i_Length));
      
      byte[] Data = new byte[i_Length];
      // Copies the range into its own array before decoding it as UTF-8. Every Java platform must
      // support UTF-8, so the empty-string fallback is not expected to run.
      copyMemoryPortion(Data, 0, i_Data, i_Offset, i_Length);
      
      try
      {
         return new String(Data, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         return "";
      }
   }
   
   public static String getBinaryStringFromHexString(String i_String)
   {
      // Requires the "0x" prefix. Each later hex digit becomes 4 bits with no separator: "0x5A"
      // gives "01011010".
      assert(i_String.substring(0, 2).equals("0x"));
      StringBuffer ReturnValue = new StringBuffer();
      
      for (int Index = 2; Index < i_String.length(); Index++)
      {
         ReturnValue.append(getBinaryStringFromInt(Integer.parseInt(i_String.substring(Index, Index + 1), 16), 4));
      }
      
      return ReturnValue.toString();
   }
   
   private static String getBinaryStringFromInt(int i_Value, int i_NumBits)
   {
      // Left-pads the binary form to i_NumBits: 5 gives "101", then "0101".
      StringBuffer ReturnValue = new StringBuffer(Integer.toBinaryString(i_Value));
      
      while (ReturnValue.length() < i_NumBits)
      {
         ReturnValue.insert(0, "0");
      }
      assert(ReturnValue.length() == i_NumBits);
      return ReturnValue.toString();
   }

   /**
    * @param i_value Hexadecimal Integer as a string value in the form "&H####" or "0x####"
    * @return The integer representation of the value
    */
   public static int getIntFromHexString(String i_value)
   {
	   // The two prefix characters are dropped without checking them when assertions are off:
	   // "&H1F" and "0x1F" both give 31.
	   assert(i_value.startsWith("&H") || i_value.startsWith("0x"));
	   return Integer.parseInt(i_value.substring(2,i_value.length() ), 16);
   }
   
   /**
    * Performs a byte checksum of the byte array, XOR-ing every byte into the base value 0xff.
    * @param i_data The data byte array.
    * @return The checksum.
    */
   public static int calculateByteChecksum(byte[] i_data)
   {
      // XORs each byte into 0xff: {0x01, 0x02} gives 0xFF^0x01 = 0xFE, then ^0x02 = 0xFC.
      return calculateChecksum(0xff, 0, i_data.length, 1, i_data);
   }
   
   /**
    * Performs a word checksum on the data array, using the base value 0xffff.
    * @param i_data The data array.
    * @return The checksum.
    */
   public static int calculateWordChecksum(byte[] i_data)
   {
      return calculateWordChecksum(i_data, 0xffff);
   }
   
   /**
    * Performs a word checksum on the data array, using the customizable base value.
    * @param i_data The data array.
    * @param i_seed The base value, used as a "seed" for the checksum.
    * @return The checksum.
    */
   public static int calculateWordChecksum(byte[] i_data, int i_seed)
   {
      return calculateWordChecksum(i_data, 0, i_data.length, i_seed);
   }
   
   /**
    * Performs a word checksum on the section of the data array, using a custom base value.
    * An odd-length section is padded with a zero byte.
    * @param i_data The data array.
    * @param offset The checksum start position.
    * @param length The number of bytes to checksum.
    * @param i_seed The base value, used as a "seed" for the checksum.
    * @return The checksum.
    */
   public static int calculateWordChecksum(byte[] i_data, int offset, int length, int i_seed)
   {
      // An odd-length section is copied into an array one byte longer, whose trailing zero pads
      // the last word. An even section that is not the whole array is copied out as a subset;
      // otherwise the array is used as is. Example: {0x01, 0x02, 0x03} with seed 0xFFFF is padded
      // to {1, 2, 3, 0}, read as words 0x0201 and 0x0003, giving 0xFFFF^0x0201 = 0xFDFE, then
      // ^0x0003 = 0xFDFD.
      byte[] newdata = i_data;
      if (length % 2 == 1)
      {
         newdata = new byte[length + 1];
         System.arraycopy(i_data, offset, newdata, 0, length);
      }
      else if (offset >= 0 && length >= 0 && (offset != 0 || length != i_data.length))
      {
         newdata = getByteArraySubset(i_data, offset, length);
      }
      
      return calculateChecksum(i_seed, 0, newdata.length, 2, newdata);
   }
   
   /**
    * The generic checksum algorithm: XORs each little-endian value of the given size into the base.
    * @param i_base The base value, used as a "seed" for the checksum.
    * @param i_startOffset The start offset, inclusive.
    * @param i_length The length.
    * @param i_size The size in bytes of each value.
    * @param i_data The data array.
    * @return The checksum.
    */
   public static int calculateChecksum(int i_base, int i_startOffset, int i_length, int i_size, byte[] i_data)
   {
      // The loop counts values, not bytes: firstIndex = start / size, and lastIndex = length /
      // size acts as the end. Trailing bytes that do not fill a whole value are skipped; with size
      // 2 and length 5, values 0 and 1 are read and byte 4 is ignored. Every caller in this class
      // passes start 0.
      int firstIndex = i_startOffset / i_size;
      int lastIndex = i_length / i_size;
      int checksum = i_base;
      
      for (int index = firstIndex; index < lastIndex; index++)
      {
         checksum ^= getIntFromByteArray(i_data, index * i_size, i_size);
      }
      g_logger.debug("Checksum = 0x" + Integer.toHexString(checksum));
      return checksum;
   }
   
   
   public static boolean arrayEquals(byte[] i_array1, byte[] i_array2)
   {
      // Returns true only for equal lengths with every byte matching; two empty arrays are equal,
      // and a null argument throws when its length is read.
      if (i_array1.length == i_array2.length)
      {
         for (int index = 0; index < i_array1.length; index++)
         {
            if (i_array1[index] == i_array2[index])
            {
               continue;
            }
            else
            {
               return false;
            }
         }
         return true;
      }
      else
      {
         return false;
      }
   }
   
   public static byte[] getByteArraySubset(byte[] i_data, int i_startOffset, int i_length)
   {
      // Returns a fresh copy of the range; System.arraycopy throws if the range runs past i_data.
      byte[] returnValue = new byte[i_length];
      System.arraycopy(i_data, i_startOffset, returnValue, 0, i_length);
      return returnValue;
   }
}
