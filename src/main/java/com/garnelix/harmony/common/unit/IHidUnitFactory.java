/*
 * Plug-in factory that GeneralUnitFactory asks for each USB unit, given two skin keys; returning
 * true stops the search.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;

public interface IHidUnitFactory {
    
	public boolean initialize(Unit unit, IUsbDevice usbDevice, IUsbDeviceCommunicationChannel channel, RemoteSkin remote1, RemoteSkin remote2);
	
}
