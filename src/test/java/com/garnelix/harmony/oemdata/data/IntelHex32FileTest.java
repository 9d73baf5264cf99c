/*
 * Checks that IntelHex32File parses Intel HEX text into one byte buffer. Each data record goes to
 * its offset plus the base from the last extended linear (type 04) or segment (type 02) record,
 * and gaps are filled with 0xFF. With shifting on, the buffer starts at the lowest address instead
 * of at 0. Malformed records and a missing end record raise RecordException.
 */
package com.garnelix.harmony.oemdata.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class IntelHex32FileTest
{
    private static IntelHex32File parse(String text, boolean shift) throws Exception
    {
        IntelHex32File file = new IntelHex32File(new ByteArrayInputStream(text.getBytes("US-ASCII")));
        file.setShiftData(shift);
        file.parse();
        return file;
    }

    /**
     * Reads from position 0 over the whole capacity, whatever position parse left the buffer at.
     */
    private static byte[] bytes(ByteBuffer buffer)
    {
        byte[] result = new byte[buffer.capacity()];
        buffer.position(0);
        buffer.get(result);
        return result;
    }

    @Test
    void placesDataRecordsAfterTheExtendedLinearAddressAndFillsGaps() throws Exception
    {
        // The base is 0x0001 << 16 = 0x10000. Two bytes land at 0x10010 and one at 0x10014, so
        // 0x10012 and 0x10013 are the gap that becomes 0xFF.
        String hex = ":020000040001F9\n:020010001122BB\n:0100140033B8\n:00000001FF\n";

        assertArrayEquals(new byte[] { 0x11, 0x22, (byte)0xFF, (byte)0xFF, 0x33 }, bytes(parse(hex, true).getByteBuffer()));
        // Unshifted, the buffer runs from address 0 to one past the last byte: 0x10014 + 1 =
        // 0x10015.
        assertEquals(0x10015, parse(hex, false).getByteBuffer().capacity());
    }

    @Test
    void addsTheSegmentAddressAndTakesLongRecordsAndHighAddresses() throws Exception
    {
        // segment 0x0001 and offset 0x0010 give address 0x20
        assertEquals(0x22, parse(":020000020001FB\n:020010001122BB\n:00000001FF\n", false).getByteBuffer().capacity());
        // a record of 0x80 data bytes
        StringBuilder longRecord = new StringBuilder(":80000000");
        // The count 0x80 plus 128 data bytes of 1 sum to 0x100, so the checksum byte appended
        // below is 00.
        for (int i = 0; i < 0x80; i++)
        {
            longRecord.append("01");
        }
        // The buffer holds exactly the 0x80 bytes of the one record.
        assertEquals(0x80, parse(longRecord + "00\n:00000001FF\n", true).getByteBuffer().capacity());
        // two bytes above 2 GB, shifted to the start of the buffer
        assertArrayEquals(new byte[] { 0x11, 0x22 }, bytes(parse(":0200000480007A\n:020010001122BB\n:00000001FF\n", true).getByteBuffer()));
    }

    @Test
    void refusesBadChecksumsLengthsAndAMissingEndRecord()
    {
        // The checksum is BC, but BB is the value that fits these bytes.
        assertThrows(IntelHex32File.RecordException.class, () -> parse(":020010001122BC\n:00000001FF\n", true));
        // The count says 3 but only two data bytes follow.
        assertThrows(IntelHex32File.RecordException.class, () -> parse(":030010001122BB\n:00000001FF\n", true));
        // The first record lacks its leading colon.
        assertThrows(IntelHex32File.RecordException.class, () -> parse("020010001122BB\n:00000001FF\n", true));
        // The text has no end-of-file record.
        assertThrows(IntelHex32File.RecordException.class, () -> parse(":020010001122BB\n", true));
    }
}
