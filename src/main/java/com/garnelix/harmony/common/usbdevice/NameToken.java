/*
 * A device token identified by a name. Its number is derived from String.hashCode, so two
 * different names can share a number.
 */
package com.garnelix.harmony.common.usbdevice;

public class NameToken implements IUsbDeviceToken {

	private String m_Token;

	public NameToken(String token) {
		m_Token = token;
	}

	public String getString() {
		return m_Token;
	}

	public int getNumber() {
		return m_Token.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		NameToken token = (NameToken) obj;
		if (m_Token == null) {
			return token.m_Token == null;
		}
		return m_Token.equals(token.m_Token);
	}

	/**
	 * A constant hash code stays consistent with equals, including for a null name, but all tokens
	 * fall into the same hash bucket.
	 */
	public int hashCode() {
		return 0;
	}

}
