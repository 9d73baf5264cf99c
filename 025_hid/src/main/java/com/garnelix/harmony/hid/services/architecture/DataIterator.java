package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitData;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Walks the records in the data address range and returns one UnitData per record. Two layouts
 * exist. 0xA5: magic, 1-byte length N, then type(1), value(1) and a string of N-2 bytes, N+2 bytes
 * in all. 0xA7: magic, 2-byte length N, then type(2), value(2) and a string of N-4 bytes, N+3
 * bytes in all.
 */
public class DataIterator implements Iterator
{

	private static final Logger LOGGER = Logger.getLogger( EventIterator.class );

	private IArchitectureService m_architectureService;

	private IFlashService m_FlashService;

	private IFlashMemory m_FlashMemory;

	/**
	 * Data Address Range description
	 */
	private AddressRange m_pDataAddressRange = null;

	/**
	 * total data size currently read from flash
	 */
	private int m_DataOffset = 0;

	/** Magic of a record with byte sized length, type and value. */
	private static final int DATA_BYTE_RECORD_MAGIC = 0xA5;

	/** Magic of a record with word sized length, type and value. */
	private static final int DATA_WORD_RECORD_MAGIC = 0xA7;

	/**
	 * The constructor.
	 * @param i_architectureService
	 *            the architecture service
	 * @param i_FlashMemory
	 *            the flash memory
	 */
	DataIterator( final IArchitectureService i_architectureService, final IFlashMemory i_FlashMemory )
	{
		m_DataOffset = 0;

		m_FlashMemory = i_FlashMemory;
		m_architectureService = i_architectureService;

		try
		{
			// On ServiceException the range stays null and hasNext() is always false.
			m_pDataAddressRange = i_architectureService.getDataAddressRange();
		}
		catch( final ServiceException exc )
		{
			// range stays null, so hasNext() reports no data
		}
		// The architecture service must also be an IService, or this cast throws
		// ClassCastException. A null flash service also makes hasNext() false.
		m_FlashService = (IFlashService)( (IService)m_architectureService ).getService( IFlashService.class );
	}

	/**
	 * tells if need to iterate further, i.e. if there is any any unacquired data Such data exists if data address range defined, flash service exists, and not all data acquired
	 */
	public boolean hasNext()
	{
		if( m_FlashService == null || m_pDataAddressRange == null )
			return false;
		else if( m_DataOffset < m_pDataAddressRange.getSize() )
			return true;
		else
			return false;
	}

	/**
	 * Returns a UnitData object describing the next data item, or null if none could be read
	 */
	public Object next()
	{

		if( !hasNext() )
		{
			return null;
		}

		final IProgressContext progress = new ProgressContext();
		final int archFlashOffset = m_FlashMemory.getVirtualSerialFlashAddress();
		// Range start is relative and gets the virtual serial flash address added. m_DataOffset
		// stays relative to the range, so it is compared with the range size.
		final int dataAddressRangeStart = m_pDataAddressRange.getStart() + archFlashOffset;
		UnitData retVal = null;

		// reading next data item (byte or word)

		if( m_DataOffset < m_pDataAddressRange.getSize() )
		{
			// Three header bytes cover the magic plus a word-sized length. Byte records use only
			// the first two.
			final byte[] magicBytes = new byte[3];
			try
			{
				m_FlashService.readFlash( progress, dataAddressRangeStart + m_DataOffset, magicBytes );
				// checking what kind of data
				final int Magic = ByteUtil.getIntFromByteArray( magicBytes, 0, 1 );

				int NumBytes;
				byte[] DataBytes;
				int DataType;
				int DataValue;
				String DataString;

				switch( Magic )
				{
					case DATA_BYTE_RECORD_MAGIC:
						// value acquired in next byte
						NumBytes = ByteUtil.getIntFromByteArray( magicBytes, 1, 1 );
						assert ( NumBytes >= 2 );

						DataBytes = new byte[NumBytes];
						// Payload begins after the magic and the 1-byte length. Example: N=5 at
						// offset 0 reads offsets 2 to 6, and the next record starts at 7.
						m_FlashService.readFlash( progress, dataAddressRangeStart + m_DataOffset + 1 + 1, DataBytes );
						DataType = ByteUtil.getIntFromByteArray( DataBytes, 0, 1 );
						DataValue = ByteUtil.getIntFromByteArray( DataBytes, 1, 1 );
						DataString = ByteUtil.getStringFromBytes( DataBytes, 2, NumBytes - 2 );

						m_DataOffset += NumBytes + 2;
						retVal = new UnitData( DataType, DataValue, DataString );
						break;

					case DATA_WORD_RECORD_MAGIC:
						// value acquired in next word
						NumBytes = ByteUtil.getIntFromByteArray( magicBytes, 1, 2 );
						assert ( NumBytes >= 4 );

						DataBytes = new byte[NumBytes];
						// Payload begins after the magic and the 2-byte length. Example: N=6 at
						// offset 0 reads offsets 3 to 8, and the next record starts at 9.
						m_FlashService.readFlash( progress, dataAddressRangeStart + m_DataOffset + 1 + 2, DataBytes );

						DataType = ByteUtil.getIntFromByteArray( DataBytes, 0, 2 );
						DataValue = ByteUtil.getIntFromByteArray( DataBytes, 2, 2 );
						DataString = ByteUtil.getStringFromBytes( DataBytes, 4, NumBytes - 4 );

						m_DataOffset += NumBytes + 3;
						retVal = new UnitData( DataType, DataValue, DataString );
				}
			}
			catch( final ServiceException e )
			{
				// On a read failure the offset is not advanced and null is returned, so the next
				// call reads the same address again.
				LOGGER.error( "Read Flash Error ", e );
			}

		}
		return retVal;
	}

	public void remove()
	{
	}
}
