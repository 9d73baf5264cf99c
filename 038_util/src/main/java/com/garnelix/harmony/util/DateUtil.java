/*
 * Formats a Date as month/day/year with 12-hour time and an AM/PM marker, and returns an empty
 * string for null.
 */
package com.garnelix.harmony.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class to format a Date
 */
public class DateUtil
{
   private static final String dateFormat = "MM/dd/yyyy hh:mm:ss aa";
   private static SimpleDateFormat format = new SimpleDateFormat(dateFormat);

   public static String format(Date date)
   {
      String returnValue = "";
      if(date == null)
         return returnValue;

      // SimpleDateFormat is not thread-safe, so calls lock the shared instance.
      synchronized(format)
      {
         returnValue = format.format(date);
      }

      return returnValue;
   }
}
