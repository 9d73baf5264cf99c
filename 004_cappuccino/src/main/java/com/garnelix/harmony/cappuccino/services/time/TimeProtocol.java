/*
 * Converts between a Calendar and the byte layout described below, in both directions. One
 * constructor keeps a given Calendar for getBytes to encode. The other decodes received bytes into
 * a new Calendar whose zone carries the decoded UTC offset and id. getCalendar returns whichever
 * Calendar is held.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/*
 * Byte layout:
 * 0-1   year
 * 2     month (1 based)
 * 3     day
 * 4     hour
 * 5     minute
 * 6     second
 * 7     day of week (Sunday = 0)
 * 8-9   UTC offset in seconds (signed)
 * 16-   optional time zone id
 */

public class TimeProtocol
{
	private final static int YEAR_OFFSET 			= 0;
	private final static int MONTH_OFFSET 		= 2;
	private final static int DAY_OFFSET 			= 3;
	private final static int HOUR_OFFSET 			= 4;
	private final static int MINUTE_OFFSET 		= 5;
	private final static int SECOND_OFFSET		= 6;
	private final static int DAY_OF_WEEK_OFFSET= 7;
	private final static int UTC_OFFSET_OFFSET = 8;
	private final static int ZONE_OFFSET 		= 16;

	private final static int YEAR_SIZE 			= 2;
	private final static int MONTH_SIZE 		= 1;
	private final static int DAY_SIZE			= 1;
	private final static int HOUR_SIZE			= 1;
	private final static int MINUTE_SIZE 		= 1;
	private final static int SECOND_SIZE 		= 1;
	private final static int DAY_OF_WEEK_SIZE	= 1;
	private final static int UTC_OFFSET_SIZE 	= 2;

	/**
	 * The only state; set by either constructor and never replaced afterwards.
	 */
	private Calendar m_Calendar;

	public TimeProtocol(Calendar i_Calendar)
	{
		m_Calendar = i_Calendar;
	}

