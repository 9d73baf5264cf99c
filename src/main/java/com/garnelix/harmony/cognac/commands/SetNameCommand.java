/*
 * Encodes a name as a zero-terminated UTF-8 parameter of a set-name request, and recovers it from
 * a received request.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

public class SetNameCommand extends Packet {

	public SetNameCommand(String name) {
		super(true, COMMAND_SET_NAME, NUM_PARAMETERS_OFFSET);
		byte nam[];
		try {
			nam = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			nam = new byte[0];
		}

		// The array is one byte longer than the encoded name and starts zeroed, so "Hall" becomes
		// 5 bytes ending in 0 and the packet size becomes 10.
		byte[] namNT = new byte[nam.length + 1];
		System.arraycopy(nam, 0, namNT, 0, nam.length);

		setSize(5 + namNT.length);
		addBytesParameter(namNT);

	}

	public SetNameCommand(byte[] bytes) {
		super(bytes);

	}

	public String getName() throws ServiceException {
		int offset = 5;
		if (isRequest() && getRawBytes().length > offset) {
			try {
				// Skips the 5 bytes before the parameter and the final terminator byte: a 10-byte
				// packet yields the 4 bytes at offsets 5 to 8. A ServiceException from getBytes is
				// rethrown as "Invalid Name".
				return new String(getBytes(offset, getRawBytes().length - (offset + 1)),
						"UTF-8").trim();
			} catch (UnsupportedEncodingException ex) {
				return "";
			} catch (ServiceException ex) {
				throw new ServiceException("Invalid Name");
			}
		} else {
			throw new ServiceException("Invalid Name");
		}
	}

}
