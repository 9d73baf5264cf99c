/*
 * Represents a network-reached device that carries vendor, product and version numbers and a name
 * token, and owns a synchronized set of channels that starts with exactly one TCP channel built
 * from the constructor's host and port. The device and its channels invalidate each other.
 * invalid() finishes every channel, and each finishing channel calls removeCommunicationChannel,
 * which calls invalid() again once the set is empty. Validity is one-way: mValid starts true and
 * is only ever cleared.
 */
package com.garnelix.harmony.common.usbdevice.usblan;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.common.usbdevice.NameToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UsbLanDevice implements IUsbDevice {

	private IUsbDeviceToken m_Token;
	private int m_ProductId;
	private int m_VendorId;
	private int m_VersionNumber;
	/**
	 * Wrapped with Collections.synchronizedSet so channels can remove themselves from another
	 * thread, such as a channel's heartbeat thread, while the device is in use.
	 */
	private Set mChannelSet;
	private boolean mValid;
	private String m_host;

	public UsbLanDevice(final String i_deviceToken, final int i_VendorID, final int i_ProductID, final int i_VersionNumber, final String i_localHostAddress, final String i_host, final int i_portNo)
	{
		mChannelSet = Collections.synchronizedSet(new HashSet());
		mValid = true;
		m_Token = new NameToken(i_deviceToken);
		m_VendorId = i_VendorID;
		m_ProductId = i_ProductID;
		m_VersionNumber = i_VersionNumber;
		m_host = i_host;
		// The channel gets its own NameToken built from the same string rather than sharing
		// m_Token.
		mChannelSet.add(new UsbLanDeviceCommunicationChannel(this, new NameToken(i_deviceToken), i_localHostAddress, i_host, i_portNo));
	}

	public IUsbDeviceToken getToken()
	{
		return m_Token;
	}

	public int getUsbProductId()
	{
		return m_ProductId;
	}

	public void setUsbProductId(final int i_ProductId)
	{
		m_ProductId = i_ProductId;
	}

	public int getUsbVendorId()
	{
		return m_VendorId;
	}

	public void setUsbVendorId(final int i_VendorId)
	{
		m_VendorId = i_VendorId;
	}

	public int getUsbVersionNumber()
	{
		return m_VersionNumber;
	}

	public void setUsbVersionNumber(final int i_VersionNumber)
	{
		m_VersionNumber = i_VersionNumber;
	}

	/**
	 * Always returns an empty string; this device is addressed through getHost() instead.
	 */
	public String getUsbDevicePath()
	{
		return "";
	}

	/**
	 * Trace with the single constructor-made channel: removing it empties the set, so invalid()
	 * runs and clears mValid.
	 */
	public void removeCommunicationChannel(final IUsbDeviceCommunicationChannel i_channel)
	{
		mChannelSet.remove(i_channel);
		if (mChannelSet.isEmpty()) {
			invalid();
		}
	}

	@Override
	public void invalid() {

		// iterate over our channels and finish them one by one
		// note that this can only be done by copying the Set
		// to a list, or concurrent modification will happen
		final List channels = new ArrayList();
		// The copy is needed because each finishCommunication calls removeCommunicationChannel,
		// which removes from this same set during the loop. When the last one is removed,
		// invalid() is re-entered with an empty set and simply clears mValid.
		final Set channelSet = getCommunicationChannels();
		for (final Iterator itor = channelSet.iterator(); itor.hasNext();) {
			channels.add(itor.next());
		}
		for (final Iterator itor = channels.iterator(); itor.hasNext();) {
			final IUsbDeviceCommunicationChannel channel = (IUsbDeviceCommunicationChannel) itor.next();
			channel.finishCommunication();
		}
		mValid = false;
	}

	public Set getCommunicationChannels() {
		return mChannelSet;
	}

	public boolean isValid()
	{
		return mValid;
	}

	public String getHost() {
		return m_host;
	}

}
