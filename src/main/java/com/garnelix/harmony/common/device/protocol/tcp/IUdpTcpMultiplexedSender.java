package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Multiplexed interface for UDP/TCP senders. "packet" means: Data packet
 * whether sent by UDP or TCP unicast / broadcast.
 */
public interface IUdpTcpMultiplexedSender {

	/**
	 * Returns the max UDP/TCP payload size.
	 */
	public int getMaxUdpTcpPayloadSize();

	/**
	 * The node this multiplexed sender corresponds to.
	 */
	public UdpTcpNode getNode();

	/**
	 * Returns the number of pending UDP/TCP packets.
	 */
	public int getNumPendingUdpTcpPackets();

	/**
	 * Sets the receiver of incoming UDP/TCP packets.
	 */
	public void setUdpTcpMultiplexedReceiver(IUdpTcpMultiplexedReceiver i_receiver);

	/**
	 * Tells the sender to inform the receiver whenever pending packets are
	 * available
	 */
	public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node);

	/**
	 * Called when the UdpTcpMultiplexedSender should finish all communications.
	 */
	public void finishCommunication();

}
