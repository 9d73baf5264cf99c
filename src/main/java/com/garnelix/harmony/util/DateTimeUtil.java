package com.garnelix.harmony.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * DateTimeUtil.java
 * 
 * Provides a variety of helpful utilities for working with java.util.Date and java.util.Calendar
 */
public class DateTimeUtil
{
    /** Logger class */
    private final static Logger LOGGER = Logger.getLogger(DateTimeUtil.class);

    /**
     * Helper method to create a new local Gregorian Calendar in the local TimeZone from
     * a Date object.
     * 
     * @param i_date Date to use for the Calendar
     * @return the Calendar which corresponds to the date in the local TimeZone
     * @see #newGregorianCalendar(TimeZone, Date)
     */
    public static Calendar newGregorianCalendar(
        final Date i_date)
    {
        // Uses the default time zone and locale. Only the instant is taken from i_date.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(i_date);

        return calendar;
    }

    /**
     * Helper method to create a new Gregorian Calendar in the specified TimeZone from
     * a Date object.
     * 
     * Note that this is confusing, and it's really helpful to understand how Date and
     * Calendar relate to each other.  Date is just an offset from some epoch in constant
     * time (valid independent of time zone). Calendar is a date / time object which 
     * is entirely dependent on TimeZone.  It is important to note that a Calendar with a 
     * fully initialized (represents precise time) Date differs by hour(s) in different 
     * time zones.  Calendar without a Date field loses precise time and calling 
     * setTimeZone() has no adjustment of the (unspecified) hour, except for possible 
     * date rollover effects.
     * 
     * @param i_date Date to use for the Calendar
     * @param i_timeZone Target TimeZone.
     * @return the Calendar which corresponds to the date in the displayed TimeZone
     * @see #convert(Calendar, TimeZone)
     */
    public static Calendar newGregorianCalendar(
        final TimeZone i_timeZone,
        final Date i_date)
    {
        // A new GregorianCalendar starts in the default zone, so convert() below measures the
        // delta from the default zone to i_timeZone.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(i_date);
        return convert(calendar, i_timeZone);
    }
    
    /**
     * Get the current timeZone offset from GMT (in minutes). Note that this relies on current time,
     * and does not take into account time varying Daylight Saving Time adjustment.
     * 
     * @return offsetFromGMT current TimeZone offset in minutes
     * @see #getLocalTimeZoneOffset_ms()
     */
    public static int getLocalTimeZoneOffset()
    {
        // The calendar holds the current instant in the default zone, so its DST_OFFSET is
        // non-zero only while DST applies now.
        return getTimeZoneOffset(new GregorianCalendar());
    }
    
    /**
     * Get the current timeZone offset from GMT (in ms). Note that this relies on current time,
     * and does not take into account time varying Daylight Saving Time adjustment.
     * 
     * @return offsetFromGMT current TimeZone offset in ms
     */
    public static int getLocalTimeZoneOffset_ms()
    {
        return getTimeZoneOffset_ms(new GregorianCalendar());
    }

    /**
     * Get the TimeZone offset from GMT for a specific Calendar (in minutes).
     * 
     * @param i_source TimeZone source
     * @return timezone offset of <code>i_source</code> in minutes
     */
    public static int getTimeZoneOffset(
        final Calendar i_source)
    {
        // Integer division truncates toward zero. Whole-minute offsets divide exactly, for example
        // -19800000 ms gives -330.
        return getTimeZoneOffset_ms(i_source) / 60000;
    }
    
    /**
     * Get the TimeZone offset from GMT for a specific Calendar (in ms).
     * 
     * @param i_source TimeZone source
     * @return timezone offset of <code>i_source</code> in ms
     */
    public static int getTimeZoneOffset_ms(
        final Calendar i_source)
    {
        // Take the potentially negative ZONE_OFFSET and DST offset, and add them together.
        // This results in the offset from GMT for this calendar in ms
        // Negate this value, so that we can add it to get back to GMT (in ms).
        return -(i_source.get(Calendar.ZONE_OFFSET)+i_source.get(Calendar.DST_OFFSET));
    }
    
    /**
     * Get the TimeZone offset from GMT for a specific TimeZone (in minutes).
     * 
     * @param i_timeZone TimeZone source
     * @return timezone offset of <code>i_source</code> in minutes
     */
    public static int getTimeZoneOffset(
        final TimeZone i_timeZone)
    {
        return getTimeZoneOffset_ms(i_timeZone) / 60000;
    }
    
    /**
     * Get the TimeZone offset from GMT for a specific TimeZone (in ms).
     * 
     * @param i_timeZone TimeZone object for which to retrieve the GMT offset
     * @return timezone offset of <code>i_source</code> in ms
     */
    public static int getTimeZoneOffset_ms(
        final TimeZone i_timeZone)
    {
        // Negate the offset of the time zone now, DST savings included only when in effect.
        return -(i_timeZone.getOffset(System.currentTimeMillis()));
    }
    
