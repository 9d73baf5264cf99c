/*
 * Implements the system service for one remote node by sending each request as a UDP command and
 * blocking until the reply arrives or the wait runs out. Each call follows the same pattern: clear
 * m_udpResponsePacket, send the command, then call waitForAsyncPacket. attemptToHandleUdpPacket
 * runs on the receiving side, stores matching responses in that field under the object from
 * getTcpLock, and calls notify on it. The caller then reads the stored packet. A status other than
 * 1 is turned into a ServiceException carrying a DeviceException with that status. A missing reply
 * raises the same kind of exception with status 0.
 */
package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

public class SystemServiceProxy extends AbstractTcpService implements ISystemService
{
    private static Logger      g_logger                    = Logger.getLogger(SystemServiceProxy.class);
    /**
     * The node every request from this proxy is addressed to; it is fixed at construction.
     */
    private UdpTcpNode         m_node                      = null;

    /**
     * The single reply slot shared by the calling thread and the UDP handler. Null means no
     * matching response has been stored since the last send. Only one request can be waiting on it
     * at a time, because each call clears it before sending.
     */
    private Packet             m_udpResponsePacket         = null;

    protected static final int TIME_TO_WAIT_FOR_ASYNC_PKT  = 10000;
    /**
     * This is a count of attempts, not of extra retries: with 2, getSystemInfo and getGUID each
     * send their command at most twice before failing.
     */
    private static final int   SYSTEM_INFO_NUM_RETRIES     = 2;

    public SystemServiceProxy( UdpTcpNode i_node, UdpTcpProcessor i_processor )
    {
        super( i_processor );
        m_node = i_node;
    }

    public int getVersion()
    {
        return 0;
    }

    public SystemInfo getSystemInfo() throws ServiceException
    {
        g_logger.debug( "Sending getSystemInfo command" );

        int numTries = 0;
        for ( ; numTries < SYSTEM_INFO_NUM_RETRIES; ++numTries )
        {
            // Create the get system info udp packet and send it.

            synchronized ( getTcpLock() )
            {
                // The slot is cleared before sending, so a reply that arrives quickly is not wiped
                // out afterwards. Clearing it also ensures that a leftover packet from an earlier
                // call is not mistaken for this reply.
                m_udpResponsePacket = null;
            }
            sendUdpPacket( m_node, 1, new GetSystemInfoCommand() );

            // After this returns, the slot is either still null, because no matching reply was
            // stored in time, or holds the packet the handler stored.
            waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

            if ( null != m_udpResponsePacket )
            {
                g_logger.debug( "Got Response udp packet for system info..." );
                int deviceStatus = m_udpResponsePacket.getStatus();
                // Status 1 means the device reported success
                if ( 1 != deviceStatus )
                {
                    // A status the device reports as failed ends the call at once. It is not
                    // retried, unlike a missing or non-matching reply.
                    throw new ServiceException( 2, 97,
                            5, new DeviceException( deviceStatus ), false );
                }

                // A packet that is not a response, or whose command id is not 97, falls through to
                // the retry log, and the loop sends the command again.
                if ( m_udpResponsePacket.isResponse() && ( m_udpResponsePacket.getCommandId() == 97 ) )
                {
                    // The SystemInfo is built from 15 bytes starting at offset 3 of the reply.
                    int rawBytesLen = 15;
                    SystemInfo sysInfo = new SystemInfo( m_udpResponsePacket.getBytes( 3, rawBytesLen ) );
                    g_logger.debug( "System Info : " + sysInfo );
                    return sysInfo;
                }
            }
            g_logger.debug( "Retry for SystemInfo..." );
        }

        // This is reached only after every attempt has timed out or returned an unusable packet.
        // The status 0 marks that no device status was received.
        throw new ServiceException( 2, 97,
                5, new DeviceException( 0 ), false );
    }

