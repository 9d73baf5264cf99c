/*
 * Converts a date-time between a Calendar and a twelve-parameter wire layout: a two-byte year; one
 * byte each for month, day, hour, minute, second and weekday; a two-byte UTC offset in seconds;
 * three two-byte words written as zero; and a time-zone ID string. One constructor parses received
 * parameter arrays, one takes loose field values and one keeps a given Calendar, so each leaves
 * one Calendar that addParameters writes into a packet. Month is 1-based and weekday 0-based on
 * the wire, and both are shifted to Calendar's 0-based months and 1-based weekdays.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeProtocol {
    /**
     * Indexes into the parameter array rather than byte offsets; indexes 8 to 10 hold the zero
     * words and are never read back.
     */
    private static final int YEAR_OFFSET        = 0;
    private static final int MONTH_OFFSET       = 1;
    private static final int DAY_OFFSET         = 2;
    private static final int HOUR_OFFSET        = 3;
    private static final int MINUTE_OFFSET      = 4;
    private static final int SECOND_OFFSET      = 5;
    private static final int DAY_OF_WEEK_OFFSET = 6;
    private static final int UTC_OFFSET_OFFSET  = 7;
    private static final int ZONE_OFFSET        = 11;

    /**
     * Width in bytes of each field within its own parameter.
     */
    private static final int YEAR_SIZE        = 2;
    private static final int MONTH_SIZE       = 1;
    private static final int DAY_SIZE         = 1;
    private static final int HOUR_SIZE        = 1;
    private static final int MINUTE_SIZE      = 1;
    private static final int SECOND_SIZE      = 1;
    private static final int DAY_OF_WEEK_SIZE = 1;
    private static final int UTC_OFFSET_SIZE  = 2;

    /**
     * Set by each constructor; the Calendar constructor keeps the caller's own instance, so later
     * changes the caller makes to it show here.
     */
    private Calendar m_Calendar;

    public TimeProtocol(Calendar calendar) {
        m_Calendar = calendar;
    }

    public TimeProtocol(int year, int month, int dayOfMonth, int hour,
            int minute, int second, int dayOfWeek, int utcOffset, String tzID) {
        initCalendar(year, month, dayOfMonth, hour, minute, second, dayOfWeek,
                utcOffset, tzID);
    }

    /**
     * Expects the twelve parameters in the order addParameters writes them.
     */
    public TimeProtocol(byte params[][]) {
        int year, month, dayOfMonth, hour, minute, second, dayOfWeek, utcOffset;
        String tzID;

        // Assertions run only when enabled; otherwise a shorter array fails with
        // ArrayIndexOutOfBoundsException at its first missing index.
        assert (params.length == 12);

        // extract the year
        year = ByteUtil.getIntFromByteArray(params[YEAR_OFFSET], 0, YEAR_SIZE,
                ByteOrder.BIG_ENDIAN);

        // extract the month
        month = ByteUtil.getIntFromByteArray(params[MONTH_OFFSET], 0, MONTH_SIZE,
                ByteOrder.BIG_ENDIAN) - 1;

        // extract the day of the month
        dayOfMonth = ByteUtil.getIntFromByteArray(params[DAY_OFFSET], 0, DAY_SIZE,
                ByteOrder.BIG_ENDIAN);

        // extract the hour
        hour = ByteUtil.getIntFromByteArray(params[HOUR_OFFSET], 0, HOUR_SIZE,
                ByteOrder.BIG_ENDIAN);

        // extract the minute
        minute = ByteUtil.getIntFromByteArray(params[MINUTE_OFFSET], 0, MINUTE_SIZE,
                ByteOrder.BIG_ENDIAN);

        // extract the second
        second = ByteUtil.getIntFromByteArray(params[SECOND_OFFSET], 0, SECOND_SIZE,
                ByteOrder.BIG_ENDIAN);

        // extract the day of the week
        dayOfWeek = ByteUtil.getIntFromByteArray(params[DAY_OF_WEEK_OFFSET], 0,
                DAY_OF_WEEK_SIZE, ByteOrder.BIG_ENDIAN);

        // extract the utc offset
        utcOffset = ByteUtil.getIntFromByteArray(params[UTC_OFFSET_OFFSET], 0,
                UTC_OFFSET_SIZE, ByteOrder.BIG_ENDIAN);

        // if utc offset is negative then sign extend
        if ((utcOffset & 0x00008000) > 0) {
            // When the upper 16 bits are zero, XOR sets them, turning the two-byte
            // two's-complement value into a negative int: 0xF1F0 (61936) becomes -3600, one hour
            // behind UTC.
            utcOffset = utcOffset ^ 0xFFFF0000;
        }

        try {
            // assume parameters are encoded UTF-8 already
            tzID = new String(params[ZONE_OFFSET], "UTF-8").trim();
        } catch (UnsupportedEncodingException ex) {
            tzID = "";
        }

        initCalendar(year, month, dayOfMonth, hour, minute, second, dayOfWeek,
                utcOffset, tzID);
    }

    private void initCalendar(int year, int month, int dayOfMonth, int hour,
            int minute, int second, int dayOfWeek, int utcOffset, String tzID) {

        // TimeZone.getTimeZone returns GMT for an unknown or empty ID, so a bad zone string still
        // yields a Calendar, whose ZONE_OFFSET is then set explicitly below.
        m_Calendar = Calendar.getInstance(TimeZone.getTimeZone(tzID));
        // Clearing drops the current time getInstance filled in, so any field not set below keeps
        // its cleared default rather than the present moment.
        m_Calendar.clear();
        // The wire offset is in seconds and Calendar expects milliseconds, so -3600 becomes
        // -3600000.
        m_Calendar.set(Calendar.ZONE_OFFSET, utcOffset * 1000);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.HOUR_OF_DAY, hour);
        m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Wire weekday 0 maps to Calendar value 1, which is Calendar.SUNDAY.
        m_Calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
        m_Calendar.set(Calendar.MONTH, month);
        m_Calendar.set(Calendar.YEAR, year);
        m_Calendar.set(Calendar.MILLISECOND, 0);

        // reading a field makes the calendar recompute its fields
        m_Calendar.get(Calendar.YEAR);
    }

    public Calendar getCalendar() {
        return m_Calendar;
    }

    /**
     * Writes the fields in the order the byte-array constructor reads them, undoing its shifts:
     * Calendar month 0 is written as 1, and Calendar.SUNDAY (1) as 0.
     */
    public void addParameters(Packet packet) {
        int year, month, dayOfMonth, hour, minute, second, dayOfWeek, utcOffset;
        int repeatCount, period;
        String tzID;

        year = m_Calendar.get(Calendar.YEAR);
        month = m_Calendar.get(Calendar.MONTH) + 1;
        dayOfMonth = m_Calendar.get(Calendar.DAY_OF_MONTH);
        hour = m_Calendar.get(Calendar.HOUR_OF_DAY);
        minute = m_Calendar.get(Calendar.MINUTE);
        second = m_Calendar.get(Calendar.SECOND);
        dayOfWeek = m_Calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // ZONE_OFFSET is the zone's raw offset without DST_OFFSET, so a zone at UTC+1 sends 3600
        // even during daylight saving.
        utcOffset = m_Calendar.get(Calendar.ZONE_OFFSET) / 1000;

        // This class always writes both as zero.
        repeatCount = 0;
        period = 0;

        TimeZone tz = m_Calendar.getTimeZone();
        tzID = tz.getID();

        packet.addWordParameter(year);
        packet.addByteParameter(month);
        packet.addByteParameter(dayOfMonth);
        packet.addByteParameter(hour);
        packet.addByteParameter(minute);
        packet.addByteParameter(second);
        packet.addByteParameter(dayOfWeek);
        packet.addWordParameter(utcOffset);
        packet.addWordParameter(repeatCount);
        packet.addWordParameter(period);
        // A fourth zero word fills parameter index 10, ahead of the zone string at index 11.
        packet.addWordParameter(0);
        packet.addStringParameter(tzID);
    }

    /**
     * Grows with the zone ID's character count plus one byte; "UTC" gives 28 + 3 + 1 = 32.
     */
    public int getPacketLength() {
        return 28 + m_Calendar.getTimeZone().getID().length() + 1;
    }
}
