/*
 * Works out, for the architecture id fixed at construction, where a unit's configuration, event
 * and data records sit in flash, and how long to wait on the unit. Each public getter switches on
 * m_ArchitectureId and hands off to a private reader for that family. Each reader follows a stored
 * pointer, checks magic words around a record and decodes sizes, addresses or a date. Every reader
 * creates a fresh ProgressContext, pushes a child context and raises its limit before each read.
 * The resulting ranges and base date feed the iterators built here; a bad record gives a null
 * range or, for the base date, a ServiceException.
 */
package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.ConfigRestartCommand;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.core.Protocol12;
import com.garnelix.harmony.hid.core.Protocol14;
import com.garnelix.harmony.hid.core.Protocol2;
import com.garnelix.harmony.hid.core.Protocol3;
import com.garnelix.harmony.hid.core.Protocol7;
import com.garnelix.harmony.hid.core.Protocol8;
import com.garnelix.harmony.hid.core.Protocol9;
import com.garnelix.harmony.hid.core.architecture.IExternalMemoryReaderService;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ArchitectureHidService extends AbstractHidService implements IArchitectureService {

	private static final Logger LOGGER = Logger.getLogger(ArchitectureHidService.class);

	/**
	 * Every switch below keys on this id. Ids other than 2, 3, 7, 8, 9, 12 and 14 fall through to
	 * defaults: address 0, null range or date, or the default timings.
	 */
	private int m_ArchitectureId;

	/**
	 * Supplies the virtual serial flash address that is added to configuration-relative addresses,
	 * and is passed to both iterators.
	 */
	private IFlashMemory m_FlashMemory;

	public ArchitectureHidService(IHIDSender i_HIDSender, int i_ArchitectureId, IFlashMemory flashMemory) {
		super(i_HIDSender);
		m_ArchitectureId = i_ArchitectureId;
		m_FlashMemory = flashMemory;
	}

	public int getVersion() {
		// Returns 0 for every architecture id.
		return 0;
	}

	@Override
	public Iterator getDataIterator() {
		// Builds a new iterator on each call, passing this service and the flash memory.
		return new DataIterator(this, m_FlashMemory);
	}

	public Iterator getEventIterator() {

		// Stays null when no event range is found or a ServiceException is caught, so callers must
		// handle a null iterator.
		Iterator iterator = null;

		try {
			AddressRange range = getEventAddressRange();
			if (range != null) {
				IFlashService flashService = (IFlashService) getService(IFlashService.class);

				// Architectures 12 and 14 use the raw iterator with 256 and never read the base
				// date. A missing date record therefore does not stop them from getting an
				// iterator.
				switch (m_ArchitectureId) {
					case 12 :
					case 14 :
						iterator = new RawEventIterator(flashService, range, 256, m_FlashMemory.getVirtualSerialFlashAddress());
						break;

					default :
						// Throws when the date record fails its checks; the catch below turns that
						// into a null iterator.
						Calendar cal = getConfigurationBaseDate();
						iterator = new EventIterator(flashService, 8, m_FlashMemory.getVirtualSerialFlashAddress(), range, cal);
						break;

				}
			}
		} catch (ServiceException e) {
			// The failure is logged and not rethrown.
			LOGGER.warn("Error in generating event iterator: ", e);
		}

		return iterator;
	}

	/**
	 * Delay to allow the unit to finish booting after a restart, with extra
	 * time added on Mac OS X.
	 * 
	 * @return time in seconds
	 */
	@Override
	public int getRebootDelaySeconds() {
		// The 20 is always replaced, because every branch, the default included, assigns a value.
		// Ids 2, 3, 7, 8 and 9 get 40 and all others get 60; for example id 12 on Mac OS X gives
		// 60 + 40 = 100 seconds.
		int result = 20;
		switch (m_ArchitectureId) {
			case 2 :
			case 3 :
			case 7 :
			case 8 :
			case 9 :
				result = 40;
				break;
			// Gives the same value as the default branch.
			case 12 :
				result = 60;
				break;
			default :
				result = 60;
				break;
		}
		if (OSUtil.isMacOsx()) {
			result += 40;
		}
		return result;
	}

	/**
	 * Returns a number that acts as a time increment for communications at the
	 * byte level, depending on the architecture.
	 * 
	 * @return the communication time constant
	 */
	@Override
	public int getCommunicationTimeConstant() {

		// look at the type and return the time
		switch (m_ArchitectureId) {
			// Values rise with the id, from 50000 for 2 to 500000 for 12. Id 14 and unknown ids
			// get 300000. startConfiguration passes this value to getHIDData when waiting for a
			// reply.
			case 2 :
				return 50000;

			case 3 :
			case 7 :
				return 150000;

			case 8 :
			case 9 :
				return 300000;

			case 12 :
				return 500000;

			default :
				return 300000;
		}
	}

	@Override
	public int getConfigurationBaseAddress() {
		// Unknown ids leave 0. This base is the starting point for the event, data and base-date
		// pointers below, and the location getProtocol reads.
		int Address = 0;

		switch (m_ArchitectureId) {
			case 2 :
				Address = Protocol2.CONFIGURATION_BASE;
				break;

			case 3 :
			case 7 :
			case 8 :
			case 9 :
				Address = Protocol3.CONFIGURATION_BASE;
				break;
			case 12 :
				Address = Protocol12.CONFIGURATION_BASE;
				break;
			case 14 :
				Address = Protocol14.CONFIGURATION_BASE;
				break;
		}

		return Address;
	}

	@Override
	public int getEmbeddedConfigurationStartVirtualAddress() {
		int Address = 0;

		switch (m_ArchitectureId) {
			case 2 :
				Address = Protocol2.EMBEDDED_CONFIGURATION_BASE;
				break;

			case 3 :
			case 7 :
			case 8 :
			case 9 :
				// Ids 3, 7, 8 and 9 report 0 for the embedded start. Id 14 takes a code-area
				// constant rather than an embedded-base constant.
				Address = 0x0;
				break;
			case 12 :
				Address = Protocol12.EMBEDDED_CONFIGURATION_BASE;
				break;
			case 14 :
				Address = Protocol14.CODE_EMBEDDED_CONFIG_ADDRESS;
				break;
		}

		return Address;
	}

	@Override
	public int getUserConfigurationStartVirtualAddress() {
		int Address = 0;

		switch (m_ArchitectureId) {
			case 2 :
			case 3 :
			case 7 :
			case 8 :
			case 9 :
			case 12 :
			case 14 :
				// Known ids all give the virtual serial flash address plus the configuration base.
				// Unknown ids get 0, not the sum.
				Address = m_FlashMemory.getVirtualSerialFlashAddress() + getConfigurationBaseAddress();
				break;
		}

		return Address;
	}

	/**
	 * Each of the three offset lookups gives the distance from the configuration base to a stored
	 * pointer for one record kind. Each returns 0 for unknown ids.
	 */
	private int getEventOffset() {
		int Offset = 0;

		switch (m_ArchitectureId) {
			case 2 :
				Offset = Protocol2.CONFIGURATION_EVENT_OFFSET;
				break;

			case 3 :
				Offset = Protocol3.CONFIGURATION_EVENT_OFFSET;
				break;

			case 7 :
				Offset = Protocol7.CONFIGURATION_EVENT_OFFSET;
				break;

			case 8 :
				Offset = Protocol8.CONFIGURATION_EVENT_OFFSET;
				break;

			case 9 :
				Offset = Protocol9.CONFIGURATION_EVENT_OFFSET;
				break;

			case 12 :
				Offset = Protocol12.CONFIGURATION_EVENT_OFFSET;
				break;

			case 14 :
				Offset = Protocol14.CONFIGURATION_EVENT_OFFSET;
				break;
		}

		return Offset;
	}

	private int getDataOffset() {
		int Offset = 0;

		switch (m_ArchitectureId) {
			case 2 :
				Offset = Protocol2.CONFIGURATION_DATA_OFFSET;
				break;

			case 3 :
				Offset = Protocol3.CONFIGURATION_DATA_OFFSET;
				break;

			case 7 :
				Offset = Protocol7.CONFIGURATION_DATA_OFFSET;
				break;

			case 8 :
				Offset = Protocol8.CONFIGURATION_DATA_OFFSET;
				break;

			case 9 :
				Offset = Protocol9.CONFIGURATION_DATA_OFFSET;
				break;

			case 12 :
				Offset = Protocol12.CONFIGURATION_DATA_OFFSET;
				break;

			case 14 :
				Offset = Protocol14.CONFIGURATION_DATA_OFFSET;
				break;
		}

		return Offset;
	}

	private int getBaseDateOffset() {
		int Offset = 0;

		switch (m_ArchitectureId) {
			case 2 :
				Offset = Protocol2.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 3 :
				Offset = Protocol3.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 7 :
				Offset = Protocol7.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 8 :
				Offset = Protocol8.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 9 :
				Offset = Protocol9.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 12 :
				Offset = Protocol12.CONFIGURATION_BASEDATE_OFFSET;
				break;

			case 14 :
				Offset = Protocol14.CONFIGURATION_BASEDATE_OFFSET;
				break;
		}

		return Offset;
	}

	@Override
	public AddressRange getEventAddressRange() throws ServiceException {
		// The context is local and never returned; it only serves as the parent for the reader's
		// child context.
		IProgressContext progress = new ProgressContext();

		AddressRange range = null;

		// Ids 2 and 3 read a six-byte record in place. Ids 7, 8, 12 and 14 follow a pointer to an
		// eight-byte record, and id 9 uses the external memory reader. Unknown ids get null.
		switch (m_ArchitectureId) {
			case 2 :
			case 3 :
				range = getEventAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getEventOffset());
				break;

			case 7 :
			case 8 :
			case 12 :
			case 14 :
				range = getEventAddressRangeProtocol7(progress, getConfigurationBaseAddress() + getEventOffset());
				break;
			case 9 :
				range = getEventAddressRange600Series(progress, getConfigurationBaseAddress() + getEventOffset());

		}

		return range;
	}

	private AddressRange getEventAddressRangeProtocol2(IProgressContext i_Progress, int i_Address) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();
		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		childProgress.setLimitAsPercentage(90);

		byte[] bytes = new byte[6];

		flashService.readFlash(childProgress, i_Address, bytes);

		childProgress.setLimitAsPercentage(100);

		// Accepted only when byte 2 reads 0xFF. Bytes 0-1 hold a count of 8-byte units and bytes
		// 3-5 the start address. For example, a count of 16 gives a size of 128.
		if (ByteUtil.getIntFromByte(bytes[2]) == 0xFF) {
			int size = ByteUtil.getIntFromByteArray(bytes, 0, 2) * 8;
			int address = ByteUtil.getIntFromByteArray(bytes, 3, 3);

			childProgress.setProgressAsPercentage(100);

			// The range must start inside flash and end at or before its size; otherwise null is
			// returned.
			if (address < flashService.getFlashSize() && (address + size) <= flashService.getFlashSize()) {
				return new AddressRange(address, size);
			}
		}

		return null;
	}

	private AddressRange getEventAddressRangeProtocol7(IProgressContext i_Progress, int i_Address) throws ServiceException {
		AddressRange range = null;

		IProgressContext childProgress = i_Progress.pushContext();

		// For id 12 the range is read only when the system service exists and reports the hardware
		// flag. Otherwise null is returned before any flash read.
		if (m_ArchitectureId == 12) {
			ISystemService systemService = (ISystemService) getService(ISystemService.class);
			if (systemService == null || !systemService.isHardwareFlagSet()) {
				return range;
			}
		}

		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		byte[] bytes = new byte[3];

		childProgress.setLimitAsPercentage(45);

		flashService.readFlash(childProgress, i_Address, bytes);

		int address = ByteUtil.getIntFromBytes(bytes);
		// The 3-byte pointer must leave room for the eight-byte record before the end of flash.
		if (address < flashService.getFlashSize() - 8) {
			bytes = new byte[8];

			childProgress.setLimitAsPercentage(90);

			flashService.readFlash(childProgress, address, bytes);

			childProgress.setLimitAsPercentage(100);

			childProgress.setProgressAsPercentage(100);

			int validFlag = -1;
			int size = -1;
			int baseAddress = -1;
			int endAddress = -1;
			// For id 12, bytes 0-2 give a byte size and bytes 3-5 the base, and the end is
			// derived, so only the flash-size check can reject it. Other ids store a count of
			// 8-byte units in bytes 0-1, the base in bytes 2-4 and an explicit end in bytes 5-7.
			// Example: count 4, base 0x1000, end 0x1020 gives size 32, and 0x1000 + 32 matches the
			// end.
			if (m_ArchitectureId == 12) {
				size = ByteUtil.getIntFromByteArray(bytes, 0, 3);
				baseAddress = ByteUtil.getIntFromByteArray(bytes, 3, 3);
				endAddress = baseAddress + size;

			} else {
				validFlag = ByteUtil.getIntFromByteArray(bytes, 0, 2);
				size = validFlag * 8;

				baseAddress = ByteUtil.getIntFromByteArray(bytes, 2, 3);
				endAddress = ByteUtil.getIntFromByteArray(bytes, 5, 3);
			}

			// A stored end that disagrees with base plus size, or that runs past flash, leaves the
			// range null.
			if (baseAddress + size == endAddress && endAddress <= flashService.getFlashSize()) {
				range = new AddressRange(baseAddress, size);
			}
		}
		return range;
	}

	private AddressRange getEventAddressRange600Series(IProgressContext i_Progress, int i_physicalAddress) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();

		IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

		childProgress.setLimitAsPercentage(40);
		// The pointer comes through the external memory reader, and the check is made on the
		// address eight bytes below it. This reader has no null path: it returns a range or lets
		// an exception from the service calls propagate.
		int startAddress = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);
		externalMemoryReaderService.verifyConfigurationAddress(startAddress - 8);

		byte[] bytes = new byte[8];

		childProgress.setLimitAsPercentage(90);

		externalMemoryReaderService.readConfigurationByteArray(childProgress, startAddress, bytes);

		childProgress.setLimitAsPercentage(100);
		// Same layout as the non-12 record above: a count of 8-byte units in bytes 0-1 and an
		// address in bytes 2-4. Bytes 5-7 are read but not used.
		int size = ByteUtil.getIntFromByteArray(bytes, 0, 2) * 8;
		int address = ByteUtil.getIntFromByteArray(bytes, 2, 3);

		externalMemoryReaderService.verifyConfigurationAddressRange(address, size);

		childProgress.setProgressAsPercentage(100);
		return new AddressRange(address, size);
	}

	@Override
	public AddressRange getDataAddressRange() throws ServiceException {
		IProgressContext progress = new ProgressContext();

		AddressRange range = null;

		switch (m_ArchitectureId) {
			case 2 :
			case 3 :
			case 7 :
			case 8 :
			case 12 :
			case 14 :
				// Every known id except 9 uses the flash reader. Id 9 goes through the external
				// memory reader, and unknown ids get null.
				range = getDataAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getDataOffset());
				break;
			case 9 :
				range = getDataAddressRange600Series(progress, getConfigurationBaseAddress() + getDataOffset());
				break;
		}

		return range;
	}

	/**
	 * Follows a 3-byte pointer to a header whose first two bytes choose a 2-byte or 3-byte length
	 * field. Adds the 4- or 5-byte header length to the address and subtracts it from the size, so
	 * the range covers only the payload. A 2-byte finish marker must follow the payload. Example:
	 * pointer 0x2000, word form, length 100 gives payload start 0x2004, size 96, and the trailer
	 * read at 0x2064.
	 */
	private AddressRange getDataAddressRangeProtocol2(IProgressContext i_Progress, int i_Address) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();
		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		byte[] bytes = new byte[3];

		childProgress.setLimitAsPercentage(30);

		flashService.readFlash(childProgress, i_Address, bytes);

		childProgress.setLimitAsPercentage(80);

		int address = ByteUtil.getIntFromBytes(bytes);
		// Only the start is checked here. The end is checked below with a strict less-than, so a
		// payload ending exactly at the flash size is rejected.
		if (address < flashService.getFlashSize()) {
			byte[] magicHeader = new byte[5];
			// Five bytes are always read; in the word form the fifth byte is ignored.
			flashService.readFlash(childProgress, address, magicHeader);

			int magicSize = 0;
			int size = 0;

			int magic = ByteUtil.getIntFromByteArray(magicHeader, 0, 2);
			if (magic == Protocol2.CONFIGURATION_DATA_SIZE_WORD) {
				magicSize = 4;
				size = ByteUtil.getIntFromByteArray(magicHeader, 2, 2);
			} else if (magic == Protocol2.CONFIGURATION_DATA_SIZE_TRIPLE) {
				magicSize = 5;
				size = ByteUtil.getIntFromByteArray(magicHeader, 2, 3);
			}

			// An unrecognised magic leaves magicSize at 0, and null is returned.
			if (magicSize > 0) {
				address += magicSize;
				size -= magicSize;

				if ((address + size) < flashService.getFlashSize()) {
					childProgress.setLimitAsPercentage(100);

					byte[] magicTrailer = new byte[2];
					flashService.readFlash(childProgress, address + size, magicTrailer);

					if (ByteUtil.getIntFromBytes(magicTrailer) == Protocol2.CONFIGURATION_DATA_FINISH) {
						return new AddressRange(address, size);
					}
				}
			}
		}

		return null;
	}

	private AddressRange getDataAddressRange600Series(IProgressContext i_Progress, int i_physicalAddress) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();

		IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

		// Same header and trailer scheme as the flash reader above, but the reader's verify calls
		// replace the comparisons against flash size.
		int address = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);
		externalMemoryReaderService.verifyConfigurationAddress(address);

		childProgress.setLimitAsPercentage(70);

		byte[] magicHeader = new byte[5];

		externalMemoryReaderService.readConfigurationByteArray(childProgress, address, magicHeader);

		int magicSize = 0;
		int size = 0;

		int magic = ByteUtil.getIntFromByteArray(magicHeader, 0, 2);
		if (magic == Protocol2.CONFIGURATION_DATA_SIZE_WORD) {
			magicSize = 4;
			size = ByteUtil.getIntFromByteArray(magicHeader, 2, 2);
		} else if (magic == Protocol2.CONFIGURATION_DATA_SIZE_TRIPLE) {
			magicSize = 5;
			size = ByteUtil.getIntFromByteArray(magicHeader, 2, 3);
		}

		if (magicSize != 0) {
			address += magicSize;
			size -= magicSize;

			final int endAddress = address + size;
			externalMemoryReaderService.verifyConfigurationAddress(endAddress);

			childProgress.setLimitAsPercentage(100);

			byte[] magicTrailer = new byte[2];
			externalMemoryReaderService.readConfigurationByteArray(childProgress, endAddress, magicTrailer);

			if (ByteUtil.getIntFromBytes(magicTrailer) == Protocol2.CONFIGURATION_DATA_FINISH) {

				return new AddressRange(address, size);
			}
		}

		return null;
	}

	@Override
	public Calendar getConfigurationBaseDate() throws ServiceException {
		IProgressContext progress = new ProgressContext();

		Calendar result = null;

		// Ids 2, 3 and 7 use the six-byte date layout; 8, 12 and 14 use the seven-byte layout; 9
		// uses the external memory reader. Unknown ids return null without throwing, unlike the
		// readers, which throw when a check fails.
		switch (m_ArchitectureId) {
			case 2 :
				result = getConfigurationBaseDate(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 3 :
				result = getConfigurationBaseDate(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 7 :
				result = getConfigurationBaseDate(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 8 :
				result = getConfigurationBaseDateProtocol8(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 9 :
				result = getConfigurationBaseDateEspressoSeries(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 12 :
				result = getConfigurationBaseDateProtocol8(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;

			case 14 :
				result = getConfigurationBaseDateProtocol8(progress, getConfigurationBaseAddress() + getBaseDateOffset());
				break;
		}

		return result;
	}

	/**
	 * Follows a 3-byte pointer to a ten-byte record: a 2-byte head magic, six date bytes in the
	 * order second, minute, hour, day, month, year, and a 2-byte trailer at +8. The pointer must
	 * be below flash size minus 10 so the whole record fits.
	 */
	private Calendar getConfigurationBaseDate(IProgressContext i_Progress, int i_Address) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();
		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		Calendar pCalendar = null;

		assert i_Address >= 0;

		childProgress.setLimitAsPercentage(20);

		byte[] StartBytes = new byte[3];

		flashService.readFlash(childProgress, i_Address, StartBytes);

		int Start = ByteUtil.getIntFromBytes(StartBytes);
		if (Start < flashService.getFlashSize() - 10) {
			childProgress.setLimitAsPercentage(35);

			byte[] MagicHead = new byte[2];

			flashService.readFlash(childProgress, Start, MagicHead);

			int magicHeadHeader = ByteUtil.getIntFromBytes(MagicHead);

			if (magicHeadHeader == Protocol2.CONFIGURATION_BASE_DATE_MAGIC_HEADER) {
				childProgress.setLimitAsPercentage(50);

				byte[] MagicTrail = new byte[2];
				flashService.readFlash(childProgress, Start + 8, MagicTrail);

				int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);
				if (magicTrailHeader == Protocol2.CONFIGURATION_BASE_DATE_MAGIC_TRAIL) {
					childProgress.setLimitAsPercentage(100);

					byte[] DateBytes = new byte[6];
					flashService.readFlash(childProgress, Start + 2, DateBytes);

					int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0, 1);
					int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1, 1);
					int Hours = ByteUtil.getIntFromByteArray(DateBytes, 2, 1);
					int Days = ByteUtil.getIntFromByteArray(DateBytes, 3, 1);
					int Months = ByteUtil.getIntFromByteArray(DateBytes, 4, 1);
					int Years = ByteUtil.getIntFromByteArray(DateBytes, 5, 1);

					pCalendar = Calendar.getInstance();
					// The year byte is offset from 2000 and the day byte is incremented, so a day
					// byte of 4 gives day 5. The month byte goes to Calendar.set unchanged.
					pCalendar.set(Years + 2000, Months, Days + 1, Hours, Minutes, Seconds);
				}
			}
		}

		if (pCalendar == null) {
			// All three date readers throw this same ServiceException when any check fails.
			throw new ServiceException(1, 80, 1, 1, false);
		}

		return pCalendar;
	}

	/**
	 * Differs from the six-byte reader in taking seven date bytes: byte 4 is skipped, the month is
	 * at 5 and the year at 6, and the trailer sits at +9. It also logs which magic check failed.
	 */
	private Calendar getConfigurationBaseDateProtocol8(IProgressContext i_Progress, int i_Address) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();
		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		Calendar pCalendar = null;

		assert i_Address >= 0;

		childProgress.setLimitAsPercentage(20);

		byte[] StartBytes = new byte[3];

		flashService.readFlash(childProgress, i_Address, StartBytes);

		int Start = ByteUtil.getIntFromBytes(StartBytes);
		if (Start < flashService.getFlashSize() - 10) {
			childProgress.setLimitAsPercentage(35);

			byte[] MagicHead = new byte[2];

			flashService.readFlash(childProgress, Start, MagicHead);

			int magicHeadHeader = ByteUtil.getIntFromBytes(MagicHead);

			if (magicHeadHeader == Protocol8.CONFIGURATION_BASE_DATE_MAGIC_HEADER) {
				childProgress.setLimitAsPercentage(50);

				byte[] MagicTrail = new byte[2];
				flashService.readFlash(childProgress, Start + 9, MagicTrail);

				int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);
				if (magicTrailHeader == Protocol8.CONFIGURATION_BASE_DATE_MAGIC_TRAIL) {
					childProgress.setLimitAsPercentage(100);

					byte[] DateBytes = new byte[7];
					flashService.readFlash(childProgress, Start + 2, DateBytes);

					int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0, 1);
					int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1, 1);
					int Hours = ByteUtil.getIntFromByteArray(DateBytes, 2, 1);
					int Days = ByteUtil.getIntFromByteArray(DateBytes, 3, 1);
					int Months = ByteUtil.getIntFromByteArray(DateBytes, 5, 1);
					int Years = ByteUtil.getIntFromByteArray(DateBytes, 6, 1);

					pCalendar = Calendar.getInstance();
					pCalendar.set(Years + 2000, Months, Days + 1, Hours, Minutes, Seconds);
				} else {
					LOGGER.info("FAILED to match the Magic Trailer");
				}
			} else {
				LOGGER.info("FAILED to match the Magic header");
			}
		}

		if (pCalendar == null) {
			throw new ServiceException(1, 80, 1, 1, false);
		}

		return pCalendar;

	}

	/**
	 * Unlike its siblings this reader is public. It checks a ten-byte span through the external
	 * memory reader and compares its magic words against literal values rather than protocol
	 * constants. It uses the same seven-byte date layout and +9 trailer as the Protocol8 reader.
	 */
	public Calendar getConfigurationBaseDateEspressoSeries(IProgressContext i_Progress, int i_physicalAddress) throws ServiceException {
		IProgressContext childProgress = i_Progress.pushContext();

		IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

		assert i_physicalAddress >= 0;

		int address = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);

		externalMemoryReaderService.verifyConfigurationAddressRange(address, 10);

		childProgress.setLimitAsPercentage(20);

		byte[] magicHead = new byte[2];
		externalMemoryReaderService.readConfigurationByteArray(childProgress, address, magicHead);

		Calendar pCalendar = null;

		childProgress.setLimitAsPercentage(40);

		final int magicHeadHeader = ByteUtil.getIntFromBytes(magicHead);
		if (magicHeadHeader == 0xADDF) {

			byte[] MagicTrail = new byte[2];
			externalMemoryReaderService.readConfigurationByteArray(childProgress, address + 9, MagicTrail);

			final int magicTrailHeader = ByteUtil.getIntFromBytes(MagicTrail);
			if (magicTrailHeader == 0xEFBF) {
				childProgress.setLimitAsPercentage(100);

				byte[] DateBytes = new byte[7];
				externalMemoryReaderService.readConfigurationByteArray(childProgress, address + 2, DateBytes);

				final int Seconds = ByteUtil.getIntFromByteArray(DateBytes, 0, 1);
				final int Minutes = ByteUtil.getIntFromByteArray(DateBytes, 1, 1);
				final int Hours = ByteUtil.getIntFromByteArray(DateBytes, 2, 1);
				final int Days = ByteUtil.getIntFromByteArray(DateBytes, 3, 1);
				final int Months = ByteUtil.getIntFromByteArray(DateBytes, 5, 1);
				final int Years = ByteUtil.getIntFromByteArray(DateBytes, 6, 1);

				pCalendar = Calendar.getInstance();
				pCalendar.set(Years + 2000, Months, Days + 1, Hours, Minutes, Seconds);
			}
		}

		if (pCalendar == null) {
			throw new ServiceException(1, 80, 1, 1, false);
		}

		return pCalendar;

	}

	@Override
	public boolean setBootLock(IProgressContext i_ProgressContext, boolean locked) throws ServiceException {
		// Only ids 3, 7 and 8 write anything. They write one lock or unlock byte at flash address
		// 0x106 and return overwriteFlash's result. Every other id returns true without touching
		// flash.
		switch (m_ArchitectureId) {
			case 2 :
				break;

			case 3 :
			case 7 :
			case 8 : {
				byte values = locked ? Protocol3.BOOT_LOCK : Protocol3.BOOT_UNLOCK;

				IFlashService flashService = (IFlashService) getService(IFlashService.class);

				int bootUnlock = 0x106;
				byte[] writeBytes = new byte[1];
				writeBytes[0] = values;

				return flashService.overwriteFlash(i_ProgressContext, bootUnlock, writeBytes, 0, writeBytes.length);
			}

			case 12 :
				break;
		}

		return true;
	}

	/**
	 * Reads two bytes at the configuration base (without the virtual serial flash offset) and
	 * matches them against each protocol's magic header; no match returns 0. The base itself
	 * depends on m_ArchitectureId. Java requires the case labels to be distinct constants.
	 */
	public int getProtocol() throws ServiceException {
		IFlashService flashService = (IFlashService) getService(IFlashService.class);

		IProgressContext progress = new ProgressContext();
		byte[] magicBytes = new byte[2];

		int protocol = 0;
		flashService.readFlash(progress, getConfigurationBaseAddress(), magicBytes);
		int magicHeader = ByteUtil.getIntFromBytes(magicBytes);
		switch (magicHeader) {
			case Protocol3.MAGIC_HEADER :
				protocol = 3;
				break;
			case Protocol2.MAGIC_HEADER :
				protocol = 2;
				break;
			case Protocol9.MAGIC_HEADER :
				protocol = 9;
				break;
			case Protocol7.MAGIC_HEADER :
				protocol = 7;
				break;
			case Protocol12.MAGIC_HEADER :
				protocol = 12;
				break;
			case Protocol14.MAGIC_HEADER :
				protocol = 14;
				break;
			case Protocol8.MAGIC_HEADER :
				protocol = 8;
				break;

		}

		return protocol;
	}

	@Override
	public void startConfiguration(int entryPoint, int configuration) throws ServiceException {
		// Runs only for ids of 9 and above; lower ids return without sending anything. It sends
		// the restart command, then reads the reply with the communication time constant, pings
		// the unit and only then parses the reply. The ping therefore runs even when the reply is
		// not done.
		if (m_ArchitectureId >= 9) {
			ConfigRestartCommand command = new ConfigRestartCommand(entryPoint, configuration);

			sendHIDData(command.getRawBytes());

			byte[] response = getHIDData(getCommunicationTimeConstant());

			selectivePingUnit();

			DoneResponse returnValue = command.getResponse(response);

			if (returnValue.isDone()) {
				return;
			}
			// A reply that does not report done ends in this exception.
			throw new ServiceException(1, 10, 1, 2, false);
		}

	}

}
