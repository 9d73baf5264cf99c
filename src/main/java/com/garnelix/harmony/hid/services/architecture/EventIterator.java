package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Calendar;

public class EventIterator extends RawEventIterator
{
	private Calendar m_EventBaseDate;

	EventIterator(IFlashService i_FlashService, int i_EventDataRecordSize, int i_EventArchOffset, AddressRange i_EventAddressRange, Calendar i_BaseTime)
	{
		super(i_FlashService, i_EventAddressRange, i_EventDataRecordSize, i_EventArchOffset);
		m_Event.setRawEvent(false);
		m_EventBaseDate = i_BaseTime;

	}

	/**
	 * getDateFromTicks
	 *
	 * @param i_NumTicks       - integer specifying the number of ticks, with each tick equal to 1 second.
	 * @param i_BaseTime
	 * @return Calendar
	 */
	private Calendar getDateFromTicks(int i_NumTicks, Calendar i_BaseTime)
	{
		// Treat the tick count as a signed 24-bit value
		int UnsignedTicks = i_NumTicks;
		int Ticks;
		// The tick count is a 24-bit two's-complement value. From 0x800000 upward it is negative:
		// 0xFFFFFF gives -1, one second before the base time.
		if (UnsignedTicks < 0x800000)
		{
			Ticks = UnsignedTicks;
		}
		else
		{
			Ticks = (UnsignedTicks - 0x1000000);
		}

		// The ticks are in seconds, so turn it into milliseconds
		long NumMilliseconds = (long) Ticks * 1000;

		// Add the TickTotal to the Base Date.
		long finalTime = i_BaseTime.getTimeInMillis() + NumMilliseconds;

		// Get a new calendar and set it to the final time
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(finalTime);

		return date;
	}

	/**
	 * remove
	 * not supported
	 */
	@Override
	public void remove()
	{
	}

	/**
	 * parseEvent
	 * extracts the type, index and data (if applicable) from m_Event
	 */
	@Override
	protected void parseEvent()
	{

		byte [] eventBytes = m_Event.getRawData();
		// Byte 7 selects the record layout. 5 means one-byte type and index at bytes 0-1, 7 means
		// two-byte type and index at bytes 0-3, and 255 marks erased flash. In both data layouts
		// the time is the three bytes after the index.
		int numBytes = ByteUtil.getIntFromByteArray(eventBytes,7,1);

		if (  numBytes == 5 )
		{

			m_Event.setType(ByteUtil.getIntFromByteArray(eventBytes,0,1));
			m_Event.setIndex(ByteUtil.getIntFromByteArray(eventBytes,1,1));
			int time = ByteUtil.getIntFromByteArray(eventBytes,2,3);
			m_Event.setCalendar(getDateFromTicks(time, m_EventBaseDate));
			m_NumConsecutiveEmpty = 0;
		}
		else if ( numBytes == 7 )
		{
			m_Event.setType(ByteUtil.getIntFromByteArray(eventBytes,0,2));
			m_Event.setIndex(ByteUtil.getIntFromByteArray(eventBytes,2,2));
			int time = ByteUtil.getIntFromByteArray(eventBytes,4,3);
			m_Event.setCalendar(getDateFromTicks(time, m_EventBaseDate));
			m_NumConsecutiveEmpty = 0;
		}
		else if ( numBytes == 255)
		{
			m_Event.setEmpty(true);						// Cast unit as empty flash
			// Only consecutive erased records are counted. Any other length resets the run.
			m_NumConsecutiveEmpty++;                    // Note that there was an empty 'sector'
		}
		else
		{
			// Unknown lengths set no fields but still end the empty run.
			m_NumConsecutiveEmpty = 0;                    // Initialize consecutive empty 'sectors'
		}
	}
}
