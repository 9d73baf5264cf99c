/*
 * Callback for data arriving from a TCP channel, one byte per call.
 */
package com.garnelix.harmony.common.device.protocol.usblan;

public interface ITcpReceiver
{

	void onTcpPacket(byte paramByte);
}
