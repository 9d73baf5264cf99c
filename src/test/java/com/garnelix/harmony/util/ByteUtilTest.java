/*
 * Checks ByteUtil's conversions between ints and byte arrays in either byte order, between hex
 * text and bytes, and from strings to ints. It also checks the XOR checksums over bytes and over
 * 16-bit little-endian words.
 */
package com.garnelix.harmony.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class ByteUtilTest
{
    @Test
    void convertsIntsToAndFromBytesInBothByteOrders()
    {
        // Without a byte order, the bytes come out little-endian.
        byte[] little = ByteUtil.getBytesFromInt(0x123456, 3);
        byte[] big = ByteUtil.getBytesFromInt(0x123456, 3, ByteOrder.BIG_ENDIAN);

        assertArrayEquals(new byte[] { 0x56, 0x34, 0x12 }, little);
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, big);
        assertEquals(0x123456, ByteUtil.getIntFromByteArray(little, 0, 3));
        // Reads two bytes from index 1 of the big-endian array: 0x34, 0x56.
        assertEquals(0x3456, ByteUtil.getIntFromByteArray(big, 1, 2, ByteOrder.BIG_ENDIAN));
        // Bytes are read unsigned, so 0xFF, 0xF1 gives 0xF1FF, not a negative value.
        assertEquals(0xF1FF, ByteUtil.getIntFromByteArray(new byte[] { (byte)0xFF, (byte)0xF1 }, 0, 2));
    }

    @Test
    void convertsHexStringsAndComputesTheXorChecksums()
    {
        assertArrayEquals(new byte[] { 0x0A, (byte)0xFF, 0x10 }, ByteUtil.getBytesFromHexString("0aFF10"));
        // Takes 3 bytes from index 1 in reverse order, 10 FF 0A. The case of the hex digits is not
        // checked.
        assertEquals("10FF0A", ByteUtil.getReverseHexStringFromByteArray(new byte[] { 0x01, 0x0A, (byte)0xFF, 0x10 }, 1, 3).toUpperCase());
        // A 0x prefix means hex, plain digits mean decimal, and &H also means hex.
        assertEquals(0x1F, ByteUtil.getIntFromString("0x1F"));
        assertEquals(31, ByteUtil.getIntFromString("31"));
        assertEquals(0xAB, ByteUtil.getIntFromHexString("&HAB"));

        // The byte checksum starts from 0xFF: 0xFF ^ 0x01 ^ 0x02 ^ 0x80 = 0x7C.
        assertEquals(0xFF ^ 0x01 ^ 0x02 ^ 0x80, ByteUtil.calculateByteChecksum(new byte[] { 0x01, 0x02, (byte)0x80 }));
        // an odd length is padded with a zero byte to whole little-endian words
        assertEquals(0xFFFF ^ 0x0201 ^ 0x0003, ByteUtil.calculateWordChecksum(new byte[] { 0x01, 0x02, 0x03 }));
    }

    @Test
    void wordChecksumCoversOnlyTheGivenSection()
    {
        byte[] data = { 0x10, 0x20, 0x01, 0x02, 0x03, 0x04, 0x30 };

        // Four bytes from index 2 with start value 0x4321 give the words 0x0201 and 0x0403, and
        // the bytes around the section are left out.
        assertEquals(0x4321 ^ 0x0201 ^ 0x0403, ByteUtil.calculateWordChecksum(data, 2, 4, 0x4321));
        // A length of 3 pads the last byte 0x03 to the word 0x0003 and leaves 0x04 out.
        assertEquals(0x4321 ^ 0x0201 ^ 0x0003, ByteUtil.calculateWordChecksum(data, 2, 3, 0x4321));
    }
}
