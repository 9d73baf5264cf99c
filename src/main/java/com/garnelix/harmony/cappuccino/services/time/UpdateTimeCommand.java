/*
 * Builds the request that sets the device time, and reads the time back out of a received request.
 * The constructor appends the TimeProtocol record after the 2 header bytes. getTime therefore
 * reads from offset 2 and rejects packets with fewer than 16 bytes there.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

public class UpdateTimeCommand extends Packet {
private static final int PARAM_TIME_OFFSET = 2;
	
	public UpdateTimeCommand(Calendar i_cal) {
		// Example: the id "UTC" gives 2 + 16 + 3 + 1 = 22 bytes.
		super(TYPE_REQUEST, COMMAND_UPDATE_TIME, 2+16+i_cal.getTimeZone().getID().length()+1);	// 16 bytes for time info + time zone info + NULL
		AddBytes( new TimeProtocol( i_cal ).getBytes() );
	}

	public UpdateTimeCommand(byte[] i_data) {
		super(i_data);
	}

	public Calendar getTime() throws ServiceException {
		int nParamLength = getRawBytes().length;

		// 16 bytes of fixed time data must follow the offset
		if ((nParamLength - PARAM_TIME_OFFSET) >= 16) {
			byte data[] = getBytes(PARAM_TIME_OFFSET, getRawBytes().length - PARAM_TIME_OFFSET);
			TimeProtocol time = new TimeProtocol(data);
			return time.getCalendar();
		}
		throw new ServiceException(2, COMMAND_UPDATE_TIME, 6, STATUS_INVALID_RESPONSE, false);
	}
}
