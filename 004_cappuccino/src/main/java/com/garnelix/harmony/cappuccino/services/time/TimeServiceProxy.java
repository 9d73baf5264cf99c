/*
 * Proxy for the time service of a remote node that plays two roles through
 * attemptToHandleUdpPacket. As a client, getCurrentTime and updateTime send a command to
 * m_targetNode, wait up to 10000 ms, and read the reply that the handler stored in
 * m_udpResponsePacket and signalled on the lock from getTcpLock. As a server, the same handler
 * answers incoming time requests with id 112 using this machine's current time.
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
	private static Logger g_logger = Logger.getLogger(TimeServiceProxy.class);
	private UdpTcpNode m_targetNode = null;
	/**
	 * Cleared before each request, so null after waiting means no reply arrived in time.
	 */
	private Packet 		m_udpResponsePacket = null;

	public TimeServiceProxy(UdpTcpNode i_targetNode, UdpTcpProcessor i_processor)
	{
		super(i_processor);
		m_targetNode = i_targetNode;
	}

	@Override
	public int getVersion()
	{
		return 0;
	}

	@Override
	public Calendar getCurrentTime() throws ServiceException
	{
		g_logger.debug("Sending getCurrentTime command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_targetNode, 1,
				    new GetCurrentTimeCommand());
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
				// Skips the 3 header bytes; TimeProtocol then decodes the rest, including the zone
				// id when one is present.
				int offset = 3;
				Packet response = 
					m_udpResponsePacket;
				TimeProtocol time = new TimeProtocol(response.
						getBytes(offset, response.getRawBytes().length - offset));
				return time.getCalendar();
			}
		}
		throw new ServiceException(new DeviceException(0));
	}

	@Override
	public void updateTime(Calendar i_calendar) throws ServiceException
	{
		g_logger.debug("Sending setCurrentTime command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_targetNode, 1,
				    new UpdateTimeCommand(i_calendar));
		waitForAsyncPacket(10000);

		if (m_udpResponsePacket != null)
		{
			g_logger.debug("Got Response udp packet for system info...");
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
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
	{
		g_logger.debug("TimeServiceProxy - Attempting to handle UDP packet: " + i_data.toString());

		if (i_data.isResponse())
		{
			switch (i_data.getCommandId())
			{
				case 112:
				case 113:
				{
					// pretty hacky here what we do is we take the packet
					// we wake up the waiting thread.
					Object lock = getTcpLock();
					synchronized (lock)
					{
						m_udpResponsePacket = i_data;
						lock.notify();
					}
					return true;
				}
				default:
					break;
			}
		}
		else
		{
			// Non-response packets are requests from the other side, and only id 112 is answered.
			switch (i_data.getCommandId())
			{
				case 112:
				{
					// send over the current time....
					Calendar currentTime = Calendar.getInstance();
					TimeProtocol time = new TimeProtocol(currentTime);
					byte buf[] = time.getBytes();

					// 19 is 3 header bytes plus the 16 fixed time bytes, and the final 1 is the
					// zero terminator, matching the 16 + id + 1 bytes from getBytes. With the zone
					// "UTC" the size is 23.
					int responseSize = 19 + 
						currentTime.getTimeZone().getID().length() + 1;

					Packet response = i_data.makeResponsePacket(1,
							responseSize );
					response.AddBytes(buf);
					// The reply goes back to the node the request came from, which need not be
					// m_targetNode.
					sendUdpPacket(i_udpTcpNode,
							1, response);
					return true;
				}
				default:
					break;
			}
		}
		// Signals that this proxy did not consume the packet.
		return false;
	}
}
