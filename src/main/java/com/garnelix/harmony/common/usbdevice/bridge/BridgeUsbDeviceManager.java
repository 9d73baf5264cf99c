/*
 * Supplies bridge devices to the token-based manager, with all devices sharing one bridge and a
 * packet size of 64. addDevice registers a device and its IDs under a token and lists that token
 * as a candidate. createUsbDevices looks the token up again.
 */
package com.garnelix.harmony.common.usbdevice.bridge;

import com.garnelix.harmony.common.usbdevice.AbstractTokenUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.util.bridge.BridgeServer;
import com.garnelix.harmony.util.bridge.IBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeUsbDeviceManager extends AbstractTokenUsbDeviceManager {
	private final IBridge m_bridge;
	private Map mTokenToUsbDevice = new HashMap();
	private List m_Tokens = new ArrayList();
	
	public BridgeUsbDeviceManager (){
		// Builds its own BridgeServer when no bridge is passed in.
		m_bridge = new BridgeServer(10000);		
	}
    public BridgeUsbDeviceManager (IBridge i_bridge){
        m_bridge = i_bridge;        
    }

	protected IUsbDevice createUsbDevices(int i_Token) {
		IUsbDevice usbDevice = ((IUsbDevice) mTokenToUsbDevice.get(new Integer(i_Token)));
		if (usbDevice == null) {
			// A token that was never registered gets a fresh device with zero IDs. That device is
			// not stored, so each such call builds another.
			usbDevice = new BridgeUsbDevice(m_bridge, 64, i_Token);			
		}
		return usbDevice;
	}

    public void addDevice (int i_Token, int i_VID, int i_PID, int i_Ver){

        BridgeUsbDevice bridgeusbdevice = new BridgeUsbDevice(m_bridge, 64, i_Token, i_VID, i_PID, i_Ver);
        mTokenToUsbDevice.put(new Integer(i_Token), bridgeusbdevice);
        m_Tokens.add(new Integer(i_Token));
    }

	protected List getCandidateUsbDevices() {
		// Returns the live list, so later addDevice calls show up in it.
		return m_Tokens;
	}
}
