/*
 * Blocks a caller until UDP packets of one type from one node fill a PacketBuffer or a Timeout
 * expires. read stores the request in fields, registers with the UdpTcpProcessor, then waits on
 * the Timeout object's monitor; onUdpPacket filters by node and type, adds matching data and
 * notifies that same monitor. Only one read may be active at a time, and the fields are reset
 * afterwards.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import org.apache.log4j.Logger;

public class UdpReader implements IUdpReceiver
{
    private static final Logger g_logger = Logger.getLogger(UdpReader.class);

    private static final int UDP_PACKET_TYPE_INVALID = -1;

    private final IUdpSender m_udpSender;

    private PacketBuffer m_currentDesiredPackets = null;
    private Timeout m_currentTimeout = null;
    private UdpTcpNode m_currentDestination;
    private int m_currentUdpPacketType = UDP_PACKET_TYPE_INVALID;


    public UdpReader(IUdpSender i_udpSender)
    {
        m_udpSender = i_udpSender;
    }

    public boolean read(
            UdpTcpNode i_destination,
            int i_udpPacketType,
            PacketBuffer i_desiredPackets,
            Timeout i_timeout)
    {
        assert(m_currentDesiredPackets == null);
        m_currentDesiredPackets = i_desiredPackets;
        m_currentTimeout = i_timeout;
        m_currentDestination = i_destination;
        m_currentUdpPacketType = i_udpPacketType;
        ((UdpTcpProcessor)m_udpSender).setUdpReceiver(this);

        while (!m_currentTimeout.isTimedOut())
        {
            try
            {
                // Check and wait hold the same lock the notify in onUdpPacket needs, so a packet
                // added just after the check still wakes the wait: its notify can only run once
                // wait has released the lock.
                synchronized (m_currentTimeout)
                {
                    long remaining = m_currentTimeout.getRemainingMillis();
                    if (remaining > 0 && m_currentDesiredPackets.needsAnotherPacket())
                    {
                        m_currentTimeout.wait(remaining);
                    }
                }
            }
            catch (InterruptedException ignore)
            {
            }

            // An interrupt just goes round the loop again, which rechecks the deadline and the
            // buffer.
            if (!m_currentDesiredPackets.needsAnotherPacket())
            {
                break;
            }
        }

        ((UdpTcpProcessor)m_udpSender).setUdpReceiver(null);

        assert(m_currentDesiredPackets != null);

        m_currentDesiredPackets = null;
        m_currentTimeout = null;
        m_currentDestination = null;
        m_currentUdpPacketType = UDP_PACKET_TYPE_INVALID;

        // True only if the buffer was filled; a timeout with packets still needed gives false.
        if (!i_desiredPackets.needsAnotherPacket())
        {
            return true;
        }

        return false;
    }

    public void onUdpPacket(UdpTcpNode i_node, int i_udpPacketType, byte [] i_data)
    {
        g_logger.info("OnUdpPacket");
        assert(m_currentDestination != null);

        if (i_node.equals(m_currentDestination) &&
            i_udpPacketType == m_currentUdpPacketType)
        {
            if (m_currentDesiredPackets != null)
            {
                m_currentDesiredPackets.addPacket(i_data);
                synchronized (m_currentTimeout)
                {
                    m_currentTimeout.notify();
                }
            }
        }
    }
}
