package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Calendar;

/**
 * The Class EventIterator.
 */
public class EventIterator extends RawEventIterator
{

	private Calendar m_EventBaseDate;

	/**
	 * The constructor.
	 * @param i_FlashService
	 *            the flash service
	 * @param i_EventRecordSize
	 *            the event record size
	 * @param i_EventArchOffset
	 *            the event arch offset
	 * @param i_EventAddressRange
	 *            the event address range
	 * @param i_EventBaseDate
	 *            the event base date
	 */
	EventIterator( final IFlashService i_FlashService, final int i_EventRecordSize, final int i_EventArchOffset,
			final AddressRange i_EventAddressRange, final Calendar i_EventBaseDate )
	{
		super( i_FlashService, i_EventAddressRange, i_EventRecordSize, i_EventArchOffset );
		// The shared event is flagged as parsed rather than raw, because parseEvent here fills in
		// type, index and date.
		m_Event.setRawEvent( false );
		m_EventBaseDate = i_EventBaseDate;
	}

	/**
	 * Convert the number of ticks into date.
	 * @param i_NumTicks
	 *            the number of ticks (signed 24 bit seconds)
	 * @param i_BaseTime
	 *            the base time
	 * @return the calendar
	 */
	private Calendar getDateFromTicks( final int i_NumTicks, final Calendar i_BaseTime )
	{
		final int UnsignedTicks = i_NumTicks;
		int Ticks = UnsignedTicks;

		// Ticks are a signed 24-bit count of seconds from the base date. Example: 0xFFFFFF becomes
		// -1, one second before the base, and 0x000E10 is 3600, one hour after.
		if( UnsignedTicks >= 0x800000 )
		{
			Ticks -= 0x1000000;
		}

		// Casting to long before multiplying avoids int overflow.
		final long NumMilliseconds = (long)Ticks * 1000;

		final long finalTime = i_BaseTime.getTimeInMillis() + NumMilliseconds;
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis( finalTime );
		return date;
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
	}

	/**
	 * Parses the event - just adds type, index, and date
	 */
	protected void parseEvent()
	{

		final byte[] eventBytes = m_Event.getRawData();

		// the record size is stored in byte 7
		final int size = ByteUtil.getIntFromByteArray( eventBytes, 7, 1 );

		// size 5
		if( size == 5 )
		{
			// Size 5 layout: type in byte 0, index in byte 1, ticks in bytes 2 to 4.
			m_Event.setType( ByteUtil.getIntFromByteArray( eventBytes, 0, 1 ) );
			m_Event.setIndex( ByteUtil.getIntFromByteArray( eventBytes, 1, 1 ) );
			m_Event.setCalendar( getDateFromTicks( ByteUtil.getIntFromByteArray( eventBytes, 2, 3 ), m_EventBaseDate ) );
			m_NumConsecutiveEmpty = 0;
			// size 7
		}
		else if( size == 7 )
		{
			// Size 7 layout: type in bytes 0 to 1, index in bytes 2 to 3, ticks in bytes 4 to 6.
			m_Event.setType( ByteUtil.getIntFromByteArray( eventBytes, 0, 2 ) );
			m_Event.setIndex( ByteUtil.getIntFromByteArray( eventBytes, 2, 2 ) );
			m_Event.setCalendar( getDateFromTicks( ByteUtil.getIntFromByteArray( eventBytes, 4, 3 ), m_EventBaseDate ) );
			m_NumConsecutiveEmpty = 0;
			// empty event:
		}
		else if( size == 255 )
		{
			// A size byte of 255 marks an empty record and counts toward the stop limit in next().
			m_Event.setEmpty( true );
			m_NumConsecutiveEmpty++;
		}
		else
		{
			// Any other size sets no fields but still breaks a run of empty records.
			m_NumConsecutiveEmpty = 0;
		}
	}
}
