/*
 * Contract for queuing outgoing HID packets, registering a receiver, querying report sizes and
 * ending communication.
 */
package com.garnelix.harmony.common.device.protocol.hid;

public interface IHIDSender
{
	int getMaxOutputPayloadSize();
	int getMaxInputPayloadSize();
	void sendHIDPacket(byte[] i_HIDPack);
	void sendHIDPackets(byte[][] i_HIDPacks);
	void setHIDReceiver(IHIDReceiver i_UdpReceiver);
	void notifyReceiverHasPendingHIDPackets();
	boolean isValid();
	void finishCommunication();
	void stopCommunication();
}
