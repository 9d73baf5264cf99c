package com.garnelix.harmony.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
    
    private static final String dateFormat = "MM/dd/yyyy hh:mm:ss aa";
    
    /**
     * Uses the default locale and time zone, so output follows the running JVM.
     */
    private static SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    
    /**
     * Format date string to correct format.
     * @param  i_date Date to format
     * @return formated Date string
     **/
    public static String format(final Date i_date)
    {
        // A null date yields an empty string instead of an exception.
        if(i_date == null)
            return "";
        else
            synchronized(format)
            {
                // SimpleDateFormat keeps mutable state, so calls on this shared instance stay
                // inside the lock on it.
                return format.format(i_date);
            }
    }
    
    /**
     * 24-hour clock, unlike the 12-hour clock with marker above.
     */
    private static final String dateFormat2 = "yyyyMMdd_HHmmss";
    
    private static SimpleDateFormat format2 = new SimpleDateFormat(dateFormat2);
    
    /**
     * Format date string to correct format.
     * @param  i_date Date to format
     * @return formated Date string
     **/
    public static String format2(final Date i_date)
    {
        if(i_date == null)
            return "";
        else
            synchronized(format2)
            {
                return format2.format(i_date);
            }
    }
    
    private static final String dateFormat3 = "yyyyMMdd";
    
    private static SimpleDateFormat format3 = new SimpleDateFormat(dateFormat3);
    
    /**
     * Format date string to correct format.
     * @param  i_date Date to format
     * @return formated Date string
     **/
    public static String format3(final Date i_date)
    {
        if(i_date == null)
            return "";
        else
            synchronized(format3)
            {
                return format3.format(i_date);
            }
    }
}
