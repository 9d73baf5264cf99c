/*
 * Packet that sets the remote time. It is either built from a Calendar with command id 113 and its
 * TimeProtocol bytes appended after a 2-byte header, or wrapped from received bytes so getTime can
 * decode them.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

public class UpdateTimeCommand extends Packet
{
	private static final int PARAM_TIME_OFFSET = 2; 

	public UpdateTimeCommand(Calendar i_calendar)
	{
		// 18 is 2 header bytes plus 16 fixed time bytes, followed by the zone id and its
		// terminator; for "UTC" the size is 22.
		super(0, 113, 
				18 + i_calendar.getTimeZone().getID().length() + 1);
		TimeProtocol time = new TimeProtocol(i_calendar);
		byte buf[] = time.getBytes();
		AddBytes(buf);
	}

	public UpdateTimeCommand(byte buffer[])
	{
		super(buffer);
	}

	public Calendar getTime() throws ServiceException
	{
		int length = getRawBytes().length;
		// the fixed time fields take 16 bytes
		if((length - PARAM_TIME_OFFSET) >= 16)
		{
			return new TimeProtocol(getBytes(PARAM_TIME_OFFSET, 
					 getRawBytes().length - PARAM_TIME_OFFSET)).getCalendar();
		}
		else
		{
			//time zone is optional.
			throw new ServiceException("Invalid correct response.");
		}
	}
}
