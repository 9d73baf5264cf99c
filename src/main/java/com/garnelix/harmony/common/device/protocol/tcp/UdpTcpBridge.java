/*
 * Runs its own thread that relays multiplexed UDP/TCP packets between a receiver and an IBridge as
 * hex strings. Every 100 ms it sends at most one queued packet and then reads at most one incoming
 * string. Outgoing strings hold the packet-type byte followed by the data, with no length byte,
 * and incoming strings are parsed the same way. The thread starts in the constructor and ends once
 * the bridge, having been seen connected, reports that it is disconnected.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.bridge.IBridge;

import org.apache.log4j.Logger;

public class UdpTcpBridge extends Thread implements IUdpTcpMultiplexedSender {
	private static final Logger g_logger = Logger.getLogger(UdpTcpBridge.class);
	private final static UdpTcpNode g_oppositeNode = SimpleUdpTcpNode.UDP_TCP_NODE_BRIDGE;
	private final static UdpTcpNode g_thisNode = SimpleUdpTcpNode.UDP_TCP_NODE_BRIDGE;
	/**
	 * Fixed frame size for the working packet: one length byte, one type byte and up to 98 data
	 * bytes.
	 */
	private static final int MAX_PACKET_SIZE = 100;
	private final byte[] m_workingPacket = new byte[MAX_PACKET_SIZE];
	private final IBridge m_bridge;
	private IUdpTcpMultiplexedReceiver m_udpTcpMultiplexedReceiver = null;
	/**
	 * Latches once the bridge is first seen connected, so the loop waits for a connection before
	 * treating a disconnect as the end.
	 */
	private boolean m_wasValid = false;
	
	public UdpTcpBridge(IBridge i_bridge) {
		super("UdpTcpIoPipe");
		assert (i_bridge != null);
		m_bridge = i_bridge;
		start();
	}
	
	public void setUdpTcpMultiplexedReceiver(IUdpTcpMultiplexedReceiver i_udpTcpMultiplexedReceiver) {
		assert (i_udpTcpMultiplexedReceiver != null);
		m_udpTcpMultiplexedReceiver = i_udpTcpMultiplexedReceiver;
	}	

	// Thread
	public void run() {
		g_logger.info("run");
			
		while (true) {
		
			if (m_wasValid) {
				if (!m_bridge.isConnected()) {
					g_logger.info("bridge disconnected");
					break;
				}
			}
			else {
				if (m_bridge.isConnected()) {
					g_logger.info("bridge connected");
					m_wasValid = true;
				}
			}
			
			// Runs on every pass, including before the bridge has connected.
			update();
						
			try {
				Thread.sleep(100);
			}
			catch(InterruptedException e) {
				assert false;
			}
		} // forever
		
		g_logger.info("runFinish");
	}
	
	// IUdpTcpMultiplexedSender
	public int getMaxUdpTcpPayloadSize() {
		// two bytes of the packet are taken by the length and the packet type
		return MAX_PACKET_SIZE - 2;
	}
	
	// IUdpTcpMultiplexedSender
	public void update() {
	
		final int OFFSET_LENGTH = 0;
			
		final int OFFSET_PACKET_TYPE = 1;
		final int OFFSET_DATA = 2;
					
		// send data
		if (m_udpTcpMultiplexedReceiver != null) {
			if (m_udpTcpMultiplexedReceiver.hasUdpTcpPacketToSend(false, g_oppositeNode, m_workingPacket, OFFSET_PACKET_TYPE, OFFSET_LENGTH, OFFSET_DATA)) {			
				final int length = m_workingPacket[OFFSET_LENGTH];
				// Sends from the type offset, covering the type byte plus the data bytes: with 5
				// data bytes, 6 bytes become the hex string.
				m_bridge.sendDataString(ByteUtil.getHexStringFromByteArray(m_workingPacket, OFFSET_PACKET_TYPE, length + 1));		
			}
		}
		 				
		// receive data
		final String rawDataAsHexString = m_bridge.receiveDataString();
		if (rawDataAsHexString == null) {
			return;
		}
		
		//
		// Parse data
		//
		final byte[] rawData = ByteUtil.getBytesFromHexString(rawDataAsHexString);
		
		// The first byte is the packet type and the rest is data; a string that decodes to 3 bytes
		// yields type rawData[0] and 2 data bytes.
		final int length = rawData.length - 1 /* account for packet type */;
		
		final int udpTcpPacketType = ByteUtil.getIntFromByte(rawData[0]);
		final byte[] udpDataBytes = new byte[length];
		System.arraycopy(rawData, 1 /* offset */, udpDataBytes, 0, length);
		if (m_udpTcpMultiplexedReceiver != null) {
				m_udpTcpMultiplexedReceiver.onUdpTcpPacket(g_oppositeNode, udpTcpPacketType, udpDataBytes);					
		}			
	}

	public int getNumPendingUdpTcpPackets() {
		assert false;
		return 0;
	}
	
	// IUdpTcpMultiplexedSender	
	public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node) {
	
	}
	
	public IBridge getBridge() {
		return m_bridge;
	}
	
	public UdpTcpNode getNode() {	
		return g_thisNode;
	}
	
	/**
	 * Disconnecting the bridge also makes the run loop exit on its next check, provided the bridge
	 * had connected before.
	 */
	public void finishCommunication() {
		m_bridge.disconnect();
	}
}
