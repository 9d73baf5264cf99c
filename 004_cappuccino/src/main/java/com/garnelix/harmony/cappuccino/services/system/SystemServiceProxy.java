/*
 * Client-side proxy that asks a remote node for its system info, interface list, interface
 * support, GUID, unit name and location, and sets GUID, name and location. Each call clears the
 * shared m_udpResponsePacket, sends a command packet to m_node through the inherited
 * sendUdpPacket, then blocks in waitForAsyncPacket for up to 10000 ms. Meanwhile
 * attemptToHandleUdpPacket, which is fed incoming packets, stores a matching response in that
 * field and notifies the lock from getTcpLock, which wakes the waiting caller. After waking, a
 * missing packet ends in a ServiceException wrapping DeviceException(0), and a status other than 1
 * ends in one wrapping that status.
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
	private static Logger g_logger = Logger.getLogger(SystemServiceProxy.class);
	/**
	 * Node that every command of this proxy is sent to; it is fixed at construction.
	 */
	private UdpTcpNode m_node = null;
	/**
	 * Reply slot shared between the calling thread and the packet handler. Each request sets it to
	 * null first, so only a packet stored during this call's wait counts, and null after waiting
	 * means no reply came in time.
	 */
	private Packet 		m_udpResponsePacket = null;

	public SystemServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
	{
		super(i_processor);
		m_node = i_node;
	}

	@Override
	public int getVersion()
	{
		return 0;
	}

	@Override
	public SystemInfo getSystemInfo() throws ServiceException
	{
		g_logger.debug("Sending getSystemInfo command");
		// Two attempts in total. A reply with a failing status throws at once without a retry,
		// while no reply, a non-response packet or a command id other than 97 moves on to the next
		// attempt.
		final int MAX_TRIES = 2;
		for (int i = 0; i < MAX_TRIES; i++)
		{
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, 1, new GetSystemInfoCommand());
			waitForAsyncPacket(10000);

			if (m_udpResponsePacket != null)
			{
				g_logger.debug("Got Response udp packet for system info...");
				int status = m_udpResponsePacket.getStatus();
				// status 1 means success
				if (status != 1)
					throw new ServiceException(new DeviceException(status));
				else
				{
					if (m_udpResponsePacket.isResponse())
					{
						if (m_udpResponsePacket.getCommandId() == 97)
						{
							// The system info is built from the 15 bytes that start at offset 3 of
							// the reply.
							SystemInfo systemInfo = new SystemInfo(m_udpResponsePacket.getBytes(3, 15));
							g_logger.debug("System Info : " + systemInfo);
							return systemInfo;
						}
					}
				}
			}
			g_logger.debug("Retry for SystemInfo...");
		}
		// Reached only when both attempts ended without a usable reply.
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public byte[] getInterfaceList() throws ServiceException
	{
		g_logger.debug("Sending getInterfaceList command");
		m_udpResponsePacket = null;
		// Unlike getSystemInfo and getGUID, this call makes a single attempt.
		sendUdpPacket(m_node, 1, new GetInterfaceListCommand());
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for interface list...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
			else
			{
				// The raw reply bytes are wrapped in a new GetInterfaceListCommand so that class's
				// parsing reads the list out of them; the other getters below follow the same
				// pattern with their own command class.
				GetInterfaceListCommand commandParser =
								new GetInterfaceListCommand(m_udpResponsePacket.getRawBytes());
				return commandParser.getInterfaceList();
			}
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public boolean isInterfaceSupported(int i_serviceId) throws ServiceException
	{
		g_logger.debug("Sending isInterfaceSupported command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new IsInterfaceSupportedCommand(i_serviceId));
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for IsInterfaceSupported...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
			else
			{
				IsInterfaceSupportedCommand commandParser =
								new IsInterfaceSupportedCommand(m_udpResponsePacket.getRawBytes());
				return commandParser.isInterfaceSupported();
			}
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public GUID getGUID() throws ServiceException
	{
		g_logger.debug("Sending getSystemInfo command");
		final int MAX_TRIES = 2;
		// Same two-attempt rule as getSystemInfo, except that the retry is triggered by
		// isValidResponse returning false rather than by a command id check.
		for (int i = 0; i < MAX_TRIES; i++)
		{
			g_logger.debug("Sending GetGuid command");
			m_udpResponsePacket = null;
			sendUdpPacket(m_node, 1, new GetGUIDCommand());
			waitForAsyncPacket(10000);

			if (m_udpResponsePacket != null)
			{
				g_logger.debug("Got Response udp packet for GetGuid...");
				int status = m_udpResponsePacket.getStatus();
				if (status != 1)
					throw new ServiceException(new DeviceException(status));
				else
				{
					GetGUIDCommand commandParser =
								new GetGUIDCommand(m_udpResponsePacket.getRawBytes());
					if (commandParser.isValidResponse())
					{
						GUID guid = commandParser.getGUID();
						g_logger.debug("GUID : " + guid);
						return guid;
					}
				}
			}
			g_logger.debug("Retry for GetGuid...");
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public void setGUID(GUID i_guid) throws ServiceException
	{
		g_logger.debug("Sending setGUID command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new SetGUIDCommand(i_guid));
		waitForAsyncPacket(10000);

		// No payload is read back: a reply with status 1 is the whole success condition, and a
		// missing reply throws with code 0.
		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for setGUID...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
		}
		else
		{
			throw new ServiceException(new DeviceException(0));			
		}
	}

	@Override
	public String getUnitName() throws ServiceException
	{
		g_logger.debug("Sending getName command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new GetNameCommand());
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for getName...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
			else
			{
				GetNameCommand commandParser = new GetNameCommand(m_udpResponsePacket.getRawBytes());
				return commandParser.getName();
			}
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public void setUnitName(String i_UnitName) throws ServiceException
	{
		g_logger.debug("Sending setUnitName command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new SetNameCommand(i_UnitName));
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for setUnitName...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
		}
		else
		{
			throw new ServiceException(new DeviceException(0));
		}
	}

	@Override
	public String getLocation() throws ServiceException
	{
		g_logger.debug("Sending GetLocation command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new GetLocationCommand());
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for GetLocation...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
			else
			{
				GetLocationCommand commandParser =
								new GetLocationCommand(m_udpResponsePacket.getRawBytes());
				return commandParser.getLocation();
			}
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public void setLocation(String i_location) throws ServiceException
	{
		g_logger.debug("Sending setLocation command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, new SetLocationCommand(i_location));
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for setLocation...");
			int status = m_udpResponsePacket.getStatus();
			if (status != 1)
				throw new ServiceException(new DeviceException(status));
		}
		else
		{
			throw new ServiceException(new DeviceException(0));			
		}
	}

	/**
	 * Offered each incoming packet. Only response packets whose command id is in the list below
	 * are claimed, and returning true reports that this proxy consumed the packet. Requests and
	 * other ids return false and leave m_udpResponsePacket untouched.
	 */
	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_UdpTcpNode, int i_udpPacketType, Packet i_data)
	{
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

		if (i_data.isResponse())
		{
			// responses to the system service commands sent by this proxy
			switch (i_data.getCommandId())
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
					g_logger.debug("Handling udp packet");
					// pretty hacky here what we do is we take the packet
					// we wake up the waiting thread.

					Object lock = getTcpLock();
					// Java requires notify to be called while holding the object's monitor,
					// otherwise it throws IllegalMonitorStateException. Storing the packet inside
					// the same block ties the store to the wake-up, and notify wakes at most one
					// waiting thread.
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;
						lock.notify();
					}
					return true;
				}
				default:
					return false;
			}
		}
		return false;
	}
	
}
