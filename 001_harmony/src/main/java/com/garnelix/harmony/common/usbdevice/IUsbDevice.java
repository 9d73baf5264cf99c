/*
 * Describes one attached USB device, keyed by an integer token, with its USB ids, path and
 * communication channels.
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.Set;

public interface IUsbDevice {

	public int getToken();
	
	public int getUsbProductId();
	
	public int getUsbVendorId();
	
	public int getUsbVersionNumber();
	
	public String getUsbDevicePath();
	
	public Set getCommunicationChannels();
	
	public void removeCommunicationChannel(IUsbDeviceCommunicationChannel usbDeviceCommunicationChannel);
	
	/**
	 * AbstractUsbDeviceManager calls this once the device is released or no longer listed.
	 */
	public void invalid();
	
	public boolean isValid();
}
