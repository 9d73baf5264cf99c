package com.garnelix.harmony.cognac.services;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.services.AbstractService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract TCP service:
 * Shouldn't be used directly but offers a knowledge of the TCP send method
 */

public abstract class AbstractTcpService extends AbstractService implements ITcpService {

    private static final Logger LOGGER = Logger.getLogger(AbstractTcpService.class);
    /**
     * Milliseconds, as passed to Object.wait, so 20000 is 20 seconds.
     */
    protected static final int TIME_OUT = 20000;
    private final List m_pendingPackets = Collections.synchronizedList(new ArrayList());
    private ITcpSender m_TcpSender;

    /**
     * Constructor keeping a link to the TCP sender
     *
     * @param i_Sender the underlying sender
     */
    public AbstractTcpService(ITcpSender i_Sender) {
        m_TcpSender = i_Sender;
    }

    /**
     * {@inheritDoc}
     */
    public void onPacket(Packet i_packet) {
        synchronized (m_pendingPackets) {
            m_pendingPackets.add(i_packet);
            // Wakes at most one waiting reader per queued packet.
            m_pendingPackets.notify();
        }
    }

    /**
     * Get the value of a packet coming from TCP device
     *
     * @return the next packet, or null if none arrived in time
     */
    public Packet getPacket() {
        return getPacket(TIME_OUT);
    }

    /**
     * Get the value of a packet coming from TCP device
     *
     * @param i_timeOut how long to wait for
     * @return the next packet, or null if none arrived in time
     */
    public Packet getPacket(int i_timeOut) {
        return getPacketContinue(i_timeOut);
    }

    /**
     * Get the value of a packet coming from TCP device
     *
     * @return the next packet, or null if none arrived in time
     */
    public Packet getPacketContinue() {
        return getPacketContinue(TIME_OUT);
    }

    /**
     * Get the value of a packet coming from TCP device
     *
     * @param i_timeOut how long to wait for
     * @return the next packet, or null if none arrived in time
     */
    public Packet getPacketContinue(int i_timeOut) {

        Packet packet = null;
        // With an invalid sender an empty queue returns null at once instead of waiting.
        synchronized (m_pendingPackets) {
            // Wait only while the sender is still valid
            if (m_pendingPackets.isEmpty() && this.m_TcpSender.isValid()) {
                try {
                    // A single wait with no loop: a timeout, an interrupt or
                    // notifyUnitDisconnected all return null if nothing was queued. A timeout of 0
                    // waits with no limit.
                    m_pendingPackets.wait(i_timeOut);
                } catch (InterruptedException e) {
                    // Catching the exception clears the thread's interrupt status.
                    e.printStackTrace();
                }
            }

            if (!m_pendingPackets.isEmpty()) {
                packet = (Packet) m_pendingPackets.get(0);
                m_pendingPackets.remove(0);
            }
        }

        return packet;
    }

    /**
     * {@inheritDoc}
     */

    public void sendPacket(Packet i_packet) {

        // With an invalid sender the packet is dropped without notice, and a following getPacket
        // returns null without waiting.
        if (this.m_TcpSender.isValid()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Command to be sent is: " + i_packet.toString());
            }
            this.m_TcpSender.sendTcpPacket(i_packet.getRawBytes());
        }
    }

    /**
     * Clears the TCP sender packet buffer
     */
    public void clearBuffer() {
        if (this.m_TcpSender.isValid()) {
            m_TcpSender.clearBuffer();
        }
    }

    /**
     * Unit was disconnected
     */
    public void notifyUnitDisconnected() {
        
    	synchronized (m_pendingPackets) {
			// Wakes one blocked reader so it returns without a packet.
			m_pendingPackets.notify();
		}
    }
}
