package com.garnelix.harmony.hid.services.time;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.statevariable.IStateVariableService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.ClockRecalculateCommand;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.services.AbstractHidService;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Reads and writes the device clock through state variables and, where supported, also sets the
 * platform clock in seconds from the configuration base date.
 */
public class TimeHidService extends AbstractHidService implements ITimeService {
    private SystemInfo m_systemInfo;
    private static final Logger g_logger = Logger.getLogger(TimeHidService.class); 

    public int getVersion() {
        return 0;
    }

    private boolean hasDayOfWeekStateVariable(int productType) {
        // Product types 8 and 12 keep a day-of-week variable between day and month, which moves
        // the month and year indexes up by one; reading and writing must agree on this.
        return (productType == 8
                || productType == 12);
    }

    /**
     * Gets the current time from the device.
     * @return the device time, or null if the firmware type is not supported
     * @throws ServiceException if the state variable service is not available
     */
    public Calendar getCurrentTime() throws ServiceException {

        // Non-application firmware yields null rather than an exception, so callers must handle
        // null.
        if (m_systemInfo.getFirmwareType() != SystemInfo.FIRMWARE_TYPE_APPLICATION) {
            return null;
        }
        // Get the time directly from the state variables
        IStateVariableService stateVariableService = (IStateVariableService) getService(IStateVariableService.class);
        if (null != stateVariableService) {
            int NumSeconds, NumMinutes, NumHours, NumDays, NumYears;
            int index = 0;

            // Get the time from the state variable service
            Calendar systemDate = new GregorianCalendar();

            // State variable order is seconds, minutes, hours, day, optional day of week, month,
            // year; the index advances once per read.
            NumSeconds = stateVariableService.readStateVariable(index++);
            systemDate.set(Calendar.SECOND, NumSeconds); // 0 to 59
            NumMinutes = stateVariableService.readStateVariable(index++);
            systemDate.set(Calendar.MINUTE, NumMinutes); // 0 to 59
            NumHours = stateVariableService.readStateVariable(index++);
            systemDate.set(Calendar.HOUR_OF_DAY, NumHours); // 0 to 23
            NumDays = stateVariableService.readStateVariable(index++) + 1; // will returns 0 to 30, we need 1 to 31 (natural calendar numbered)
            systemDate.set(Calendar.DAY_OF_MONTH, NumDays);
            // If day of week is in the state variables, skip it and read the month that follows
            int readMonth = stateVariableService.readStateVariable(index++);
            if (hasDayOfWeekStateVariable(m_systemInfo.getProductType())) {

                readMonth = stateVariableService.readStateVariable(index++); // the previous value was the day of week
            }
            // Stored as the 0-based month that updateTime writes, so 0 is January and no
            // adjustment is needed.
            systemDate.set(GregorianCalendar.MONTH, readMonth);
            // Stored as an offset from 2000, so a stored 0 means 2000.
            NumYears = stateVariableService.readStateVariable(index++) + 2000;
            systemDate.set(Calendar.YEAR, NumYears); // add the base year
            systemDate.set(Calendar.MILLISECOND, 0); // drop the milliseconds
            return systemDate;
        }
        throw new ServiceException("HIDServiceExceptionCannotFindStateVariable");
    }

