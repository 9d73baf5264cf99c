package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface for receiver of an UDP/TCP multiplexed receiver connected to a
 * TCP-channel for reading incoming packets. Tcp channels can only be created by
 * a IUdpTcpSender.
 * */
public interface ITcpChannelReceiver {

	/**
	 * Invoked whenever a packet (while there is a TCP source present) has been
	 * received. To make sure quick data transfer, this method should not do any
	 * blocking actions!
	 */
	public void onTcpPacket(byte[] i_packet);

	/**
	 * Invoked when the TCP source has stopped sending packets.
	 */
	public void onSourceStoppedSending();

	/**
	 * Invoked if an error in the tcp connection occurred: This should set a
	 * state in the sender indicating the inability to further process packets.
	 * onError will never be called as soon as connectionClosed has been invoked
	 * on the receiver
	 */
	public void onError(Object i_errorDescription);

}
