/*
 * A byte-stream channel to a USB device that must be opened before use, and that also reports HID
 * report sizes when it is an HID interface.
 */
package com.garnelix.harmony.common.usbdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IUsbDeviceCommunicationChannel {
	boolean isValid();
	void open() throws IOException;
	void close() throws IOException;
	boolean isOpen();
	InputStream getInputStream();
	OutputStream getOutputStream();
	void finishCommunication();
	IUsbDeviceToken getToken();
	boolean isHidInterface();
	int getHidInputReportSize();
	int getHidOutputReportSize();
}
