/*
 * Presents several managers as one by forwarding each call to every manager it holds, in the order
 * they were added. getUsbDevices merges the results into a HashSet, so devices that are equal
 * collapse to one entry. A listener reaches only the managers present when it is added, so
 * managers added later do not receive earlier listeners.
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CompositeUsbDeviceManager implements IUsbDeviceManager {

	/**
	 * No synchronization is used. The list is not guarded against concurrent add, remove and
	 * iteration.
	 */
	private List m_UsbDeviceManagers = new ArrayList();

	public void addUsbDeviceManager(IUsbDeviceManager manager) {
		m_UsbDeviceManagers.add(manager);
	}

	public void removeUsbDeviceManager(IUsbDeviceManager manager) {
		m_UsbDeviceManagers.remove(manager);
	}

	public void refreshSuppportedUSBDevices(Collection usbTypes) {
		for (Iterator it = m_UsbDeviceManagers.iterator(); it.hasNext();) {
			IUsbDeviceManager usbDeviceManager = (IUsbDeviceManager) it.next();
			usbDeviceManager.refreshSuppportedUSBDevices(usbTypes);
		}
	}

	public Set getUsbDevices() {
		Set usbDevices = new HashSet();
		for (Iterator it = m_UsbDeviceManagers.iterator(); it.hasNext();) {
			IUsbDeviceManager usbDeviceManager = (IUsbDeviceManager) it.next();
			usbDevices.addAll(usbDeviceManager.getUsbDevices());
		}
		return usbDevices;
	}

	/**
	 * Every held manager receives the release, not only the one that supplied the device.
	 */
	public void releaseUsbDevice(IUsbDevice usbDevice) {
		for (Iterator it = m_UsbDeviceManagers.iterator(); it.hasNext();) {
			IUsbDeviceManager usbDeviceManager = (IUsbDeviceManager) it.next();
			usbDeviceManager.releaseUsbDevice(usbDevice);
		}
	}

	public void addUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener) {
		for (Iterator it = m_UsbDeviceManagers.iterator(); it.hasNext();) {
			IUsbDeviceManager usbDeviceManager = (IUsbDeviceManager) it.next();
			usbDeviceManager.addUsbDeviceManagerListener(i_usbDeviceManagerListener);
		}
	}

	public void removeUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener) {
		for (Iterator it = m_UsbDeviceManagers.iterator(); it.hasNext();) {
			IUsbDeviceManager usbDeviceManager = (IUsbDeviceManager) it.next();
			usbDeviceManager.removeUsbDeviceManagerListener(i_usbDeviceManagerListener);
		}
	}

}
