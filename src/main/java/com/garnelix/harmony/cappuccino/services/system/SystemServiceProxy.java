/*
 * Implements the system service for one UDP/TCP node by sending request packets over UDP and
 * waiting for a reply. Each request method clears the shared m_udpResponsePacket field, sends its
 * command and calls waitForAsyncPacket with the default UDP timeout. It then reads whatever
 * attemptToHandleUdpPacket stored in that field and hands the bytes to the matching command class
 * to decode. A reply with a non-OK status becomes a ServiceException wrapping a DeviceException
 * with that status, and no reply becomes one wrapping STATUS_NULL. All request methods share that
 * one response field.
 */
package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.progress.ProgressContext;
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
    private static Logger g_logger = Logger.getLogger(SystemServiceProxy.class);

    // VARIABLES
    //

    // Node object
    private UdpTcpNode m_node = null;
    /**
     * Latest accepted reply, written by attemptToHandleUdpPacket under the getTcpLock() object and
     * read by a request method after its wait; null means nothing has arrived since the request
     * was sent.
     */
    private Packet m_udpResponsePacket = null;

    // CONSTRUCTORS
    //

    public SystemServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
    {
        // The processor goes to the base class; m_node is the target of every request this proxy
        // sends.
        super(i_processor);
        m_node = i_node;
    }

    // IMPLEMENTS METHODS
    //
    // INTERFACE: ISystemService
    //
    @Override
    public int getVersion()
    {
        // Reports version 0; nothing is asked of the device.
        return 0;
    }
    
    /**
     * Makes up to three attempts, each with a fresh request and wait. A reply with a non-OK status
     * throws at once with no retry. No reply, or a reply that is not a GET_SYSTEM_INFO response,
     * leads to a one-second sleep and another attempt. The sleep also follows the third failure,
     * so the worst case before the final STATUS_NULL exception is three timeouts plus three
     * seconds.
     */
    @Override
    public SystemInfo getSystemInfo() throws ServiceException
    {
        g_logger.debug("Sending getSystemInfo command");
        
        final int maxAttemps = 3;
        final int delayBetweenGetInfo = 1000;
    	for(int retry = 0; retry < maxAttemps; retry++) 
    	{
    		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;

    		GetSystemInfoCommand getSystemInfoPacket = new GetSystemInfoCommand();
    		// Cleared before sending, so a reply left from an earlier request is not read as the
    		// answer to this one.
    		m_udpResponsePacket = null;
    		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, getSystemInfoPacket);
			
			// Wait for the response, or for the timeout
    		waitForAsyncPacket(timeOut);
    		
    		if(m_udpResponsePacket != null) 
    		{
    			g_logger.debug("Got Response udp packet for system info...");
    			
    			final int status = m_udpResponsePacket.getStatus();
    			// The status is checked before the command id, so a failing reply to any command
    			// accepted by attemptToHandleUdpPacket ends the loop with that status.
    			if(status != Packet.STATUS_OK) 
    			{
    				throw new ServiceException(2, Packet.COMMAND_GET_SYSTEM_INFO, 5,
    						new DeviceException(status), false);
    			}
    			
    			if(m_udpResponsePacket.isResponse() && m_udpResponsePacket.getCommandId() == Packet.COMMAND_GET_SYSTEM_INFO)
    			{
    				// The system info is the 15 bytes starting at packet offset 3; a
    				// ServiceException from getBytes propagates without a retry.
    				final SystemInfo systemInfo = new SystemInfo(m_udpResponsePacket.getBytes(3, 15));
    				g_logger.debug("System Info : " + systemInfo);
    				return systemInfo;
    			}
    		}

    		// Didn't get a response, retry.
    		try 
    		{
    			Thread.sleep(delayBetweenGetInfo);
    		}
    		catch (final InterruptedException e1) 
    		{
    			// An interrupt is only logged, and the loop still goes on to the next attempt.
    			g_logger.error("Error when trying to sleep one second. Thread id " + Thread.currentThread().getName(), e1);
    		}        		
    		// Logged after every failed attempt, including the last one.
    		g_logger.debug("Retry number " + (retry + 1) + " for SystemInfo...");
    	}
    	// Reached only after all three attempts produced no usable reply.
    	throw new ServiceException(2, Packet.COMMAND_GET_SYSTEM_INFO, 5,
    			new DeviceException(Packet.STATUS_NULL), false);
    }

    /**
     * Makes a single attempt with no retry. The reply is decoded as GetInterfaceListCommand, which
     * reads a count byte at offset 3 and returns that many bytes from offset 4; a count of 2
     * yields the bytes at offsets 4 and 5. The reply's command id is not compared, so any reply
     * accepted by attemptToHandleUdpPacket is decoded this way.
     */
    public byte[] getInterfaceList() throws ServiceException {
        g_logger.debug("Sending getInterfaceList command");
        
        final GetInterfaceListCommand getInterfaceListCommand = new GetInterfaceListCommand();
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, getInterfaceListCommand);
		
		// Wait for the response, or for the timeout
        final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for interface list...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_GET_INTERFACE_LIST, 5,
						new DeviceException(status), false);
			}
			
			// Copies the raw bytes into the typed command so that its accessor can decode the
			// payload.
			final GetInterfaceListCommand interfaceListCommand = new GetInterfaceListCommand(m_udpResponsePacket.getRawBytes());
			return interfaceListCommand.getInterfaceList();
   		}

		// No response received
		throw new ServiceException(2, Packet.COMMAND_GET_INTERFACE_LIST, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }

   
    
    /**
     * Makes one attempt; the request carries interfaceId appended with AddByte after the header.
     * The answer is true only when byte 3 of the reply equals 1, so 0, 2 or any other value reads
     * as unsupported.
     */
    @Override
    public boolean isInterfaceSupported(int interfaceId) throws ServiceException
    {
        g_logger.debug("Sending isInterfaceSupported command");
        
        IsInterfaceSupportedCommand isInterfaceSupportedCommand = new IsInterfaceSupportedCommand(interfaceId);
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, isInterfaceSupportedCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for IsInterfaceSupported...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_IS_INTERFACE_SUPPORTED, 5,
						new DeviceException(status), false);
			}
			
			final IsInterfaceSupportedCommand isIsInterfaceSupportedCommand = new IsInterfaceSupportedCommand(m_udpResponsePacket.getRawBytes());
			return isIsInterfaceSupportedCommand.isInterfaceSupported();
		}
    
		// No response received
		throw new ServiceException(2, Packet.COMMAND_IS_INTERFACE_SUPPORTED, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }

    /**
     * Makes up to two attempts with no pause between them. A non-OK status throws at once. A reply
     * that fails isValidResponse (not a response, not GET_GUID, or shorter than 3 + 48 = 51 bytes)
     * counts like a missing reply and leads to the next attempt.
     */
    @Override
    public GUID getGUID() throws ServiceException
    {
    	g_logger.debug("Sending getSystemInfo command");
    	
    	final int maxAttemps = 2;
    	for(int retry = 0; retry < maxAttemps; retry++) 
    	{
    	    g_logger.debug("Sending GetGuid command");
    		
    		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;

    		GetGUIDCommand getGuidCommand = new GetGUIDCommand();
    		m_udpResponsePacket = null;
    		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, getGuidCommand);
			
			// Wait for the response, or for the timeout
    		waitForAsyncPacket(timeOut);
    		
    		if(m_udpResponsePacket != null) 
    		{
    			g_logger.debug("Got Response udp packet for GetGuid...");
    			
    			final int status = m_udpResponsePacket.getStatus();
    			if(status != Packet.STATUS_OK) 
    			{
    				throw new ServiceException(2, Packet.COMMAND_GET_GUID, 5,
    						new DeviceException(status), false);
    			}
    			
    			final GetGUIDCommand guidCommand = new GetGUIDCommand(m_udpResponsePacket.getRawBytes());
    			if(guidCommand.isValidResponse()) 
    			{
        		    // Reads 48 bytes from offset 3; the length check in isValidResponse has
        		    // already made sure they exist.
        		    final GUID guid = guidCommand.getGUID();
        		    g_logger.debug("GUID : " + guid);
        		    return guid;
    			}
    		}

    		// Didn't get a response, retry.
    		g_logger.debug("Retry for GetGuid...");
    	}
    	
    	// Did not get a response
    	throw new ServiceException(2, Packet.COMMAND_GET_GUID, 5,
    			new DeviceException(Packet.STATUS_NULL), false);
    }
    
    /**
     * Makes one attempt, and success means only an OK status in the stored reply. SetGUIDCommand
     * sizes the packet at 50 bytes: the 2-byte header plus up to 48 GUID bytes.
     */
    @Override
    public void setGUID(GUID guid) throws ServiceException
    {
        g_logger.debug("Sending setGUID command");
			
		final SetGUIDCommand setGuidCommand = new SetGUIDCommand(guid);
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, setGuidCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for setGUID...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_SET_GUID, 5,
						new DeviceException(status), false);
			}
			return;
		}
    
		// No response received
		throw new ServiceException(2, Packet.COMMAND_SET_GUID, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }
    
    /**
     * Makes one attempt; the name is decoded as UTF-8 from offset 2 to the end of the packet and
     * then trimmed.
     */
    public String getUnitName() throws ServiceException
    {
		g_logger.debug("Sending getName command");
		
		GetNameCommand getNameCommand = new GetNameCommand();
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, getNameCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		// A reply whose command id is not GET_NAME is treated as no reply and ends in the
		// STATUS_NULL exception, since attemptToHandleUdpPacket also stores replies to the other
		// system commands.
		if(m_udpResponsePacket != null && m_udpResponsePacket.getCommandId() == Packet.COMMAND_GET_NAME) 
		{
			g_logger.debug("Got Response udp packet for getName...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_GET_NAME, 5,
						new DeviceException(status), false);
			}
			
			GetNameCommand nameCommand = new GetNameCommand(m_udpResponsePacket.getRawBytes());
			return nameCommand.getName();
   		}

		// No response received
		throw new ServiceException(2, Packet.COMMAND_GET_NAME, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }
    
	/**
	 * Sends the UTF-8 name followed by a zero byte in a packet sized 2 + name bytes + 1, so "Den"
	 * gives 6 bytes; only the reply status is checked.
	 */
	public void setUnitName(String name) throws ServiceException 
	{
		g_logger.debug("Sending setUnitName command");
			
		SetNameCommand setNameCommand = new SetNameCommand(name);
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, setNameCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for setUnitName...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_SET_NAME, 5,
						new DeviceException(status), false);
			}
			return;
		}
    
		// No response received
		throw new ServiceException(2, Packet.COMMAND_SET_NAME, 5,
				new DeviceException(Packet.STATUS_NULL), false);
	}
    
    /**
     * Decodes the location as UTF-8 from offset 2 to the packet end and trims it;
     * GetLocationCommand returns an empty string instead of throwing when decoding fails.
     */
    @Override
    public String getLocation() throws ServiceException
    {
		g_logger.debug("Sending GetLocation command");
		
		GetLocationCommand getLocationCommand = new GetLocationCommand();
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, getLocationCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for GetLocation...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_GET_LOCATION, 5,
						new DeviceException(status), false);
			}
			
			GetLocationCommand locationCommand = new GetLocationCommand(m_udpResponsePacket.getRawBytes());
			return locationCommand.getLocation();
   		}

		// No response received
		throw new ServiceException(2, Packet.COMMAND_GET_LOCATION, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }
            
    /**
     * Follows the same exchange as setUnitName, with the location encoded as UTF-8 plus a trailing
     * zero byte.
     */
    @Override
    public void setLocation(String location) throws ServiceException
    {
		g_logger.debug("Sending setLocation command");

	    SetLocationCommand setLocationCommand = new SetLocationCommand(location);
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, setLocationCommand);
		
		// Wait for the response, or for the timeout
		final int timeOut = Definition.DEFAULT_UDP_TIMEOUT;
		waitForAsyncPacket(timeOut);
		
		if(m_udpResponsePacket != null) 
		{
			g_logger.debug("Got Response udp packet for setLocation...");
			
			final int status = m_udpResponsePacket.getStatus();
			if(status != Packet.STATUS_OK) 
			{
				throw new ServiceException(2, Packet.COMMAND_SET_LOCATION, 5,
						new DeviceException(status), false);
			}
			return;
		}
    
		// No response received
		throw new ServiceException(2, Packet.COMMAND_SET_LOCATION, 5,
				new DeviceException(Packet.STATUS_NULL), false);
    }
    
	/**
	 * Returns an empty array for any device value without sending a request.
	 */
	public byte[] getRegionIds(byte device) throws ServiceException 
	{
		return new byte[0];
	}

	/**
	 * Returns null without contacting the device.
	 */
	public String getRegionVersion(byte regionId) throws ServiceException 
	{
		return null;
	}

    /**
     * Reports false and sends nothing.
     */
    @Override
	public boolean beforeWriteLicense() throws ServiceException
    {
		return false;
	}

    /**
     * Returns false without erasing anything or using the progress context.
     */
    @Override
	public boolean eraseLicense(ProgressContext progressContent) throws ServiceException
	{
		return false;
	}
    
    // METHODS
    //

    /**
     * This function is called by the UdpTcpProcessor whenever it receives an async
     * packet, i.e. a packet which doesn't seem to involve a TCP connection, but was data
     * sent via UDP. The UDP connection requests are formatted differently.
     * If the packet is a response to one of the system commands, it is stored
     * as the response packet and the waiting thread is notified.
     *
     * @param i_udpSender 
     * @param i_udpTcpNode 
     * @param i_udpPacketType
     * @param i_data
     */
    @Override
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, com.garnelix.harmony.cappuccino.services.commands.Packet i_data)
    {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        
        // Only responses are claimed here; request packets are left alone.
        if(i_data.isResponse())
        {
            int commandId = i_data.getCommandId();
            
            switch(commandId)
            {
                // These ten ids cover the nine commands this proxy sends, plus
                // INITIATE_SYSTEM_TCP_CHANNEL, which it accepts but never sends.
                case Packet.COMMAND_GET_SYSTEM_INFO:
                case Packet.COMMAND_INITIATE_SYSTEM_TCP_CHANNEL:
                case Packet.COMMAND_GET_INTERFACE_LIST:
                case Packet.COMMAND_IS_INTERFACE_SUPPORTED:
                case Packet.COMMAND_GET_GUID:
                case Packet.COMMAND_SET_GUID:
                case Packet.COMMAND_GET_NAME:
                case Packet.COMMAND_SET_NAME:
                case Packet.COMMAND_GET_LOCATION:
                case Packet.COMMAND_SET_LOCATION:
                {
                    g_logger.debug("Handling udp packet");
                        
                       // Store the packet and notify the thread
                       // waiting for its arrival
                        Object lock = getTcpLock();
                        // Storing the field and calling notify inside one synchronized block on
                        // the getTcpLock() object lets notify run legally and makes the stored
                        // packet visible to the waiting thread; notify wakes a single waiter, and
                        // a later reply overwrites one not yet read.
                        synchronized (lock)
                        {
                            m_udpResponsePacket = i_data;
                            lock.notify();
                        }
                    
                    // Returning true claims the packet, while false leaves it unclaimed.
                    return true;
                }
                default:
                {
                    return false;
                }

            }        
        }
        else
        {
            return false;
        }
    }

    /**
     * Battery level and the hardware flag are not supported; both throw ServiceException.
     */
    @Override
    public int getBatteryLevel() throws ServiceException {
        throw new ServiceException("Function not implemented.");
    }
    
    @Override
    public boolean isHardwareFlagSet() throws ServiceException {
        throw new ServiceException("Function not implemented.");
    }

    /**
     * Throws the unchecked UnsupportedOperationException rather than ServiceException, so a caller
     * that catches only ServiceException will not catch it.
     */
    @Override
    public String getManufactoringIdString() throws ServiceException {
        throw new UnsupportedOperationException("Function not implemented for cappuccino platform.");
    }

}