    public byte[] getInterfaceList() throws ServiceException 
    {
        g_logger.debug( "Sending getInterfaceList command" );

        // Unlike getSystemInfo, this call makes a single attempt with no retry, so a single
        // timeout fails the call.
        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new GetInterfaceListCommand() );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for interface list..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 98,
                        5, new DeviceException( deviceStatus ), false );
            }

            // The whole raw packet is handed back to a command object, which parses the interface
            // list out of it.
            GetInterfaceListCommand pktCmd = new GetInterfaceListCommand( m_udpResponsePacket.getRawBytes() );
            return pktCmd.getInterfaceList();
        }

        throw new ServiceException( 2, 98,
                5, new DeviceException( 0 ), false );
    }

    public boolean isInterfaceSupported( int i_interfaceId ) throws ServiceException
    {
        g_logger.debug( "Sending isInterfaceSupported command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new IsInterfaceSupportedCommand( i_interfaceId ) );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for IsInterfaceSupported..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2,
                        101, 5, new DeviceException(
                                deviceStatus ), false );
            }

            // The reply is parsed the same way as in getInterfaceList; the returned flag comes
            // from the device's answer.
            IsInterfaceSupportedCommand pktCmd = new IsInterfaceSupportedCommand( m_udpResponsePacket.getRawBytes() );
            return pktCmd.isInterfaceSupported();
        }

        throw new ServiceException( 2, 101,
                5, new DeviceException( 0 ), false );
    }

    public byte[] getRegionIds( byte i_flags ) throws ServiceException
    {
        //TODO:To be implemented
        byte[] regionIds = new byte[] {};
        return regionIds;
    }

    public int getRegionVersion( byte i_regionId ) throws ServiceException 
    {
      //TODO:To be implemented
        return 0;
    }

    public GUID getGUID() throws ServiceException
    {
        g_logger.debug( "Sending getSystemInfo command" );

        int numTries = 0;
        for ( ; numTries < SYSTEM_INFO_NUM_RETRIES; ++numTries )
        {
            // Create the get GUID udp packet and send it.
            g_logger.debug( "Sending GetGuid command" );

            // Each attempt resets the slot before resending, so a reply to an earlier attempt can
            // still be picked up if it is stored after the reset.
            m_udpResponsePacket = null;
            sendUdpPacket( m_node, 1, new GetGUIDCommand() );

            waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

            if ( null != m_udpResponsePacket )
            {
                g_logger.debug( "Got Response udp packet for GetGuid..." );
                int deviceStatus = m_udpResponsePacket.getStatus();
                if ( 1 != deviceStatus )
                {
                    throw new ServiceException( 2, 103,
                            5, new DeviceException( deviceStatus ), false );
                }

                GetGUIDCommand pktCmd = new GetGUIDCommand( m_udpResponsePacket.getRawBytes() );
                // A reply that parses as invalid is not an error here: the loop falls through and
                // tries again until the attempts run out.
                if ( pktCmd.isValidResponse() )
                {
                    GUID guid = pktCmd.getGUID();
                    g_logger.debug( "GUID : " + guid );
                    return guid;
                }
            }

            g_logger.debug( "Retry for GetGuid..." );
        }

        throw new ServiceException( 2, 103,
                5, new DeviceException( 0 ), false );
    }

    public void setGUID( GUID i_guid ) throws ServiceException
    {
        g_logger.debug( "Sending setGUID command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new SetGUIDCommand( i_guid ) );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for setGUID..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 104,
                        5, new DeviceException( deviceStatus ), false );
            }
            // Set calls carry no data back, so a success status is the whole answer.
            return;
        }

        throw new ServiceException( 2, 104,
                5, new DeviceException( 0 ), false );
    }

    public String getUnitName() throws ServiceException
    {
        g_logger.debug( "Sending getName command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new GetNameCommand() );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for getName..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 106,
                        5, new DeviceException( deviceStatus ), false );
            }

            // The name is decoded from the full raw reply by the command class.
            GetNameCommand pktCmd = new GetNameCommand( m_udpResponsePacket.getRawBytes() );
            return pktCmd.getName();
        }

        throw new ServiceException( 2, 106,
                5, new DeviceException( 0 ), false );
    }

    public void setUnitName( String i_name ) throws ServiceException
    {
        g_logger.debug( "Sending setUnitName command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new SetNameCommand( i_name ) );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for setUnitName..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 107,
                        5, new DeviceException( deviceStatus ), false );

            }
            // Success is decided by the status alone; the reply body is not read.
            return;
        }

        throw new ServiceException( 2, 107,
                5, new DeviceException( 0 ), false );

    }

    public String getLocation() throws ServiceException
    {
        g_logger.debug( "Sending GetLocation command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new GetLocationCommand() );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for GetLocation..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 108,
                        5, new DeviceException( deviceStatus ), false );
            }

            // The location string is decoded from the full raw reply packet.
            GetLocationCommand pktCmd = new GetLocationCommand( m_udpResponsePacket.getRawBytes() );
            String location = pktCmd.getLocation();
            return location;
        }

        throw new ServiceException( 2, 108,
                5, new DeviceException( 0 ), false );
    }

    public void setLocation( String i_location ) throws ServiceException 
    {
        g_logger.debug( "Sending setLocation command" );

        m_udpResponsePacket = null;
        sendUdpPacket( m_node, 1, new SetLocationCommand( i_location ) );

        waitForAsyncPacket( TIME_TO_WAIT_FOR_ASYNC_PKT );

        if ( null != m_udpResponsePacket )
        {
            g_logger.debug( "Got Response udp packet for setLocation..." );
            int deviceStatus = m_udpResponsePacket.getStatus();
            if ( 1 != deviceStatus )
            {
                throw new ServiceException( 2, 109,
                        5, new DeviceException( deviceStatus ), false );
            }
            // Like setUnitName, only the status of the reply is checked.
            return;
        }

        throw new ServiceException( 2, 109,
                5, new DeviceException( 0 ), false );
    }

    /**
     * Called for incoming UDP packets. It returns true when the packet is a response to one of
     * this proxy's command ids, after storing it for the waiting caller. Requests, and responses
     * with any other id, are left unclaimed.
     */
    @Override
    public boolean attemptToHandleUdpPacket( IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType,
                                             Packet i_data )
    {
        // Get the command id and check if this synedi corresponds to it.

        // If packet is not meant for this class, return false.
        g_logger.debug( "Attempting to handle UDP packet: " + i_data.toString() );

        if ( i_data.isResponse() )
        {
            switch ( i_data.getCommandId() )
            {
                case 96:
                case 97:
                case 98:
                case 101:
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                {
                    g_logger.debug( "Handling udp packet" );
                    // The same lock object is used when getSystemInfo clears the slot, so the
                    // store and the notify happen under its monitor.
                    Object lock = getTcpLock();
                    synchronized ( lock )
                    {
                        m_udpResponsePacket = i_data;
                        // notify wakes at most one thread waiting on this lock's monitor. A later
                        // reply overwrites the slot if the earlier one has not been read.
                        lock.notify();
                    }
                }
                    return true;
            }
        }

        // Returning false tells the caller that this proxy did not take the packet.
        return false;

    }
}
