/*
 * Exposes one communication channel of a USB device: open and closed state, input and output
 * streams, and HID report sizes.
 */
package com.garnelix.harmony.common.usbdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IUsbDeviceCommunicationChannel {

	// Channel Status 
	public boolean isValid();
	
	// Closable Channel
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();	
	
	// Tx / Rx
	public InputStream getInputStream();
	public OutputStream getOutputStream();

	public void finishCommunication();
	
	// HID Specific Items
	public int getToken();
	/**
	 * Tells whether the channel is a HID interface, which the report sizes below describe.
	 */
	public boolean isHidInterface();
	public int getHidInputReportSize();
	public int getHidOutputReportSize();

}
