/*
 * Base manager that keeps listeners in a Swing EventListenerList and broadcasts connect and
 * disconnect events to them. Refreshing supported device types does nothing unless a subclass
 * overrides it.
 */
package com.garnelix.harmony.common.usbdevice;

import java.util.Collection;

import javax.swing.event.EventListenerList;

abstract public class AbstractUsbDeviceManager implements IUsbDeviceManager {

	public void refreshSuppportedUSBDevices(Collection usbTypes) {
	};

	private EventListenerList mListenerList = new EventListenerList();

	protected synchronized void fireUsbDeviceConnected(IUsbDevice usbDevice) {
		Object[] listeners = mListenerList.getListenerList();
		// The list stores pairs of class and listener. Stepping backwards by two visits each pair
		// once, so the listener added most recently is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IUsbDeviceManagerListener.class) {
				((IUsbDeviceManagerListener) listeners[i + 1]).onUsbDeviceConnected(usbDevice);
			}
		}
	}

	protected synchronized void fireUsbDevicedDisconnected(IUsbDevice usbDevice) {
		Object[] listeners = mListenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IUsbDeviceManagerListener.class) {
				((IUsbDeviceManagerListener) listeners[i + 1]).onUsbDeviceDisconnected(usbDevice);
			}
		}
	}

	public synchronized void addUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener) {
		mListenerList.add(IUsbDeviceManagerListener.class, i_usbDeviceManagerListener);
	}

	public synchronized void removeUsbDeviceManagerListener(IUsbDeviceManagerListener i_usbDeviceManagerListener) {
		mListenerList.remove(IUsbDeviceManagerListener.class, i_usbDeviceManagerListener);
	}

}
