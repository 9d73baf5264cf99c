/*
 * Checks that the Z-Wave proxy accepts a long request only as a header announcing its size, then
 * data packets, then a done packet whose collected byte count matches the header. A fake TCP
 * channel stands in for the link to the unit and keeps every packet the proxy sends back, so each
 * step is judged by the status of the newest answer. Requests that pass are handed to a registered
 * receiver, and the test checks that a failed transfer hands on nothing and does not block the
 * next one.
 */
package com.garnelix.harmony.cappuccino.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.zwave.IZwaveModuleServiceReceiver;
import com.garnelix.harmony.cappuccino.services.zwave.SendZwaveRequestHeaderCommand;
import com.garnelix.harmony.cappuccino.services.zwave.ZwaveModuleServiceProxy;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZwaveModuleServiceProxyTest
{
    /** the TCP channel to the unit: keeps what the proxy answers */
    static class Channel implements ITcpChannelSender
    {
        /**
         * Answers of the proxy in the order they were sent; lastStatus looks only at the newest.
         */
        final List<byte[]> m_sent = new ArrayList<byte[]>();

        public UdpTcpNode getNode() { return null; }
        public void setTcpChannelReceiver(ITcpChannelReceiver i_receiver) { }
        public int getMaxTcpPacketSize() { return 64; }
        public boolean canSendTcpPacket() { return true; }
        public void sendTcpPacket(byte[] i_packet) { m_sent.add(i_packet); }
        public void stopSending() { }
        public boolean isOpen() { return true; }
        public boolean isSourceStillSending() { return false; }
        public boolean isStillSending() { return false; }
        public void connectionClosed() { }

        /**
         * Parses the newest answer; with no answer sent yet, get(-1) throws
         * IndexOutOfBoundsException.
         */
        int lastStatus() { return new Packet(m_sent.get(m_sent.size() - 1)).getStatus(); }
    }

    @Test
    void takesALongRequestOnlyWhenAllAnnouncedBytesCame()
    {
        // The proxy gets null collaborators, and its answers are observed by setting its sender
        // field directly.
        ZwaveModuleServiceProxy proxy = new ZwaveModuleServiceProxy(null, null);
        Channel channel = new Channel();
        proxy.m_tcpChannelSender = channel;
        final List<byte[]> requests = new ArrayList<byte[]>();
        // Every request the proxy hands on lands in the list, so an empty list means nothing was
        // delivered.
        proxy.setZwaveModuleServiceReceiver(new IZwaveModuleServiceReceiver()
        {
            public void onRequest(byte[] i_data) { requests.add(i_data); }
            public void onResponse(byte[] i_data) { }
        });

        // a header of size 0 is refused, the next one taken
        proxy.onTcpPacket(new SendZwaveRequestHeaderCommand(0).getRawBytes());
        assertEquals(Packet.STATUS_BUSY, channel.lastStatus());
        proxy.onTcpPacket(new SendZwaveRequestHeaderCommand(4).getRawBytes());
        assertEquals(Packet.STATUS_OK, channel.lastStatus());

        // only 2 of the 4 bytes come before the done packet: bad length, nothing handed on
        proxy.onTcpPacket(new byte[] { 0, (byte)Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA, 1, 2 });
        // The empty done packet closes the transfer: 2 collected bytes against 4 announced gives
        // STATUS_BAD_DATA_LENGTH.
        proxy.onTcpPacket(new byte[] { 0, (byte)Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE });
        assertEquals(Packet.STATUS_BAD_DATA_LENGTH, channel.lastStatus());
        assertTrue(requests.isEmpty());

        // the next transfer is taken whole
        proxy.onTcpPacket(new SendZwaveRequestHeaderCommand(4).getRawBytes());
        assertEquals(Packet.STATUS_OK, channel.lastStatus());
        // Exactly the 4 announced bytes arrive, so the done packet below is accepted and the
        // payload is delivered as one request.
        proxy.onTcpPacket(new byte[] { 0, (byte)Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA, 1, 2, 3, 4 });
        proxy.onTcpPacket(new byte[] { 0, (byte)Packet.COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE });
        assertEquals(Packet.STATUS_OK, channel.lastStatus());
        assertEquals(1, requests.size());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, requests.get(0));
    }
}
