/*
 * Initializes a Unit from a serial port or USB device; true reports success.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;

import javax.comm.SerialPort;

public interface IUnitFactory {
	
	public boolean initialize(Unit unit, SerialPort serialPort);

	public boolean initialize(Unit unit, IUsbDevice usbDevice);
	
}
