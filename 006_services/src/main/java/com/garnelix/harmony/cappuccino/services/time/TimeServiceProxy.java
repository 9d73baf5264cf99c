/*
 * Exposes time operations on a remote node: reading its current time as a Calendar and pushing a
 * new time to it. Both calls use the same pattern: clear the shared reply slot, send a UDP
 * command, wait, then check the status in the reply. attemptToHandleUdpPacket plays two roles. For
 * responses with id 112 or 113, it stores the packet and wakes the waiter through the object from
 * getTcpLock. For a request with id 112 arriving from the node, it answers directly with the local
 * time, encoded by TimeProtocol.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class TimeServiceProxy extends AbstractTcpService implements ITimeService
{
    private static Logger      g_logger                  = Logger.getLogger(TimeServiceProxy.class);
    private UdpTcpNode         m_targetNode              = null;

    /**
     * This is the reply slot that the handler fills and the calling thread reads after waiting;
     * null means no matching response was stored.
     */
    private Packet             m_udpResponsePacket       = null;

    protected static final int TIME_TO_WAIT_FOR_ASYNC_PKT = 10000;

    public TimeServiceProxy( UdpTcpNode i_targetNode, UdpTcpProcessor i_processor )
    {
        super( i_processor );
        m_targetNode = i_targetNode;
    }

    public int getVersion()
    {
        return 0;
    }

    public Calendar getCurrentTime() throws ServiceException
    {
        g_logger.debug( "Sending getCurrentTime command" );

        // Create the get current time udp packet and send it.
        m_udpResponsePacket = null;
        // The reply slot was cleared before this send, so any packet found after the wait is taken
        // as this call's reply.
        sendUdpPacket( m_targetNode, 1, new GetCurrentTimeCommand() );
        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for system info..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            // Status 1 means the device reported success
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 112,
                        6, new DeviceException( deviceStatus ), false );
            }

            // The time data follows the 3-byte command header
            TimeProtocol timeProtocol = new TimeProtocol( m_udpResponsePacket.getBytes(
                    3, m_udpResponsePacket.getRawBytes().length
                            - 3 ) );
            // The calendar is built from everything after the header. For example, a 30-byte reply
            // yields 27 bytes read from offset 3.
            return timeProtocol.getCalendar();

        }

        // This is reached when no matching response was stored before the wait ended; status 0
        // stands for no device status.
        throw new ServiceException( 2, 112,
                6, new DeviceException( 0 ), false );
    }

    public void updateTime( Calendar i_cal ) throws ServiceException
    {
        g_logger.debug( "Sending setCurrentTime command" );

        // Create the update time udp packet and send it.
        m_udpResponsePacket = null;
        sendUdpPacket( m_targetNode, 1, new UpdateTimeCommand( i_cal ) );
        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for system info..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 113,
                        6, new DeviceException( deviceStatus ), false );
            }
            // Only the status is checked; an update reply carries nothing else that is used.
            return;
        }

        throw new ServiceException( 2, 113,
                6, new DeviceException( 0 ), false );
    }

    /**
     * Responses complete a pending call on this proxy. Requests are answered here without
     * involving any caller thread.
     */
    @Override
    public boolean attemptToHandleUdpPacket( IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType,
            Packet i_data )
    {
        // Get the command id and check if this synedi corresponds to it.

        // If packet is not meant for this class, return false.
        g_logger.debug( "TimeServiceProxy - Attempting to handle UDP packet: " + i_data.toString() );

        if ( i_data.isResponse() )
        {
            switch ( i_data.getCommandId() )
            {
                case 112:
                case 113:
                {
                    Object lock = getTcpLock();
                    synchronized ( lock )
                    {
                        m_udpResponsePacket = i_data;
                        // notify wakes a thread waiting on this lock's monitor, so the same lock
                        // must be the one the waiting call uses.
                        lock.notify();
                    }
                }
                    return true;
            }
        }
        else
        {
            switch ( i_data.getCommandId() )
            {
                case 112:
                {
                    // The reply uses this machine's current time and default time zone.
                    Calendar cal = Calendar.getInstance();

                    // The reply size grows with the length of the time-zone id. For example, the
                    // id "UTC" gives 16 + 3 + 3 + 1 = 23.
                    int len = 16 + 3 + cal.getTimeZone().getID().length() + 1;
                    Packet resp = i_data.makeResponsePacket( 1, len );
                    TimeProtocol timePacket = new TimeProtocol( cal );
                    resp.AddBytes( timePacket.getBytes() );
                    // The answer goes back to the node the request came from, not to m_targetNode.
                    sendUdpPacket( i_udpTcpNode, 1, resp );

                }
                    return true;
            }
        }

        // Any other packet is left unclaimed.
        return false;

    }
}
