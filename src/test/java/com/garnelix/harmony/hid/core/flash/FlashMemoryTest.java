/*
 * Checks the flash layout that the factory builds from the memory IDs in SystemInfo, and checks
 * FlashHIDService's erase and read exchanges against a stubbed device. Device keeps whatever
 * receiver is set on it. Each subclass answers a sent packet by calling that receiver before
 * sendHIDPacket returns, so the service gets its reply during the send.
 */
package com.garnelix.harmony.hid.core.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.services.core.flash.FlashHIDService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlashMemoryTest
{
    /**
     * Only the manufacturer and device IDs of the SystemInfo are set, and the factory chooses the
     * layout from those two values.
     */
    private static IFlashMemory create(int manufacturer, int device)
    {
        SystemInfo info = new SystemInfo();
        info.setMemoryManufacturer(manufacturer);
        info.setMemoryDevice(device);
        return new FlashMemoryFactory().createFlashMemory(info);
    }

    @Test
    void laysOutBlocksBackToBackAndRejectsRangesOutsideTheUsableBlocks()
    {
        IFlashMemory fixed = create(0x00, 0x00);   // 256 blocks of 4 KB
        // 256 blocks × 4096 bytes = 1 MB.
        assertEquals(1024 * 1024, fixed.getSize());
        // Blocks lie back to back, so block 5 starts at 5 × 4096 = 20480.
        assertEquals(5 * 4096, fixed.getBlockStart(5));
        // A range may end exactly at the last byte: 16 bytes from 1 MB − 16 fit, but 17 run one
        // byte past the end.
        assertTrue(fixed.isValidFlashAddressRange(1024 * 1024 - 16, 16));
        assertFalse(fixed.isValidFlashAddressRange(1024 * 1024 - 16, 17));

        IFlashMemory amd = create(0x01, 0x7E);     // 4 MB, unused gap, serial flash at the top
        assertEquals(16 * 1024 * 1024, amd.getSize());
        assertEquals(4 * 1024 * 1024, amd.getPhysicalSerialFlashSize());
        // Walks every block to check that each start equals the sum of the lengths before it, even
        // where block sizes differ.
        int blockStart = 0;
        for (int i = 0; i < amd.getNumBlocks(); i++) {
            assertEquals(blockStart, amd.getBlockStart(i));
            blockStart += amd.getBlockLength(i);
        }
        // The lower region ends at 4 MB: a range that reaches exactly there is valid, but one that
        // crosses into the gap is not.
        assertTrue(amd.isValidFlashAddressRange(4 * 1024 * 1024 - 16, 16));
        assertFalse(amd.isValidFlashAddressRange(4 * 1024 * 1024 - 16, 32));
        // The last 1024 bytes below 16 MB lie in the usable area at the top.
        assertTrue(amd.isValidFlashAddressRange(16 * 1024 * 1024 - 1024, 1024));
        // A negative start is refused even though its end, 1, lies inside the memory.
        assertFalse(amd.isValidFlashAddressRange(-1, 2));
    }

    @Test
    void erasesEachBlockOfARangeOnce() throws Exception
    {
        // Records the block address of each erase packet in the order the packets are sent.
        final List erased = new ArrayList();
        Device device = new Device() {
            public void sendHIDPacket(byte[] packet) {
                // an erase command carries the block address big-endian; the device answers done
                erased.add(Integer.valueOf(((packet[1] & 0xFF) << 16) | ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF)));
                // The reply is 0xF1 followed by the request's command nibble, which is the done
                // form that DoneResponse checks.
                m_Receiver.onHIDPacket(new byte[] { (byte)0xF1, (byte)(packet[0] & 0xF0) });
            }
        };
        // AM29LV008: blocks of 16, 8, 8 and 32 KB, then 64 KB blocks
        FlashHIDService flash = new FlashHIDService(device, create(0x01, 0x37));

        // The blocks touched start at 0x4000, 0x6000 and 0x8000. Each is erased once in address
        // order, and the 16 KB block at 0 is not erased.
        flash.eraseFlash(0x4000, 0xC000);
        assertEquals(Arrays.asList(new Integer[] { 0x4000, 0x6000, 0x8000 }), erased);

        // A range that the memory cannot hold is refused with a ServiceException.
        assertThrows(ServiceException.class, () -> flash.eraseFlash(0xF0000, 0x20000));
    }

    @Test
    void readsFlashWhenTheDoneResponseComesBeforeTheLastDataPacket() throws Exception
    {
        Device device = new Device() {
            public void sendHIDPacket(byte[] packet) {
                // 10 bytes come as 6 and 4 in two data packets (byte count, ack/try, data); the done overtakes the last one
                byte[] first = new byte[64];
                byte[] last = new byte[64];
                byte[] done = new byte[64];
                // The low nibbles 7 and 5 count the ack/try byte plus 6 and 4 data bytes.
                first[0] = 0x67; first[1] = 0x01;
                last[0] = 0x65; last[1] = 0x11;
                for (int i = 0; i < 6; i++) first[2 + i] = (byte)(i + 1);
                for (int i = 0; i < 4; i++) last[2 + i] = (byte)(i + 7);
                // As in the erase reply, the second byte names the command that the done answers.
                done[0] = (byte)0xF1; done[1] = 0x50;
                m_Receiver.onHIDPacket(first);
                // The done arrives before the last data packet, so the service must keep
                // collecting until all 10 bytes are in instead of stopping at the done.
                m_Receiver.onHIDPacket(done);
                m_Receiver.onHIDPacket(last);
            }
        };
        FlashHIDService flash = new FlashHIDService(device, create(0x00, 0x00));

        byte[] data = new byte[10];
        // 0x1000 lies well inside the 1 MB fixed layout.
        flash.readFlash(new ProgressContext(), 0x1000, data);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, data);
    }

    /** A remote that answers each packet that the service sends it. */
    private abstract static class Device implements IHIDSender
    {
        /**
         * Set through setHIDReceiver, and called by subclasses from sendHIDPacket to deliver their
         * answers.
         */
        protected IHIDReceiver m_Receiver;
        /**
         * Both directions use 64-byte reports, which match the 64-byte arrays built in the read
         * test.
         */
        public int getMaxOutputPayloadSize() { return 64; }
        public int getMaxInputPayloadSize() { return 64; }
        /**
         * Packets sent as a batch get no answer.
         */
        public void sendHIDPackets(byte[][] packets) { }
        public void setHIDReceiver(IHIDReceiver receiver) { m_Receiver = receiver; }
        public void notifyReceiverHasPendingHIDPackets() { }
        public boolean isValid() { return true; }
        public void finishCommunication() { }
        public void stopCommunication() { }
    }
}
