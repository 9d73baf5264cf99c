package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Maps a Calendar to and from the twelve time parameters of a device packet. The device counts
 * months from 1 and weekdays from 0 (Sunday), while Calendar counts months from 0 and weekdays
 * from 1.
 */
public class TimeProtocol
{

	/**
	 * Index of the parameter that represents the year
	 */
	private static final int YEAR_OFFSET = 0;

	/**
	 * Index of the parameter that represents the month
	 */
	private static final int MONTH_OFFSET = 1;

	/**
	 * Index of the parameter that represents the day
	 */
	private static final int DAY_OFFSET = 2;

	/**
	 * Index of the parameter that represents the hour
	 */
	private static final int HOUR_OFFSET = 3;

	/**
	 * Index of the parameter that represents the minute
	 */
	private static final int MINUTE_OFFSET = 4;

	/**
	 * Index of the parameter that represents the second
	 */
	private static final int SECOND_OFFSET = 5;

	/**
	 * Index of the parameter that represents the day of week
	 */
	private static final int DAY_OF_WEEK_OFFSET = 6;

	/**
	 * Index of the parameter that represents the UTC offset of this particular time zone and date.
	 */
	private static final int UTC_OFFSET_OFFSET = 7;

	/**
	 * Index of the parameter that represents the zone time id
	 */
	private static final int ZONE_OFFSET = 11;

	/**
	 * The number of bytes used to represent the year
	 */
	private static final int YEAR_SIZE = 2;

	/**
	 * The number of bytes used to represent the month
	 */
	private static final int MONTH_SIZE = 1;

	/**
	 * The number of bytes used to represent the day
	 */
	private static final int DAY_SIZE = 1;

	/**
	 * The number of bytes used to represent the hour
	 */
	private static final int HOUR_SIZE = 1;

	/**
	 * The number of bytes used to represent the minute
	 */
	private static final int MINUTE_SIZE = 1;

	/**
	 * The number of bytes used to represent the second
	 */
	private static final int SECOND_SIZE = 1;

	/**
	 * The number of bytes used to represent the day of week
	 */
	private static final int DAY_OF_WEEK_SIZE = 1;

	/**
	 * The number of bytes used to represent the UTC offset
	 */
	private static final int UTC_OFFSET_SIZE = 2;

	/**
	 * The Calendar object that was initialized or read from the packet
	 */
	private Calendar m_Calendar;

	/**
	 * Keeps the given Calendar itself, so later changes the caller makes to it show up in what
	 * addParameters writes.
	 */
	public TimeProtocol(Calendar c)
	{
		m_Calendar = c;

	}

	/**
	 * Here month is 0-based and goes straight to Calendar, unlike in the packet constructor.
	 * utcOffset is in seconds.
	 */
	public TimeProtocol(int year, int month, int day, int hour, int minute, int seconds, int dayOfWeek, int utcOffset, String timeZoneID)
	{
		initCalendar(year, month, day, hour, minute, seconds, dayOfWeek, utcOffset, timeZoneID);
	}

