/*
 * Checks how command packets are framed and read back. The first byte holds the command in its
 * high nibble and a byte count or size code in its low nibble, and the payload follows. The file
 * also checks how data is split into packets of the sizes allowed for a given report size.
 */
package com.garnelix.harmony.hid.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommonPacketTest
{
    @Test
    void framesCommandAndByteCountInTheFirstByte()
    {
        // The header 0xD3 is the erase command 0xD0 plus a count of 3, and the three address bytes
        // follow big-endian.
        EraseFlashCommand erase = new EraseFlashCommand(0x123456);
        assertArrayEquals(new byte[] { (byte)0xD3, 0x12, 0x34, 0x56 }, erase.getRawBytes());

        // a done response is read back as command 0xF0 for the command it answers
        DoneResponse done = erase.getResponse(new byte[] { (byte)0xF1, (byte)CommonPacket.COMMAND_ERASE_FLASH });
        // 0xF1 is the done command with one byte after it, and that byte names the command being
        // answered.
        assertEquals(true, done.isDone());
        // Here the second byte 0x30 names another command, so the response does not count as done
        // for an erase.
        assertEquals(false, new DoneResponse(new byte[] { (byte)0xF1, 0x30 }, CommonPacket.COMMAND_ERASE_FLASH).isDone());
    }

    @Test
    void writeProgramCarriesTheSubCommandTheAddressAndTheWord()
    {
        WriteProgramCommand write = new WriteProgramCommand(0x1234, 0xABCD);
        // 0xA5 is 0xA0 with five bytes following: sub-command 0x04, then the address and the word,
        // each two bytes big-endian.
        assertArrayEquals(new byte[] { (byte)0xA5, 0x04, 0x12, 0x34, (byte)0xAB, (byte)0xCD }, write.getRawBytes());
    }

    @Test
    void largePacketsEncodeTheirByteCountsAsSizeCodes()
    {
        // Each pair is a payload count and the code expected in the low nibble. A count of 5 is
        // stored as itself, while 15, 31 and 63 become codes 8, 9 and 10.
        int[][] countAndCode = { { 15, 8 }, { 31, 9 }, { 63, 10 }, { 5, 5 } };
        for (int i = 0; i < countAndCode.length; i++) {
            // A 64-byte output packet, large enough for the 63-byte case.
            CommonPacket packet = new CommonPacket(CommonPacket.PACKET_OUTPUT, 64);
            packet.setCommandCode(CommonPacket.COMMAND_WRITE_FLASH_DATA);
            packet.AddBytes(new byte[countAndCode[i][0]]);
            packet.setNumBytes(countAndCode[i][0]);

            assertEquals(CommonPacket.COMMAND_WRITE_FLASH_DATA | countAndCode[i][1], packet.getRawBytes()[0] & 0xFF);
            // Parsing the raw bytes must turn the size code back into the byte count.
            CommonPacket received = new CommonPacket(packet.getRawBytes());
            assertEquals(CommonPacket.COMMAND_WRITE_FLASH_DATA, received.getCommandCode());
            assertEquals(countAndCode[i][0], received.getNumBytes());
        }
    }

    @Test
    void splitsDataIntoPacketsOfTheSizesTheProtocolAllows()
    {
        // 64 byte reports, 1 byte header: 63 bytes, then 31 (a 32 byte packet), then the 6 left
        assertEquals(3, CommonPacket.calculateNumPacketsForData(100, 1, 64));
        assertEquals(63, CommonPacket.calculatePacketSize(100, 1, 64));
        // 37 bytes are more than 31 but fewer than 63, so the largest allowed size that fits, 31,
        // is chosen.
        assertEquals(31, CommonPacket.calculatePacketSize(37, 1, 64));
        assertEquals(6, CommonPacket.calculatePacketSize(6, 1, 64));
        // small reports carry any count up to their payload
        assertEquals(2, CommonPacket.calculateNumPacketsForData(20, 1, 16));
    }
}