    /**
     * Use this method to set the devices clock to the indicated time
     * @param date the time to set
     * @throws ServiceException
     */
    public void updateTime(Calendar date) throws ServiceException {
        // Unlike getCurrentTime, non-application firmware makes this a silent no-op.
        if (m_systemInfo.getFirmwareType() != SystemInfo.FIRMWARE_TYPE_APPLICATION) {
            return;
        }
        int NumSeconds, NumMinutes, NumHours, DayOfWeek, NumMonths, NumDays, NumYears;

        // Set the time directly through the state variables
        IStateVariableService stateVariableService = (IStateVariableService) getService(IStateVariableService.class);
        if (null != stateVariableService) {
            int index = 0;

            // Fields come from the given calendar's own time zone, not the host's.
            NumSeconds = date.get(Calendar.SECOND);
            NumMinutes = date.get(Calendar.MINUTE);
            NumHours = date.get(Calendar.HOUR_OF_DAY);
            NumDays = date.get(Calendar.DAY_OF_MONTH); // 1 to 31
            DayOfWeek = date.get(Calendar.DAY_OF_WEEK);
            // GregorianCalendar uses the range 0..11 for months
            NumMonths = date.get(Calendar.MONTH) + 1;
            NumYears = date.get(Calendar.YEAR);

            stateVariableService.writeStateVariable(index++, 0); // seconds are written last
            stateVariableService.writeStateVariable(index++, NumMinutes);
            stateVariableService.writeStateVariable(index++, NumHours);
            stateVariableService.writeStateVariable(index++, NumDays - 1); // will correct 1 to 31 range to 0 to 30
            // Same condition as in getCurrentTime, so month and year land at the indexes the
            // reader uses.
            if (hasDayOfWeekStateVariable(m_systemInfo.getProductType())) {

                stateVariableService.writeStateVariable(index++, DayOfWeek - 1); // will correct 1 to 7 range to 0 to 6
            }
            stateVariableService.writeStateVariable(index++, NumMonths - 1); // Gregorian Calendar range is 0..11
            // Years before 2000 are written as negative values.
            stateVariableService.writeStateVariable(index++, NumYears - 2000); // 00 and up
            // Index 0 is the seconds slot; it gets its real value only after every other field.
            stateVariableService.writeStateVariable(0, NumSeconds); // now write the seconds
            // Only the products with a day-of-week variable are told to recalculate their clock.
            if (hasDayOfWeekStateVariable(m_systemInfo.getProductType())) {

                recalculateClock();

            }

            // Built from the same sender and system info, so it applies the same product and
            // firmware checks.
            HarmonyBinaryService harmonyBinaryService = new HarmonyBinaryService(m_HIDSender, m_systemInfo);
            if (harmonyBinaryService.canSetClockSeconds()) {
                int numSecondsSinceStart = getNumSecondsSinceConfigurationBaseDate(date);

                // Set the platform clock to the seconds since the configuration base date
                harmonyBinaryService.freezeClock();

                // write the three low bytes, least significant byte at offset 0
                harmonyBinaryService.setClock(0, numSecondsSinceStart & 0xFF);
                // Only the low 24 bits are sent: 0x012345 goes out as 0x45, 0x23, 0x01, and
                // anything from 2^24 seconds (about 194 days) upward loses its high bits.
                harmonyBinaryService.setClock(1, (numSecondsSinceStart >> 8) & 0xFF);
                harmonyBinaryService.setClock(2, (numSecondsSinceStart >> 16) & 0xFF);

                harmonyBinaryService.thawClock();

            } else {
                // Unsupported devices only log; the state-variable time has still been written.
                g_logger.info("Unable to set clock seconds (probably a 748/768)");
            }

        } else {
            throw new ServiceException("HIDServiceExceptionCannotFindStateVariable");
        }
    }

    /**
     * Whole seconds from the base date to the given date, truncated toward zero; a date before the
     * base gives a negative value, and a failure to read the base date gives 0.
     */
    private int getNumSecondsSinceConfigurationBaseDate(Calendar i_Date) {        
        IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);
        try {

            Calendar baseCal = architectureService.getConfigurationBaseDate();
            // Both values are epoch milliseconds, so the calendars' time zones do not affect the
            // difference; 90,500 ms gives 90 seconds.
            long NumMilliseconds = i_Date.getTimeInMillis() - baseCal.getTimeInMillis();

            // divide by the number of milliseconds per second!
            return (int) (NumMilliseconds / 1000);
        }
        catch (ServiceException e) {
            e.printStackTrace();
            return 0; // just return 0
        }
    }

    /**
     * This method is used to force a device to recalculate its RealTimeClock so that is matches the new set time.
     * 
     * @throws ServiceException if the device does not report the recalculation as done
     */
    private void recalculateClock() throws ServiceException {
        ClockRecalculateCommand clockRecalculateCommand = new ClockRecalculateCommand();
        sendHIDData(clockRecalculateCommand.getRawBytes());

        // get the response
        byte[] response = getHIDData();

        // The response is read before the ping and checked only after it.
        selectivePingUnit();
        
        DoneResponse returnValue = clockRecalculateCommand.getResponse(response);
        if (returnValue.isDone()) {
            return;
        }
        throw new ServiceException(1, 40968, 6, 3, true);
    }

    public TimeHidService(IHIDSender HIDSender, SystemInfo info) {
        super(HIDSender);
        m_systemInfo = info;
    }
}
