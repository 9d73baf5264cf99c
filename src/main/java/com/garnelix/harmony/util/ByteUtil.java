package com.garnelix.harmony.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * This utility class contains conversion methods for converting between bytes and ints, bytes and hex strings,
 * and other conversions.  All methods in this class are static, and this class should never be instantiated.
 */
public class ByteUtil
{
    /** Logger */
    private final static Logger LOGGER = Logger.getLogger(ByteUtil.class);


    // *** CONVERSION FUNCTIONS ***
    /**
     * This method gets a byte object from an integer value.  We don't actually construct a byte object, but rather
     * we cast to a byte which has the same effect.
     *
     * @param  i_Value                Integer value
     * @return the converted byte
     */
    public static byte GetByteFromInt(
            final int i_Value)
    {
        // The capitalized methods all delegate unchanged to the lower-case versions below, so
        // behavior changes belong there.
        return getByteFromInt(i_Value);
    }

    /**
     * This method gets a byte object from a long value.  We don't actually construct a byte object, but rather we
     * cast to a byte which has the same effect.
     *
     * @param  i_Value                Long value
     * @return the converted byte
     */
    public static byte GetByteFromLong(
            final long i_Value)
    {
        return getByteFromLong(i_Value);
    }

    /**
     * This method gets an integer index from a byte.  In Java, bytes can only go from -128 to 127.  This converts
     * to an int value from 0 to 255, which is more appropriate for array indexing.
     *
     * @param  i_Value                Byte value
     * @return the converted integer value of the byte
     */
    public static int GetIntFromByte(
            final byte i_Value)
    {
        return getIntFromByte(i_Value);
    }

    /**
     * This method converts a byte array to an int.  The first byte goes into the least significant position.
     *
     * @param  i_Data                 Byte array to convert
     * @return the converted int
     */
    public static int GetIntFromBytes(
            final byte[] i_Data)
    {
        return getIntFromBytes(i_Data);
    }

