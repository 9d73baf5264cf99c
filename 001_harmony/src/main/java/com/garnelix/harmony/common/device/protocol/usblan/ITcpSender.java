/*
 * Contract for a TCP packet sender that queues outgoing packets, hands incoming data to one
 * ITcpReceiver, can wake that receiver, and reports whether the link is still valid.
 */
package com.garnelix.harmony.common.device.protocol.usblan;

public interface ITcpSender
{

	//-----------------------------------------------------
	// Send/Receive
	//-----------------------------------------------------
	public abstract void sendTcpPackets(byte[][] packets);

	public abstract void sendTcpPacket(byte[] packet);

	public abstract void setTcpReceiver(ITcpReceiver tcpReceiver);

	public abstract void notifyReceiverHasPendingTcpPackets();

	//-----------------------------------------------------
	// Control
	//-----------------------------------------------------

	public abstract boolean isValid();

	public abstract void finishCommunication();
}
