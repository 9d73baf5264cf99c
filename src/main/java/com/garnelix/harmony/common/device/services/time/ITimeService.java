package com.garnelix.harmony.common.device.services.time;

import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

/**
 * 
 * This interface defines the time service: reads and sets the clock of the unit.
 *
 */

public interface ITimeService
{
   /**
    * @return the current time of the unit.
    */
   public Calendar getCurrentTime() throws ServiceException;


   /**
    * Sets the clock of the unit.
    * @param i_Time the time to set.
    */
   public void updateTime(Calendar i_Time) throws ServiceException;
}
