/*
 * Models a USB HID device that is reached over an IBridge instead of local hardware. It holds
 * fixed IDs, a built device path and one communication channel created in the constructor. The
 * device and its channel share the bridge. Finishing the channel removes it from the set, and an
 * empty set invalidates the device, which disconnects the bridge. Validity is read from the bridge
 * on each call.
 */
package com.garnelix.harmony.common.usbdevice.bridge;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.common.usbdevice.NumberToken;
import com.garnelix.harmony.util.bridge.IBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BridgeUsbDevice implements IUsbDevice {
	private final IBridge m_bridge;
	/**
	 * Holds exactly one channel after construction; removeCommunicationChannel drains it.
	 */
	private Set mChannelSet = new HashSet();
	private int m_Token;
	private int m_VendorId;
	private int m_ProductId;
	private int m_VersionNumber;
	private String m_UsbDevicePath;

	BridgeUsbDevice(IBridge i_bridge, int i_packetSize, int i_TokenId) {
		// Vendor, product and version stay at zero, so the path carries vid_0 and pid_0.
		this(i_bridge, i_packetSize, i_TokenId, 0, 0, 0);
	}
	
	
	BridgeUsbDevice(IBridge i_bridge, int i_packetSize, int i_TokenId, int i_VendorId, int i_ProductId, int i_firmwareVersion) {
		assert i_packetSize > 0;
		m_bridge = i_bridge;
		m_Token = i_TokenId;
		m_VendorId = i_VendorId;
		m_ProductId = i_ProductId;
		m_VersionNumber = i_firmwareVersion;
		// Vendor and product go in as lowercase hex without padding: vendor 1234 gives vid_4d2.
		m_UsbDevicePath = "\\\\?\\hid#vid_" + Integer.toHexString(i_VendorId) + "&pid_"
				+ Integer.toHexString(i_ProductId) + "#6&a60d481&0&0000#{4d1e55b2-f16f-11cf-88cb-001111000030}";
		// The channel token is derived from the device token: device token 3 gives channel token
		// 31.
		mChannelSet.add(new BridgeUsbDeviceCommunicationChannel(this, i_bridge, new NumberToken(i_TokenId * 10 + 1),
				i_packetSize));
	}

	public IUsbDeviceToken getToken() {
		return new NumberToken(m_Token);
	}

	public int getUsbProductId() {
		return m_ProductId;
	}

	public int getUsbVendorId() {
		return m_VendorId;
	}

	public int getUsbVersionNumber() {
		return m_VersionNumber;
	}
	
	public String getUsbDevicePath() {
		return m_UsbDevicePath;
	}


	// remove this channel; the device is invalidated once no channel is left
	public void removeCommunicationChannel(IUsbDeviceCommunicationChannel channel) {
		mChannelSet.remove(channel);
		if (mChannelSet.isEmpty()) {
			invalid();
		}
	}

	public void invalid() {
		// The channels are copied first because finishCommunication calls back into
		// removeCommunicationChannel, which changes mChannelSet. Iterating the HashSet directly
		// while it shrinks would throw ConcurrentModificationException.
		List i_com = new ArrayList();
		Set set = getCommunicationChannels();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			IUsbDeviceCommunicationChannel object = (IUsbDeviceCommunicationChannel) iterator.next();
			i_com.add(object);
		}

		Iterator i = i_com.iterator();
		while (i.hasNext()) {
			IUsbDeviceCommunicationChannel c = (IUsbDeviceCommunicationChannel) i.next();
			c.finishCommunication();
		}
		m_bridge.disconnect();
	}

	public Set getCommunicationChannels() {
		return mChannelSet;
	}

	public boolean isValid() {
        // A reconnectable bridge counts as valid even while it is disconnected.
        if (m_bridge.isReconnectable())
            return true;
        else
            return m_bridge.isConnected();
	}
}
