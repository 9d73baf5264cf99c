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
 * Walks the data records in the data address range of flash. Each record is a type byte (0xA5 or
 * 0xA7), then a size field of 1 or 2 bytes, then that many payload bytes.
 */
public class DataIterator implements Iterator
{
	private static final Logger LOGGER = Logger.getLogger(EventIterator.class);
	private static final int DATA_BYTE_RECORD_MAGIC = 0xA5;		// Used as a record type indicator for data
	private static final int DATA_WORD_RECORD_MAGIC = 0xA7;		// Used as a record type indicator for data

	private IArchitectureService m_architectureService;

	private IFlashService m_FlashService;
	private IFlashMemory m_FlashMemory;

	private AddressRange m_pDataAddressRange; // Address range containing data records
	private int m_DataOffset; // Offset where data record was read from

	DataIterator(IArchitectureService i_ArchitectureService, IFlashMemory i_flashMemory)
	{
		m_pDataAddressRange = null;
		m_DataOffset = 0;

		m_FlashMemory = i_flashMemory;
		// Cache the Data Address Range and Data Offset values from the Architecture Service
		// so they don't have to be reread each time an event is checked
		m_architectureService = i_ArchitectureService;
		try
		{
			m_pDataAddressRange = m_architectureService.getDataAddressRange();
		}
		catch (ServiceException e)
		{
			// The data address range stays null, so hasNext() returns false
		}

		// The flash service is looked up through the architecture service. If it comes back null,
		// hasNext() returns false and next() returns null.
		m_FlashService = (IFlashService) ((IService) m_architectureService).getService(IFlashService.class);

	}

	/**
	 * hasNext
	 *
	 * @return boolean indicating whether there are any data records that can be read.
	 */
	@Override
	public boolean hasNext()
	{
		// If there are no more data record addresses to read, then return false.
		// If for some reason, the data address range is empty ...
		if (
			m_FlashService == null ||
				m_pDataAddressRange == null ||
				m_DataOffset >= m_pDataAddressRange.getSize()
		)
		{
			return false;
		}
		return true;
	}

	/**
	 * next
	 *
	 * @return - UnitData - event containing information from the next Data record
	 * next() should be preceded by a call to hasNext. If no call to hasNext is made then the
	 * data record returned by this function call may be invalid
	 */
	@Override
	public Object next()
	{
		// Check to make sure that this read after the DataEnd
		if (!hasNext())
		{
			// Past the end of the range this returns null rather than throwing
			// NoSuchElementException.
			return null;
		}

		IProgressContext progress = new ProgressContext();

		int archFlashOffset = m_FlashMemory.getVirtualSerialFlashAddress();
		int dataAddressRangeStart = m_pDataAddressRange.getStart()+archFlashOffset;

		if (m_DataOffset < m_pDataAddressRange.getSize())
		{
			// Three bytes cover the type byte plus the longer 2-byte size field. Byte records use
			// only the first two.
			byte [] headerByte = new byte[3];

			try
			{
				// The range start is shifted by the virtual serial flash address before reading,
				// so reads use virtual addresses.
				m_FlashService.readFlash(progress, dataAddressRangeStart+ m_DataOffset, headerByte);

				int recordType = ByteUtil.getIntFromByteArray(headerByte, 0, 1);
				if ( recordType == DATA_BYTE_RECORD_MAGIC)
				{
					// next byte is the defined data size (this does not include the header byte or the size byte).
					int numBytes = ByteUtil.getIntFromByteArray(headerByte, 1, 1);
					// Type and value take the first two payload bytes, so any string needs
					// numBytes >= 2. This check runs only with assertions enabled.
					assert(numBytes >= 2);

					// now that we know the length of the data segment, get it
					byte [] DataBytes = new byte[numBytes];
					// The payload starts after the type byte and the single size byte.
					m_FlashService.readFlash(progress, dataAddressRangeStart+ m_DataOffset + 1 + 1, DataBytes);

					// parse the data
					int DataType = ByteUtil.getIntFromByteArray(DataBytes,0,1);
					int DataValue = ByteUtil.getIntFromByteArray(DataBytes,1,1);
					String DataString = ByteUtil.getStringFromBytes(DataBytes, 2, numBytes - 2);

					// Move the offset to the next one.
					m_DataOffset += (1 + 1 + numBytes);
					return new UnitData(DataType,DataValue,DataString);

				}
				else if ( recordType == DATA_WORD_RECORD_MAGIC)
				{
					// next 2 bytes are the defined data size (this does not include the record type byte or the 2 bytes of size).
					int numBytes = ByteUtil.getIntFromByteArray(headerByte, 1, 2);
					// The 2-byte type and value come first, so any string needs numBytes >= 4.
					assert(numBytes >= 4);

					// now that we know the length of the data segment, get it
					byte [] DataBytes = new byte[numBytes];
					m_FlashService.readFlash(progress, dataAddressRangeStart+ m_DataOffset + 1 + 2, DataBytes);

					// parse the data
					int DataType = ByteUtil.getIntFromByteArray(DataBytes,0,2);
					int DataValue = ByteUtil.getIntFromByteArray(DataBytes,2,2);
					String DataString = ByteUtil.getStringFromBytes(DataBytes, 4, numBytes - 4);

					// Move the offset to the next one.
					m_DataOffset += (1 + 2 + numBytes);
					return new UnitData(DataType,DataValue,DataString);
				}
				else
				{
					// On an unknown record type the offset is not advanced, so later calls read
					// the same header again while hasNext() stays true.
					return null;
				}
			}
			catch (ServiceException e)
			{
				LOGGER.error("Read Flash Error ",e);
				// After a read error the offset is unchanged and null is returned.
				return null;
			}
		}
		else
		{
			return null;
		}

	}

	/**
	 * remove
	 * not supported
	 */
	@Override
	public void remove()
	{
	}
}
