/*
 * Callback that receives each incoming HID input report as bytes.
 */
package com.garnelix.harmony.common.device.protocol.hid;

public interface IHIDReceiver 
{
	void onHIDPacket(byte[] i_HIDPack);
}
