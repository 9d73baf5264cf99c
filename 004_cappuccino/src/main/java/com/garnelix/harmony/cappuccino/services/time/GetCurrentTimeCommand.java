/*
 * Request and reply packet for reading the time: the no-argument constructor builds an outgoing
 * request with command id 112 and size 2, and the byte-array constructor wraps a received reply
 * whose time data getTime decodes from offset 3.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

public class GetCurrentTimeCommand extends Packet
{
	private static final int PARAM_TIME_OFFSET = 3; 

	public GetCurrentTimeCommand()
	{
		super(0, 112, 2);
	}

	public GetCurrentTimeCommand(byte buffer[])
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
