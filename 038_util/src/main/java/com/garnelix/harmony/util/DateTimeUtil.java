package com.garnelix.harmony.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Collection of methods for performing DateTime manipulation not available
 * with the standard java.util.Calendar class and other java.util package classes.
 */
public class DateTimeUtil
{
	private static final Logger g_logger = Logger.getLogger(com.garnelix.harmony.util.DateTimeUtil.class);
    
    /**
     * Uses the default time zone and locale.
     */
    public static Calendar newGregorianCalendar(Date i_date)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(i_date);
        return calendar;
    }
    
    /**
     * Creates a Calendar object in the given TimeZone from the given Date,
     * shifted by the offset difference between the local and the given TimeZone.
     * 
     * @param i_timeZone The target TimeZone.
     * @param i_date The Date to start from.
     */
    public static Calendar newGregorianCalendar(TimeZone i_timeZone, Date i_date)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(i_date);
        return convert(calendar, i_timeZone);
    }


    
    public static int getLocalTimeZoneOffset()
    {
      return getTimeZoneOffset(new GregorianCalendar());
    }
        
    public static int getLocalTimeZoneOffset_ms()
    {
      return getTimeZoneOffset_ms(new GregorianCalendar());
    }
    
    
    /**
     * Offsets here are minutes west of UTC, the negation of the zone's UTC offset: UTC+01:00 gives
     * -60, UTC-05:00 gives 300. This form includes DST at the calendar's own instant.
     */
    public static int getTimeZoneOffset(Calendar i_source)
    {
       return getTimeZoneOffset_ms(i_source) / 60000;
    }
    
    public static int getTimeZoneOffset_ms(Calendar i_source)
    {
      return -(i_source.get(Calendar.ZONE_OFFSET) + i_source.get(Calendar.DST_OFFSET));
    }
    

    public static int getTimeZoneOffset(TimeZone i_timeZone)
    {
       return getTimeZoneOffset_ms(i_timeZone) / 60000;
    }
    
    /**
     * Uses the offset at the current moment, so DST follows today rather than any particular date.
     */
    public static int getTimeZoneOffset_ms(TimeZone i_timeZone)
    {
      return -(i_timeZone.getOffset(System.currentTimeMillis()));
    }
    
    /**
     * Creates a copy of the given Calendar, switched to the indicated 'to' TimeZone
     * and shifted by the difference between the offsets of the two TimeZones.
     * 
     * @param i_date The Date at some TimeZone.
     * @param i_to The TimeZone for which the Date/TimeZone should be converted.
     * @return A new Calendar object in the 'to' TimeZone.
     */
    public static Calendar convert(Calendar i_date, TimeZone i_to)
    {
        // Adding this delta after switching zone restores the same wall-clock fields and moves the
        // instant. 12:00 UTC converted to GMT-0500 still shows 12:00, five hours later. Both
        // offsets are taken at the current moment.
        int delta_ms = getTimeZoneOffset_ms(i_to) - getTimeZoneOffset_ms(i_date.getTimeZone());
        Calendar cal = (Calendar) i_date.clone();
        g_logger.debug("pre: " + dumpCalendar(cal) + " -- adding " + delta_ms + "ms");
        cal.setTimeZone(i_to);
        cal.add(Calendar.MILLISECOND, delta_ms);
        g_logger.debug("post: " + dumpCalendar(cal));
        return cal;
    }
    
    public static String dumpCalendar(Calendar i_date)
    {
        return i_date.get(Calendar.YEAR) + "/" + (i_date.get(Calendar.MONTH) + 1) + "/" + i_date.get(Calendar.DAY_OF_MONTH)
            + " " + i_date.get(Calendar.HOUR_OF_DAY) + ":" + i_date.get(Calendar.MINUTE) + ":" + i_date.get(Calendar.SECOND)
            + "." + i_date.get(Calendar.MILLISECOND) + " " + i_date.getTimeZone().getDisplayName();
    }
    
    public static TimeZone getTimeZone(int i_utcOffset)
    {
        return TimeZone.getTimeZone(getTimeZoneName(i_utcOffset));
    }

    /**
     * Takes minutes west of UTC, as returned by getTimeZoneOffset, hence the inverted sign: 300
     * gives "GMT-0500", -330 gives "GMT+0530".
     */
    public static String getTimeZoneName(long i_utcOffset)
    {
        String hours = String.format("%02d", Math.abs(i_utcOffset / 60));
        String mins = String.format("%02d", Math.abs(i_utcOffset % 60));
        return "GMT" + ((i_utcOffset < 0) ? "+" : "-") + hours + mins;
    }

    /**
     * 13:45 gives 825.
     */
    public static int getMinutesOfDay(Calendar i_date)
    {
       return (i_date.get(Calendar.HOUR_OF_DAY) * 60) + i_date.get(Calendar.MINUTE);
    }
}
