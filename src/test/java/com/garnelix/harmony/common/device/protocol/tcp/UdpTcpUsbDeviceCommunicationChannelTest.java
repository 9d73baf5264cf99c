/*
 * Tests that the USB channel writes nothing to the device until a packet is sent, then writes
 * exactly the framed packet, and that a read thread polls the device. The fake Device collects
 * writes in memory, and every read returns 0 bytes after 20 ms, so no reply ever arrives.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class UdpTcpUsbDeviceCommunicationChannelTest
{
    /** A remote behind the channel that records what is written to it and how often it is read, and sends nothing. */
    private static class Device implements IUsbDeviceCommunicationChannel
    {
        /**
         * The flags and the read counter are volatile because the channel's threads use them while
         * the test thread reads or sets them.
         */
        volatile boolean m_valid = true;
        volatile boolean m_open = false;
        volatile int m_reads = 0;
        final ByteArrayOutputStream m_written = new ByteArrayOutputStream();

        public boolean isValid() { return m_valid; }
        public void open() { m_open = true; }
        public void close() { m_open = false; }
        public boolean isOpen() { return m_open; }
        public InputStream getInputStream()
        {
            return new InputStream() {
                public int read() { return -1; }
                public int read(byte[] b, int off, int len)
                {
                    // The read count lets the test show that polling happened. The 20 ms sleep
                    // slows each poll.
                    m_reads++;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    return 0;
                }
            };
        }
        public OutputStream getOutputStream() { return m_written; }
        public void finishCommunication() { m_valid = false; }
        public IUsbDeviceToken getToken() { return null; }
        public boolean isHidInterface() { return true; }
        public int getHidInputReportSize() { return 64; }
        public int getHidOutputReportSize() { return 64; }
    }

    @Test
    void writesOnlyThePacketsThatAreSent() throws Exception
    {
        Device device = new Device();
        UdpTcpNode remote = new SimpleUdpTcpNode(1);
        UdpTcpUsbDeviceCommunicationChannel channel =
            new UdpTcpUsbDeviceCommunicationChannel(device, SimpleUdpTcpNode.UDP_TCP_NODE_IO_PIPE, remote);
        try {
            // before anyone sends, nothing goes to the remote
            Thread.sleep(400);
            assertEquals(0, device.m_written.size());

            UdpTcpProcessor processor = new UdpTcpProcessor(channel);
            processor.sendUdpPacket(remote, 5, new byte[] { 0x11, 0x22 });
            // Polls for at most 100 × 20 ms = 2 s until the 4 framed bytes appear. The extra 300
            // ms lets any further bytes arrive, which would then break the exact-array check.
            for (int i = 0; i < 100 && device.m_written.size() < 4; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            // length (type and data), type, data
            assertArrayEquals(new byte[] { 3, 5, 0x11, 0x22 }, device.m_written.toByteArray());
            assertTrue(device.m_reads > 0, "the read thread, started by the write thread, listens for replies");
        } finally {
            // Clearing m_valid in finally makes isValid report false to the channel even when an
            // assertion fails.
            device.m_valid = false;
        }
    }
}
