/*
 * Tracks USB devices by integer token and reconciles them against the tokens that the subclass
 * reports each time getUsbDevices runs. A device passed to releaseUsbDevice is queued. At the next
 * update it is dropped and invalidated, and if its token is still listed a new device object is
 * created for it. New devices fire connected events, and devices whose tokens have gone fire
 * disconnected and are then invalidated. Every method synchronizes on the manager.
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

abstract public class AbstractTokenUsbDeviceManager extends AbstractUsbDeviceManager {

	private static final Logger LOGGER = Logger.getLogger(AbstractTokenUsbDeviceManager.class);

	private Map m_TokenToUsbDeviceMap = new HashMap();
	/**
	 * Released devices waiting for the next update. An entry whose device is not in the map stays
	 * queued.
	 */
	private List m_RemoveList = new ArrayList();

	abstract protected List getCandidateUsbDevices();

	abstract protected IUsbDevice createUsbDevices(int token);

	/**
	 * Matching tokens are collected first and removed afterwards, because removing them from the
	 * map during iteration would break the iterator.
	 */
	protected synchronized void invalidUSBDevice() {
		Vector invalidUsbDevices = new Vector();
		for (Iterator it = m_TokenToUsbDeviceMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			IUsbDevice usbDevice = (IUsbDevice) entry.getValue();
			if (m_RemoveList.contains(usbDevice)) {
				m_RemoveList.remove(usbDevice);
				invalidUsbDevices.add((Integer) entry.getKey());
			}
		}
		for (Iterator it = invalidUsbDevices.iterator(); it.hasNext();) {
			Integer token = (Integer) it.next();
			IUsbDevice usbDevice = (IUsbDevice) m_TokenToUsbDeviceMap.remove(token);
			if (usbDevice != null) {
				usbDevice.invalid();
			}
		}
	}

	public synchronized void releaseUsbDevice(IUsbDevice usbDevice) {
		if (!m_RemoveList.contains(usbDevice)) {
			m_RemoveList.add(usbDevice);
		}
	}

	public synchronized Set getUsbDevices() {
		updateUnits();
		Set returnValue = new HashSet();
		for (Iterator it = m_TokenToUsbDeviceMap.values().iterator(); it.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) it.next();
			returnValue.add(usbDevice);
		}
		return returnValue;
	}

	protected synchronized void updateUnits() {

		// This runs first, so a released device whose token is still a candidate is recreated and
		// reported as added.
		invalidUSBDevice();
		List candidateUsbDevicesTokens = getCandidateUsbDevices();
		Map tokenToUsbDeviceMap = new HashMap();

		Vector addedUsbDevices = new Vector();
		Vector removedUsbDevices = new Vector();
		Vector currentUsbDevices = new Vector();

		// The subclass must return Integer tokens. A device found under an existing token is
		// reused, not recreated.
		for (ListIterator it = candidateUsbDevicesTokens.listIterator(); it.hasNext();) {
			Integer token = (Integer) it.next();
			IUsbDevice usbDevice = (IUsbDevice) m_TokenToUsbDeviceMap.get(token);
			if (usbDevice == null) {
				usbDevice = createUsbDevices(token.intValue());
				addedUsbDevices.add(usbDevice);
			} else {
				currentUsbDevices.add(usbDevice);
			}
			tokenToUsbDeviceMap.put(token, usbDevice);
		}
		for (Iterator it = m_TokenToUsbDeviceMap.keySet().iterator(); it.hasNext();) {
			Integer token = (Integer) it.next();
			if (tokenToUsbDeviceMap.containsKey(token) == false) {
				IUsbDevice usbDevice = (IUsbDevice) m_TokenToUsbDeviceMap.get(token);
				removedUsbDevices.add(usbDevice);
			}
		}
		// The devices whose tokens have gone were captured above, so the old map can be discarded
		// before any events fire.
		m_TokenToUsbDeviceMap.clear();
		m_TokenToUsbDeviceMap = tokenToUsbDeviceMap;

		//fire signal after all computation is done
		for (Iterator it = addedUsbDevices.iterator(); it.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) it.next();
			LOGGER.debug("IUsbDevice add " + usbDevice);
			fireUsbDeviceConnected(usbDevice);
		}
		for (Iterator it = removedUsbDevices.iterator(); it.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) it.next();
			LOGGER.debug("IUsbDevice removed " + usbDevice);
			// Listeners are told about the disconnection before the device is marked invalid.
			fireUsbDevicedDisconnected(usbDevice);
			usbDevice.invalid();
		}

	}

}
