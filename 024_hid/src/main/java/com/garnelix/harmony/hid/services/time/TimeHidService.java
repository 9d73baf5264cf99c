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
 * <p>
 * This services supports set and get of the time
 * </p>
 * <p>
 * It is not thread safe or blocking while it is performing operations.
 * </p>
 * 
 */
public class TimeHidService
    extends AbstractHidService
    implements ITimeService
{
    private static final Logger LOGGER = Logger.getLogger(TimeHidService.class);

    /**
     * The system information instance to use for this link.
     */
    private SystemInfo m_systemInfo;

    /**
     * Create a class instance.
     * @param i_HIDSender The HID sender to use for this HID connection.
     * @param i_systemInfo The system information instance to use for the device.
     */
    public TimeHidService(final IHIDSender i_HIDSender, SystemInfo i_systemInfo)
    {
        super(i_HIDSender);
        m_systemInfo = i_systemInfo;
    }

    /**
     * Get service version.
     * @return service version
     */
    public int getVersion()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     * @see com.garnelix.harmony.common.device.services.time.ITimeService#getCurrentTime()
     */
    public Calendar getCurrentTime()
        throws ServiceException
    {
        // Any firmware type other than 0 gets null instead of an exception, so callers must check
        // the result for null.
        if (m_systemInfo.getFirmwareType() != 0)
        {
            // not supported for this firmware type, so do not return a time
            return null;
        }

        // the time is kept in the state variables.
        IStateVariableService stateVariableService = (IStateVariableService) getService(IStateVariableService.class);
        if (stateVariableService != null)
        {
            // offset walks the state variable slots in a fixed order: second, minute, hour, day of
            // month, day of week (product type 8 only), month, year. updateTime writes the same
            // layout, so the two must change together.
            int offset = 0;

            GregorianCalendar systemDate = new GregorianCalendar();
            int second = stateVariableService.readStateVariable(offset++);
            systemDate.set(Calendar.SECOND, second);

            int minute = stateVariableService.readStateVariable(offset++);
            systemDate.set(Calendar.MINUTE, minute);

            int hour = stateVariableService.readStateVariable(offset++);
            systemDate.set(Calendar.HOUR_OF_DAY, hour);

            // Day of month is stored 0-based, so a stored 14 reads back as the 15th.
            int dayOfMonth = stateVariableService.readStateVariable(offset++) + 1;
            systemDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            int temp = stateVariableService.readStateVariable(offset++);
            // On product type 8 the extra day-of-week slot moves month and year up by one, so
            // month is read from the next slot.
            if (m_systemInfo.getProductType() == 8)
            {
                // add 1 because we save it with -1 from what it is
                int dayOfWeek = temp + 1;
                systemDate.set(Calendar.DAY_OF_WEEK, dayOfWeek);

                // read in the actual month
                temp = stateVariableService.readStateVariable(offset++);
            }
            // the month is stored 0-based, as Calendar.MONTH expects
            systemDate.set(Calendar.MONTH, temp);

            // add 2000 because we had the year -2000
            int year = stateVariableService.readStateVariable(offset++) + 2000;
            systemDate.set(Calendar.YEAR, year);

            // The calendar starts from the current time, so the milliseconds must be cleared or
            // they would carry over from that moment.
            systemDate.set(Calendar.MILLISECOND, 0);
            return systemDate;
        }
        else
        {
            throw new ServiceException("Cannot find state variable service");
        }
    }

    /**
     * {@inheritDoc}
     * @see com.garnelix.harmony.common.device.services.time.ITimeService#updateTime(java.util.Calendar)
     */
    public void updateTime(final Calendar i_Sys)
        throws ServiceException
    {
        if (m_systemInfo.getFirmwareType() != 0)
        {
            // not supported for this firmware type
            return;
        }

        IStateVariableService stateVariableService = (IStateVariableService) getService(IStateVariableService.class);
        if (stateVariableService != null)
        {

            int NumSeconds = i_Sys.get(Calendar.SECOND);
            int NumMinutes = i_Sys.get(Calendar.MINUTE);
            int NumHours = i_Sys.get(Calendar.HOUR_OF_DAY); // 24 hour
            int NumDays = i_Sys.get(Calendar.DAY_OF_MONTH);
            int DayOfWeek = i_Sys.get(Calendar.DAY_OF_WEEK);
            // The 1-based month is reduced by 1 again when written, so the stored month is
            // Calendar's 0-based value, as getCurrentTime expects.
            int NumMonths = i_Sys.get(Calendar.MONTH) + 1;
            int NumYears = i_Sys.get(Calendar.YEAR);

            int offset = 0;

            // set the seconds to 0
            stateVariableService.writeStateVariable(offset++, 0);

            stateVariableService.writeStateVariable(offset++, NumMinutes);
            stateVariableService.writeStateVariable(offset++, NumHours);
            stateVariableService.writeStateVariable(offset++, NumDays - 1);

            if (m_systemInfo.getProductType() == 8)
            {
                // Calendar numbers Sunday as 1, so Sunday is stored as 0. The slot exists only on
                // product type 8.
                stateVariableService.writeStateVariable(offset++, DayOfWeek - 1);
            }

            stateVariableService.writeStateVariable(offset++, NumMonths - 1);
            stateVariableService.writeStateVariable(offset++, NumYears - 2000);

            // The real seconds are written last, to slot 0 directly, after every other field;
            // offset cannot be used because it has moved past the year.
            stateVariableService.writeStateVariable(0, NumSeconds);

            // On product type 8 the device must recalculate its clock after the state variables
            // change. This throws if the device does not reply done.
            if (m_systemInfo.getProductType() == 8)
            {
                recalculateClock();
            }

            // Set into the clock.
            HarmonyBinaryService binaryService = new HarmonyBinaryService(m_HIDSender, m_systemInfo);
            if (binaryService.canSetClockSeconds())
            {

                // The counter is written as 24 bits in three bytes, least significant first. For
                // example, 100000 seconds (0x0186A0) goes as 0xA0, 0x86, 0x01; bits above 24 are
                // dropped.
                int numSecondsSinceStart = getNumSecondsSinceConfigurationBaseDate(i_Sys);
                // The clock stays frozen across the three byte writes and is thawed only after the
                // last one.
                binaryService.freezeClock();

                binaryService.setClock(0, numSecondsSinceStart & 0x000000FF);
                binaryService.setClock(1, (numSecondsSinceStart >> 8) & 0x000000FF);
                binaryService.setClock(2, (numSecondsSinceStart >> 16) & 0x000000FF);

                binaryService.thawClock();
            }
            else
            {
                // The unit does not support setting the clock seconds.
                LOGGER.info("Unable to set clock seconds (probably a 748/768)");
            }
        }
        else
        {
            throw new ServiceException("Cannot find state variable service");
        }
    }

    /**
     * Returns whole seconds from the configuration base date to i_Date, which is negative for
     * dates before the base. If the base date cannot be read, it returns 0 and the clock is set to
     * 0.
     */
    private int getNumSecondsSinceConfigurationBaseDate(final Calendar i_Date)
    {
        IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
        try
        {
            Calendar zeroDate = archService.getConfigurationBaseDate();
            long NumMilliseconds = (i_Date.getTimeInMillis() - zeroDate.getTimeInMillis());
            return (int) (NumMilliseconds / 1000);
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * The unit is pinged after the reply is read but before the reply is checked, so the ping
     * happens even when recalculation fails.
     */
    private void recalculateClock()
        throws ServiceException
    {
        // recalculate the clock on the device
        ClockRecalculateCommand clockRecalculateCommand = new ClockRecalculateCommand();
        sendHIDData(clockRecalculateCommand.getRawBytes());
        byte[] m_Response = getHIDData();
        selectivePingUnit();
        DoneResponse returnValue = clockRecalculateCommand.getResponse(m_Response);
        if (returnValue.isDone())
        {
            return;
        }
        throw new ServiceException("recalculateClock failed");
    }
}
