package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

/**
 * Defines the format of the command packet requesting the device time.
 */
public class GetCurrentTimeCommand extends Packet {
	
	/**
	 * In a response, the time data starts at byte 3.
	 */
	private static final int PARAM_TIME_OFFSET = 3;
	
	public GetCurrentTimeCommand() {
		// The request has no parameters, only the 2 base bytes.
		super(TYPE_REQUEST, COMMAND_GET_CURRENT_TIME, 2);
	}

	public GetCurrentTimeCommand(byte[] i_data) {
		super(i_data);
	}
	
	/**
	 * Needs at least 16 bytes after offset 3, so a raw length of at least 19. Anything shorter
	 * throws STATUS_INVALID_RESPONSE.
	 */
	public Calendar getTime() throws ServiceException {
		int nParamLength = getRawBytes().length;

		// 16 bytes of fixed time data must follow the offset
		if ((nParamLength - PARAM_TIME_OFFSET) >= 16) {
			byte data[] = getBytes(PARAM_TIME_OFFSET, getRawBytes().length - PARAM_TIME_OFFSET);
			TimeProtocol time = new TimeProtocol(data);
			return time.getCalendar();
		}
		throw new ServiceException(2, COMMAND_GET_CURRENT_TIME, 5, STATUS_INVALID_RESPONSE, false);
	}
}
