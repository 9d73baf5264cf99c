package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Multiplexed interface for UDP/TCP receiver (for incoming packets).
 */
public interface IUdpTcpMultiplexedReceiver {

	/**
	 * Invoked whenever a new incoming UDP or TCP packet (as indicated by
	 * i_type) has to be handled. <p> To make sure quick data transfer, this
	 * method should not do any blocking actions.
	 */
	public void onUdpTcpPacket(UdpTcpNode i_node, int i_type, byte[] i_packet);

	/**
	 * Tells the receiver to handle pending UDP/TCP packets. Note: In any case
	 * this method has to process the packets immediately - the packets are
	 * invalid after this call!
	 * 
	 */
	public boolean hasUdpTcpPacketToSend(boolean i_mustReturnPacket, UdpTcpNode i_node, byte[] i_packet, int i_udpTcpPacketTypeOffset,
			int i_udpTcpDataLengthOffset, int i_udpTcpDataOffset);

	/**
	 * Carries no node and no reason, only that the connection has ended.
	 */
	public void connectionClosed();

};
