/*
 * Converts between a Calendar and the device's time record: a fixed 16-byte block of date, time,
 * day of week and UTC offset, followed by a zone id string ending in a NUL byte. One constructor
 * wraps an existing Calendar for encoding with getBytes. The other decodes a received record into
 * a new Calendar, which getCalendar returns. Decoding ignores the stored UTC offset and takes the
 * zone only from the id string.
 */
package com.garnelix.harmony.cappuccino.services.time;

import com.garnelix.harmony.util.ByteUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Defines the time data format added by the device time service.
 */
public class TimeProtocol {
	// offsets of each data type.
	private static final int YEAR_OFFSET = 0;
	private static final int MONTH_OFFSET = 2;
	private static final int DAY_OFFSET = 3;
	private static final int HOUR_OFFSET = 4;
	private static final int MINUTE_OFFSET = 5;
	private static final int SECOND_OFFSET = 6;
	private static final int DAY_OF_WEEK_OFFSET = 7;
	private static final int UTC_OFFSET_OFFSET = 8;
	/**
	 * The zone id starts here, so bytes 10 to 15 lie between the UTC offset field and the id, and
	 * getBytes leaves them zero.
	 */
	private static final int ZONE_OFFSET = 16;
	
	// sizes of each data type.
	private static final int YEAR_SIZE = 2;
	private static final int MONTH_SIZE = 1;
	private static final int DAY_SIZE = 1;
	private static final int HOUR_SIZE =1;
	private static final int MINUTE_SIZE = 1;
	private static final int SECOND_SIZE = 1;
	private static final int DAY_OF_WEEK_SIZE = 1;
	private static final int UTC_OFFSET_SIZE = 2;
	
	/**
	 * Encoded by getBytes and returned by getCalendar; the byte constructor builds a fresh
	 * instance.
	 */
	private Calendar m_Calendar;
	
	/**
	 * Keeps the given instance, so getBytes reads its fields at the time it is called.
	 */
	public TimeProtocol(Calendar i_Calendar) {
		m_Calendar = i_Calendar;
	}
	
	public TimeProtocol(byte[] data) {
		// Needs at least the 16 fixed bytes; this check only runs when assertions are enabled.
		assert(data.length >= ZONE_OFFSET);
		
		int nYear = ByteUtil.getIntFromByteArray(data, YEAR_OFFSET, YEAR_SIZE);
		int nMonth = ByteUtil.getIntFromByteArray(data, MONTH_OFFSET, MONTH_SIZE);
		int nDay = ByteUtil.getIntFromByteArray(data, DAY_OFFSET, DAY_SIZE);
		int nHour = ByteUtil.getIntFromByteArray(data, HOUR_OFFSET, HOUR_SIZE);
		int nMinute = ByteUtil.getIntFromByteArray(data, MINUTE_OFFSET, MINUTE_SIZE);
		int nSecond = ByteUtil.getIntFromByteArray(data, SECOND_OFFSET, SECOND_SIZE);
		int nDayOfWeek = ByteUtil.getIntFromByteArray(data, DAY_OF_WEEK_OFFSET, DAY_OF_WEEK_SIZE);
		
		// Scans for the NUL terminator or the end of the array, so an id with no terminator is
		// still read. A zero at byte 16, or a record of exactly 16 bytes, means no id and the
		// default zone is used.
		int nZoneEnd = ZONE_OFFSET;
		while (nZoneEnd < data.length && data[nZoneEnd] != 0) {
			nZoneEnd++;
		}
		if (nZoneEnd > ZONE_OFFSET) {
			// Decodes with the platform default charset, the same one getBytes uses to encode the
			// id.
			String strZoneId = new String(data, ZONE_OFFSET, nZoneEnd - ZONE_OFFSET);
			m_Calendar = Calendar.getInstance(TimeZone.getTimeZone(strZoneId));
		} else {
			m_Calendar = Calendar.getInstance();
		}
		// Clearing drops the current time that getInstance filled in, so no field keeps a value
		// from the local clock.
		m_Calendar.clear();
		m_Calendar.set(Calendar.SECOND, nSecond);
		m_Calendar.set(Calendar.MINUTE, nMinute);
		m_Calendar.set(Calendar.HOUR_OF_DAY, nHour);
		m_Calendar.set(Calendar.DAY_OF_MONTH, nDay);
		// The wire day of week is zero-based while Calendar counts SUNDAY as 1, so wire 0 becomes
		// SUNDAY.
		m_Calendar.set(Calendar.DAY_OF_WEEK, nDayOfWeek+1);
		// The wire month is one-based while Calendar months start at 0, so wire 3 becomes 2
		// (MARCH).
		m_Calendar.set(Calendar.MONTH, nMonth-1);
		m_Calendar.set(Calendar.YEAR, nYear);
		m_Calendar.set(Calendar.MILLISECOND, 0);
		
		// forces the calendar fields to be computed
		m_Calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Returns the held instance itself, so changes made by the caller show up in a later getBytes.
	 */
	public Calendar getCalendar() {
		return m_Calendar;
	}
	
	public byte[] getBytes() {
		int nYear = m_Calendar.get(Calendar.YEAR);
		int nMonth = m_Calendar.get(Calendar.MONTH) + 1;
		int nDay = m_Calendar.get(Calendar.DAY_OF_MONTH);
		int nHour = m_Calendar.get(Calendar.HOUR_OF_DAY);
		int nMinute = m_Calendar.get(Calendar.MINUTE);
		int nSecond = m_Calendar.get(Calendar.SECOND);
		int nDayOfWeek = m_Calendar.get(Calendar.DAY_OF_WEEK)-1;
		// ZONE_OFFSET is in milliseconds and excludes daylight saving; dividing gives seconds,
		// e.g. 3600000 becomes 3600 for a zone one hour ahead of UTC.
		int nUTCOffset = m_Calendar.get(Calendar.ZONE_OFFSET) / 1000;
		TimeZone zone = m_Calendar.getTimeZone();
		String strZoneId = zone.getID();
		byte[] zoneData = strZoneId.getBytes();
		// Example: the id "UTC" is 3 bytes, giving 16 + 3 + 1 = 20 bytes, with the last byte left
		// zero as the terminator.
		byte[] payload = new byte[ZONE_OFFSET+zoneData.length+1];	// +1 is for the NULL byte so we are NULL terminated...
		
		ByteUtil.setBytesFromInt(nYear, YEAR_SIZE, payload, YEAR_OFFSET);
		ByteUtil.setBytesFromInt(nMonth, MONTH_SIZE, payload, MONTH_OFFSET);
		ByteUtil.setBytesFromInt(nDay, DAY_SIZE, payload, DAY_OFFSET);
		ByteUtil.setBytesFromInt(nHour, HOUR_SIZE, payload, HOUR_OFFSET);
		ByteUtil.setBytesFromInt(nMinute, MINUTE_SIZE, payload, MINUTE_OFFSET);
		ByteUtil.setBytesFromInt(nSecond, SECOND_SIZE, payload, SECOND_OFFSET);
		ByteUtil.setBytesFromInt(nDayOfWeek, DAY_OF_WEEK_SIZE, payload, DAY_OF_WEEK_OFFSET);
		ByteUtil.setBytesFromInt(nUTCOffset, UTC_OFFSET_SIZE, payload, UTC_OFFSET_OFFSET);
		System.arraycopy(zoneData, 0, payload, ZONE_OFFSET, zoneData.length);
		
		return payload;
	}
}
