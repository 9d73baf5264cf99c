/*
 * Wraps a GUID in a set-GUID request of size 53. From raw bytes, it can check that a reply answers
 * this command or read the GUID back out of a request.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;

public class SetGUIDCommand extends Packet {

	public SetGUIDCommand(GUID guid) {
		super(true, COMMAND_SET_GUID, 53);
		addBytesParameter(guid.getBytes());
	}

	public SetGUIDCommand(byte[] bytes) {
		super(bytes);
	}

	/**
	 * True only for a response whose command id is the set-GUID command; a request with the same
	 * id gives false.
	 */
	public boolean isValidResponse() {
		boolean validResponse = false;
		if (isResponse() && getCommandId() == COMMAND_SET_GUID) {
			validResponse = true;
		}
		return validResponse;
	}

	/**
	 * Only request packets carry the GUID, read as GUID.GUID_SIZE bytes from offset 5; other
	 * packet kinds throw, and a ServiceException from getBytes passes through.
	 */
	public GUID getGUID() throws ServiceException {
		if (isRequest() && getRawBytes().length > 5) {
			return new GUID(getBytes(5, GUID.GUID_SIZE), false);
		} else {
			throw new ServiceException("Invalid GUID");
		}
	}

}
