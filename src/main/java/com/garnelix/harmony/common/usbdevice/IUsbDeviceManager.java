package com.garnelix.harmony.common.usbdevice;

import java.util.Collection;
import java.util.Set;

/**
 * In AbstractUsbDeviceManager, getUsbDevices returns a copy of the device set. releaseUsbDevice
 * only marks a device, which the next getUsbDevices call then drops and invalidates.
 */
public interface IUsbDeviceManager {
	
	//////////////////////////////////////
	// Filter Methods
	//////////////////////////////////////	
	
	public void refreshSuppportedUSBDevices(Collection usbTypes);
	
	//////////////////////////////////////////
	// Usb Device Acquisition Methods
	//////////////////////////////////////////		
	
	//Get Usb Devices and protect own reference
	public Set getUsbDevices();
	
	/////////////////////////////////////////////
	// Usb Device Allocation Management
	/////////////////////////////////////////////	
	
	//Release A UsbDevice and mark it for removal
	public void releaseUsbDevice(IUsbDevice i_UsbDevice);
	
	/////////////////////////////////////////////	
	
	public void addUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener);
	public void removeUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener);
}
