package com.garnelix.harmony.common.device.protocol.tcp;

/**
 * Interface for a sender connected to a TCP-channel for writing outgoing
 * packets. <p> Note: Tcp channels can only be created by a IUdpTcpSender
 */
public interface ITcpChannelSender {

	/**
	 * The correspondent for this TCP / UDP port.
	 */
	public UdpTcpNode getNode(); 

	/**
	 * Sets a new receiver. The receiver has to call connectionClosed() on the
	 * sender whenever it internally gets a signal for closing the connection.
	 */
	public void setTcpChannelReceiver(ITcpChannelReceiver i_receiver);

	/**
	 * Returns the max TCP packet size.
	 */
	public int getMaxTcpPacketSize();

	/**
	 * Returns true if new outgoing packets may be pushed into the channel.
	 * */
	public boolean canSendTcpPacket();

	/**
	 * Sends a packet through the TCP channel. Note: The caller has to make sure
	 * that no more than one packet is sent when canSendTcpPacket() returns
	 * false.
	 */
	public void sendTcpPacket(byte[] i_packet);

	/**
	 * Signals to the sender connected to the receiver that no more packets are
	 * sent.
	 */
	public void stopSending();

	/**
	 * Returns if it can still be used to receive/send packets.
	 */
	public boolean isOpen();

	/**
	 * Returns true if the connected TCP source is still sending. Returns false
	 * if the TCP source is closed or otherwise stopped sending.
	 **/
	public boolean isSourceStillSending();

	/**
	 * Returns true if the TCP sender is still sending and not manually closed
	 * yet. Returns false if TCP sender is closed or otherwise stopped sending.
	 **/
	public boolean isStillSending();

	/**
	 * Tells the Tcp Channel that its TcpChannelReceiver can no longer receive
	 * packages. <p>
	 * 
	 * This call prevents that any future errors are forwarded to the receiver.
	 * It therefore has to be called whenever a receiver closes or is otherwise
	 * disabled to receive packages!
	 **/
	public void connectionClosed();
}
