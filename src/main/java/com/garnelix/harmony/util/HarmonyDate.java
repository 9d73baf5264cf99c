/*
 * Wraps a Date and formats it in the default time zone as compact digit strings, either the date
 * alone or the date and time.
 */
package com.garnelix.harmony.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HarmonyDate
{
   private Date date;

   public HarmonyDate()
   {
      date = new Date();
   }


   public HarmonyDate(Date d)
   {
      date = d;
   }

   public String getFormattedDate()
   {
      return getFormattedImp("yyyyMMdd");
   }
   
   public String getFormattedDateTime()
   {
      return getFormattedImp("yyyyMMdd HHmmss");
   }
   
   public String toString()
   {
      return getFormattedDateTime();
   }
   
   private String getFormattedImp(String format)
   {
      // A new SimpleDateFormat is built on each call, since instances of that class are not safe
      // to share between threads.
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      return sdf.format(date);
   }
}
