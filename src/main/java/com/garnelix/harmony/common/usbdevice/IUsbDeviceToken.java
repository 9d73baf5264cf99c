/*
 * Identifies a device both as a number and as a string.
 */
package com.garnelix.harmony.common.usbdevice;

public interface IUsbDeviceToken {
	int getNumber();
	String getString();

}
