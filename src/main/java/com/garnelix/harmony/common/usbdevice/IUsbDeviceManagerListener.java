/*
 * Callbacks that AbstractUsbDeviceManager fires as devices appear in or drop from its candidate
 * list.
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.EventListener;

public interface IUsbDeviceManagerListener extends EventListener {

	public void onUsbDeviceConnected(IUsbDevice usbDevice);
	
	/**
	 * AbstractUsbDeviceManager fires this before it calls invalid() on the device.
	 */
	public void onUsbDeviceDisconnected(IUsbDevice usbDevice);
}
