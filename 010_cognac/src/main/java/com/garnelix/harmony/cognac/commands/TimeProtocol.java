/*
 * Converts a date, time and zone between a Calendar and the twelve-parameter time layout built on
 * Packet. Values arrive either as a parsed parameter array or as plain ints. initCalendar turns
 * them into a Calendar whose zone has only a fixed raw offset. addParameters writes them back in
 * the order the array constructor reads. On the wire the UTC offset is in seconds, the month is 1
 * to 12 and the day of week starts at 0, so each path converts to and from Calendar's numbering.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeProtocol {
	/**
	 * Indices into the parameter array. Entries 8 to 10 hold the three zero words that
	 * addParameters writes, so the zone name sits at 11.
	 */
	private static final int YEAR_OFFSET = 0;
	private static final int MONTH_OFFSET = 1;
	private static final int DAY_OFFSET = 2;
	private static final int HOUR_OFFSET = 3;
	private static final int MINUTE_OFFSET = 4;
	private static final int SECOND_OFFSET = 5;
	private static final int DAY_OF_WEEK_OFFSET = 6;
	private static final int UTC_OFFSET_OFFSET = 7;
	private static final int ZONE_OFFSET = 11;

	/**
	 * Byte widths of the fields as addParameters writes them: word parameters take 2 bytes and
	 * byte parameters take 1.
	 */
	private static final int YEAR_SIZE = 2;
	private static final int MONTH_SIZE = 1;
	private static final int DAY_SIZE = 1;
	private static final int HOUR_SIZE = 1;
	private static final int MINUTE_SIZE = 1;
	private static final int SECOND_SIZE = 1;
	private static final int DAY_OF_WEEK_SIZE = 1;
	private static final int UTC_OFFSET_SIZE = 2;

	private Calendar m_Calendar;

	/**
	 * Stores the reference itself, so later changes the caller makes to this Calendar show up in
	 * addParameters.
	 */
	public TimeProtocol(Calendar i_Calendar) {
		m_Calendar = i_Calendar;
	}

	public TimeProtocol(int year, int month, int day, int hour, int minute, int second, int dayOfWeek, int utcOffset,
			String timeZoneID) {
		initCalendar(year, month, day, hour, minute, second, dayOfWeek, utcOffset, timeZoneID);
	}

	/**
	 * With assertions off, an array shorter than 12 entries fails with an index error at the first
	 * missing entry.
	 */
	public TimeProtocol(byte[][] parameters) {
		assert (parameters.length == 12);

		int year = ByteUtil.getIntFromByteArray(parameters[YEAR_OFFSET], 0, YEAR_SIZE, ByteOrder.BIG_ENDIAN);
		int month = ByteUtil.getIntFromByteArray(parameters[MONTH_OFFSET], 0, MONTH_SIZE, ByteOrder.BIG_ENDIAN);
		int day = ByteUtil.getIntFromByteArray(parameters[DAY_OFFSET], 0, DAY_SIZE, ByteOrder.BIG_ENDIAN);
		int hour = ByteUtil.getIntFromByteArray(parameters[HOUR_OFFSET], 0, HOUR_SIZE, ByteOrder.BIG_ENDIAN);
		int minute = ByteUtil.getIntFromByteArray(parameters[MINUTE_OFFSET], 0, MINUTE_SIZE, ByteOrder.BIG_ENDIAN);
		int second = ByteUtil.getIntFromByteArray(parameters[SECOND_OFFSET], 0, SECOND_SIZE, ByteOrder.BIG_ENDIAN);
		int dayOfWeek = ByteUtil.getIntFromByteArray(parameters[DAY_OF_WEEK_OFFSET], 0, DAY_OF_WEEK_SIZE,
				ByteOrder.BIG_ENDIAN);
		int utcOffset = ByteUtil.getIntFromByteArray(parameters[UTC_OFFSET_OFFSET], 0, UTC_OFFSET_SIZE,
				ByteOrder.BIG_ENDIAN);
		// Sign-extend the 16-bit offset.
		if ((utcOffset & 0x8000) > 0) {
			// For example, 0xF1F0 becomes 0xFFFFF1F0, which is -3600 seconds, one hour west of
			// UTC.
			utcOffset = utcOffset ^ 0xFFFF0000;
		}
		String timeZoneID;
		try {
			// trim removes the zero byte that addStringParameter appends after the name.
			timeZoneID = new String(parameters[ZONE_OFFSET], "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			timeZoneID = "";
		}
		initCalendar(year, month, day, hour, minute, second, dayOfWeek, utcOffset, timeZoneID);
	}

	private void initCalendar(int year, int month, int day, int hour, int minute, int second, int dayOfWeek,
			int utcOffset, String timeZoneID) {
		// utcOffset is in seconds and SimpleTimeZone wants milliseconds. This zone has no daylight
		// rule, so reading ZONE_OFFSET later returns the same value.
		TimeZone timeZone = new SimpleTimeZone(utcOffset * 1000, timeZoneID);
		m_Calendar = Calendar.getInstance(timeZone);
		// Clearing first keeps fields left from the current time, such as milliseconds, out of the
		// result.
		m_Calendar.clear();
		m_Calendar.set(Calendar.SECOND, second);
		m_Calendar.set(Calendar.MINUTE, minute);
		m_Calendar.set(Calendar.HOUR_OF_DAY, hour);
		m_Calendar.set(Calendar.DAY_OF_MONTH, day);
		// The wire day of week starts at 0 and Calendar.SUNDAY is 1, so 0 maps to Sunday.
		m_Calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
		m_Calendar.set(Calendar.MONTH, month - 1);
		m_Calendar.set(Calendar.YEAR, year);
		m_Calendar.set(Calendar.MILLISECOND, 0);
		// Forces the calendar to compute its fields.
		m_Calendar.get(Calendar.YEAR);
	}

	public Calendar getCalendar() {
		return m_Calendar;
	}

	public void addParameters(Packet packet) {
		int year = m_Calendar.get(Calendar.YEAR);
		// Undoes initCalendar's shifts: the month goes back to 1 to 12, the day of week back to 0
		// to 6, and the offset back to whole seconds.
		int month = m_Calendar.get(Calendar.MONTH) + 1;
		int day = m_Calendar.get(Calendar.DAY_OF_MONTH);
		int hour = m_Calendar.get(Calendar.HOUR_OF_DAY);
		int minute = m_Calendar.get(Calendar.MINUTE);
		int second = m_Calendar.get(Calendar.SECOND);
		int dayOfWeek = m_Calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int utcOffset = m_Calendar.get(Calendar.ZONE_OFFSET) / 1000;
		TimeZone timeZone = m_Calendar.getTimeZone();
		String timeZoneId = timeZone.getID();

		// The order here must match the offsets the array constructor reads.
		packet.addWordParameter(year);
		packet.addByteParameter(month);
		packet.addByteParameter(day);
		packet.addByteParameter(hour);
		packet.addByteParameter(minute);
		packet.addByteParameter(second);
		packet.addByteParameter(dayOfWeek);
		packet.addWordParameter(utcOffset);
		packet.addWordParameter(0);// DST & Delta was not used. Sending 0
		packet.addWordParameter(0);
		packet.addWordParameter(0);
		packet.addStringParameter(timeZoneId);
	}

	/**
	 * For the zone ID "UTC" this gives 10 + 6 + 12 + 3 + 1 = 32 bytes.
	 */
	public int getPacketLength() {
		// Field sizes, three unused words, one length byte per parameter, then the zone string
		return YEAR_SIZE + MONTH_SIZE + DAY_SIZE + HOUR_SIZE + MINUTE_SIZE + SECOND_SIZE + DAY_OF_WEEK_SIZE
				+ UTC_OFFSET_SIZE + 6 + 12 + m_Calendar.getTimeZone().getID().length() + 1;
	}
}
