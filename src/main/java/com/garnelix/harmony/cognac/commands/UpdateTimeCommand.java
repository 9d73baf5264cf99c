/*
 * Sends a date and time by letting TimeProtocol append its twelve parameters to this request, and
 * decodes a received request back into a Calendar.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

public class UpdateTimeCommand extends Packet {
    
    public UpdateTimeCommand(Calendar calendar) {
        // Sized from the zone ID length before any parameter is added, so "UTC" gives 32 + 3 + 1 =
        // 36.
        super(true, COMMAND_UPDATE_TIME, 32 + 
              calendar.getTimeZone().getID().length() + 1);

        TimeProtocol timeProtocol = new TimeProtocol(calendar);
        timeProtocol.addParameters(this);
    }
    
    public UpdateTimeCommand(byte bytes[]) {
        super(bytes);
    }
    
   
    public Calendar getTime() throws ServiceException {
        Calendar cal;
        TimeProtocol timeProtocol;

        // Only requests carry the time, and only exactly twelve parameters match TimeProtocol's
        // layout; anything else throws ServiceException.
        if (isRequest()) {
            byte params[][] = getAllParameters();

            if (params.length == 12) {
                timeProtocol = new TimeProtocol(getAllParameters());
                cal = timeProtocol.getCalendar();
                return cal;
            } else {
                throw new ServiceException("Invalid time response.");     
            }
        } else {
            throw new ServiceException("Invalid time response.");
        }
    }
}
