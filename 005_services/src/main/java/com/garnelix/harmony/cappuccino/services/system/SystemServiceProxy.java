/*
 * Implements the system service for one device node by turning each call into a UDP request and
 * blocking until the reply arrives. Each request method clears m_udpResponsePacket, sends a
 * command object to m_node, then calls waitForAsyncPacket(10000). Meanwhile
 * attemptToHandleUdpPacket, given incoming packets, stores matching system replies in that field
 * and notifies the lock from getTcpLock. After waking, the method checks the status byte, then
 * either decodes the reply through its command class or throws a ServiceException wrapping a
 * DeviceException. A single field holds the reply, so requests on one instance must not overlap.
 */
package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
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
	
	/**
	 * Destination of every request this proxy sends.
	 */
	private UdpTcpNode m_node = null;
	/**
	 * Hand-off slot between the receive path and the waiting request method. It is reset to null
	 * before each send and filled by attemptToHandleUdpPacket under the TCP lock; null after the
	 * wait means no reply came.
	 */
	private Packet m_udpResponsePacket = null;
	
	/**
	 * The processor goes to AbstractTcpService; the node is kept as the target for all sends.
	 */
	public SystemServiceProxy(UdpTcpNode i_node,UdpTcpProcessor i_processor)
	{
		super(i_processor);
		m_node = i_node;
	}
	
	/**
	 * Reports version 0 without contacting the device.
	 */
	public int getVersion()
	{
		return 0;
	}

	/**
	 * Makes up to three attempts, sleeping 1000 ms after each failed one. With no replies at all,
	 * that is three sends, three waits and three sleeps before the final exception with code 97.
	 */
	public SystemInfo getSystemInfo() throws ServiceException
	{
		g_logger.debug("Sending getSystemInfo command");
		
		int retryCount = 0;
		int delayBetweenGetInfo = 1000;
		int maxGetSystemInfoRetries = 3;
		
		while(retryCount < maxGetSystemInfoRetries)
		{
			// Cleared on every attempt so that a reply left over from an earlier call or attempt
			// cannot be taken as this one's.
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new GetSystemInfoCommand());
			
			waitForAsyncPacket(10000);
			if(null != m_udpResponsePacket)
			{
				g_logger.debug("Got Response udp packet for system info...");
				int responseStatus = m_udpResponsePacket.getStatus();
				// A non-OK status ends the method at once with no retry; only a missing reply or a
				// reply to another command leads to another attempt.
				if(responseStatus != Packet.STATUS_OK)
				{
					throw new ServiceException(2,97,5,new DeviceException(responseStatus),false);
				}
				
				// attemptToHandleUdpPacket accepts replies to any listed system command, so this
				// check makes a reply to a different command count as a failed attempt.
				if(m_udpResponsePacket.isResponse() && m_udpResponsePacket.getCommandId() == Packet.COMMAND_GET_SYSTEM_INFO)
				{
					//system info data starts at position 3
					SystemInfo systemInfo = new SystemInfo(m_udpResponsePacket.getBytes(3, 15));
					g_logger.debug("System Info : " + systemInfo);
					return systemInfo;
				}
				
			}
			
			retryCount++;
			try
			{
				// An interrupt during the pause is logged and the loop goes on to the next
				// attempt.
				Thread.sleep(delayBetweenGetInfo);
			} catch (InterruptedException ex)
			{
				g_logger.error("Error when trying to sleep one second. Thread id " + Thread.currentThread().getName(),ex );
			}	
			g_logger.debug("Retry number " + retryCount + " for SystemInfo...");
		}
		
		// Reached after all three attempts fail; STATUS_NULL marks that no usable reply arrived.
		throw new ServiceException(2,97,5,new DeviceException(Packet.STATUS_NULL),false);

	}
	
	/**
	 * Always throws without asking the device.
	 */
	public int getBatteryLevel() throws ServiceException
	{
		throw new ServiceException("Function not implemented.");
	}
	
	/**
	 * Single attempt. No reply within the wait throws code 98 with STATUS_NULL, and a non-OK
	 * status throws code 98 with that status. Otherwise the raw reply bytes are parsed by
	 * GetInterfaceListCommand.
	 */
	public byte[] getInterfaceList() throws ServiceException
	{
		g_logger.debug("Sending getInterfaceList command");
		
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new GetInterfaceListCommand());
		
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for interface list...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,98,5,new DeviceException(responseStatus),false);
			}
			
			GetInterfaceListCommand response =  new GetInterfaceListCommand(m_udpResponsePacket.getRawBytes());
			return response.getInterfaceList();
		}
		
		throw new ServiceException(2,98,5,new DeviceException(Packet.STATUS_NULL),false);

	}
	
	/**
	 * Same single-attempt pattern with error code 101. i_interfaceId is carried in the request,
	 * and IsInterfaceSupportedCommand reads the answer from the raw reply.
	 */
	public boolean isInterfaceSupported(int i_interfaceId) throws ServiceException
	{
		g_logger.debug("Sending isInterfaceSupported command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new IsInterfaceSupportedCommand(i_interfaceId));
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for IsInterfaceSupported...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,101,5,new DeviceException(responseStatus),false);
			}
			
			IsInterfaceSupportedCommand response = new IsInterfaceSupportedCommand(m_udpResponsePacket.getRawBytes());
			return response.isInterfaceSupported();
		}
		throw new ServiceException(2,101,5,new DeviceException(Packet.STATUS_NULL),false);
	}
	
	/**
	 * Tries twice with no pause between tries. A missing reply, or one that fails isValidResponse,
	 * leads to the second try, while a non-OK status throws code 103 at once.
	 */
	public GUID getGUID() throws ServiceException
	{
		//try twice
		int tries = 2;
		
		
		g_logger.debug("Sending getSystemInfo command");
		for(int i = 0;i < tries;i++)
		{
			g_logger.debug("Sending GetGuid command");
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new GetGUIDCommand());
			waitForAsyncPacket(10000);
			if(null != m_udpResponsePacket)
			{
				g_logger.debug("Got Response udp packet for GetGuid...");
				int responseStatus = m_udpResponsePacket.getStatus();
				if(responseStatus != Packet.STATUS_OK)
				{
					throw new ServiceException(2,103,5,new DeviceException(responseStatus),false);
				}
				
				GetGUIDCommand response = new GetGUIDCommand(m_udpResponsePacket.getRawBytes());
				if(response.isValidResponse())
				{
					GUID gotGuid = response.getGUID();
					g_logger.debug("GUID : " + gotGuid);
					return gotGuid;	
				}
				
			}
			
			g_logger.debug("Retry for GetGuid...");
		}
		
		// Both tries ended without a valid reply.
		throw new ServiceException(2,103,5,new DeviceException(Packet.STATUS_NULL),false);
	}
	
	/**
	 * Success means only an OK status; nothing else is read from the reply. Failures use code 104.
	 */
	public void setGUID(GUID id) throws ServiceException
	{
		g_logger.debug("Sending setGUID command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new SetGUIDCommand(id));
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for setGUID...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,104,5,new DeviceException(responseStatus),false);
			}
			return;
		}
		
		throw new ServiceException(2,104,5,new DeviceException(Packet.STATUS_NULL),false);
		
	}
	
	/**
	 * Code 106 on failure; GetNameCommand decodes the name string from the raw reply.
	 */
	public String getUnitName() throws ServiceException
	{
		g_logger.debug("Sending getName command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new GetNameCommand());
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for getName...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,106,5,new DeviceException(responseStatus),false);
			}
			
			GetNameCommand response = new GetNameCommand(m_udpResponsePacket.getRawBytes());
			return response.getName();
		}
		throw new ServiceException(2,106,5,new DeviceException(Packet.STATUS_NULL),false);
	}
	
	/**
	 * Code 107 on failure; as with setGUID, only the reply status is checked.
	 */
	public void setUnitName(String i_name) throws ServiceException
	{
		g_logger.debug("Sending setUnitName command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new SetNameCommand(i_name));
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for setUnitName...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,107,5,new DeviceException(responseStatus),false);
			}
			return;
		}
		throw new ServiceException(2,107,5,new DeviceException(Packet.STATUS_NULL),false);
	}
	
	/**
	 * Code 108 on failure; GetLocationCommand decodes the location from the raw reply.
	 */
	public String getLocation() throws ServiceException
	{
		g_logger.debug("Sending GetLocation command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new GetLocationCommand());
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for GetLocation...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,108,5,new DeviceException(responseStatus),false);
			}
			GetLocationCommand response = new GetLocationCommand(m_udpResponsePacket.getRawBytes());
			return response.getLocation();
		}
		throw new ServiceException(2,108,5,new DeviceException(Packet.STATUS_NULL),false);
		
	}

	/**
	 * Code 109 on failure; only the status of the reply matters.
	 */
	public void setLocation(String i_location) throws ServiceException
	{
		g_logger.debug("Sending setLocation command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, Packet.TYPE_RESPONSE, new SetLocationCommand(i_location));
		waitForAsyncPacket(10000);
		if(null != m_udpResponsePacket)
		{
			g_logger.debug("Got Response udp packet for setLocation...");
			int responseStatus = m_udpResponsePacket.getStatus();
			if(responseStatus != Packet.STATUS_OK)
			{
				throw new ServiceException(2,109,5,new DeviceException(responseStatus),false);
			}
			return;
		}
		throw new ServiceException(2,109,5,new DeviceException(Packet.STATUS_NULL),false);
		
	}

	/**
	 * Returns an empty array for any i_flags without contacting the device; getRegionVersion below
	 * likewise returns null.
	 */
	public byte[] getRegionIds(byte i_flags) throws ServiceException
	{
		return new byte[0];
	}
	
	public String getRegionVersion(byte i_regionId) throws ServiceException
	{
		return null;
	}

	public boolean isHardwareFlagSet() throws ServiceException
	{
		throw new ServiceException("Function not implemented.");
	}
	
	public boolean beforeWriteLicense() throws ServiceException
	{
		return false;
	}
	
	/**
	 * Returns false without touching the device or i_pc.
	 */
	public boolean eraseLicense(ProgressContext i_pc) throws ServiceException
	{
		return false;
	}
	
	/**
	 * Throws the unchecked UnsupportedOperationException rather than the ServiceException used by
	 * getBatteryLevel, so callers that catch only ServiceException will not catch it.
	 */
	public String getManufactoringIdString() throws ServiceException
	{
		throw new UnsupportedOperationException("Function not implemented for cappuccino platform.");
	}

	/**
	 * Receive-side half of the hand-off. It returns false, leaving the packet unhandled, for
	 * requests and for command ids outside the listed set; for listed ids it stores the packet and
	 * returns true. It stores whatever arrives, so a reply with no pending request overwrites any
	 * unread one, and a later request's reset then discards it.
	 */
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
	{
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
		if(!i_data.isResponse())
		{
			return false;
		}
		
		// Accepted ids are the system codes 0x60–0x6d listed below. Other codes from the system
		// group, such as COMMAND_GET_CURRENT_TIME, fall through and return false.
		switch(i_data.getCommandId())
		{
			case Packet.COMMAND_INITIATE_SYSTEM_TCP_CHANNEL:
			case Packet.COMMAND_GET_SYSTEM_INFO:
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
				
				//When we got here, this is an Asynchronous command
				//requested from this object
				Object lock = getTcpLock();
				synchronized(lock)
				{
					// Writing the field inside the synchronized block makes it visible to a waiter
					// that reacquires the same lock, and notify wakes one thread waiting on it.
					// notify must be called while holding the lock, or it throws
					// IllegalMonitorStateException.
					m_udpResponsePacket = i_data;
					lock.notify();
				}
				return true;
			}
		}
		
		return false;
	}
}
