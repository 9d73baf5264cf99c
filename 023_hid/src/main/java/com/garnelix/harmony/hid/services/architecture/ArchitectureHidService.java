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
import com.garnelix.harmony.hid.core.architecture.IExternalMemoryReaderService;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Per-architecture view of a device's configuration layout over HID. The architecture id given at
 * construction picks every address, offset, delay and read path below, and ids not listed in a
 * switch fall back to zero, null or the default branch.
 */
public class ArchitectureHidService extends AbstractHidService implements IArchitectureService {
	private static final Logger LOGGER = Logger.getLogger(ArchitectureHidService.class);

	private int m_ArchitectureId;
	private IFlashMemory m_FlashMemory;

	/**
	 * The architecture id is fixed for the life of the object. The flash memory is used only for
	 * its virtual serial flash address, which offsets user-config and event addresses.
	 */
	public ArchitectureHidService(IHIDSender i_HIDSender, final int i_ArchitectureId, final IFlashMemory i_FlashMemory) {
		super(i_HIDSender);
		m_ArchitectureId = i_ArchitectureId;
		m_FlashMemory = i_FlashMemory;
	}

	public int getVersion() {
		return 0;
	}

	public Iterator getDataIterator() {
		return new DataIterator(this, m_FlashMemory);
	}

	/**
	 * Returns null when the architecture has no event range, the range fails validation, or a
	 * ServiceException is raised (that one is logged, not rethrown). Callers must handle a null
	 * iterator.
	 */
	public Iterator getEventIterator() {
		Iterator iterator = null;
		try {
			Calendar cal;
			EventIterator eventIterator;
			final AddressRange eventRange = getEventAddressRange();
			if (eventRange != null) {

				final IFlashService flashService = (IFlashService) getService(IFlashService.class);
				switch (m_ArchitectureId) {
					// Protocol 12 & 14 use a raw event iterator
					case 12:
					case 14:
						// Architectures 12 and 14 walk raw events at a fixed 0x100 bytes each and
						// do not need the configuration base date.
						int eventSize = 0x100;
						// Create raw event iterator
						iterator = new RawEventIterator(flashService, eventRange, eventSize, m_FlashMemory.getVirtualSerialFlashAddress());
						break;

					// Default is existing event iterator
					default:
						// Other architectures stamp events relative to the configuration base
						// date, so an unreadable date header ends in the catch below and gives a
						// null iterator.
						cal = getConfigurationBaseDate();
						eventIterator = new EventIterator(flashService,
								8, m_FlashMemory.getVirtualSerialFlashAddress(), eventRange, cal);
						iterator = eventIterator;
						break;
				}
			}
		} catch (ServiceException e) {
			LOGGER.warn("Error in generating event iterator: ", e);
		}
		return iterator;
	}

	/*
	Reboot delays
	=============

	Soft reboot after config update :-

	P2, P3, P7, P8, P9 - 40 delay

	P12 and all others - 60 delay

	All:+40 for all Mac OSX operating systems.

	 **/
	public int getRebootDelaySeconds() {
		// Every branch of the switch overwrites this value, so the starting 20 is never returned.
		// For example, architecture 12 on Mac OS X gives 60 + 40 = 100 seconds.
		int result = 20;
		switch (m_ArchitectureId) {
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
				result = 40;
				break;
			case 12:
				result = 60;
				break;
			default:
				result = 60;
				break;
		}
		if (OSUtil.isMacOsx()) {
			result += 40;
		}
		return result;
	}

	public int getCommunicationTimeConstant() {
		int communicationTimeConstant = 300000;

		// Architecture 12 has the longest wait. Unlisted ids get the same value as 8 and 9.
		// startConfiguration passes this value to getHIDData as the response wait.
		switch (m_ArchitectureId) {
			case 2:
				communicationTimeConstant = 50000;
				break;

			case 3:
			case 7:
				communicationTimeConstant = 150000;
				break;

			case 8:
			case 9:
				communicationTimeConstant = 300000;
				break;

			case 12:
				communicationTimeConstant = 500000;
				break;

			default:
				communicationTimeConstant = 300000;
				break;
		}

		return communicationTimeConstant;
	}