    /**
     * This method converts a little endian byte array to an int.
     *
     * @param  i_Data                 Byte array to convert
     * @param  i_Offset               Offset within byte array.
     * @param  i_Length               Number of bytes
     * @return the converted int
     */
    public static int GetIntFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        return getIntFromByteArray(i_Data, i_Offset, i_Length);
    }

    /**
     * This method converts a byte array to an int.
     *
     * @param  i_Data                 Byte array to convert
     * @param  i_Offset               Offset within byte array.
     * @param  i_Length               Number of bytes
     * @param  byteOrder <code>ByteOrder.BIG_ENDIAN</code> or <code>ByteOrder.LITTLE_ENDIAN</code> to
     * 		   convert to either a big endian of little endian int. 
     * @return the converted int
     */
    public static int GetIntFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length,
            final ByteOrder byteOrder)
    {
        return getIntFromByteArray(i_Data, i_Offset, i_Length, byteOrder);
    }

    /**
     * This method converts a byte array to a long.  The first byte goes into the least significant position.
     *
     * @param  i_Data                 Byte array to convert
     * @param  i_Offset               Offset within byte array.
     * @param  i_Length               Number of bytes
     * @return the converted long
     */
    public static long GetLongFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        return getLongFromByteArray(i_Data, i_Offset, i_Length);
    }

    /**
     * This method compares two areas of memory represented by byte arrays.
     *
     * @param  i_Memory1            Byte array to compare
     * @param  i_Memory2            Byte array to compare
     * @return less than zero if memory1 < memory2, zero if memory1 == memory2, greater than zero if memory1 > memory2
     */
    public static int CompareMemory(
            final byte[] i_Memory1,
            final byte[] i_Memory2)
    {
        return compareMemory(i_Memory1, i_Memory2);
    }

    /**
     * This method compares a specified length of two byte arrays.
     *
     * @param  i_Memory1            Byte array to compare
     * @param  i_Offset1            Offset within byte array
     * @param  i_Memory2            Byte array to compare
     * @param  i_Offset2            Offset within byte array
     * @param  i_Length             Number of bytes to compare
     * @return less than zero if memory1 < memory2, zero if memory1 == memory2, greater than zero if memory1 > memory2
     */
    public static int CompareByteArray(
            final byte[] i_Memory1,
            final int i_Offset1,
            final byte[] i_Memory2,
            final int i_Offset2,
            final int i_Length)
    {
        return compareByteArray(i_Memory1, i_Offset1, i_Memory2, i_Offset2, i_Length);
    }

    /**
     * This method copies a portion of memory from the source array to the destination array.
     *
     * @param  i_Destination        Byte array to copy to
     * @param  i_DestinationOffset  Offset within byte array
     * @param  i_Source             Byte array to copy from
     * @param  i_SourceOffset       Offset within byte array
     * @param  i_Length             Number of bytes
     */
    public static void CopyMemoryPortion(
            final byte[] i_Destination,
            final int i_DestinationOffset,
            final byte[] i_Source,
            final int i_SourceOffset,
            final int i_Length)
    {
        copyMemoryPortion(i_Destination, i_DestinationOffset, i_Source, i_SourceOffset, i_Length);
    }

    /**
     * This method converts an integer to a byte array initializing as many bytes as are specified by the byte array.
     *
     * @param  i_Value                Value to convert to byte array
     * @param  i_NumBytes             Number of bytes in the array
     * @return byte array
     */
    public static byte[] GetBytesFromInt(
            final int i_Value,
            final int i_NumBytes)
    {
        return getBytesFromInt(i_Value, i_NumBytes);
    }

    /**
     * This method converts an long to a byte array
     *
     * @param  i_Value                Value to convert to byte array
     * @param  i_NumBytes             Number of bytes in the array
     * @return byte array
     */
    public static byte[] GetBytesFromLong(
            final long i_Value,
            final int i_NumBytes)
    {
        return getBytesFromLong(i_Value, i_NumBytes);
    }

    /**
     * This method converts a complete byte[] to a hex string.
     *
     * @param  i_Data               Byte array to convert
     * @return converted hex String
     */
    public static String GetHexStringFromBytes(
            final byte[] i_Data)
    {
        return getHexStringFromBytes(i_Data);
    }

    /**
     * This method gives you a hex string for a byte with 8 bits.
     *
     * @param  i_Value              Byte value to convert
     * @return two-character hex string
     */
    public static String GetHexFromByte(
            final byte i_Value)
    {
        return getHexFromByte(i_Value);
    }

    /**
     * This method converts a byte array to a hex string.
     *
     * @param  i_Data               Byte array to convert
     * @param  i_Offset             Offset within byte array.
     * @param  i_Length             Number of bytes
     * @return converted hex string
     */
    public static String GetHexStringFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        return getHexStringFromByteArray(i_Data, i_Offset, i_Length);
    }

    /**
     * This method converts a byte array to a hex string reversing the order of the bytes.
     *
     * @param  i_Data               Byte array to convert
     * @param  i_Offset             Offset within byte array.
     * @param  i_Length             Number of bytes
     * @return converted hex string
     */
    public static String GetReverseHexStringFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        return getReverseHexStringFromByteArray(i_Data, i_Offset, i_Length);
    }

    /**
     * This method checks if a range of memory represented by a byte array is filled whith a specific value.
     *
     * @param  i_Data               Byte array to convert
     * @param  i_Value              Value to torn to byte, and to compare
     * @return true if filled with value, false otherwise.
     */
    public static boolean IsMemoryFilled(
            final byte[] i_Data,
            final int i_Value)
    {
        return isMemoryFilled(i_Data, i_Value);
    }

    /**
     * This method takes a hex string and converts it into a byte array.  The hex string must have pairs of
     * hex digits represting each octet.
     *
     * @param   i_Data              Hex string
     * @return the octet string
     */
    public static byte[] GetBytesFromHexString(
            final String i_Data)
    {
        return getBytesFromHexString(i_Data);
    }

    /**
     * This method takes a hex string and converts it into a byte array with the order of the bytes reversed.
     *
     * @param   i_Data              Hex string
     * @return The converted byte array
     */
    public static byte[] GetBytesFromReverseHexString(
            final String i_Data)
    {
        return getBytesFromReverseHexString(i_Data);
    }

    /**
     * This method takes a hex string and converts it into a byte object.  The hex string must have two
     * hex digits and represent a byte value.
     *
     * @param   i_Data              Hex string
     * @return The byte represented by the hex string
     */
    public static byte GetByteFromHexString(
            final String i_Data)
    {
        return getByteFromHexString(i_Data);
    }

    /**
     * This method converts an integer to a hex string.
     *
     * @param  i_Value              Value to convert to hex string
     * @param  i_NumCharacters      Number of characters to render
     * @return the converted hex string
     */
    public static String GetHexStringFromInt(
            final int i_Value,
            final int i_NumCharacters)
    {
        return getHexStringFromInt(i_Value, i_NumCharacters);
    }

    /**
     * This method converts an integer values to a string representation of a hex value with 2 digits.
     *
     * @param  i_Value             Value to convert to hex string
     * @return Hex String
     */
    public static String Hex2(
            final int i_Value)
    {
        return hex2(i_Value);
    }

    /**
     * This method converts an integer values to a string representation of a hex value with 8 digits.
     *
     * @param  i_Value             Value to convert to hex string
     * @return Hex String
     */
    public static String Hex8(
            final int i_Value)
    {
        return hex8(i_Value);
    }

    /**
     * This method converts an array of UTF-8 bytes to a Java String.
     *
     * @param   i_Data     Byte array of UTF-8 bytes
     * @param   i_Offset   Offset within byte array
     * @param   i_Length   Number of bytes
     * @return a String equivalent of the bytes
     */
    public static String GetStringFromBytes(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        return getStringFromBytes(i_Data, i_Offset, i_Length);
    }

    /**
     * This method converts a hex string to a binary string
     *
     * @param   i_String The hex string
     * @return  converted binary string
     */
    public static String GetBinaryStringFromHexString(
            final String i_String)
    {
        return getBinaryStringFromHexString(i_String);
    }

    /**
     * This method gets a byte object from an integer value.  We don't actually construct a byte object, but rather
     * we cast to a byte which has the same effect.
     *
     * @param  i_Value            Integer value
     * @return the converted byte
     */
    public static byte getByteFromInt(
            final int i_Value)
    {
        // The assertion accepts only 0 to 255, so with assertions enabled, negative or larger
        // inputs fail here. Without assertions, the cast keeps the low 8 bits, turning 0x1FF into
        // -1.
        final byte Dummy = (byte) i_Value;
        assert i_Value == (Dummy & 0xff);
        return (byte) i_Value;
    }

    /**
     * This method gets a byte object from an long value.  We don't actually construct a byte object, but rather
     * we cast to a byte which has the same effect.
     *
     * @param  i_Value            Long value
     * @return the converted byte
     */
    public static byte getByteFromLong(
            final long i_Value)
    {
        // The same rule as getByteFromInt applies: only 0 to 255 passes the assertion, and
        // otherwise the low 8 bits are kept.
        final byte Dummy = (byte) i_Value;
        assert i_Value == (Dummy & 0xff);
        return (byte) i_Value;
    }

    /**
     * This method gets an integer index from a byte.  In Java, bytes can only go from -128 to 127.  This converts
     * to an int value from 0 to 255, which is more appropriate for array indexing.
     *
     * @param  i_Value            Byte value
     * @return the converted integer value of the byte
     */
    public static int getIntFromByte(
            final byte i_Value)
    {
        // Masking with 0xff undoes sign extension: (byte) 0xF0 is -16 but yields 240. The
        // assertions confirm the result is non-negative and casts back to the same byte.
        final int Dummy = i_Value & 0xff;
        assert Dummy >= 0;
        assert i_Value == (byte) Dummy;
        return i_Value & 0xff;
    }

    /**
     * This method converts a byte array to an int.  The first byte goes into the least significant position.
     *
     * @param  i_Data			   Byte array to convert
     * @return the converted int
     */
    public static int getIntFromBytes(
            final byte[] i_Data)
    {
        // This reads the whole array little-endian. Arrays longer than four bytes keep only the
        // first four.
        return getIntFromByteArray(i_Data, 0, i_Data.length);
    }

    /**
     * This method converts a byte array to an int.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @return the converted int
     */
    public static int getIntFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        // This defaults to little-endian, so the byte at i_Offset is least significant.
        return getIntFromByteArray(i_Data, i_Offset, i_Length, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * This method converts a byte array to an int.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @param  i_byteOrder	      Convert either a little endian or big endian byte array to an int. 
     * @return the converted int
     */
    public static int getIntFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length,
            final ByteOrder i_byteOrder)
    {
        assert i_Offset >= 0;
        assert i_Length >= 0;
        assert i_Data.length >= i_Offset + i_Length;
        int ReturnValue = 0;
        int Index;
        // Only LITTLE_ENDIAN is tested, by identity. Any other value, null included, takes the
        // big-endian branch.
        if (i_byteOrder == ByteOrder.LITTLE_ENDIAN)
	    {
	        // Little-endian walks from the last byte back to the first, shifting the earlier
	        // result up each time, so the byte at i_Offset ends in the low 8 bits. For example,
	        // {0x34, 0x12} gives 0x1234. With more than four bytes, the first ones shifted in fall
	        // off the top, leaving the four lowest-addressed bytes.
	        for (Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
	        {
	            ReturnValue <<= 8;
	            // The mask in getIntFromByte stops sign extension. OR-ing a raw negative byte
	            // would set every high bit of the result.
	            ReturnValue |= getIntFromByte(i_Data[Index]);
	        }
	    }
        else // ByteOrder.BIG_ENDIAN
        {
        	// Big-endian starts with the byte at i_Offset and shifts it up as later bytes arrive,
        	// so {0x12, 0x34} gives 0x1234. This first byte is read before the length is
        	// consulted, so i_Offset must be inside the array even for a zero length.
        	Index = i_Offset;
        	ReturnValue |= getIntFromByte(i_Data[Index]);
        	for (Index = i_Offset + 1; Index < i_Offset + i_Length; Index++)
	        {
	            ReturnValue <<= 8;
	            ReturnValue |= getIntFromByte(i_Data[Index]);
	        }
        }

        return ReturnValue;
    }

    /**
     * This method converts a byte array to a long.  The first byte goes into the least significant position.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @return the converted long
     */
    public static long getLongFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        assert i_Offset >= 0;
        assert i_Length >= 0;
        assert i_Data.length >= i_Offset + i_Length;
        long ReturnValue = 0;
        // This is the same little-endian walk as the int version, widened to 64 bits. More than
        // eight bytes keeps only the eight lowest-addressed.
        for (int Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
        {
            ReturnValue <<= 8;
            ReturnValue |= getIntFromByte(i_Data[Index]);
        }

        return ReturnValue;
    }

    /**
     * This method compares two areas of memory represented by byte arrays.
     *
     * @param  i_Memory1            Byte array to compare
     * @param  i_Memory2            Byte array to compare
     * @return less than zero if memory1 < memory2, zero if memory1 == memory2, greater than zero if memory1 > memory2
     */
    public static int compareMemory(
            final byte[] i_Memory1,
            final byte[] i_Memory2)
    {
        // With assertions enabled, both arrays must be the same length. Without assertions, only
        // the first array's length drives the loop.
        assert i_Memory1.length == i_Memory2.length;

        for (int Index = 0; Index < i_Memory1.length; Index++)
        {
            if (i_Memory1[Index] != i_Memory2[Index])
            {
                // The comparison uses signed byte values, so 0xFF (-1) orders before 0x01. The
                // result is always exactly -1, 0 or +1.
                if (i_Memory1[Index] < i_Memory2[Index])
                {
                    return -1;
                }
                else if (i_Memory1[Index] > i_Memory2[Index])
                {
                    return +1;
                }
                else
                {
                    // This branch is unreachable, since the two bytes were just found unequal.
                    assert false;
                }
            }
        }

        return 0;
    }

    /**
     * This method compares a specified length of two byte arrays.
     *
     * @param  i_Memory1            Byte array to compare
     * @param  i_Offset1            Offset within byte array
     * @param  i_Memory2            Byte array to compare
     * @param  i_Offset2            Offset within byte array
     * @param  i_Length             Number of bytes to compare
     * @return less than zero if memory1 < memory2, zero if memory1 == memory2,
     * 		   greater than zero if memory1 > memory2
     */
    public static int compareByteArray(
            final byte[] i_Memory1,
            int i_Offset1,
            final byte[] i_Memory2,
            int i_Offset2,
            final int i_Length)
    {
        // There are no bounds assertions here. An out-of-range offset or length throws
        // ArrayIndexOutOfBoundsException from the array access, and a zero length returns 0
        // without touching either array. Ordering is signed, as in compareMemory.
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
                    return +1;
                }
                else
                {
                    assert false;
                }
            }

            i_Offset1++;
            i_Offset2++;
        }

        return 0;
    }

    /**
     * This method copies a chunk of memory from the source array to the destination array.
     *
     * @param  i_Destination      Byte array to copy to
     * @param  i_DestinationOffset Offset within byte array
     * @param  i_Source           Byte array to copy from
     * @param  i_SourceOffset     Offset within byte array
     * @param  i_Length           Number of bytes
     */
    public static void copyMemoryPortion(
            final byte[] i_Destination,
            final int i_DestinationOffset,
            final byte[] i_Source,
            final int i_SourceOffset,
            final int i_Length)
    {
        // These assertions restate what System.arraycopy already checks. System.arraycopy throws
        // IndexOutOfBoundsException on a bad range whether assertions are enabled or not, and it
        // copies overlapping ranges of one array correctly.
        assert i_DestinationOffset +  i_Length <= i_Destination.length;
        assert i_SourceOffset + i_Length <= i_Source.length;
        System.arraycopy(i_Source, i_SourceOffset, i_Destination, i_DestinationOffset, i_Length);
    }

    /**
     * This method converts an integer to a byte array initializing as many bytes as are specified by the byte array.
     *
     * @param  i_Value            Value to convert to byte array
     * @param  i_NumBytes         Number of bytes in the array
     * @return byte array
     */
    public static byte[] getBytesFromInt(
            final int i_Value,
            final int i_NumBytes)
    {
    	// This defaults to little-endian, so getBytesFromInt(0x1234, 2) gives {0x34, 0x12}.
    	return getBytesFromInt(i_Value, i_NumBytes, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * This method converts an integer to a byte array initializing as many bytes as are specified by the byte array.
     *
     * @param  i_Value            Value to convert to byte array
     * @param  i_NumBytes         Number of bytes in the array
     * @param  i_byteOrder 		  Whether to set the byte array as big endian or little endian
     * @return byte array
     */
    public static byte[] getBytesFromInt(
            final int i_Value,
            final int i_NumBytes,
            final ByteOrder i_byteOrder)
    {
        assert i_NumBytes >= 0;

        final byte[] ReturnValue = new byte[i_NumBytes];
    	setBytesFromInt(i_Value, i_NumBytes, ReturnValue, 0, i_byteOrder);
    	return ReturnValue;
    }
    
    /**
     * This method sets an array of bytes as little endian representation of an integer.
     *
     * @param  i_Value            Value to convert to byte array
     * @param  i_NumBytes         Number of bytes to set
     * @param  bytes	          Byte array to set
     * @param  i_Offset 		  Offset within byte array to set byte array
     */
    public static void setBytesFromInt(
            final int i_Value,
            final int i_NumBytes,
            final byte[] bytes,
            final int i_Offset)
    {
    	setBytesFromInt(i_Value, i_NumBytes, bytes, i_Offset, ByteOrder.LITTLE_ENDIAN);
    }
    
    /**
     * This method sets an array of bytes as either a big endian or little endian representation of an integer.
     *
     * @param  i_Value            Value to convert to byte array
     * @param  i_NumBytes         Number of bytes in the array
     * @param  bytes	          Byte array to set
     * @param  i_Offset 		  Offset within byte array to set byte array
     * @param  i_byteOrder 		  Whether to set the byte array as big endian or little endian
     */
    public static void setBytesFromInt(
            final int i_Value,
            final int i_NumBytes,
            final byte[] bytes,
            final int i_Offset,
            final ByteOrder i_byteOrder)
    {
        int value = i_Value;
    	// Unlike the read side, this uses equals, so a null byte order throws NullPointerException
    	// here rather than selecting big-endian.
    	if (i_byteOrder.equals(ByteOrder.LITTLE_ENDIAN))
        {
	        for (int Index = 0; Index < i_NumBytes; Index++)
	        {
	            // Masking before the call keeps the value within 0 to 255, which the assertion in
	            // getByteFromInt requires.
	            bytes[Index + i_Offset] = getByteFromInt(value & 0xff);
	            // The shift is arithmetic, so bytes past the fourth repeat the sign. Writing -1
	            // into six bytes gives six 0xFF bytes, and 0x80000000 gives 0x00 0x00 0x00 0x80
	            // 0xFF 0xFF.
	            value >>= 8;
	        }
        }
        else // ByteOrder.BIG_ENDIAN
        {
        	// Big-endian fills from the end of the range backwards, so the least significant byte
        	// lands last. For example, 0x1234 in two bytes gives {0x12, 0x34}. Fewer than four
        	// bytes drops the high-order part.
        	for (int Index = i_Offset + i_NumBytes - 1; Index >= i_Offset; Index--)
	        {
	            bytes[Index] = getByteFromInt(value & 0xff);
	            value >>= 8;
	        }
    	}
    }

    /**
     * This method converts an long to a byte array
     *
     * @param  i_Value            Value to convert to byte array
     * @param  i_NumBytes         Number of bytes in the array
     * @return byte array
     */
    public static byte[] getBytesFromLong(
            final long i_Value,
            final int i_NumBytes)
    {
        assert i_NumBytes >= 0;

        long value = i_Value;
        final byte[] ReturnValue = new byte[i_NumBytes];
        for (int Index = 0; Index < i_NumBytes; Index++)
        {
            // This is little-endian only. As in setBytesFromInt, the arithmetic shift fills any
            // bytes past the eighth with the sign.
            ReturnValue[Index] = getByteFromLong(value & 0xffL);
            value >>= 8;
        }

        return ReturnValue;
    }

    /**
     * This method converts a complete byte[] to a hex string.
     *
     * @param  i_Data             Byte array to convert
     * @return converted hex String
     */
    public static String getHexStringFromBytes(
            final byte[] i_Data)
    {
        return getHexStringFromByteArray(i_Data, 0, i_Data.length);
    }

    /**
     * This method gives you a hex string for a byte with 8 bits.
     *
     * @param  i_Value            Byte value to convert
     * @return two-character hex string
     */
    public static String getHexFromByte(
            final byte i_Value)
    {
        // The byte is masked to 0 to 255 first. A raw negative byte would render as eight digits
        // and overflow the two-character width.
        return getHexStringFromInt(getIntFromByte(i_Value), 2);
    }

    /**
     * This method converts a byte array to a hex string.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @return converted hex string
     */
    public static String getHexStringFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        // With assertions enabled, the offset must point inside the array, so an empty array is
        // rejected even for a zero length.
        assert i_Offset < i_Data.length;
        assert i_Offset + i_Length <= i_Data.length;

        final StringBuffer ReturnValue = new StringBuffer();
        for (int Index = i_Offset; Index < i_Offset + i_Length; Index++)
        {
            ReturnValue.append(getHexFromByte(i_Data[Index]));
        }
        return ReturnValue.toString();
    }

    /**
     * This method converts a byte array to a hex string.
     *
     * @param  i_Data             Byte array to convert
     * @param  delimiter          Delimiter between hex
     * @return converted hex string
     */
    public static String getHexStringFromBytes(
            final byte[] i_Data, final String delimiter)
    {
        return getHexStringFromByteArray(i_Data, 0, i_Data.length, delimiter);
    }

    /**
     * This method converts a byte array to a hex string.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @param  delimiter          Delimiter between hex
     * @return converted hex string
     */
    public static String getHexStringFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length,
            final String delimiter)
    {
        assert i_Offset < i_Data.length;
        assert i_Offset + i_Length <= i_Data.length;

        final StringBuffer ReturnValue = new StringBuffer();
        for (int Index = i_Offset; Index < i_Offset + i_Length; Index++)
        {
            // Each byte is written as "0x" plus two uppercase digits, and the delimiter goes only
            // between bytes. For example, {0x0A, 0xFF} with ", " gives "0x0A, 0xFF". A null
            // delimiter joins the bytes with nothing between.
            ReturnValue.append("0x"+getHexFromByte(i_Data[Index]));
            if (Index < i_Offset + i_Length - 1 && delimiter != null)
            {
                ReturnValue.append(delimiter);
            }
        }
        return ReturnValue.toString();
    }

    /**
     * This method converts a byte array to a hex string reversing the order of the bytes.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Offset           Offset within byte array.
     * @param  i_Length           Number of bytes
     * @return converted hex string
     */
    public static String getReverseHexStringFromByteArray(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        assert i_Offset < i_Data.length;
        assert i_Offset + i_Length <= i_Data.length;

        final StringBuffer ReturnValue = new StringBuffer();
        // The loop walks from the last byte of the range back to i_Offset, so {0x34, 0x12} gives
        // "1234".
        for (int Index = i_Offset + i_Length - 1; Index >= i_Offset; Index--)
        {
            ReturnValue.append(getHexFromByte(i_Data[Index]));
        }
        return ReturnValue.toString();
    }

    /**
     * This method checks if a range of memory represented by a byte array is filled whith a specific value.
     *
     * @param  i_Data             Byte array to convert
     * @param  i_Value            Value to torn to byte, and to compare
     * @return true if filled with value, false otherwise.
     */
    public static boolean isMemoryFilled(
            final byte[] i_Data,
            final int i_Value)
    {
        // The cast keeps the low 8 bits, so 0xFF and -1 test for the same byte. An empty array
        // counts as filled.
        final byte Value = (byte) i_Value;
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
     * This method takes a hex string and converts it into a byte array.  The hex string must have pairs of
     * hex digits represting each octet.
     *
     * @param   i_Data            Hex string
     * @return the octet string
     */
    public static byte[] getBytesFromHexString(
            final String i_Data)
    {
        // An odd length fails this assertion when enabled. Otherwise, the final lone digit is
        // ignored because NumBytes rounds down. Each pair maps to one byte in order, so "0AFF"
        // gives {0x0A, (byte) 0xFF}.
        assert i_Data.length() % 2 == 0;
        final int NumBytes = i_Data.length() / 2;
        final byte[] ReturnValue = new byte[NumBytes];
        for (int Index = 0; Index < NumBytes; Index++)
        {
            ReturnValue[Index] = getByteFromHexString(i_Data.substring(Index * 2, Index * 2 + 2));
        }
        return ReturnValue;
    }

    /**
     * This method takes a hex string and converts it into a byte array with the order of the bytes reversed.
     *
     * @param   i_Data            Hex string
     * @return The converted byte array
     */
    public static byte[] getBytesFromReverseHexString(
            final String i_Data)
    {
        assert i_Data.length() % 2 == 0;
        final int NumBytes = i_Data.length() / 2;
        final byte[] ReturnValue = new byte[NumBytes];
        for (int Index = NumBytes - 1; Index >= 0; Index--)
        {
            ReturnValue[Index] = getByteFromHexString(i_Data.substring(Index * 2, Index * 2 + 2));
        }
        return ReturnValue;
    }

    /**
     * This method takes a hex string and converts it into a byte object.  The hex string must have two
     * hex digits and represent a byte value.
     *
     * @param   i_Data            Hex string
     * @return The byte represented by the hex string
     */
    public static byte getByteFromHexString(
            final String i_Data)
    {
        assert i_Data.length() == 2;
        // Parsing in base 16 gives 0 to 255 for two hex digits, and the cast turns that into a
        // signed byte, so "FF" gives -1. Characters that are not hex digits throw
        // NumberFormatException.
        return getByteFromInt(Integer.valueOf(i_Data, 16));
    }

    /**
     * This method converts an integer to a hex string.
     *
     * @param  i_Value            Value to convert to hex string
     * @param  i_NumCharacters    Number of characters to render
     * @return the converted hex string
     */
    public static String getHexStringFromInt(
            final int i_Value,
            final int i_NumCharacters)
    {
        // Integer.toHexString gives two's complement digits for negative values, so -1 yields
        // eight characters and exceeds any width below 8. Shorter results are left-padded with
        // zeros and the whole string is uppercased, so (255, 4) gives "00FF".
        final StringBuffer ReturnValue = new StringBuffer(i_NumCharacters);
        ReturnValue.append(Integer.toHexString(i_Value));
        assert ReturnValue.length() <= i_NumCharacters;
        while (ReturnValue.length() < i_NumCharacters)
        {
            ReturnValue.insert(0, '0');
        }

        return ReturnValue.toString().toUpperCase();
    }

    /**
     * This method converts an integer values to a string representation of a hex value with 2 digits.
     *
     * @param  i_Value             Value to convert to hex string
     * @return Hex String
     */
    public static String hex2(
            final int i_Value)
    {
        // The value must fit in two hex digits for the width assertion to hold. For example, 0x1A
        // gives "0x1A".
        return "0x" + getHexStringFromInt(i_Value, 2);
    }

    /**
     * This method converts an integer values to a string representation of a hex value with 8 digits.
     *
     * @param  i_Value             Value to convert to hex string
     * @return Hex String
     */
    public static String hex8(
            final int i_Value)
    {
        // Any int fits here, since a negative value renders as eight two's complement digits. For
        // example, -1 gives "0xFFFFFFFF".
        return "0x" + getHexStringFromInt(i_Value, 8);
    }

    /**
     * This method converts an array of UTF-8 bytes to a Java String.
     *
     * @param   i_Data            Byte array of UTF-8 bytes
     * @param   i_Offset          Offset within byte array
     * @param   i_Length          Number of bytes
     * @return  a String equivalent of the bytes
     */
    public static String getStringFromBytes(
            final byte[] i_Data,
            final int i_Offset,
            final int i_Length)
    {
        assert i_Offset >= 0;
        assert i_Length >= 0;
        assert i_Data.length >= i_Offset + i_Length;
        final byte[] Data = new byte[i_Length];
        ByteUtil.copyMemoryPortion(Data, 0, i_Data, i_Offset, i_Length);
        try
        {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback
            // below is not expected to run.
            return new String(Data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * This method converts a hex string to a binary string
     *
     * @param   i_String          The hex string
     * @return                    converted binary string
     */
    public static String getBinaryStringFromHexString(
            final String i_String)
    {
        // This assertion accepts only the lower-case "0x" prefix, and every character after it
        // must be a hex digit. Each digit becomes four bits, so "0xA3" gives "10100011".
        assert i_String.substring(0, 2).equals("0x");
        final StringBuffer ReturnValue = new StringBuffer();
        for (int Index = 2; Index < i_String.length(); Index++)
        {
            final int Value = Integer.parseInt(i_String.substring(Index, Index + 1), 16);
            ReturnValue.append(getBinaryStringFromInt(Value, 4));
        }
        return ReturnValue.toString();
    }

    /**
     * This is a helper method for getBinaryStringFromHexString
     * @param   i_Value           Value to convert to binary string
     * @param   i_NumBits         Number of bits to include in the string
     * @return binary string
     */
    private static String getBinaryStringFromInt(
            final int i_Value,
            final int i_NumBits)
    {
        final StringBuffer ReturnValue = new StringBuffer(Integer.toBinaryString(i_Value));
        // The string is left-padded to the requested width. A value needing more bits than
        // i_NumBits fails the assertion below.
        while (ReturnValue.length() < i_NumBits)
        {
            ReturnValue.insert(0, "0");
        }
        assert ReturnValue.length() == i_NumBits;
        return ReturnValue.toString();
    }

    /**
     * This method converts a string to an integer, handling the case where the string contains a hex
     * representation.
     *
     * @param   i_value           The string to convert to an integer
     * @return the int value of the string
     */
    public static int getIntFromString(
            final String i_value)
    {
        if (i_value.startsWith("0X") || i_value.startsWith("0x"))
        {
            // The digits after the prefix go through Integer.parseInt, so "0x1F" gives 31.
            // Anything above 0x7FFFFFFF, such as "0xFFFFFFFF", throws NumberFormatException rather
            // than becoming negative.
            return Integer.parseInt(i_value.substring(2, i_value.length()), 16);
        }

        // Anything without the prefix is read as signed decimal. A leading minus sign is accepted
        // only on this path.
        return Integer.parseInt(i_value, 10);
    }

    /**
     * This method converts a hex string to an integer, handling the case where the string starts
     * with "&H".
     *
     * @param   i_value           The string to convert to an integer
     * @return the int value of the string
     */
    public static int getIntFromHexString(
            final String i_value)
    {
        assert i_value.startsWith("&H") || i_value.startsWith("0x");
        // When assertions are off, the first two characters are dropped unchecked, so "&H1F" and
        // "0x1F" both give 31. The "0X" form accepted by getIntFromString fails this assertion.
        return Integer.parseInt(i_value.substring(2, i_value.length()), 16);
    }

    /**
     * This method calculates a byte xor checksum.
     *
     * @param i_data the data to checksum
     * @return the checksum
     */
    public static int calculateByteChecksum(
            final byte[] i_data)
    {
         // This uses seed 0xFF with one-byte groups. For {0x12, 0x34} the result is 0xFF ^ 0x12 ^
         // 0x34 = 0xD9.
         return calculateChecksum(0xFF, 0, i_data.length, 1, i_data);
    }
    
    /**
     * This method calculates a word xor checksum with a 16-bit seed value of 0xFFFF.
     *
     * @param i_data the data to checksum
     * @return the checksum
     */
    public static int calculateWordChecksum(
            final byte[] i_data)
    {
         return calculateWordChecksum(i_data, 0xFFFF);
    }
    
    /**
     * This method calculates a word xor checksum.
     *
     * @param i_data the data to checksum
     * @param i_seed the seed value to use to start the checksum
     * @return the checksum
     */
    public static int calculateWordChecksum(
            final byte[] i_data,
            final int i_seed)
    {
         return calculateWordChecksum(i_data, 0, i_data.length, i_seed);
    }

    /**
     * This method calculates a word xor checksum.
     *
     * @param i_data the data to checksum
     * @param offset start offset in the array
     * @param length number of bytes to checksum
     * @param i_seed the seed value to use to start the checksum
     * @return the checksum
     */
    public static int calculateWordChecksum(
            final byte[] i_data,
            final int offset,
            final int length,
            final int i_seed)
    {
        // Make sure the length is multiple of 2 for words.
        byte[] newdata = i_data;
        // The buffer is copied whenever the range is not the whole array or its length is odd.
        // That way calculateChecksum can always start at zero and cover only complete words. The
        // copy is rounded up to an even length, and the extra byte stays zero.
        if ((length % 2) == 1 || offset != 0 || length != i_data.length)
        {
            newdata = new byte[length + (length % 2)];
            System.arraycopy(i_data, offset, newdata, 0, length);
        }

        // Words are read little-endian, so the zero pad becomes the high byte of the last word and
        // adds nothing beyond the odd byte itself. For {0x01, 0x02, 0x03} with seed 0xFFFF the
        // words are 0x0201 and 0x0003, giving 0xFFFF ^ 0x0201 ^ 0x0003 = 0xFDFD.
        return calculateChecksum(i_seed, 0, newdata.length, 2, newdata);
    }
    
    /**
     * This method calculates a xor checksum of any size
     *
     * @param i_base the seed value to use to start the checksum
     * @param i_startOffset offset within the data
     * @param i_length length to include in the checksum
     * @param i_size number of bytes to combine into a single value
     * @param i_data the data to checksum
     * @return the checksum
     */
    public static int calculateChecksum(
            final int i_base,
            final int i_startOffset,
            final int i_length,
            final int i_size,
            final byte[] i_data)
    {
        // These indexes count groups of i_size bytes, not bytes. lastIndex truncates, so trailing
        // bytes that do not fill a whole group are left out of the checksum.
        final int firstIndex = i_startOffset / i_size;
        final int lastIndex = i_length / i_size;
        int checksum = i_base;
        
        for (int index = firstIndex; index < lastIndex; index++)
        {
            // Each group is read little-endian through getIntFromByteArray, so a group larger than
            // four bytes keeps only its four lowest-addressed bytes.
            checksum ^= getIntFromByteArray(i_data, index * i_size, i_size);
        }
        LOGGER.debug("Checksum = 0x" + Integer.toHexString(checksum));
        return checksum;
    }

    /**
     * This method checks if two byte arrays are exactly equal.
     *
     * @param i_array1 one array
     * @param i_array2 the other array
     * @return true if they are identical, false otherwise
     */
    public static boolean arrayEquals(
            final byte[] i_array1,
            final byte[] i_array2)
    {
        // Arrays of different length are never equal, and two empty arrays always are. A null
        // argument throws NullPointerException.
        if (i_array1.length == i_array2.length)
        {
            for (int index = 0; index < i_array1.length; index++)
            {
                if (i_array1[index] != i_array2[index])
                {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * This method copies a subset of a byte array into a new array.
     *
     * @param i_data the array to get the subset from
     * @param i_startOffset the offset within the array to get the subset
     * @param i_length the length of the subset to get
     * @return the byte array with the subset in it
     */
    public static byte[] getByteArraySubset(
            final byte[] i_data,
            final int i_startOffset,
            final int i_length)
    {
        final byte[] returnValue = new byte[i_length];
        // System.arraycopy throws IndexOutOfBoundsException if the range runs past the end. A
        // negative length fails earlier, at the array allocation.
        System.arraycopy(i_data, i_startOffset, returnValue, 0, i_length);
        return returnValue;
    }
    
}
