package com.garnelix.harmony.cognac.services;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.services.AbstractService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provide basic service implementation to process TCP packets.
 */
public abstract class AbstractTcpService extends AbstractService implements
        ITcpService {
    /**
     * Maximum time out for wait after an action send to the Hub, this use for
     * get and send packet
     */
    protected static final int TIME_OUT = 20000;

    /**
     * the tcpSender of the service
     */
    private ITcpSender m_TcpSender;

    /**
     * All the pending commands sent
     */
    private final List m_pendingPackets = Collections
            .synchronizedList(new ArrayList());

    /**
     * Create a AbstractTcpServices
     * 
     * @param i_tcpSender
     *            the tcpSender
     */
    public AbstractTcpService(ITcpSender i_tcpSender) {
        m_TcpSender = i_tcpSender;
    }

    /**
     * Allows an interested service to receive a packet
     * 
     * @param i_packet
     *            - a packet of data to handle
     */
    public void onPacket(Packet i_packet) {
        // This is the producer side of a FIFO queue. notify wakes only one waiter, which suits a
        // single consumer per service.
        synchronized (m_pendingPackets) {
            // simply add the packet to the queue
            // detach from the current thread (usually the read dispatch
            // thread) and process packet off that thread
            m_pendingPackets.add(i_packet);
            // signal the processing loop that there is a packet to process
            m_pendingPackets.notify();
        }
    }

    /**
     * @return the oldest packet from the Hub, or <code>null</code> if there is
     *         no such packet, or the wait time pass
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#getPacket()
     */
    public Packet getPacket() {
        // TIME_OUT is in milliseconds, so 20000 means up to 20 seconds.
        return getPacket(TIME_OUT);
    }

    /**
     * @return the TCP packet from the Hub for the given operation, or
     *         <code>null</code> in no packet available, or the wait time pass
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#getPacket(int)
     */
    public Packet getPacket(int i_time) {
        Packet packet = getPacketContinue(i_time);
        return packet;
    }

    /**
     * @return the oldest packet from the Hub, or <code>null</code> if there is
     *         no such packet
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#getPacketContinue()
     */
    public Packet getPacketContinue() {
        return getPacketContinue(TIME_OUT);
    }

    /**
     * @return the TCP packet from the Hub for the given operation or
     *         <code>null</code> in no packet available, or the wait time pass
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#getPacketContinue(int)
     */
    public Packet getPacketContinue(int i_time) {
        Packet result = null;
        synchronized (m_pendingPackets) {
            /*
             * if there aren't any pending packets, and we're still connected,
             * then wait for some
             */
            if (m_pendingPackets.isEmpty() && m_TcpSender.isValid()) {
                try {
                    // A time of 0 waits with no limit, and a negative time throws
                    // IllegalArgumentException.
                    m_pendingPackets.wait(i_time);
                } catch (InterruptedException exception) {
                    // The interrupt is swallowed and the thread's interrupt status stays cleared.
                    // Execution falls through to the queue check.
                    exception.printStackTrace();
                }
            }
            if (!m_pendingPackets.isEmpty()) {
                // Packets are taken oldest first, matching the order onPacket added them.
                result = (Packet) m_pendingPackets.get(0);
                m_pendingPackets.remove(0);
            }
        }
        return result;
    }

    /**
     * Send a TCP packet to the Hub
     * 
     * @param i_packet
     *            the LTCP packet to send
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#sendPacket(com.garnelix.harmony.cognac.commands.Packet)
     */
    public void sendPacket(Packet i_packet) {
        if (m_TcpSender.isValid()) {
            // While the sender is invalid, the packet is dropped without any error.
            m_TcpSender.sendTcpPacket(i_packet.getRawBytes());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.cognac.services.ITcpService#clearBuffer()
     */
    public void clearBuffer() {
        if (m_TcpSender.isValid()) {
            m_TcpSender.clearBuffer();
        }
    }

    /**
     * Signal this service that the channel connection with the Harmony Unit
     * have been lost. It will notify all pending command waiting for a response
     * about this error.
     */
    public void notifyUnitDisconnected() {
        synchronized (m_pendingPackets) {
            // Only one waiting thread is woken, and it sees an empty queue and returns null. Any
            // other waiters keep waiting until their timeout.
            m_pendingPackets.notify();
        }
    }
}