	/**
	 * Unlisted ids return 0, so every offset-based read below would then start at flash address 0.
	 */
	public int getConfigurationBaseAddress() {
		int configAddress = 0;

		switch (m_ArchitectureId) {
			case 2:
				configAddress = 0x6000;
				break;
			case 3:
			case 7:
			case 8:
			case 9:
				configAddress = 0x2_0000;
				break;
			case 12:
				configAddress = 0x4_0000;
				break;
			case 14:
				configAddress = 0x3_0000;
				break;
		}

		return configAddress;
	}

	public int getEmbeddedConfigurationStartVirtualAddress() {
		int embeddedConfigVirtualStartAddress = 0;

		switch (m_ArchitectureId) {
			case 2:
				embeddedConfigVirtualStartAddress = 0x4000;
				break;
			case 3:
			case 7:
			case 8:
			case 9:
				embeddedConfigVirtualStartAddress = 0x0;
				break;

			case 12:
				embeddedConfigVirtualStartAddress = 0x2000;
				break;

			case 14:
				embeddedConfigVirtualStartAddress = 0x2_0000;
				break;
		}

		return embeddedConfigVirtualStartAddress;
	}

	public int getUserConfigurationStartVirtualAddress() {
		int userConfigStartAddress = 0;

		switch (m_ArchitectureId) {
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 12:
			case 14:
				// Example: for architecture 12 this is the virtual serial flash address plus
				// 0x4_0000. Ids not listed here return 0, not the virtual address.
				userConfigStartAddress = m_FlashMemory.getVirtualSerialFlashAddress() + (getConfigurationBaseAddress());
		}

		return userConfigStartAddress;
	}

	/**
	 * This offset and the two below are added to getConfigurationBaseAddress to locate a 3-byte
	 * pointer. For example, architecture 8 reads its event pointer at 0x2_0000 + 0x14 = 0x2_0014.
	 */
	private int getEventOffset() {
		int eventOffset = 0;

		switch (m_ArchitectureId) {
			case 2:
				eventOffset = 8;
				break;
			case 3:
				eventOffset = 0xC;
				break;
			case 7:
				eventOffset = 0x11;
				break;
			case 8:
			case 9:
			case 12:
			case 14:
				eventOffset = 0x14;
				break;
		}

		return eventOffset;
	}

	private int getDataOffset() {
		int dataOffset = 0;

		switch (m_ArchitectureId) {
			case 2:
				dataOffset = 5;
				break;
			case 3:
				dataOffset = 5;
				break;
			case 7:
				dataOffset = 9;
				break;
			case 8:
			case 9:
			case 12:
			case 14:
				dataOffset = 0x0C;
				break;
		}

		return dataOffset;
	}

	private int getBaseDateOffset() {
		int baseDateOffset = 0;

		switch (m_ArchitectureId) {
			case 2:
				baseDateOffset = 0xe;
				break;
			case 3:
				baseDateOffset = 0x12;
				break;
			case 7:
				baseDateOffset = 0x15;
				break;
			case 8:
			case 9:
			case 12:
			case 14:
				baseDateOffset = 0x18;
				break;
		}

		return baseDateOffset;
	}

	/**
	 * @see IArchitectureService#getEventAddressRange()
	 */
	public AddressRange getEventAddressRange() throws ServiceException {
		final IProgressContext progress = new ProgressContext();
		final AddressRange result;

		// Architecture 9 reads through the external memory reader, 2 and 3 share one event block
		// layout, and 7, 8, 12 and 14 share another.
		switch (m_ArchitectureId) {
			case 2:
			case 3:
				result = getEventAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getEventOffset());
				break;

			case 7:
			case 8:
			case 12:
			case 14:
				result = getEventAddressRangeProtocol7(progress, getConfigurationBaseAddress() + getEventOffset());
				break;

			case 9:
				result = getEventAddressRange600Series(progress, getConfigurationBaseAddress() + getEventOffset());
				break;

			default:
				result = null; // No events for this architecture.
				break;
		}

