/*
 * Acts as the time service for one UDP node. getCurrentTime and updateTime each send a request
 * packet, block for the matching response, and turn its status into a Calendar, a plain return or
 * a ServiceException. Responses arrive through attemptToHandleUdpPacket, which stores them in the
 * shared m_udpResponsePacket under the tcp lock and notifies that lock, so both requests depend on
 * that handler. The same handler also answers a current time request from the peer with the local
 * clock.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class TimeServiceProxy extends AbstractTcpService implements ITimeService {
	private static Logger g_logger = Logger.getLogger(TimeServiceProxy.class);
	
	/**
	 * Node that every outgoing request from this proxy is sent to.
	 */
	private UdpTcpNode m_targetNode = null;
	/**
	 * Last matching response stored by attemptToHandleUdpPacket; cleared before each request so an
	 * old reply is not read.
	 */
	private Packet	   m_udpResponsePacket = null;
	
	public TimeServiceProxy(UdpTcpNode i_targetNode, UdpTcpProcessor i_processor) {
		super( i_processor );
		
		m_targetNode = i_targetNode;
	}

	public int getVersion() {
		return 0;
	}

	public Calendar getCurrentTime() throws ServiceException {
		g_logger.debug("Sending getCurrentTime command");
		// Clears the slot under the same lock the handler holds while storing, so the clear cannot
		// interleave with a reply being stored.
		synchronized(getTcpLock()) {
			m_udpResponsePacket = null;
		}
		sendUdpPacket(m_targetNode, Definition.UDP_PACKET_TYPE_NORMAL, new GetCurrentTimeCommand());
		
		// If no response is stored before the timeout, the field stays null and a STATUS_NULL
		// error is thrown below.
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for system info...");
			int nStatus = m_udpResponsePacket.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				// Skips the 3 header bytes of a response, the same offset GetCurrentTimeCommand
				// uses, leaving the time record for TimeProtocol.
				int nOffset = 3;
				byte[] payloadData = m_udpResponsePacket.getBytes(nOffset, m_udpResponsePacket.getRawBytes().length - nOffset);
				TimeProtocol time = new TimeProtocol(payloadData);
				return time.getCalendar();
			} 
			
			// The device replied with a non-OK status, which the DeviceException carries.
			throw new ServiceException(2, Packet.COMMAND_GET_CURRENT_TIME, 6, new DeviceException(nStatus),false);
		}
		
		throw new ServiceException(2, Packet.COMMAND_GET_CURRENT_TIME, 6, new DeviceException(Packet.STATUS_NULL),false);
	}

	public void updateTime(Calendar i_time) throws ServiceException {
		g_logger.debug("Sending setCurrentTime command");
		m_udpResponsePacket = null;
		sendUdpPacket(m_targetNode, Definition.UDP_PACKET_TYPE_NORMAL, new UpdateTimeCommand(i_time));
		
		waitForAsyncPacket(Definition.DEFAULT_UDP_TIMEOUT);
		if (m_udpResponsePacket != null) {
			g_logger.debug("Got Response udp packet for system info...");
			int nStatus = m_udpResponsePacket.getStatus();
			if (nStatus == Packet.STATUS_OK) {
				return;
			} 
			throw new ServiceException(2, Packet.COMMAND_UPDATE_TIME, 6, new DeviceException(nStatus),false);
		}
		
		throw new ServiceException(2, Packet.COMMAND_UPDATE_TIME, 6, new DeviceException(Packet.STATUS_NULL),false);
	}

	@Override
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender,	UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
		g_logger.debug("TimeServiceProxy - Attempting to handle UDP packet: " + i_data.toString());
		// Responses wake a waiting request; requests from the peer are served from the local
		// clock.
		if (i_data.isResponse()) {
			switch (i_data.getCommandId()) {
			case Packet.COMMAND_GET_CURRENT_TIME:
			// Both commands share one response slot, so a reply to either one wakes whichever
			// request is waiting.
			case Packet.COMMAND_UPDATE_TIME: {
				Object lock = getTcpLock();
				synchronized(lock) {
					m_udpResponsePacket = i_data;
					lock.notify();
				}
				return true;
			}
			default:
				break;
			}
		} else {
			switch (i_data.getCommandId()) {
			case Packet.COMMAND_GET_CURRENT_TIME: {
				// The reply carries this machine's current time and default zone.
				Calendar cal = Calendar.getInstance();
				
				TimeProtocol time = new TimeProtocol( cal );
				byte[] timeBytes = time.getBytes();
				
				// 19 covers the 3 header bytes plus the 16 fixed time bytes, and 1 is the NUL. For
				// example, the id "UTC" gives 23, which is 3 plus the length of timeBytes.
				int nPayloadSize = 19 + cal.getTimeZone().getID().length() + 1;
				Packet packet = i_data.makeResponsePacket( Packet.STATUS_OK, nPayloadSize );
				packet.AddBytes(timeBytes );
				sendUdpPacket(i_udpTcpNode, Definition.UDP_PACKET_TYPE_NORMAL, packet);
				return true;
			}
			default:
				break;
			}
		}
		// Any other packet is left unclaimed by this proxy.
		return false;
	}
}
