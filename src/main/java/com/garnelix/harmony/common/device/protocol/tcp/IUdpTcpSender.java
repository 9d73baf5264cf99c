package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface for UDP/TCP senders. Notifies the receiver about pending packets
 * and gives access to TCP channels.
 */
public interface IUdpTcpSender {
	/**
	 * Returns the node this UDP/TCP port corresponds to.
	 */
	public UdpTcpNode getNode();

	/**
	 * Returns the max payload size.
	 */
	public int getMaxUdpTcpPayloadSize();

	/**
	 * Returns the number of pending UDP/TCP packets.
	 */
	public int getNumPendingUdpTcpPackets();

	/**
	 * Opens a TCP channel to the given node and returns its sender.
	 */
	public ITcpChannelSender openTcpChannel(UdpTcpNode i_node);

	/**
	 * Notify receiver of pending packets.
	 * 
	 */
	public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node);
}