	public TimeProtocol(byte[] buf)
	{
		// Requires at least the 16 fixed bytes, but the assert is checked only when the JVM runs
		// with assertions enabled.
		assert(buf.length >= ZONE_OFFSET);

		int year = ByteUtil.getIntFromByteArray(buf,
				YEAR_OFFSET, YEAR_SIZE);

		int month = ByteUtil.getIntFromByteArray(buf,
				MONTH_OFFSET, MONTH_SIZE);
			
		int day = ByteUtil.getIntFromByteArray(buf,
				DAY_OFFSET, DAY_SIZE);

		int hr = ByteUtil.getIntFromByteArray(buf,
				HOUR_OFFSET, HOUR_SIZE);

		int min = ByteUtil.getIntFromByteArray(buf,
				MINUTE_OFFSET, MINUTE_SIZE);

		int sec = ByteUtil.getIntFromByteArray(buf,
				SECOND_OFFSET, SECOND_SIZE);

		int dayofweek = ByteUtil.getIntFromByteArray(buf, 
				DAY_OF_WEEK_OFFSET, DAY_OF_WEEK_SIZE);

		//this comes in seconds. need to convert it to millis when making tz.
		int utcoffset = ByteUtil.getIntFromByteArray(buf,
				UTC_OFFSET_OFFSET, UTC_OFFSET_SIZE);

		// sign extend
		if((utcoffset & 0x8000 ) > 0)
			utcoffset ^= 0xFFFF0000;

		String timezone = "";
		// Anything past the 16 fixed bytes is the zone id. trim also strips the trailing zero byte
		// that getBytes appends, because trim removes every character up to U+0020.
		if(buf.length != ZONE_OFFSET)
		{
			try 
			{
				timezone = new String(buf, ZONE_OFFSET, buf.length - ZONE_OFFSET, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException e) 
			{
				timezone = "";
			}
		}

		// The two offset bytes are read as 0 to 65535, and the XOR above fills the upper 16 bits
		// when bit 15 is set. So 0xF1F0 (61936) becomes -3600 seconds, which becomes -3600000 ms
		// here. The id is only a label, because this SimpleTimeZone has no daylight rules and the
		// offset alone decides the time.
		TimeZone tz = new SimpleTimeZone(utcoffset * 1000, timezone);
		m_Calendar = Calendar.getInstance(tz);
		// Clearing first resets every field, so nothing from the current moment survives in fields
		// that are not set below.
		m_Calendar.clear();
		m_Calendar.set(Calendar.SECOND, sec);
		m_Calendar.set(Calendar.MINUTE, min);
		m_Calendar.set(Calendar.HOUR_OF_DAY, hr);
		m_Calendar.set(Calendar.DATE, day);
		// The wire format counts Sunday as 0 while Calendar.SUNDAY is 1, hence the added 1.
		m_Calendar.set(Calendar.DAY_OF_WEEK, 1 + dayofweek);
		m_Calendar.set(Calendar.MONTH, month - 1); //zero based
		m_Calendar.set(Calendar.YEAR, year);
		m_Calendar.set(Calendar.MILLISECOND, 0);
		m_Calendar.get(Calendar.YEAR);// forces the calendar to recompute its fields
	}
	
	public Calendar getCalendar()
	{
		return m_Calendar;
	}

	public byte[] getBytes()
	{
		int year = m_Calendar.get(Calendar.YEAR);
		int month = m_Calendar.get(Calendar.MONTH) + 1; //zero based
		int day = m_Calendar.get(Calendar.DATE);
		int hour = m_Calendar.get(Calendar.HOUR_OF_DAY);
		int min = m_Calendar.get(Calendar.MINUTE);
		int sec = m_Calendar.get(Calendar.SECOND); 
		int dayofweek = m_Calendar.get(Calendar.DAY_OF_WEEK) - 1; // sunday starts at 1
		// ZONE_OFFSET is the raw offset without daylight saving, so DST never reaches the bytes;
		// an offset of +1 hour gives 3600000 / 1000 = 3600 seconds.
		int utcOffset = m_Calendar.get(Calendar.ZONE_OFFSET) /1000; /* convert to seconds*/
		TimeZone tz = m_Calendar.getTimeZone();
		
		String strZone = tz.getID();
		// String.getBytes without arguments encodes with the platform default charset.
		byte bytes[] = strZone.getBytes();  
		// The array holds the 16 fixed bytes, the id and one trailing byte left zero as
		// terminator, and bytes 10 to 15 also stay zero. For the id "UTC" that is 16 + 3 + 1 = 20
		// bytes.
		byte sendPacket[] = new byte[ZONE_OFFSET + bytes.length + 1];
		ByteUtil.setBytesFromInt(year, YEAR_SIZE, sendPacket, YEAR_OFFSET);
		
		ByteUtil.setBytesFromInt(month, MONTH_SIZE, sendPacket, MONTH_OFFSET);
		ByteUtil.setBytesFromInt(day, DAY_SIZE, sendPacket, DAY_OFFSET);
		ByteUtil.setBytesFromInt(hour, HOUR_SIZE, sendPacket, HOUR_OFFSET);
		ByteUtil.setBytesFromInt(min, MINUTE_SIZE, sendPacket, MINUTE_OFFSET);
		ByteUtil.setBytesFromInt(sec, SECOND_SIZE, sendPacket, SECOND_OFFSET);
		ByteUtil.setBytesFromInt(dayofweek, DAY_OF_WEEK_SIZE, sendPacket, DAY_OF_WEEK_OFFSET);
		ByteUtil.setBytesFromInt(utcOffset, UTC_OFFSET_SIZE, sendPacket, UTC_OFFSET_OFFSET);
		System.arraycopy(bytes, 0, sendPacket, ZONE_OFFSET, bytes.length);
		return sendPacket;
	}
}
