package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface for an UDP receiver connected to a IUdpSender (for receiving
 * incoming UDP packets).
 */
public interface IUdpReceiver {

	/**
	 * Invoked whenever an UDP packet has been received from the given node and
	 * port. <p> To make sure quick data transfer, this method should not do
	 * any blocking actions.
	 */
	public void onUdpPacket(UdpTcpNode i_node, int i_port, byte[] i_packet);
}
