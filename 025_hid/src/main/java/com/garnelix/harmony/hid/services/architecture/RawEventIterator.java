package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.UnitEvent;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.flash.IFlashService;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The Class RawEventIterator.
 */
public class RawEventIterator implements Iterator
{

	protected static final Logger LOGGER = Logger.getLogger( "EventIterator" );

	protected IProgressContext progress = new ProgressContext();

	protected IFlashService m_FlashService;

	/**
	 * event addresses range
	 */
	protected AddressRange m_pEventAddressRange;

	/**
	 * starting address of the events
	 */
	protected int m_EventStartAddress;

	/**
	 * currently read event
	 */
	protected UnitEvent m_Event;

	/**
	 * Cleared on a read failure or after more than three consecutive empty records.
	 */
	protected boolean m_HasMoreEvent = true;

	/** tracks number of consecutive empty events so loop will stop if number of empties exceeds 3 */
	protected int m_NumConsecutiveEmpty = 0;

	/**
	 * The constructor.
	 * @param i_FlashService
	 *            the flash service
	 * @param i_EventAddressRange
	 *            the event address range
	 * @param i_EventRecordSize
	 *            the event record size
	 * @param i_EventArchOffset
	 *            the event arch offset
	 */
	public RawEventIterator( final IFlashService i_FlashService, final AddressRange i_EventAddressRange,
			final int i_EventRecordSize, final int i_EventArchOffset )
	{
		// store Event address range:
		m_pEventAddressRange = i_EventAddressRange;
		// This is an absolute flash address. Event offsets stay relative to the range and are
		// compared with its size.
		m_EventStartAddress = i_EventAddressRange.getStart() + i_EventArchOffset;
		// creating and storing empty event
		m_Event = new UnitEvent( i_EventRecordSize );
		// store Flash Service:
		m_FlashService = i_FlashService;

	}

	/*
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
		return ( m_HasMoreEvent && m_pEventAddressRange != null && m_pEventAddressRange.getSize() > m_Event
				.getEventAddressOffset() );
	}

	/*
	 * @see java.util.Iterator#next()
	 */
	public Object next()
	{
		// Every call returns the same UnitEvent instance, changed in place, so callers must copy
		// what they keep before calling again. The event is shifted to the next record even when
		// reading fails.
		UnitEvent retVal;
		try
		{
			readFlash();
			parseEvent(); // sets type, index
			retVal = m_Event;
			// Iteration stops at the fourth consecutive empty record, and that record is still
			// returned.
			if( m_NumConsecutiveEmpty > 3 )
			{
				m_HasMoreEvent = false;
				LOGGER.debug( "Reading stop at address: " + ( m_EventStartAddress + m_Event.getEventAddressOffset() ) );
			}
		}
		catch( final Exception e )
		{
			LOGGER.error( "Read Flash Error ", e );
			// Any failure ends iteration and returns the event marked empty.
			m_Event.setEmpty( true );
			m_HasMoreEvent = false;
			retVal = m_Event;
		}
		finally
		{
			// shift to next eventAddressOffset (equal to size of eventRecord)
			m_Event.shift();
		}
		return retVal;
	}

	/*
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
	}

	/**
	 * Parses the event - just defines if empty or not
	 */
	protected void parseEvent()
	{

		final byte[] eventBytes = m_Event.getRawData();
		boolean emptyData = true;
		for( int i = 0; i < eventBytes.length && emptyData; i++ )
		{
			// Masking compares the byte as unsigned, since 0xFF is -1 as a signed byte. A record
			// counts as empty only if every byte is 0xFF.
			if( ( eventBytes[i] & 0xFF ) != 0xFF )
				emptyData = false;
		}

		if( emptyData )
		{
			m_Event.setEmpty( true );
			m_NumConsecutiveEmpty++;
		}
	}

	/**
	 * Reads the flash according to the current event
	 * @throws ServiceException
	 *             if flash operation failed
	 */
	private void readFlash() throws ServiceException
	{

		final int eventSize = m_Event.getEventRecordSize();

		// the last record is cut short at the end of the address range
		int endIndex = eventSize;
		final byte[] eventBytes;
		final int eventAddressOffset = m_Event.getEventAddressOffset();

		// The last record is cut at the range end. Example: range size 100, record size 8, offset
		// 96 reads only 4 bytes.
		if( eventAddressOffset + eventSize > m_pEventAddressRange.getSize() )
		{
			endIndex = m_pEventAddressRange.getSize() - m_Event.getEventAddressOffset();
		}
		eventBytes = new byte[endIndex];

		m_FlashService.readFlash( progress, m_EventStartAddress + eventAddressOffset, eventBytes );
		m_Event.setRawData( eventBytes );

	}

}
