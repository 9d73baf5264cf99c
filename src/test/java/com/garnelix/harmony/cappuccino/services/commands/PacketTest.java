/*
 * Checks packet byte layouts end to end. It covers a checksum request and its response read back
 * from raw bytes, UTF-8 encoding of unit name and location strings with a null terminator, and
 * reading learned IR envelope and interval pairs.
 */
package com.garnelix.harmony.cappuccino.services.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.cappuccino.services.learnir.LearnIrDataCommand;
import com.garnelix.harmony.cappuccino.services.system.SetLocationCommand;
import com.garnelix.harmony.cappuccino.services.system.SetNameCommand;
import com.garnelix.harmony.cappuccino.services.update.CalculateUpdateChecksumCommand;
import com.garnelix.harmony.util.ByteUtil;

import org.junit.jupiter.api.Test;

class PacketTest
{
    @Test
    void framesRequestsAndTheirResponses() throws Exception
    {
        Packet request = new CalculateUpdateChecksumCommand(0x1234, 2);
        assertTrue(request.isRequest());
        assertEquals(Packet.COMMAND_GET_UDPATE_CHECKSUM, request.getCommandId());

        // the device answers with type, command, status and the word checksum, little-endian
        byte[] firmware = { 0x01, 0x02, 0x03, 0x04, 0x05 };
        // The expected value in the assertion below XORs the seed with the firmware taken as
        // little-endian words. Bytes 01 02 form 0x0201, and the odd last byte 05 stands alone as
        // 0x0005.
        int checksum = ByteUtil.calculateWordChecksum(firmware, 0x1234);
        Packet response = request.makeResponsePacket(Packet.STATUS_OK, 5);
        response.AddWord(checksum);

        // Parsing the raw bytes again means the fields are read from the wire form rather than
        // from the object that wrote them.
        Packet received = Packet.newPacket(response.getRawBytes());
        assertTrue(received.isResponse());
        assertEquals(Packet.COMMAND_GET_UDPATE_CHECKSUM, received.getCommandId());
        assertEquals(Packet.STATUS_OK, received.getStatus());
        assertEquals(0x1234 ^ 0x0201 ^ 0x0403 ^ 0x0005, received.GetWordAtByteOffset(3));
        assertArrayEquals(new byte[] { 1, (byte)Packet.COMMAND_GET_UDPATE_CHECKSUM, 1 }, received.getBytes(0, 3));
    }

    @Test
    void carriesAUnitNameAndLocationWithAccentsAsUtf8()
    {
        // the unit reads both back as UTF-8, ended by a null byte
        SetNameCommand name = new SetNameCommand("K\u00fcche");
        // The character ü takes the two UTF-8 bytes C3 BC, so the five-character name becomes six
        // bytes plus the 0 terminator.
        assertArrayEquals(new byte[] { 0, (byte)Packet.COMMAND_SET_NAME, 'K', (byte)0xC3, (byte)0xBC, 'c', 'h', 'e', 0 }, name.getRawBytes());
        assertEquals("K\u00fcche", name.getName());
        SetLocationCommand location = new SetLocationCommand("S\u00e9jour");
        assertEquals("S\u00e9jour", location.getLocation());
    }

    @Test
    void readsLearnedEnvelopesAndIntervalsPastTheHeader()
    {
        // type, command, then little-endian envelope/interval pairs
        LearnIrDataCommand data = new LearnIrDataCommand(new byte[] { 1, (byte)Packet.COMMAND_LEARNIR_DATA, 0x10, 0, 0x20, 0, 0x30, 0, 0x40, 0 });
        assertEquals(0x10, data.getEnvelope(0));
        assertEquals(0x20, data.getInterval(0));
        assertEquals(0x30, data.getEnvelope(1));
        assertEquals(0x40, data.getInterval(1));
        assertTrue(data.hasInterval(1));
        // Index 2 would need 12 bytes before its end, and this packet has 10.
        assertFalse(data.hasInterval(2));
    }
}
