/*
 * Sits between a multiplexed sender and the protocol layers above it, routing incoming packets and
 * choosing what goes out next. Incoming TCP-type packets go to the single current TcpChannel when
 * they come from its node, and other types go to the UDP receiver. UDP packets to send are queued,
 * and the sender is notified so it calls hasUdpTcpPacketToSend, which fills the sender's buffer
 * from the TCP channel or the queue. At most one TCP channel and its node are held at a time, and
 * every path sets or clears both fields together.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import com.garnelix.harmony.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UdpTcpProcessor implements IUdpTcpMultiplexedReceiver, IUdpTcpSender, IUdpSender {
	private final Logger g_logger;
	private final Logger g_udpTcpLogger;	
	private UdpTcpNode m_tcpNode = null;
	private TcpChannel m_tcpChannel = null;
	private IUdpReceiver m_udpReceiver = null;
	private final IUdpTcpMultiplexedSender m_udpTcpMultiplexedSender;
	/**
	 * FIFO of UdpPacket objects guarded by this object's monitor; new packets are appended at the
	 * end and the oldest is taken first.
	 */
	private final List m_pendingUdpPackets = new ArrayList();
	
	private static class UdpPacket {
		public UdpPacket(UdpTcpNode i_destination, int i_udpPacketType, byte[] i_data) {
			m_destination = i_destination;
			m_udpPacketType = i_udpPacketType;
			m_data = i_data;
		}
		
		public UdpTcpNode getDestination() { return m_destination; } 
		
		/**
		 * Writes the type, length and data at the offsets the caller supplies, so the same packet
		 * can fill a USB frame or a bridge buffer; the length written is the data length alone.
		 */
		public boolean formatUdpTcpPacketToSend(final UdpTcpNode i_destination, final byte [] io_data, final int packetTypeOffset, final int i_udpTcpDataLengthOffset, final int i_udpTcpDataOffset) {
			assert(m_destination.equals(i_destination));			
			io_data[packetTypeOffset] = ByteUtil.getByteFromInt(m_udpPacketType);			
			io_data[i_udpTcpDataLengthOffset] = ByteUtil.getByteFromInt(m_data.length);
			System.arraycopy(m_data, 0 /* source offset */, io_data, i_udpTcpDataOffset /* destination offset */, m_data.length /* number of bytes to copy */);
			return true;
		}
					
		private final int m_udpPacketType;	
		private final byte[] m_data;		
		private final UdpTcpNode m_destination;
	}
	
	public UdpTcpProcessor(IUdpTcpMultiplexedSender i_udpTcpMultiplexedSender) {
		// Loggers are named after the sender's node so output from several processors can be told
		// apart.
		g_logger = Logger.getLogger(UdpTcpProcessor.class.getName() + "(" + i_udpTcpMultiplexedSender.getNode() + ")");
		g_udpTcpLogger = Logger.getLogger(UdpTcpProcessor.class.getName() + "Packet" + "(" + this + ")");
		m_udpTcpMultiplexedSender = i_udpTcpMultiplexedSender;
		// Registers itself as the receiver, so the sender can poll this object as soon as it
		// exists.
		m_udpTcpMultiplexedSender.setUdpTcpMultiplexedReceiver(this);
	}

	public ITcpChannelSender getTcpChannel() {
		return m_tcpChannel;
	}
	
	public ITcpChannelSender openTcpChannel(UdpTcpNode i_node) {

		// Any existing channel is dropped, open or not, before the new one is created; dropping an
		// open one is only logged as a warning.
		if (m_tcpNode != null) {
			assert (m_tcpChannel != null);

			assert (!m_tcpChannel.isStillSending());
			if(!m_tcpChannel.isOpen()) {
				m_tcpChannel = null;
				m_tcpNode = null;
			}
			else {
				g_logger.warn("Tearing down open TcpChannel");
				m_tcpChannel = null;
				m_tcpNode = null;
			}
		}
		
		assert(m_tcpNode == null);
		assert(m_tcpChannel == null);
		final TcpChannel newTcpChannel = new TcpChannel(i_node, this);
		m_tcpChannel = newTcpChannel;
		m_tcpNode = i_node;
			
		// Wakes the sender so the new channel's first packets are polled without delay.
		m_udpTcpMultiplexedSender.notifyReceiverHasPendingUdpTcpPackets(i_node);		
		return newTcpChannel;
	}

	public void closeTcpChannel() {
		m_tcpChannel = null;
		m_tcpNode = null;
	}
	
	public void setUdpReceiver(IUdpReceiver i_udpReceiver) {
		m_udpReceiver = i_udpReceiver;
	}
	
	// IUdpTcpMultiplexedReceiver
	public void onUdpTcpPacket(UdpTcpNode i_node, int i_udpTcpPacketType, byte[] i_data) {

		if (g_udpTcpLogger.isEnabledFor(Level.DEBUG)) {
			g_udpTcpLogger.debug("onUdpTcpPacket from " + i_node + " of type " + i_udpTcpPacketType + " " + ByteUtil.getHexStringFromBytes(i_data));
		}
	    
		// A TCP packet from any node other than the current channel's is dropped with a warning,
		// as is any packet when no handler for its kind is set.
		if (TcpChannel.isTcpPacketType(i_udpTcpPacketType)) {
			if (m_tcpNode != null) {
			    assert (m_tcpChannel != null);
			
				if (i_node.equals(m_tcpNode)) {
					m_tcpChannel.onUdpTcpPacket(i_node, i_udpTcpPacketType, i_data);
					return;
				}
			}
		}
		else {
			if (m_udpReceiver != null) {
				if (m_tcpNode != null) {
					assert (m_tcpChannel != null);
						
					// make sure that the tcp channel object is cleared if the channel is no longer open
					if (!m_tcpChannel.isOpen()) {
						if (m_tcpNode.equals(i_node)) {
							g_logger.info("Removing reference to tcp channel");
							m_tcpChannel = null;
							m_tcpNode = null;
						}
					}
				}
			
				m_udpReceiver.onUdpPacket(i_node, i_udpTcpPacketType, i_data);
				return;
			}
		}
	
		g_logger.warn("Dropping packet");
	}

	// IUdpSender
	public void sendUdpPacket(UdpTcpNode i_destination, int i_udpTcpPacketType, byte[] i_data) {
		g_logger.debug("Queueing pending udp packet for " + i_destination);
		
		// The lock covers only the add; the sender is notified after the lock is released.
		synchronized (this) {
			m_pendingUdpPackets.add(new UdpPacket(i_destination, i_udpTcpPacketType, i_data));
		}
		m_udpTcpMultiplexedSender.notifyReceiverHasPendingUdpTcpPackets(i_destination);		
	}
	
	// IUdpTcpSender
	public synchronized boolean hasUdpTcpPacketToSend(boolean i_mustReturnPacket, UdpTcpNode i_destinationNode, byte[] io_data, int i_udpTcpPacketTypeOffset, int i_udpTcpDataLengthOffset, int i_udpTcpDataOffset) {

		boolean didSend = false;
		
		// Priority order: an open TCP channel for the destination first, then the oldest queued
		// UDP packet, then a TCP channel for the destination that is no longer open. Returns false
		// when none of these has a packet.
		if (m_tcpNode != null) {
			assert (m_tcpChannel != null);
			if (m_tcpNode.equals(i_destinationNode)) {
				if (m_tcpChannel.isOpen()) {
					didSend = m_tcpChannel.hasUdpTcpPacketToSend(i_mustReturnPacket, io_data, i_udpTcpPacketTypeOffset, i_udpTcpDataLengthOffset, i_udpTcpDataOffset);
					if (didSend) {
						return true;
					}
					else {
						g_logger.info("tcp channel did not send data");
					}
				}
			}			
		}
		
		if (!m_pendingUdpPackets.isEmpty()) {
			g_logger.info("Removing queued udp packet");
			// Removes the oldest queued packet before formatting it into the caller's buffer.
			UdpPacket udpPacket = (UdpPacket)m_pendingUdpPackets.get(0);
			m_pendingUdpPackets.remove(0);
				
			udpPacket.formatUdpTcpPacketToSend(i_destinationNode, io_data, i_udpTcpPacketTypeOffset, i_udpTcpDataLengthOffset, i_udpTcpDataOffset);
			return true;
		}

		if (m_tcpNode != null) {
			assert (m_tcpChannel != null);
			if (m_tcpNode.equals(i_destinationNode)) {
				if (!m_tcpChannel.isOpen()) {
					didSend = m_tcpChannel.hasUdpTcpPacketToSend(i_mustReturnPacket, io_data, i_udpTcpPacketTypeOffset, i_udpTcpDataLengthOffset, i_udpTcpDataOffset);
					if (didSend) {
						return true;
					}
					else {
						g_logger.info("tcp channel did not send data");
					}
				}
			}			
		}

		return false;
	}
	
	// IUdpTcpSender
	public int getNumPendingUdpTcpPackets() {
		return m_udpTcpMultiplexedSender.getNumPendingUdpTcpPackets();
	}
	
	// IUdpTcpSender
	public IUdpTcpMultiplexedSender getUdpTcpMultiplexedSender() {
		return m_udpTcpMultiplexedSender;
	}
	
	// IUdpTcpSender
	public UdpTcpNode getNode() {
		return m_udpTcpMultiplexedSender.getNode();
	}

	// IUdpTcpSender
	public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node) {
		m_udpTcpMultiplexedSender.notifyReceiverHasPendingUdpTcpPackets(i_node);
	}
	
	// IUdpTcpSender
	public void connectionClosed() {
		// Passes the close on to the TCP channel and forgets it; queued UDP packets stay in the
		// queue.
		if (m_tcpChannel != null) {
			m_tcpChannel.connectionClosed();
			m_tcpChannel = null;
			m_tcpNode = null;
		}
	}
	
	public int getMaxUdpTcpPayloadSize() {
		return m_udpTcpMultiplexedSender.getMaxUdpTcpPayloadSize();
	}
	
	/**
	 * UDP packets travel in the same frames as TCP packets, so their limit is the sender's UDP/TCP
	 * payload size.
	 */
	public int getMaxUdpPayloadSize() {
		return m_udpTcpMultiplexedSender.getMaxUdpTcpPayloadSize();
	}
}
