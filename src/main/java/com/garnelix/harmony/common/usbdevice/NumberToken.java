/*
 * A device token identified by an int, whose string form is its decimal text.
 */
package com.garnelix.harmony.common.usbdevice;

public class NumberToken implements IUsbDeviceToken {

	private int m_Token;

	public NumberToken(int token) {
		m_Token = token;
	}

	public String getString() {
		return String.valueOf(m_Token);
	}

	public int getNumber() {
		return m_Token;
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		NumberToken token = (NumberToken) obj;
		return m_Token == token.m_Token;
	}

	/**
	 * A constant hash code always agrees with equals but puts every token in the same bucket.
	 */
	public int hashCode() {
		return 0;
	}

}
