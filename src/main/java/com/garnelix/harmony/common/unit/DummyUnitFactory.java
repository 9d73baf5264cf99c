/*
 * Fallback factory that rejects every unit, returning false for both serial and USB
 * initialization.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;

import javax.comm.SerialPort;

public class DummyUnitFactory implements IUnitFactory {

	public boolean initialize(Unit unit, SerialPort serialPort) {
		return false;
	}
	
	public boolean initialize(Unit unit, IUsbDevice usbDevice) {
		return false;
	}

}
