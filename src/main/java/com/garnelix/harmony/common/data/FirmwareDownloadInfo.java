/*
 * Holds the name, URL, expected checksum and byte size of a firmware file that a FirmwareRecord
 * must download before use.
 */
package com.garnelix.harmony.common.data;

public class FirmwareDownloadInfo {
	String	m_url;
	String	m_checksum;
	long	m_size;
	String	m_name;

	public FirmwareDownloadInfo(String i_name, String i_url, String i_checksum, long i_size) {
		m_url = i_url;
		m_checksum = i_checksum;
		m_size = i_size;
		m_name = i_name;
	}

	public String getURL() {
		return m_url;
	}

	public String getChecksum() {
		return m_checksum;
	}

	public long getSize() {
		return m_size;
	}

	public String getName() {
		return m_name;
	}
}
