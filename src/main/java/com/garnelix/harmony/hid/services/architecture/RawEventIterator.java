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
 * Reads fixed-size event records one after another into a single UnitEvent. It stops at the end of
 * the range, after a read error, or once more than three empty records have been counted.
 */
public class RawEventIterator implements Iterator
{
	protected static final Logger LOGGER = Logger.getLogger("EventIterator");
	protected IProgressContext progress = new ProgressContext();
	protected IFlashService m_FlashService;
	protected AddressRange m_pEventAddressRange; 	// Address range containing unit events
	protected int m_EventStartAddress;        // Address of the first event record
	protected UnitEvent m_Event;

	protected boolean m_HasMoreEvent = true;
	protected int m_NumConsecutiveEmpty;

	public RawEventIterator(IFlashService i_FlashService, AddressRange i_EventAddressRange, int i_EventDataRecordSize, int i_EventArchOffset)
	{
		m_NumConsecutiveEmpty = 0;
		m_pEventAddressRange = i_EventAddressRange;
		m_EventStartAddress = i_EventAddressRange.getStart() + i_EventArchOffset;
		m_Event = new UnitEvent(i_EventDataRecordSize);
		m_FlashService = i_FlashService;
	}
	/**
	 * hasNext
	 *
	 * @return boolean indicating whether there are any event records that can be read.
	 */
	@Override
	public boolean hasNext()
	{
		// Check to see if the event offset is valid.  If it isn't then return false.
		return ( m_HasMoreEvent &&
			m_pEventAddressRange != null
				&&
				m_pEventAddressRange.getSize() > m_Event.getEventAddressOffset()
		);
	}

	/**
	 * next
	 *
	 * @return - UnitEvent - event containing information from the next Event record
	 * next() should be preceded by a call to hasNext. If no call to hasNext is made then the
	 * event record returned by this function call may be invalid
	 */
	@Override
	public Object next()
	{
		try
		{
			readFlash();
			parseEvent();

			// The empty count is only ever incremented here, so the fourth empty record seen ends
			// iteration.
			if ( m_NumConsecutiveEmpty > 3 )
			{
				m_HasMoreEvent = false;
				LOGGER.debug("Reading stop at address: "+ (m_EventStartAddress+m_Event.getEventAddressOffset()));
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Read Flash Error ",e);
			m_Event.setEmpty(true);
			m_HasMoreEvent = false;
		}
		finally
		{
			// This runs in finally, so it happens after both a successful read and a failure.
			m_Event.shift();
		}

		// The same UnitEvent object is returned on every call.
		return m_Event;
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
	 * A record is empty when every byte is 0xFF, the erased state of flash. A zero-length record
	 * also counts as empty.
	 */
	protected void parseEvent()
	{
		byte [] eventBytes = m_Event.getRawData();
		boolean emptyData = true;
		for (int i = 0; i < eventBytes.length && emptyData; i++)
		{
			if ((eventBytes[i] & 0xFF) != 0xFF)
			{
				emptyData = false;
			}
		}

		if (emptyData)
		{
			m_Event.setEmpty(true);                    // Cast unit as empty flash
			m_NumConsecutiveEmpty++;                    // Note that there was an empty 'sector'
		}
	}

	private void readFlash() throws ServiceException
	{
		int eventSize = m_Event.getEventRecordSize();
		if ( m_Event.getEventAddressOffset() + eventSize  > m_pEventAddressRange.getSize())
		{
			// The last read is cut short to the bytes left in the range. For example, size 100,
			// offset 96 and record size 8 read only 4 bytes.
			eventSize = m_pEventAddressRange.getSize() - m_Event.getEventAddressOffset() ;
		}
		byte []eventBytes = new byte[eventSize];
		m_FlashService.readFlash(progress, (m_EventStartAddress+m_Event.getEventAddressOffset()), eventBytes);
		m_Event.setRawData(eventBytes);
	}
}
