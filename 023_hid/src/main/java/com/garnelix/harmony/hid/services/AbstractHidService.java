/*
 * Turns asynchronous HID packet delivery into blocking request and reply calls for subclasses. The
 * sender hands incoming packets to onHIDPacket, which appends them to a synchronized queue and
 * wakes one waiter. getHIDDataContinue waits on that queue up to a timeout and removes the oldest
 * packet. sendHIDData registers this service as the sender's receiver before sending, and
 * getHIDData or resetHIDReceiver detaches it again, so an exchange runs send, then zero or more
 * getHIDDataContinue calls, then getHIDData or resetHIDReceiver. Queue access and receiver changes
 * all hold the queue's monitor.
 */
package com.garnelix.harmony.hid.services;

import com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractHidService extends AbstractService implements IHIDReceiver {
    private static final Logger LOGGER = Logger.getLogger(AbstractHidService.class);
    /**
     * Shared with subclasses; payload sizes and validity are read from it on every call rather
     * than cached.
     */
    protected IHIDSender        m_HIDSender;

    public AbstractHidService(IHIDSender i_HIDSender) {
        m_HIDSender = i_HIDSender;
    }

    public int getMaxOutputPayloadSize() {
        return m_HIDSender.getMaxOutputPayloadSize();
    }

    public int getMaxInputPayloadSize() {
        return m_HIDSender.getMaxInputPayloadSize();
    }

    // //////////////////////////////////////////////////
    // Hid Service mechanisms implementation
    // //////////////////////////////////////////////////
    private final List m_pendingHidPackets = Collections
                                                   .synchronizedList(new ArrayList());
    /**
     * Default wait in milliseconds for the no-argument getters, 20 seconds.
     */
    private final static int TIME_OUT = 20000;
    /**
     * Notifies you that a command has been received
     */
    public void onHIDPacket(final byte[] i_data) {
        // Adding and notifying under the monitor that getHIDDataContinue waits on lets a blocked
        // reader wake and find the packet; notify wakes only one waiter.
        synchronized (m_pendingHidPackets) {
            m_pendingHidPackets.add(i_data);
            m_pendingHidPackets.notify();
            // The hex dump is logged only when info is enabled and debug is not.
            if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled()) {
                LOGGER.info("receive: "
                            + ByteUtil.getHexStringFromBytes(i_data));
            }
        }
    }

    public void clearHIDData() {
        synchronized (m_pendingHidPackets) {
            // Dropping queued packets before a new request keeps a later read from taking a reply
            // meant for an earlier command; the notify wakes a blocked reader, which then finds
            // the queue empty and returns null.
            m_pendingHidPackets.clear();
            m_pendingHidPackets.notify();
            if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled()) {
                LOGGER.info("hid data cleared");
            }
        }
    }

    public void sendHIDData(byte[] data) {
        if (this.m_HIDSender.isValid()) {
            synchronized (m_pendingHidPackets) {
                // The receiver is registered just before the send, under the queue lock, so
                // replies land in this queue; when the sender is not valid nothing is sent or
                // registered.
                this.m_HIDSender.setHIDReceiver(this);
                this.m_HIDSender.sendHIDPacket(data);
                if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled()) {
                    LOGGER.info("sent: "
                                + ByteUtil.getHexStringFromBytes(data));
                }
            }
        }
    }

    public void sendHIDData(byte[][] data) {
        if (this.m_HIDSender.isValid()) {
            synchronized (m_pendingHidPackets) {
                this.m_HIDSender.setHIDReceiver(this);
                // All packets go to the sender in one call; each is logged separately afterwards.
                this.m_HIDSender.sendHIDPackets(data);
                if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled()) {
                    for (int i = 0; i < data.length; i++) {
                        LOGGER.info("sent: "
                                    + ByteUtil.getHexStringFromBytes(data[i]));
                    }
                }
            }
        }
    }

    public byte[] getHIDData() {
        return getHIDData(TIME_OUT);
    }

    /**
     * Assuming time out is in miliseconds
     */
    public byte[] getHIDData(int timeout) {
        // Takes at most one packet and then detaches the receiver, so nothing more is queued here
        // until the next send registers it again.
        byte[] bytes = getHIDDataContinue(timeout);
        resetHIDReceiver();
        return bytes;
    }

    public byte[] getHIDDataContinue() {
        return getHIDDataContinue(TIME_OUT);
    }

    public byte[] getHIDDataContinue(int timeout) {
        byte[] bytes = null;
        synchronized (m_pendingHidPackets) {
            // Waits only when the queue is empty and the sender is valid; wait releases the
            // monitor so onHIDPacket can add. There is a single wait and no loop, so a notify from
            // clearHIDData, an interrupt or the timeout each lead to a null result if the queue is
            // still empty.
            if (m_pendingHidPackets.isEmpty() && m_HIDSender.isValid()) {
                try {
                    m_pendingHidPackets.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!m_pendingHidPackets.isEmpty()) {
                // Packets are taken oldest first.
                bytes = (byte[]) m_pendingHidPackets.get(0);
                m_pendingHidPackets.remove(0);
            } else {
                // For example a timeout of 20000 logs "20 seconds timeout detected"; integer
                // division drops any fraction.
                LOGGER.debug(timeout / 1000 + " seconds timeout detected");
            }
        }
        return bytes;
    }

    public void resetHIDReceiver() {
        synchronized (m_pendingHidPackets) {
            // Taken under the queue lock so it cannot interleave with a send that is registering
            // the receiver.
            m_HIDSender.setHIDReceiver(null);
        }
    }

    // //////////////////////////////////////////////////
    // Ping utilities
    // //////////////////////////////////////////////////
    public void selectivePingUnit() {
        // Only ping on Mac OS X
        if (OSUtil.isMacOsx()) {
            pingUnit();
        }
    }

    public void pingUnit() {
        IDiagnosticService diag = (IDiagnosticService) getService(IDiagnosticService.class);
        if (diag != null) {
            // A second UDP ping with argument 1 is tried only if the first returns false.
            if (!diag.pingUDP(1) && !diag.pingUDP(1))
                LOGGER.debug("Could not recover thread");
        }
    }

    // //////////////////////////////////////////////////
    // HID Service All member service classes
    // //////////////////////////////////////////////////

    /**
     * Fill the block data according to the given blockSize
     * 
     * @param data
     *            The source byte array that need to covert.
     * @param blockSize
     *            The size of new byte array that want to be filled.
     * @return The byte array, length of the array is padded to be the integral
     *         multiple of the blocksize.
     */
    protected byte[] fillDataByBlockSize(byte[] data, int blockSize) {
        int dataSize = data.length;
        // For example 10 bytes with blockSize 8 leave remainder 2, so a 16-byte array is built and
        // its last 6 bytes stay zero; a blockSize of 0 throws ArithmeticException.
        int remainingData = dataSize % blockSize;
        byte[] fullData = null;
        if (remainingData > 0) {
            // / Add filling data if needed.
            fullData = new byte[dataSize + (blockSize - remainingData)];
            System.arraycopy(data, 0, fullData, 0, dataSize);
        } else {
            // Already a whole multiple, including empty data, so the same array is returned
            // without copying.
            fullData = data;
        }
        return fullData;
    }
}
