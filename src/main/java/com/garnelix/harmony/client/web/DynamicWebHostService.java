package com.garnelix.harmony.client.web;

import com.garnelix.harmony.client.patcher.DummyDownloadTransferWatcher;
import com.garnelix.harmony.common.device.services.web.WebHostServiceImp;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public class DynamicWebHostService extends WebHostServiceImp {
	/**
	 * These are captured from the base service when this object is built, before updateInformation
	 * can change them. updateHost rewrites URLs that start with them.
	 */
	private String m_DefaultProtocol = getProtocol();
	private String m_DefaultHost = getHost();
	
	public DynamicWebHostService() {
	}
	
	/**
	 * Asks the name server only while both current values still equal the defaults. Any failure
	 * leaves the current values unchanged.
	 */
	public void updateInformation(final Skin skin) {
		if (!(getDefaultProtocol().equals(getProtocol()) &&
			  getDefaultHost().equals(getHost()))) 
		{
			// host or protocol already differ from the defaults, keep them
			return;
		}
		NameServerDownloader downloader = new NameServerDownloader(skin.getSkinName());
		try {
			if (!downloader.isPatchAvailable()) {
				return;
			}
			downloader.downloadPatch(new DummyDownloadTransferWatcher());
			String host = downloader.getHost();
			String protocol = downloader.getProtocol();
			// Host and protocol are replaced together or not at all.
			if (host != null && protocol != null) {
				setHost(host);
				setProtocol(protocol);
			}
		} catch (Exception x) {			
		}
	}
	
	/**
	 * Swaps a default prefix for the current one. For example, with defaults "p1"+"h1" and current
	 * "p2"+"h2", "p1h1/x" becomes "p2h2/x". Other URLs come back unchanged.
	 */
	public String updateHost(String url) {
		String protHost = "";
		protHost += getDefaultProtocol();
		protHost += getDefaultHost();
		if (url.startsWith(protHost)) {
			return getProtocol() + getHost() + url.substring(protHost.length());
		} else {
			return url;
		}
	}
	/**
	 * Get the host that was set when this service was created.
	 */
	public String getDefaultHost() {
		return m_DefaultHost;
	}
	/**
	 * Get the protocol that was set when this service was created.
	 */
	public String getDefaultProtocol() {
		return m_DefaultProtocol;
	}
}
