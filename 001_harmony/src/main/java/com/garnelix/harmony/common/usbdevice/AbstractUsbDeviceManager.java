package com.garnelix.harmony.common.usbdevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Keeps a map from hardware token to device object and rebuilds it from getCandidateUsbDevices()
 * each time getUsbDevices() is called.
 */
public abstract class AbstractUsbDeviceManager implements IUsbDeviceManager {

	// -- Class Member Fields
	
	private static final Logger LOGGER = Logger.getLogger(AbstractUsbDeviceManager.class);
	
	// -- Member Fields
	
	private EventListenerList mListenerList = new EventListenerList();
	
	/**
	 * Keys are Integer tokens and values are IUsbDevice. updateUnits replaces the whole map
	 * instead of editing it.
	 */
	private Map m_TokenToUsbDeviceMap = new HashMap();

	/**
	 * Devices passed to releaseUsbDevice wait here until the next updateUnits. An entry is cleared
	 * only when its device is found in the map.
	 */
	private List m_RemoveList = new ArrayList();

	// -- Constructors
	// -- Methods
	
	public AbstractUsbDeviceManager(){ 
	}
	
	public synchronized Set getUsbDevices(){

		// Refresh first so the caller sees the hardware as it is now. The returned set is a new
		// copy, so changing it does not touch the map.
		this.updateUnits();
		
		Set returnValue = new HashSet();
		
		for (Iterator iter = m_TokenToUsbDeviceMap.values().iterator(); iter.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) iter.next();
			returnValue.add(usbDevice);
		}
		
		return returnValue;
	}
	
	public synchronized void releaseUsbDevice(IUsbDevice usbDevice){

		// Releasing the same device twice has no extra effect. Removal is deferred to the next
		// updateUnits.
		if(m_RemoveList.contains(usbDevice) == false){
			m_RemoveList.add(usbDevice);
		}		
	}	
	
	public void refreshSuppportedUSBDevices(Collection usbTypes){	
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////	
	
	//////////////////////////////////////////
	// Abstract Methods
	//////////////////////////////////////////		
	
	protected abstract List getCandidateUsbDevices();
	
	protected abstract IUsbDevice createUsbDevices(int vendorProductId);
	
	//////////////////////////////////////////
	
	protected synchronized void updateUnits(){
		
		////////////////////////////////////////////////////
		// Processed usb devices that called releaseUsbDevice
		////////////////////////////////////////////////////
		Vector invalidUsbDevices = new Vector();
		// Keys are collected first and removed afterwards, because removing inside the entrySet
		// loop would throw ConcurrentModificationException.
		for (Iterator iter = m_TokenToUsbDeviceMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			IUsbDevice usbDevice = (IUsbDevice) entry.getValue();		
			if(m_RemoveList.contains(usbDevice)){
				m_RemoveList.remove(usbDevice);
				invalidUsbDevices.add(entry.getKey());
			}
		}

		//Remove
		for (Iterator iter = invalidUsbDevices.iterator(); iter.hasNext();) {
			Integer tokenKey = (Integer) iter.next();
			IUsbDevice usbDevice = (IUsbDevice)m_TokenToUsbDeviceMap.remove(tokenKey);
			if(usbDevice !=null){
				// Released devices are invalidated without a disconnect event. If the hardware
				// still reports their token, a new device object is created below and announced as
				// connected.
				usbDevice.invalid();
			}
		}
		
		/////////////////////////////////////////////////////
		
		//Get Usb Device Candidates from hardware implementation
		List candidateUsbDevicesTokens = getCandidateUsbDevices();
		
		//Create a temporary map first
		Map tokenToUsbDeviceMap = new HashMap();
		
		//Usb device to add
		Vector addedUsbDevices = new Vector();
		Vector removedUsbDevices = new Vector();
		//Current units
		Vector currentUsbDevices = new Vector();
		
		// A token already in the map keeps the same device object, so its identity stays stable
		// across refreshes. Only unknown tokens get a new device.
		for (ListIterator iter = candidateUsbDevicesTokens.listIterator();iter.hasNext();) {
			Integer token = (Integer) iter.next();
			//Next try to retrieve the same usb device
			IUsbDevice usbDevice = (IUsbDevice)m_TokenToUsbDeviceMap.get(token);
			//Need to create it
			if(usbDevice == null){			
				usbDevice = createUsbDevices(token.intValue());
				addedUsbDevices.add(usbDevice);
			} else {
				currentUsbDevices.add(usbDevice);
			}
			//Add it to the new list			
			tokenToUsbDeviceMap.put(token, usbDevice);
		}

		//Now evaluate the removed one
		for (Iterator iter = m_TokenToUsbDeviceMap.keySet().iterator(); iter.hasNext();) {
			Integer token = (Integer) iter.next();
			if(tokenToUsbDeviceMap.containsKey(token) == false){
				IUsbDevice usbDevice = (IUsbDevice)m_TokenToUsbDeviceMap.get(token);
				removedUsbDevices.add(usbDevice);
			}
		}
		
		// The removed devices must be collected before this swap, since the old map is emptied
		// here.
		m_TokenToUsbDeviceMap.clear();
		m_TokenToUsbDeviceMap = tokenToUsbDeviceMap;
		
		//Notify about newly added units
		for (Iterator iter = addedUsbDevices.iterator(); iter.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) iter.next();
			LOGGER.debug("IUsbDevice add "+usbDevice);
			fireUsbDeviceConnected(usbDevice);
		}

		//Notify about removed units
		for (Iterator iter = removedUsbDevices.iterator(); iter.hasNext();) {
			IUsbDevice usbDevice = (IUsbDevice) iter.next();
			LOGGER.debug("IUsbDevice removed "+usbDevice);
			fireUsbDevicedDisconnected(usbDevice);
			// The device is invalidated only after every listener has seen the disconnect.
			usbDevice.invalid();
		}
	}
	
	protected synchronized void fireUsbDeviceConnected(IUsbDevice usbDevice){
		//Guaranteed to return a non-null array
		Object[] listeners = mListenerList.getListenerList();
		
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==IUsbDeviceManagerListener.class) {
				((IUsbDeviceManagerListener)listeners[i+1]).onUsbDeviceConnected(usbDevice);
			}
		}
	}
	
	protected synchronized void fireUsbDevicedDisconnected(IUsbDevice usbDevice){
		//Guaranteed to return a non-null array
		Object[] listeners = mListenerList.getListenerList();
		
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==IUsbDeviceManagerListener.class) {
				((IUsbDeviceManagerListener)listeners[i+1]).onUsbDeviceDisconnected(usbDevice);
			}
		}		
	}

	public synchronized void addUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener){
		mListenerList.add(IUsbDeviceManagerListener.class,i_usbDeviceManagerListener);
	}
	
	public synchronized void removeUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener){
		mListenerList.remove(IUsbDeviceManagerListener.class,i_usbDeviceManagerListener);
	}
}
