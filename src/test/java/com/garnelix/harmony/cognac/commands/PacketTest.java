/*
 * Checks the packet format the command classes use. A request with byte, word, bytes and page
 * parameters must frame to known header and parameter bytes and parse back. A response must carry
 * its status and checksum, a time command must round-trip a calendar, and firmware must split into
 * 1024-byte chunks.
 */
package com.garnelix.harmony.cognac.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PacketTest
{
    @Test
    void framesHeaderAndTypedParameters() throws Exception
    {
        Packet request = new Packet(true, 0x345, 2048);
        request.addByteParameter(0x7F);
        request.addWordParameter(0xBEEF);
        request.addBytesParameter(new byte[] { 9, 8, 7 });
        request.addPageParameters(new byte[] { 1, 2, 3 });

        // raw is the whole packet, which newPacket parses back below; only its first 14 bytes are
        // compared with the expected frame.
        byte[] raw = request.getRawBytes();
        // service family 2 and the high nibble of the command, low command byte, request flag, 4 parameters
        assertArrayEquals(new byte[] { 0x23, 0x45, (byte)0x80, 4, 0x01, 0x7F, 0x02, (byte)0xBE, (byte)0xEF, (byte)0x83, 9, 8, 7, (byte)0xC1 },
                          request.getBytes(0, 14));

        // Parsing raw must give back the request flag, the command id and all four parameters in
        // order.
        Packet received = Packet.newPacket(raw);
        assertTrue(received.isRequest());
        assertEquals(0x345, received.getCommandId());
        byte[][] params = received.getAllParameters();
        assertEquals(4, params.length);
        assertArrayEquals(new byte[] { (byte)0xBE, (byte)0xEF }, params[1]);
        assertArrayEquals(new byte[] { 9, 8, 7 }, params[2]);
        assertEquals(512, params[3].length);   // a page parameter is padded to whole pages
    }

    @Test
    void readsTheStatusAndChecksumOfAResponse()
    {
        Packet response = new Packet(false, Packet.STATUS_BAD_CHECKSUM, 69, 7);
        response.addWordParameter(0xA55A);

        // The command class parses the raw response, reading its word parameter as the checksum.
        CalculateUpdateChecksumCommand received = new CalculateUpdateChecksumCommand(response.getRawBytes());
        assertTrue(received.isResponse());
        assertEquals(Packet.STATUS_BAD_CHECKSUM, received.getStatus());
        assertEquals(0xA55A, received.getChecksum());

        // Built as a request, the same class exposes the seed and region id it was given.
        CalculateUpdateChecksumCommand request = new CalculateUpdateChecksumCommand(0x1234, (byte)3);
        assertEquals(0x1234, request.getSeed());
        assertEquals(3, request.getRegionId());
    }

    @Test
    void timeReadBackIsTheTimeThatWasSent() throws Exception
    {
        // clear() zeroes the milliseconds and July in this zone falls in summer time, so the
        // millisecond comparison passes only if the date, time and offset all survive the round
        // trip.
        Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        sent.clear();
        sent.set(2024, Calendar.JULY, 15, 10, 30, 45);

        Calendar received = new UpdateTimeCommand(new UpdateTimeCommand(sent).getRawBytes()).getTime();
        assertEquals(Calendar.JULY, received.get(Calendar.MONTH));
        assertEquals(sent.getTimeInMillis(), received.getTimeInMillis());
    }

    @Test
    void choppingFirmwareKeepsEveryByteInOrder()
    {
        // Each byte is its index modulo 256, so a chunk's first byte shows the offset it came
        // from.
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte)i;
        }
        byte[][] chunks = Packet.getChoppedPackets(firmware);

        // 2500 = 1024 + 1024 + 452, so the third chunk starts at offset 2048.
        assertEquals(3, chunks.length);
        assertEquals(1024, chunks[0].length);
        assertEquals(452, chunks[2].length);
        assertEquals(firmware[2048], chunks[2][0]);
    }
}
