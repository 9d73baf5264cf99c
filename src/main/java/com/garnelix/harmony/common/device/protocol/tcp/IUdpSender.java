package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface for a sender connected to an UDP-port for sending outgoing packets.
 */

public interface IUdpSender {

	/**
	 * Specifies the receiver for incoming packets.
	 */
	public void setUdpReceiver(IUdpReceiver i_receiver);

	/**
	 * Returns the max UDP payload size.
	 */
	public int getMaxUdpPayloadSize();

	/**
	 * The node this UDP port corresponds to.
	 */
	public UdpTcpNode getNode();

	/**
	 * Sends a packet through the UDP channel to the given node and port.
	 */
	public void sendUdpPacket(UdpTcpNode i_destinationDevice, int i_port, byte[] i_packet);

}
