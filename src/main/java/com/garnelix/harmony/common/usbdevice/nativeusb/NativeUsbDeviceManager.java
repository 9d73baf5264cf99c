/*
 * Discovers native USB devices for the token-based manager. The library must be loaded through
 * initialize before any native method runs. Native code lists device tokens through
 * addCandidateUsbDeviceToken, and each token becomes a NativeUsbDevice.
 * refreshSuppportedUSBDevices replaces the native list of supported USB types.
 */
package com.garnelix.harmony.common.usbdevice.nativeusb;

import com.garnelix.harmony.common.usbdevice.AbstractTokenUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.UsbType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class NativeUsbDeviceManager extends AbstractTokenUsbDeviceManager {
	private static final Logger LOGGER = Logger.getLogger(NativeUsbDeviceManager.class);

	private static String dllName = "USBDevice";

	public static boolean initialize() {
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			x.printStackTrace();
			return false;
		}
	}

	/**
	 * Synchronized because native code appends to it through addCandidateUsbDeviceToken.
	 */
	protected List m_CandidateUsbTokens = Collections.synchronizedList(new ArrayList());

	protected IUsbDevice createUsbDevices(int i_Token) {
		return new NativeUsbDevice(i_Token);
	}

	protected void addCandidateUsbDeviceToken(int i_Token) {
		m_CandidateUsbTokens.add(new Integer(i_Token));
	}

	protected void clearCandidateUsbDeviceToken() {
		m_CandidateUsbTokens.clear();
	}

	// the native call fills the list through addCandidateUsbDeviceToken
	protected List getCandidateUsbDevices() {
		assert m_CandidateUsbTokens.size() == 0;
		nativeGetCandidateUsbDeviceTokens();
		LOGGER.info(new StringBuffer().append("Found candidates: ").append(m_CandidateUsbTokens.size()).toString());
		return m_CandidateUsbTokens;
	}

	protected void updateUnits() {
		super.updateUnits();
		// Emptied after the base update, so the next getCandidateUsbDevices starts from an empty
		// list, as its assertion requires.
		clearCandidateUsbDeviceToken();
	}

	public void refreshSuppportedUSBDevices(Collection usbTypes) {

		// The native list is cleared first, so the collection replaces it rather than adding to
		// it. Each element must be a UsbType.
		clearUsbDevices();
		for (Iterator iter = usbTypes.iterator(); iter.hasNext();) {
			UsbType usbType = (UsbType) iter.next();
			addUSBDevice(usbType);
		}
	}

	private native void addUSBDevice(UsbType usbType);

	private native void clearUsbDevices();

	private native void nativeGetCandidateUsbDeviceTokens();
}