		return result;
	}

	/**
	 * Utility method to deal with P2, P3
	 */
	private AddressRange getEventAddressRangeProtocol2(final IProgressContext i_ProgressContext, final int i_Address) throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();

		final IFlashService flashService = (IFlashService) getService(IFlashService.class);
		progress.setLimitAsPercentage(90.0);
		// Block layout: bytes 0-1 are the size in 8-byte units, byte 2 is a flag that must be
		// 0xff, and bytes 3-5 are the start address. Example: size word 0x0010 gives 128 bytes.
		final byte eventBytes[] = new byte[6];
		flashService.readFlash(progress, i_Address, eventBytes);
		progress.setLimitAsPercentage(100.0);

		// If the flag is set
		if (ByteUtil.getIntFromByte(eventBytes[2]) == 0xff) {
			// Determine start address and length and then verify data.
			final int eventSize = ByteUtil.getIntFromByteArray(eventBytes, 0, 2) * 8;
			final int eventStart = ByteUtil.getIntFromByteArray(eventBytes, 3, 3);
			progress.setProgressAsPercentage(100.0);

			// Check start and end are inside flash memory.
			if (eventStart < flashService.getFlashSize()) {
				if (eventStart + eventSize <= flashService.getFlashSize()) {
					return new AddressRange(eventStart, eventSize);
				}
			}
		}
		return null;
	}

	/**
	 * Utility method to deal with P7, P8, P12/14
	 */
	private AddressRange getEventAddressRangeProtocol7(final IProgressContext i_ProgressContext, final int i_Address) throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		AddressRange result = null;

		if (m_ArchitectureId == 12) {
			// P12 only reads events when the hardware flag is set.
			ISystemService systemService = (ISystemService) getService(ISystemService.class);
			// A missing system service is treated the same as a cleared flag: no event range.
			if (systemService == null || !systemService.isHardwareFlagSet()) {
				return result;
			}
		}

		final IFlashService flashService = (IFlashService) getService(IFlashService.class);
		final byte eventBytes[] = new byte[3];

		progress.setLimitAsPercentage(45.0);
		flashService.readFlash(progress, i_Address, eventBytes);
		// The first read yields a pointer to an 8-byte descriptor. The bound below keeps that
		// descriptor's 8 bytes inside flash before it is read.
		final int eventStart = ByteUtil.getIntFromBytes(eventBytes);

		// Just check start is valid
		if (eventStart < flashService.getFlashSize() - 8) {

			// Read the rest of the block
			final byte mainBytes[] = new byte[8];

			progress.setLimitAsPercentage(90.0);
			flashService.readFlash(progress, eventStart, mainBytes);
			progress.setLimitAsPercentage(100.0);
			progress.setProgressAsPercentage(100.0);

			int eventSize = -1;
			int eventAddress = -1;
			int eventEnd = -1;

			if (m_ArchitectureId == 12) {
				// For architecture 12, size and address are 3 bytes each and the end is computed
				// from them, so only the flash-size bound below can reject the range.
				eventSize = ByteUtil.getIntFromByteArray(mainBytes, 0x0, 3);
				eventAddress = ByteUtil.getIntFromByteArray(mainBytes, 0x3, 3);
				eventEnd = eventAddress + eventSize;
			} else {
				// For other architectures the size is in 8-byte units and the stored end must
				// match. Example: size word 0x0004, address 0x1000, so the end must be 0x1020.
				eventSize = ByteUtil.getIntFromByteArray(mainBytes, 0x0, 2) * 8;
				eventAddress = ByteUtil.getIntFromByteArray(mainBytes, 0x2, 3);
				eventEnd = ByteUtil.getIntFromByteArray(mainBytes, 0x5, 3);
			}

			// Check the address ranges
			if ((eventAddress + eventSize) == (eventEnd) && (eventEnd <= flashService.getFlashSize())) {

				result = new AddressRange(eventAddress, eventSize);
			}
		}
		return result;
	}

	/**
	 * Uses the external memory reader service to read the event address range.
	 */
	private AddressRange getEventAddressRange600Series(IProgressContext i_ProgressContext, int i_physicalAddress)
			throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();

		final IExternalMemoryReaderService externalMemoryReaderService = (IExternalMemoryReaderService)
				getService(IExternalMemoryReaderService.class);
		progress.setLimitAsPercentage(40.0);
		int eventPointer = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);

		// Block is 8 bytes: [size][start address]

		externalMemoryReaderService.verifyConfigurationAddress(eventPointer - 8);

		// Load size information: size/address.
		byte[] eventSizeData = new byte[8];
		progress.setLimitAsPercentage(90.0);
		externalMemoryReaderService.readConfigurationByteArray(progress, eventPointer, eventSizeData);
		progress.setLimitAsPercentage(100.0);

		// Same size encoding as the flash path: a 2-byte count of 8-byte units, then a 3-byte
		// start address.
		int size = ByteUtil.getIntFromByteArray(eventSizeData, 0, 2) * 8;
		int startAddress = ByteUtil.getIntFromByteArray(eventSizeData, 2, 3);

		// Check that the event range can be read.
		externalMemoryReaderService.verifyConfigurationAddressRange(startAddress, size);

		progress.setProgressAsPercentage(100.0);

		return new AddressRange(startAddress, size);
	}

	public AddressRange getDataAddressRange() throws ServiceException {
		final IProgressContext progress = new ProgressContext();
		final AddressRange result;

		// Architecture 7 uses the same data layout as 2 and 3 here, unlike its event layout.
		switch (m_ArchitectureId) {
			case 2:
			case 3:
			case 7:
			case 8:
			case 12:
			case 14:
				result = getDataAddressRangeProtocol2(progress, getConfigurationBaseAddress() + getDataOffset());
				break;

			case 9:
				result = getDataAddressRange600Series(progress, getConfigurationBaseAddress() + getDataOffset());
				break;
			default:
				result = null; // No data for this architecture.
				break;
		}

		return result;
	}

	/**
	 * Reads the data address range directly from flash.
	 */
	private AddressRange getDataAddressRangeProtocol2(final IProgressContext i_ProgressContext, final int i_Address) throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		final IFlashService flashService = (IFlashService) getService(IFlashService.class);

		final byte addr[] = new byte[3];

		progress.setLimitAsPercentage(30.0);
		flashService.readFlash(progress, i_Address, addr);
		progress.setLimitAsPercentage(80.0);
		final int dataOffset = ByteUtil.getIntFromBytes(addr);
		if (dataOffset < flashService.getFlashSize()) {
			final byte data[] = new byte[5];
			int addDataBytes = 0;
			int dataSize = 0;
			flashService.readFlash(progress, dataOffset, data);

			// Determine the real config offset and size based on the data magic in head and trail.
			// Data starts with 0xDEAD or 0xFEED and ends with 0xBEEF.
			final int magicHead = ByteUtil.getIntFromByteArray(data, 0, 2);
			if (magicHead == 0xDEAD) {
				// 4 bytes header.
				addDataBytes = 4;
				dataSize = ByteUtil.getIntFromByteArray(data, 2, 2);
			} else if (magicHead == 0xFEED) {
				// 5 bytes header.
				addDataBytes = 5;
				dataSize = ByteUtil.getIntFromByteArray(data, 2, 3);
			}
			if (addDataBytes > 0) {
				// The header is still included in the data size.
				final int realDataOffset = dataOffset + addDataBytes;
				// Example: 0xDEAD with size 0x0104 at offset 0x2000 gives data at 0x2004, 0x100
				// bytes long, with the trailer read at 0x2104.
				final int realDataSize = dataSize - addDataBytes;

				// Make sure we are inside the valid flash range.
				if (realDataOffset + realDataSize < flashService.getFlashSize()) {

					// Check trail magic.
					progress.setLimitAsPercentage(100.0);
					final byte trailer[] = new byte[2];
					flashService.readFlash(progress, realDataOffset + realDataSize, trailer);
					final int magicTrail = ByteUtil.getIntFromBytes(trailer);
					if (magicTrail == 0xBEEF) {
						return new AddressRange(realDataOffset, realDataSize);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the external memory reader service to read the data address range.
	 */
	private AddressRange getDataAddressRange600Series(IProgressContext i_ProgressContext, int i_physicalAddress) throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		final IExternalMemoryReaderService externalMemoryReaderService =
				(IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

		// Read physical address where data header is stored.
		final int dataOffset = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);

		// Verify the configuration data offset address read from flash.
		externalMemoryReaderService.verifyConfigurationAddress(dataOffset);

		progress.setLimitAsPercentage(70.0);
		final byte dataHeader[] = new byte[5];
		externalMemoryReaderService.readConfigurationByteArray(progress, dataOffset, dataHeader);
		int addDataBytes = 0;
		int dataSize = 0;

		// Try header magic and adjust length and offset accordingly
		final int magicHead = ByteUtil.getIntFromByteArray(dataHeader, 0, 2);
		if (magicHead == 0xDEAD) {
			// Header is four bytes.
			addDataBytes = 4;
			dataSize = ByteUtil.getIntFromByteArray(dataHeader, 2, 2);
		} else if (magicHead == 0xFEED) {
			// Header is five bytes.
			addDataBytes = 5;
			dataSize = ByteUtil.getIntFromByteArray(dataHeader, 2, 3);
		}
		// Unknown head magic returns null without any trailer read.
		if (addDataBytes != 0) {
			// The header is still included in the data size.
			final int realDataOffset = dataOffset + addDataBytes;
			final int realDataSize = dataSize - addDataBytes;
			final int realTrailerOffset = realDataOffset + realDataSize;

			// Check that the trailer address can be read.
			externalMemoryReaderService.verifyConfigurationAddress(realTrailerOffset);
			progress.setLimitAsPercentage(100.0);
			byte[] trailer = new byte[2];
			externalMemoryReaderService.readConfigurationByteArray(progress, realTrailerOffset, trailer);
			int magicTrail = ByteUtil.getIntFromBytes(trailer);
			if (magicTrail == 0xBEEF) {
				return new AddressRange(realDataOffset, realDataSize);
			}
		}
		return null;
	}

	/**
	 * Gets the configuration base date
	 *
	 * @return pCalendar - A Calendar object representing the date and time the loaded configuration was created, or
	 * null for an unknown architecture
	 */
	public Calendar getConfigurationBaseDate() throws ServiceException {
		final IProgressContext progress = new ProgressContext();

		// Architectures 2, 3 and 7 use a 10-byte date block. Architectures 8, 12 and 14 use an
		// 11-byte block with a spare byte. Architecture 9 uses the 11-byte layout through the
		// external memory reader. Unlisted ids return null; the other paths throw rather than
		// returning null.
		switch (m_ArchitectureId) {
			case 2:
			case 3:
			case 7:
				return getConfigurationBaseDate(progress, getConfigurationBaseAddress() + getBaseDateOffset());
			case 8:
			case 12:
			case 14:
				return getConfigurationBaseDateProtocol8(progress, getConfigurationBaseAddress() + getBaseDateOffset());
			case 9:
				return getConfigurationBaseDateEspressoSeries(progress, getConfigurationBaseAddress() + getBaseDateOffset());
			default:
				return null;
		}
	}

	/**
	 * Utility method to deal with configuration base date for protocols 2, 3 and 7.
	 */
	private Calendar getConfigurationBaseDate(final IProgressContext i_ProgressContext, final int i_Address)
			throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		final IFlashService flashService = (IFlashService) getService(IFlashService.class);

		assert i_Address >= 0;

		progress.setLimitAsPercentage(20.0);
		final byte addr[] = new byte[3];
		flashService.readFlash(progress, i_Address, addr);
		final int dataOffset = ByteUtil.getIntFromBytes(addr);

		// Make sure the offset is valid
		if (dataOffset < flashService.getFlashSize() - 10) {
			// Validate header and trailer magic
			progress.setLimitAsPercentage(35.0);
			final byte headerMagic[] = new byte[2];
			flashService.readFlash(progress, dataOffset, headerMagic);
			final int magicHead = ByteUtil.getIntFromBytes(headerMagic);
			// The header and trailer values here differ from the data-block magics and must match
			// exactly. Any mismatch falls through to the ServiceException at the end.
			if (magicHead == 0xADDE) {
				// Check trail magic.
				progress.setLimitAsPercentage(50.0);

				final byte trailer[] = new byte[2];
				flashService.readFlash(progress, dataOffset + 8, trailer);
				final int magicTrail = ByteUtil.getIntFromBytes(trailer);
				if (magicTrail == 0xEFBE) {
					progress.setLimitAsPercentage(100.0);

					// Extract the calendar data
					final byte calData[] = new byte[6];
					flashService.readFlash(progress, dataOffset + 2, calData);
					final int seconds = ByteUtil.getIntFromByteArray(calData, 0, 1);
					final int minutes = ByteUtil.getIntFromByteArray(calData, 1, 1);
					final int hours = ByteUtil.getIntFromByteArray(calData, 2, 1);
					final int day = ByteUtil.getIntFromByteArray(calData, 3, 1);
					final int month = ByteUtil.getIntFromByteArray(calData, 4, 1);
					final int year = ByteUtil.getIntFromByteArray(calData, 5, 1);

					// We can now set the calendar, and return it
					final Calendar pCalendar = Calendar.getInstance();

					// Year is stored relative to 2000 and the day is zero-based.
					pCalendar.set(year + 2000, month, day + 1, hours, minutes, seconds);
					return pCalendar;
				}
			}
		}
		throw new ServiceException(1, 80, 1, 1, false);
	}

	/**
	 * Utility method to deal with configuration base date for protocols 8, 12 and 14.
	 */
	private Calendar getConfigurationBaseDateProtocol8(final IProgressContext i_ProgressContext, final int i_Address)
			throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		final IFlashService flashService = (IFlashService) getService(IFlashService.class);

		assert i_Address >= 0;

		progress.setLimitAsPercentage(20.0);
		final byte addr[] = new byte[3];
		// read the address to the data
		flashService.readFlash(progress, i_Address, addr);
		final int dataOffset = ByteUtil.getIntFromBytes(addr);

		// Make sure the offset is valid
		if (dataOffset < flashService.getFlashSize() - 10) {
			// Validate header and trailer magic
			progress.setLimitAsPercentage(35.0);
			final byte headerMagic[] = new byte[2];
			flashService.readFlash(progress, dataOffset, headerMagic);
			final int magicHead = ByteUtil.getIntFromBytes(headerMagic);
			// This layout has header 0xADDF at +0, seven date bytes at +2 to +8, and trailer
			// 0xEFBF at +9 and +10.
			if (magicHead == 0xADDF) {
				// Check trail magic.
				progress.setLimitAsPercentage(50.0);

				final byte trailer[] = new byte[2];
				flashService.readFlash(progress, dataOffset + 9, trailer);
				final int magicTrail = ByteUtil.getIntFromBytes(trailer);
				if (magicTrail == 0xEFBF) {
					progress.setLimitAsPercentage(100.0);

					// Extract the calendar data
					final byte calData[] = new byte[7];
					flashService.readFlash(progress, dataOffset + 2, calData);
					final int seconds = ByteUtil.getIntFromByteArray(calData, 0, 1);
					final int minutes = ByteUtil.getIntFromByteArray(calData, 1, 1);
					final int hours = ByteUtil.getIntFromByteArray(calData, 2, 1);
					final int day = ByteUtil.getIntFromByteArray(calData, 3, 1);
					// Date byte 4 is read but not used. Month and year come from bytes 5 and 6.
					final int month = ByteUtil.getIntFromByteArray(calData, 5, 1);
					final int year = ByteUtil.getIntFromByteArray(calData, 6, 1);

					// We can now set the calendar, and return it
					final Calendar pCalendar = Calendar.getInstance();

					// Year is stored relative to 2000 and the day is zero-based.
					pCalendar.set(year + 2000, month, day + 1, hours, minutes, seconds);
					return pCalendar;
				} else {
					LOGGER.info("FAILED to match the Magic Trailer");
				}
			} else {
				LOGGER.info("FAILED to match the Magic header");
			}
		}
		throw new ServiceException(1, 80, 1, 1, false);

	}

	/**
	 * Utility method to deal with configuration base date for protocol 9, read through the external memory reader
	 * service.
	 */
	public Calendar getConfigurationBaseDateEspressoSeries(IProgressContext i_ProgressContext, int i_physicalAddress)
			throws ServiceException {
		final IProgressContext progress = i_ProgressContext.pushContext();
		final IExternalMemoryReaderService externalMemoryReaderService =
				(IExternalMemoryReaderService) getService(IExternalMemoryReaderService.class);

		assert i_physicalAddress >= 0;
		final int dataOffset = externalMemoryReaderService.readConfigurationPointer(i_physicalAddress);

		// Need to verify access to at least 10 bytes, since the magic values are so far apart.
		externalMemoryReaderService.verifyConfigurationAddressRange(dataOffset, 10);

		// Read and validate header magic.
		progress.setLimitAsPercentage(20.0);
		byte[] headerIdentifier = new byte[2];
		externalMemoryReaderService.readConfigurationByteArray(progress, dataOffset, headerIdentifier);
		progress.setLimitAsPercentage(40.0);
		int magicHead = ByteUtil.getIntFromBytes(headerIdentifier);

		if (magicHead == 0xADDF) {
			// Read and check trailer magic.
			byte[] versionIdentifier = new byte[2];
			externalMemoryReaderService.readConfigurationByteArray(progress, dataOffset + 9, versionIdentifier);
			int magicTrail = ByteUtil.getIntFromBytes(versionIdentifier);
			if (magicTrail == 0xEFBF) {
				progress.setLimitAsPercentage(100.0);

				// Extract the calendar data
				final byte calData[] = new byte[7];
				externalMemoryReaderService.readConfigurationByteArray(progress, dataOffset + 2, calData);
				final int seconds = ByteUtil.getIntFromByteArray(calData, 0, 1);
				final int minutes = ByteUtil.getIntFromByteArray(calData, 1, 1);
				final int hours = ByteUtil.getIntFromByteArray(calData, 2, 1);
				final int day = ByteUtil.getIntFromByteArray(calData, 3, 1);
				final int month = ByteUtil.getIntFromByteArray(calData, 5, 1);
				final int year = ByteUtil.getIntFromByteArray(calData, 6, 1);

				// We can now set the calendar, and return it
				final Calendar pCalendar = Calendar.getInstance();

				// Year is stored relative to 2000 and the day is zero-based.
				pCalendar.set(year + 2000, month, day + 1, hours, minutes, seconds);
				return pCalendar;
			}
		}
		throw new ServiceException(1, 80, 1, 1, false);
	}

	/**
	 * Sets the bootloader lock state, notifying the given progress context.
	 */
	public boolean setBootLock(IProgressContext i_ProgressContext, final boolean bootLocked) throws ServiceException {
		// Only architectures 3, 7 and 8 have a lock byte. All others report success without
		// writing anything.
		switch (m_ArchitectureId) {
			case 3:
			case 7:
			case 8: {
				// The byte written to address 0x106 is 0 to lock and 0xA7 to unlock.
				final byte data = (bootLocked) ? (byte) 0 : (byte) 0xA7;
				final IFlashService flashService = (IFlashService) getService(IFlashService.class);
				final int bootUnlock = 0x106;

				byte write[] = new byte[1]; // create a byte array for an array of bytes to write
				write[0] = data; // put data in byte array

				return flashService.overwriteFlash(i_ProgressContext, bootUnlock, write, 0, write.length);
			}

			default:
				return true;
		}
	}

	public int getProtocol() throws ServiceException {
		final IFlashService flashService = (IFlashService) getService(IFlashService.class);

		final IProgressContext progress = new ProgressContext();

		// Read the magic that identifies the protocol
		final byte buffer[] = new byte[2];
		// The magic is read at this instance's configuration base address, so the id passed to the
		// constructor decides where the lookup happens. An unrecognised magic returns 0.
		flashService.readFlash(progress, getConfigurationBaseAddress(), buffer);
		final int magic = ByteUtil.getIntFromBytes(buffer);
		int pcbaRevision = 0;
		switch (magic) {
			case 0x369:
				pcbaRevision = 3;
				break;
			case 0x3A5:
				pcbaRevision = 2;
				break;
			case 0x4841:
				pcbaRevision = 9;
				break;
			case 0x4D42:
				pcbaRevision = 7;
				break;
			case 0x4D50:
				pcbaRevision = 12;
				break;
			case 0x4D51:
				pcbaRevision = 14;
				break;
			case 0x5054:
				pcbaRevision = 8;
				break;
			default:
				break;
		}

		return pcbaRevision;
	}

	public void startConfiguration(int configLocation, int configSize) throws ServiceException {
		// Only architectures numbered 9 and above get a restart command. Lower ids return without
		// contacting the device.
		if (m_ArchitectureId >= 9) {
			ConfigRestartCommand hidCommand = new ConfigRestartCommand(configLocation, configSize);
			sendHIDData(hidCommand.getRawBytes());
			// The response is read before selectivePingUnit is called, and it is checked only
			// afterwards. A response that is not "done" throws.
			byte response[] = getHIDData(getCommunicationTimeConstant());
			selectivePingUnit();
			DoneResponse done = hidCommand.getResponse(response);
			if (!done.isDone()) {
				throw new ServiceException(1, 10, 1, 2, false);
			}
		}
	}
}
