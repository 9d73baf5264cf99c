/*
 * A connected USB device: its token, USB identifiers, path and communication channels, plus a
 * validity flag that managers clear through invalid().
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.Set;

public interface IUsbDevice {
	IUsbDeviceToken getToken();
	int getUsbProductId();
	int getUsbVendorId();
	int getUsbVersionNumber();
	String getUsbDevicePath();
	Set getCommunicationChannels();
	void removeCommunicationChannel(IUsbDeviceCommunicationChannel usbDeviceCommunicationChannel);

	void invalid();
	boolean isValid();

}