    /**
     * Convert a Calendar in a source TimeZone to a complete equivalent date in the
     * requested date's TimeZone. This adjusts the underlying specified values.
     * 
     * @param i_date original date
     * @param i_to   target TimeZone
     * @return the converted Calendar date
     * @see #newGregorianCalendar(TimeZone, Date)
     */
    public static Calendar convert(
        final Calendar i_date,
        final TimeZone i_to)
    {
        // delta between fromTimeZone and to (in millis)
        final int delta_ms = 
            getTimeZoneOffset_ms(i_to) -
            getTimeZoneOffset_ms(i_date.getTimeZone());
        
        // clone original calendar
        final Calendar cal = (Calendar)i_date.clone();
        // Logs the clone's fields before and after the shift. i_date itself is never modified.
        LOGGER.debug("pre: "+dumpCalendar(cal)+" -- adding "+delta_ms+"ms");
        cal.setTimeZone(i_to);
        // The zone is set before the shift, so the add moves the wall-clock fields as seen in the
        // target zone. Both offsets in the delta are taken at the current instant, not at the
        // calendar's own date, so DST follows whatever is in effect now.
        cal.add(Calendar.MILLISECOND, delta_ms);
        LOGGER.debug("post: "+dumpCalendar(cal));
        return cal;
    }
    

    /**
     * Render a Calendar as a readable date, time and time zone string.
     *
     * @param i_date Calendar to render
     * @return readable representation of the Calendar
     */
    public static String dumpCalendar(final Calendar i_date)
    {
        // MONTH is zero-based, hence the +1. Fields are not zero-padded, so 9:05:03.007 renders as
        // "9:5:3.7".
        return   i_date.get(Calendar.YEAR)+"/"+(i_date.get(Calendar.MONTH)+1)+"/"+i_date.get(Calendar.DAY_OF_MONTH)
          + " "+i_date.get(Calendar.HOUR_OF_DAY)+":"+i_date.get(Calendar.MINUTE)+":"+i_date.get(Calendar.SECOND)+"."
          + i_date.get(Calendar.MILLISECOND)+" "+i_date.getTimeZone().getDisplayName();
    }

    /**
     * Gets a TimeZone representation for the specified UTC Offset.  Note: this method may not return the proper TimeZone
     * if there are multiple TimeZones which have the same offset on a specific date.  It is mostly useful if
     *     1.) You do not need a particular TimeZone ID
     *     2.) You do not need date sensitivity
     * For example, if using this call programatically with a set time, or if you need to query for a specific timezone, 
     * the calls would typically be on these formats:
     *     TimeZone tz = TimeZone.getTimeZone("PST");
     *     TimeZone tz = TimeZone.getTimeZone("GMT-0400");
     *
     * @param i_utcOffset The UTC offset as #of minutes 
     * @return the timezone object which can be used in Calendar construction, etc.
     */
    public static TimeZone getTimeZone(
        final int i_utcOffset)
    {
        // The int is widened to long. The argument follows the negated convention of
        // getTimeZoneOffset, so a zone east of GMT is passed as a negative count of minutes.
        return TimeZone.getTimeZone(getTimeZoneName(i_utcOffset));
    }

    /**
     * Get a TimeZone name for the supplied UTC offset.
     *
     * @param i_utcOffset The UTC offset as #of minutes
     * @return TimeZone name for the supplied UTC offset
     */
    public static String getTimeZoneName(
        final long i_utcOffset)
    {
        final String hours = String.format("%02d", Math.abs(i_utcOffset / 60));
        // Remainder and quotient take the sign of the offset, hence Math.abs on each part. For
        // example, -330 gives hours "05", mins "30" and "GMT+0530", while 90 gives "GMT-0130". An
        // offset of 0 gives "GMT-0000".
        final String mins = String.format("%02d", Math.abs(i_utcOffset % 60));
        // the offsets are negated (see getTimeZoneOffset), "GMT+hhmm" is east of GMT
        return "GMT"+((i_utcOffset<0) ? "+" : "-") + hours + mins;
    }
    
    /**
     * Get the specified date as a minutes of the current day 0 - 1439.
     * 
     * @param i_date date to convert to minutes of the current day.
     * @return the specified date as a minutes of the current day 0 - 1439
     */
    public static int getMinutesOfDay(
        final Calendar i_date)
    {
        // HOUR_OF_DAY runs 0 to 23, which bounds the result to 0 to 1439. For example, 13:45 gives
        // 825.
        return i_date.get(Calendar.HOUR_OF_DAY) * 60 + i_date.get(Calendar.MINUTE);
    }
}
