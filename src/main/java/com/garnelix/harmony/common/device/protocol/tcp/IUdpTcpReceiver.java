package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface connected to a sender (for receiving incoming packets).
 */
public interface IUdpTcpReceiver {
	/**
	 * Invoked whenever a packet has been received from the given node and
	 * port. <p> To make sure quick data transfer, this method should not do
	 * any blocking actions.
	 */
	public void onUdpTcpPacket(UdpTcpNode i_node, int i_port, byte[] i_packet);

	/**
	 * Tells the receiver to handle pending udp packets. Note: In any case this
	 * method has to process the packets immediately - the packets are invalid
	 * after this call!
	 */
	public boolean hasUdpTcpPacketToSend(boolean i_mustReturnPacket, byte[] i_packet, int i_udpTcpPacketTypeOffset, int i_udpTcpDataLengthOffset,
			int i_udpTcpDataOffset);

};
