/*
 * Encodes a location string as a zero-terminated UTF-8 parameter of a set-location request. It
 * decodes that string back from a received request, dropping the last byte and surrounding
 * whitespace.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

public class SetLocationCommand extends Packet {

	public SetLocationCommand(String location) {
		super(true, COMMAND_SET_LOCATION, NUM_PARAMETERS_OFFSET);
		byte loc[];
		try {
			loc = location.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			loc = new byte[0];
		}

		// New arrays are zero-filled, so the extra byte is a 0 terminator; "Den" gives 4 bytes and
		// setSize(9).
		byte[] locNT = new byte[loc.length + 1];
		System.arraycopy(loc, 0, locNT, 0, loc.length);

		setSize(5 + locNT.length);
		addBytesParameter(locNT);

	}

	public SetLocationCommand(byte[] bytes) {
		super(bytes);

	}

	public String getLocation() throws ServiceException {
		if (isRequest() && getRawBytes().length > 5) {
			try {
				// Reads from offset 5 up to but not including the last byte, so a 9-byte packet
				// yields bytes 5 to 7. trim also strips any leftover characters at or below space.
				return new String(getBytes(5, getRawBytes().length - (5 + 1)),
						"UTF-8").trim();
			} catch (UnsupportedEncodingException ex) {
				return "";
			} catch (ServiceException ex) {
				throw new ServiceException("Invalid Location");
			}
		} else {
			throw new ServiceException("Invalid Location");
		}
	}

}