	public TimeProtocol(byte[][] param)
	{
		// Checked only when assertions are enabled. Parameters 8 to 10 are never read, and index
		// 11 holds the zone ID.
		assert (param.length == 12);

		int year = ByteUtil.getIntFromByteArray(param[0], 0, TimeProtocol.YEAR_SIZE, ByteOrder.BIG_ENDIAN);
		int month = ByteUtil.getIntFromByteArray(param[1], 0, TimeProtocol.MONTH_SIZE, ByteOrder.BIG_ENDIAN);
		int day = ByteUtil.getIntFromByteArray(param[2], 0, TimeProtocol.DAY_SIZE, ByteOrder.BIG_ENDIAN);

		int hour = ByteUtil.getIntFromByteArray(param[3], 0, TimeProtocol.HOUR_SIZE, ByteOrder.BIG_ENDIAN);
		int minute = ByteUtil.getIntFromByteArray(param[4], 0, TimeProtocol.MINUTE_SIZE, ByteOrder.BIG_ENDIAN);
		int seconds = ByteUtil.getIntFromByteArray(param[5], 0, TimeProtocol.SECOND_SIZE, ByteOrder.BIG_ENDIAN);
		int dayOfWeek = ByteUtil.getIntFromByteArray(param[6], 0, TimeProtocol.DAY_OF_WEEK_SIZE, ByteOrder.BIG_ENDIAN);

		int utcOffset = ByteUtil.getIntFromByteArray(param[7], 0, TimeProtocol.UTC_OFFSET_SIZE, ByteOrder.BIG_ENDIAN);

		// The offset is a signed 16-bit count of seconds. When bit 15 is set, the upper bits are
		// filled in, so 0xF1F0 (61936) becomes -3600, one hour behind UTC.
		if ((utcOffset & 0x8000) > 0)
		{
			utcOffset = utcOffset ^ 0xffff0000;
		}

		String timeZoneID;
		try
		{
			// trim also strips trailing NUL characters, since it removes every character up to
			// U+0020.
			timeZoneID = new String(param[11], "UTF-8").trim();
		}
		catch (UnsupportedEncodingException e)
		{
			timeZoneID = "";
		}

		// The device uses 1-based months, Calendar uses 0-based months
		initCalendar(year, month - 1, day, hour, minute, seconds, dayOfWeek, utcOffset, timeZoneID);
	}

	private void initCalendar(int year, int month, int day, int hour, int minute, int seconds, int dayOfWeek, int utcOffset, String timeZoneID)
	{
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
		m_Calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));

		// Clears the current time that getInstance filled in, so no field left unset below carries
		// over from now.
		m_Calendar.clear();
		// The wire offset is in seconds and Calendar wants milliseconds. Setting it overrides the
		// zone's own raw offset.
		m_Calendar.set(Calendar.ZONE_OFFSET, utcOffset * 1000);

		m_Calendar.set(Calendar.SECOND, seconds);
		m_Calendar.set(Calendar.MINUTE, minute);
		m_Calendar.set(Calendar.HOUR_OF_DAY, hour);
		m_Calendar.set(Calendar.DATE, day);
		m_Calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1); // The device uses a Sunday day index of 0
		m_Calendar.set(Calendar.MONTH, month);
		m_Calendar.set(Calendar.YEAR, year);
		m_Calendar.set(Calendar.MILLISECOND, 0);

		// Do a get on year to have the date fields recomputed
		m_Calendar.get(Calendar.YEAR);
	}

	public Calendar getCalendar()
	{
		return m_Calendar;
	}

	public void addParameters(Packet packet)
	{
		int year = m_Calendar.get(Calendar.YEAR);
		int month = m_Calendar.get(Calendar.MONTH) + 1;
		int day = m_Calendar.get(Calendar.DATE);
		int hour = m_Calendar.get(Calendar.HOUR_OF_DAY);
		int minute = m_Calendar.get(Calendar.MINUTE);
		int seconds = m_Calendar.get(Calendar.SECOND);
		int dayOfWeek = m_Calendar.get(Calendar.DAY_OF_WEEK) - 1; // The device uses Sunday as the first day of the week(i.e. the day of week field starts at 0)
		// Converts back to seconds, so 3600000 ms for UTC+1 becomes 3600.
		int utcOffset = m_Calendar.get(Calendar.ZONE_OFFSET) / 1000;
		TimeZone timeZone = m_Calendar.getTimeZone();
		String timeZoneId = timeZone.getID();

		packet.addWordParameter(year);
		packet.addByteParameter(month);
		packet.addByteParameter(day);
		packet.addByteParameter(hour);
		packet.addByteParameter(minute);
		packet.addByteParameter(seconds);
		packet.addByteParameter(dayOfWeek);
		packet.addWordParameter(utcOffset);
		// Three unused word parameters, filled with zero
		packet.addWordParameter(0);
		packet.addWordParameter(0);
		packet.addWordParameter(0);

		packet.addStringParameter(timeZoneId);
	}

	public int getPacketLength()
	{
		// A fixed 28, plus the zone ID's character count, plus one. For example, "Europe/Paris"
		// (12 characters) gives 41.
		int length = 28 + m_Calendar.getTimeZone().getID().length() + 1;
		return length;
	}

}
