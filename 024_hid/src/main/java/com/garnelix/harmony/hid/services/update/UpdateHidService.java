/*
 * Drives a device update over HID: startUpdate opens configuration areas for a region, writeUpdate
 * writes that region's image, and verifyUpdate reads the user configuration back and then closes
 * its areas. The region id picks the path (0 bootloader, 1 safe mode, 2 application code, 3
 * embedded configuration, 4 user configuration). Within the firmware paths, the product type from
 * SystemInfo picks the flash address, the image format and the markers written before and after.
 * Firmware writes share one pattern: optionally invalidate flash, write, read the same range back
 * and compare; some paths retry the whole write up to three times. Device services are looked up
 * through getService on each use, and progress is reported by pushing child contexts and raising
 * their limits step by step.
 */
package com.garnelix.harmony.hid.services.update;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.core.memory.IProgramService;
import com.garnelix.harmony.hid.core.memory.IRamService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * Sends the firmware and configuration update sequence to the device over HID.
 */
public class UpdateHidService extends AbstractHidService implements IUpdateService {
	private static final Logger LOGGER = Logger.getLogger(UpdateHidService.class);

	/**
	 * Product type and firmware type are read from this object on each call, not copied into the
	 * service, so every branch follows what SystemInfo reports at that moment.
	 */
	private SystemInfo m_SystemInfo;

	/**
	 * The HID sender goes to the base class, which serves the getService lookups used throughout.
	 */
	public UpdateHidService(final IHIDSender i_HIDSender, final SystemInfo i_SystemInfo) {
		super(i_HIDSender);
		m_SystemInfo = i_SystemInfo;
	}

	public int getVersion() {
		return 0;
	}

	/**
	 * Blocks the calling thread for a fixed pause; an interrupt ends the wait early and is not
	 * rethrown.
	 */
	public void waitBeforeWriteStateData() {
		try {
			Thread.sleep(5000); // 5 seconds
		} catch (final InterruptedException ignored) {}
	}

	/**
	 * Product types below 9 report that a hard reset is needed, e.g. type 8 gives true and type 9
	 * gives false.
	 */
	@Override
	public boolean isRequiredHardReset() {
		final int architectureId = m_SystemInfo.getProductType();

		return architectureId < 9;
	}

	/**
	 * HID updates never ask for the TCP channel to be closed between regions, and the TCP hooks
	 * below do nothing: opening is a no-op and closing reports success whatever the timeout.
	 */
	@Override
	public boolean isRequiredToCloseTcpChannelForEachUpdate() {
		return false;
	}

	public void initiateUpdateTCPChannel() throws ServiceException {
	}

	public boolean closeTcpChannel(final int timeout) {
		return true;
	}

	/**
	 * Regions 0 to 2 start configuration 9 with value 0, unless the firmware type is 4, in which
	 * case nothing is sent. Region 4 starts configurations 2 and 5 in that order, and verifyUpdate
	 * later starts 3 and 6 for the same region. Any other id, 3 included, throws. A missing
	 * architecture service skips the calls without error.
	 */
	@Override
	public void startUpdate(final int i_flags, final int regionId) throws ServiceException {

		switch (regionId) {
		case 0: // Boot Loader
		case 1: // Safe Mode
		case 2: // Code Update

			final int firmwareType = m_SystemInfo.getFirmwareType();
			if (firmwareType != 4 /* dev */) {
				final IArchitectureService archService = (IArchitectureService) this
						.getService(IArchitectureService.class);
				if (archService != null) {
					// Start code update configuration (GoValue=0)
					archService.startConfiguration(9, 0);
				}
			}
			break;

		case 4: // User Cfg
			final IArchitectureService archService = (IArchitectureService) this
					.getService(IArchitectureService.class);
			if (archService != null) {
				// Start the configuration areas for the user config
				archService.startConfiguration(2, 2);
				archService.startConfiguration(5, 0);
			}
			break;

		default:
			throw new ServiceException("Invalid Region Id");
		}
	}

	/**
	 * An unknown region id falls into the empty default and returns without writing or throwing.
	 * Regions 0 to 2 go through the firmware writers, which branch further by product type.
	 * Regions 3 and 4 write the data unchanged, with invalidation and overwrite on, at the
	 * configuration start address reported by the architecture service.
	 */
	@Override
	public void writeUpdate(final byte[] i_firmware, final int i_size, final int regionId,
			final IProgressContext progress) throws ServiceException {
		switch (regionId) {
		case 0: // Bootloader
			writeBootLoaderFirmware(progress, i_firmware, i_size);
			break;

		case 1: // Safemode
			writeSafeModeFirmware(progress, i_firmware, i_size);
			break;

		case 2: // Code Update region
			writeApplicationFirmware(progress, i_firmware, i_size);
			break;

		// Unlike region 4, the embedded configuration has no event-range erase after the write.
		case 3: // Embedded Configuration
			final IProgressContext embProgress = progress.pushContext();
			final IFlashService embCfgFls = (IFlashService) this.getService(IFlashService.class);
			final IArchitectureService embCfgArch = (IArchitectureService) this
					.getService(IArchitectureService.class);
			embProgress.setLimitAsPercentage(5);

			// First invalidate flash.
			embCfgFls.invalidateFlash();

			embProgress.setLimitAsPercentage(100);

			// Write the data
			embCfgFls.writeFlash(progress, embCfgArch.getEmbeddedConfigurationStartVirtualAddress(), i_firmware, true);
			break;

		case 4:
			// User cfg block: invalidate flash, write the data, then erase the event range
			final IProgressContext invProgress = progress.pushContext();
			final IFlashService userCfgFs = (IFlashService) this.getService(IFlashService.class);
			final IArchitectureService userCfgArch = (IArchitectureService) this
					.getService(IArchitectureService.class);
			invProgress.setLimitAsPercentage(5);

			// First invalidate flash.
			userCfgFs.invalidateFlash();

			// Limits 5, 90 and 100 split this step between the invalidation, the data write and
			// the event-range erase.
			invProgress.setLimitAsPercentage(90);

			// Write the data
			userCfgFs.writeFlash(progress, userCfgArch.getUserConfigurationStartVirtualAddress(), i_firmware, true);

			invProgress.setLimitAsPercentage(100);

			// Now let's erase the event range
			final AddressRange eventRange = userCfgArch.getEventAddressRange();
			// The event range is optional; with none reported the erase is skipped. An erase
			// failure is only logged, so the region still counts as written.
			if (eventRange != null) {
				try {
					userCfgFs.eraseFlash(eventRange.getStart(), eventRange.getSize());
				} catch (final ServiceException e) {
					LOGGER.info("Error erasing event flash");
				}
			}
			break;

		default:
		}
	}

	/**
	 * This function takes a supplied flash image belonging to the bootloader and writes it
	 */
	private void writeBootLoaderFirmware(final IProgressContext progress, final byte[] i_firmware, final int i_size)
			throws ServiceException {
		final IProgressContext pb = progress.pushContext();
		// Type 2 frames the image through getValidFirmware and writes it at 0 after an EEPROM
		// write of 0 at 0. Types 3 and 7 write the raw image with interrupts off. Type 8 merges
		// retained sections from the current bootloader, then retries. Type 9 accepts only a
		// 0x1000-byte image and retries without invalidating. Every other type throws.
		final int architectureId = m_SystemInfo.getProductType();
		byte[] firmware;
		switch (architectureId) {
		case 2:
			pb.setLimitAsPercentage(10);
			firmware = getValidFirmware(i_firmware, i_size);
			pb.setLimitAsPercentage(20);

			final IEepromService eepromService = (IEepromService) this.getService(IEepromService.class);
			eepromService.verifyEepromWrite(0, 0);
			pb.setLimitAsPercentage(100);

			writeFirmwareForAddress(progress, 0, firmware, true);
			break;

		case 3:
		case 7:
			pb.setLimitAsPercentage(10);
			firmware = i_firmware;
			pb.setLimitAsPercentage(20);

			final IRamService ramService = (IRamService) this.getService(IRamService.class);
			// Interrupts go off before both the RAM write and the flash write; the finally block
			// turns them back on even when either one throws.
			ramService.setInterrupts(false);
			try {
				ramService.verifyRamWrite(0, 0);
				pb.setLimitAsPercentage(95);
				writeFirmwareForAddress(progress, 0, firmware, true);
			} finally {
				// the interrupts come back on whether the write succeeds or fails
				pb.setLimitAsPercentage(100);
				ramService.setInterrupts(true);
			}
			break;

		case 8:
			ServiceException e = null;
			pb.setLimitAsPercentage(10);

			final IRamService ramService2 = (IRamService) this.getService(IRamService.class);
			ramService2.verifyRamWrite(0, 0);

			// Carry the retained sections of the existing bootloader over into the new image.
			final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
			try {
				pb.setLimitAsPercentage(20);
				// Reads 0x100 bytes of the current bootloader, starting at flash address 0x100, to
				// serve as the source for retained sections.
				final byte[] oldBootLoader = new byte[0x00000100];
				flashService.readFlash(pb, 0x00000100, oldBootLoader);
				// newBootLoader is the caller's own array, so the merge changes i_firmware in
				// place and the merged bytes are what the retry loop writes.
				final byte[] newBootLoader = i_firmware;
				if (!updateSectionsForArchitecture8(oldBootLoader, newBootLoader)) {
					LOGGER.info("Sections did not update");
				}
			} catch (final ServiceException ex) {

			}
			pb.setLimitAsPercentage(100);

			// Retry the write up to three times
			for (int i = 0; i < 3; i++) {
				try {
					writeBootloaderFirmwareForAddress(progress, 0, i_firmware);
					e = null;
					break;
				} catch (final ServiceException ex) {
					// Only the third attempt's exception is kept; a success clears e and leaves
					// the loop. Example: attempts one and two throw, attempt three succeeds, e
					// stays null and nothing is rethrown.
					if (i == 2) {
						e = ex;
					}
					continue;
				}
			}
			if (e != null) {
				throw e;
			}
			break;

		case 9:
			pb.setLimitAsPercentage(100);
			// Any other length skips the retry block and reaches the throw below.
			if (i_firmware.length == 0x00001000) {

				// Retry the write up to three times
				int numberOfRetries = 3;
				e = null;
				for (int i = 0; i < numberOfRetries; i++) {
					try {
						// false skips invalidation, so each attempt only overwrites the image and
						// reads it back.
						writeFirmwareForAddress(progress, 0, i_firmware, false);
						e = null;
						break;
					} catch (final ServiceException ex) {
						if (i == numberOfRetries - 1) {
							e = ex;
						}
						continue;
					}
				}
				if (e != null) {
					throw e;
				}
				break;
			}
			throw new ServiceException("Cannot write bootloader firmware");
		case 10:
		case 11:
		case 12:
		case 13:
		default:
			throw new ServiceException("Cannot write application firmware");
		}
	}

	/**
	 * Update sections for arch8
	 */
	private boolean updateSectionsForArchitecture8(final byte[] i_DataOriginal, final byte[] i_DataNew) {
		// Returns true when at least one section was copied. Section n covers 32 bytes at offset
		// (n-1)*32 in the old image and at 256 + (n-1)*32 in the new one. Bit n-1 of the new
		// image's byte at 0x108 marks section n as retained.
		boolean update = false;
		/* Number of sections in the bootloader image */
		final byte BootLoaderSectionCount = 8;
		/* Number of sections whose erased bytes are filled from the existing bootloader */
		final byte BootSectionsToPreserve = 2;
		int RamAddress;
		byte SectionNum, RetainSection;

		/* Preserve the areas through RetainSection */
		for (SectionNum = 1; SectionNum <= BootSectionsToPreserve; SectionNum++) {
			// Example: section 3 gives RamAddress 64 and source address 0x140.
			RamAddress = (SectionNum - 1) * 32;
			RetainSection = retainSection(RamAddress + 0x100, SectionNum, i_DataNew);
			// Sections 1 and 2 are filled byte by byte, so any byte the new image already supplies
			// (not 0xFF) is kept.
			if (RetainSection > 0) {
				byteCopyFlash(RamAddress, 32, i_DataOriginal, 256, i_DataNew);
				update = true;
			}
		}

		for (SectionNum = BootSectionsToPreserve + 1; SectionNum <= BootLoaderSectionCount; SectionNum++) {
			RamAddress = (SectionNum - 1) * 32;
			RetainSection = retainSection(RamAddress + 0x100, SectionNum, i_DataNew);
			// Sections 3 to 8 are copied whole over the new image's bytes. The test is != 0
			// because section 8's mask 0x80 comes back as a negative byte. Example: retain byte
			// 0x84 selects sections 3 and 8; 0x84 & 0x80 = 0x80 returns -128, and old bytes
			// 224..255 replace new bytes 480..511.
			if (RetainSection != 0) {
				copyFlash(RamAddress, 32, i_DataOriginal, 256, i_DataNew);
				update = true;
			}
		}
		return update;
	}

	/* 32 bytes per section */
	private int getSectionStart(final byte Section) {
		return 0x20 * (Section - 1);
	}

	private int getSectionEnd(final byte Section) {
		return 0x20 * Section;
	}

	/**
	 * Both callers pass 256 plus the section's own start, so the range test always passes there
	 * and the result is the retain byte masked to bit Section-1. Example: Section 2 with byte 0x03
	 * gives mask 0x02 and returns 2.
	 */
	private byte retainSection(final int SourceAddress, final byte Section, final byte[] i_Data) {
		// The flags come from the new image, so it must be at least 0x109 bytes long or the index
		// is out of bounds.
		final int RetainSection = i_Data[0x108];
		final int SectionMask = (1 << Section - 1) & 0xFF;
		if (SourceAddress >= 256 + getSectionStart(Section) && SourceAddress < 256 + getSectionEnd(Section)) {
			return (byte) (RetainSection & SectionMask);
		} else {
			return 0;
		}
	}

	/**
	 * Copies Source[Address..] to Destination[Address+Offset..] for NumBytes bytes, but only into
	 * bytes that read 0xFF in Destination and only from bytes that are not 0xFF in Source; a count
	 * of 0 copies nothing.
	 */
	void byteCopyFlash(int Address, int NumBytes, final byte[] Source, final int Offset, final byte[] Destination) {

		while (0 != (NumBytes--)) {
			final byte ThisByte = Destination[Address + Offset];
			if (ThisByte == -1) {
				final byte ThisSource = Source[Address];
				if (ThisSource != -1) {
					Destination[Address + Offset] = Source[Address];
				}
			}
			Address++;
		}
	}

	/**
	 * Same ranges as byteCopyFlash, copied with no 0xFF checks.
	 */
	void copyFlash(int Address, final int NumBytes, final byte[] Source, final int Offset, final byte[] Destination) {
		System.arraycopy(Source, Address, Destination, Address + Offset, NumBytes);
	}

	private void writeSafeModeFirmware(final IProgressContext progress, final byte[] i_firmware, final int i_size)
			throws ServiceException {
		// Only product type 9 has its own safe-mode path; every other type writes through
		// writeBootLoaderFirmware, so regions 1 and 0 behave the same there.
		final int architectureId = m_SystemInfo.getProductType();
		switch (architectureId) {
		case 9: {
			// Type 9 requires a 0x10000-byte image, written at 0x00800000; any other length
			// throws.
			if (i_firmware.length == 0x00010000) {
				final IProgressContext sm = progress.pushContext();
				sm.setLimitAsPercentage(5);

				// Reset the update flag before writing the image
				byte[] value = { 0 };
				final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
				// Unlike the application path, nothing here writes the flag again after the image.
				flashService.writeFlash(progress, 0x00200000, value, false);
				sm.setLimitAsPercentage(100);

				// Retry the write up to three times
				int numberOfRetries = 3;
				ServiceException e = null;
				for (int i = 0; i < numberOfRetries; i++) {
					try {
						writeBootloaderFirmwareForAddress(sm, 0x00800000, i_firmware);
						e = null;
						break;
					} catch (final ServiceException ex) {
						if (i == numberOfRetries - 1) {
							e = ex;
						}
						continue;
					}
				}
				if (e != null) {
					throw e;
				}
				break;
			}
			throw new ServiceException("Cannot write safemode firmware");
		}

		default:
			writeBootLoaderFirmware(progress, i_firmware, i_size);
			break;
		}
	}

	private void writeApplicationFirmware(final IProgressContext progress, final byte[] i_firmware, final int i_size)
			throws ServiceException {
		final IProgressContext pb = progress.pushContext();
		pb.setLimitAsPercentage(10);
		// Every supported type frames the image with getValidFirmware first, so a wrong length
		// fails before any device write. Load addresses are 0x4000 for type 2, 0x20000 for 3 and
		// 7, 0x1D0000 for 8 and 0x810000 for 9.
		final int architectureId = m_SystemInfo.getProductType();
		byte[] firmware;
		switch (architectureId) {
		case 0:
		case 1:
			throw new ServiceException("Cannot write application firmware");

		case 2: {
			firmware = getValidFirmware(i_firmware, i_size);
			pb.setLimitAsPercentage(21);

			final IEepromService eepromService = (IEepromService) this.getService(IEepromService.class);
			eepromService.verifyEepromWrite(0, 0);
			pb.setLimitAsPercentage(99);

			writeFirmwareForAddress(pb, 0x00004000, firmware, true);

			pb.setLimitAsPercentage(100);
			// Reached only after writeFirmwareForAddress returns, i.e. after the readback matched;
			// a failed write throws before this second EEPROM write.
			eepromService.verifyEepromWrite(0, 2);
			break;
		}

		case 3:
		case 7: {
			firmware = getValidFirmware(i_firmware, i_size);
			pb.setLimitAsPercentage(21);

			final IRamService ramService = (IRamService) this.getService(IRamService.class);
			ramService.verifyRamWrite(0, 0);
			pb.setLimitAsPercentage(99);

			writeFirmwareForAddress(pb, 0x00020000, firmware, true);
			pb.setLimitAsPercentage(100);

			// As with type 2, this second RAM write is sent only after a verified write.
			ramService.verifyRamWrite(0/* sourceAddress */, 2/* index */);
			break;
		}

		case 8: {
			firmware = getValidFirmware(i_firmware, i_size);
			pb.setLimitAsPercentage(21);

			final IRamService ramService = (IRamService) this.getService(IRamService.class);
			ramService.verifyRamWrite(0, 0);
			pb.setLimitAsPercentage(99);

			writeFirmwareForAddress(pb, 0x001D0000, firmware, true);
			pb.setLimitAsPercentage(100);

			ramService.verifyRamWrite(0/* sourceAddress */, 2/* index */);
			break;
		}

		case 9: {
			firmware = getValidFirmware(i_firmware, i_size);
			pb.setLimitAsPercentage(21);

			// Reset the update flag before writing the image
			byte[] value = { 0 };
			final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
			flashService.writeFlash(progress, 0x00200000, value, false);
			pb.setLimitAsPercentage(99);

			writeFirmwareForAddress(pb, 0x00810000, firmware, true);
			pb.setLimitAsPercentage(100);

			// Set the update flag to mark the new code update
			value[0] = 2;
			// writeFirmwareForAddress throws on a mismatched readback, so the flag goes from 0 to
			// 2 only after the new image was verified.
			flashService.writeFlash(progress, 0x00200000, value, false);
			break;
		}

		case 10:
		case 11:
		case 12:
		case 13:
		default:
			throw new ServiceException("Cannot write application firmware");
		}
	}

	/**
	 * Unlike writeFirmwareForAddress, always invalidates flash and writes one unlock byte at flash
	 * address 0x106 before the image. It then reads the whole image back; a mismatch throws, which
	 * the callers' retry loops catch.
	 */
	private void writeBootloaderFirmwareForAddress(final IProgressContext progress, final int address,
			final byte[] i_firmware) throws ServiceException {
		final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
		final IProgressContext pb = progress.pushContext();
		pb.setLimitAsPercentage(5);

		// First invalidate flash.
		flashService.invalidateFlash();
		pb.setLimitAsPercentage(6);

		// Once invalidated, set the unlock boot flag.
		byte[] unlock_boot_flag = new byte[1];
		unlock_boot_flag = ByteUtil.getBytesFromInt(0x0000000000A7, 1);

		flashService.writeFlash(pb, 0x106, unlock_boot_flag, true/* overwrite */);
		pb.setLimitAsPercentage(50);

		// Write the firmware image to flash
		flashService.writeFlash(pb, address, i_firmware, true);
		pb.setLimitAsPercentage(100);

		// Read back the data and compare it with the image.
		byte[] checkedbuffer = new byte[i_firmware.length];
		flashService.readFlash(pb, address, checkedbuffer);
		if (ByteUtil.compareMemory(i_firmware, checkedbuffer) != 0) {
			throw new ServiceException("Firmware update failed");
		}
	}

	/**
	 * With invalidateFlash false, the erase step and its 5% mark are skipped; the image is still
	 * written with overwrite on and read back in full.
	 */
	private void writeFirmwareForAddress(final IProgressContext progress, final int address, byte[] i_firmware,
			final boolean invalidateFlash) throws ServiceException {
		final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
		final IProgressContext pb = progress.pushContext();
		if (invalidateFlash) {
			pb.setLimitAsPercentage(5);
			flashService.invalidateFlash();
		}
		pb.setLimitAsPercentage(50);

		flashService.writeFlash(pb, address, i_firmware, true/* overwrite */);
		byte[] checkedbuffer = new byte[i_firmware.length];

		pb.setLimitAsPercentage(100);
		flashService.readFlash(pb, address, checkedbuffer);

		if (ByteUtil.compareMemory(i_firmware, checkedbuffer) != 0) {
			throw new ServiceException("Firmware update failed");
		}
	}

	/**
	 * Accepts only the exact image length each product type expects. Any other length or type,
	 * including types 0 and 1 (which break), reaches the Invalid firmware format throw.
	 */
	private byte[] getValidFirmware(final byte[] i_firmware, final int i_size) throws ServiceException {
		byte[] MagicFirmware;

		final int architectureId = m_SystemInfo.getProductType();
		switch (architectureId) {
		case 0:
		case 1:
			break;

		case 2: {
			if (i_firmware.length == 15744) {
				// 15744 data bytes go to offsets 1..15744, with marks at 0 and 15745, for 15746
				// bytes in all.
				MagicFirmware = new byte[i_firmware.length + 2];
				// Magic start mark
				MagicFirmware[0] = 0x47;

				// Firmware data
				ByteUtil.copyMemoryPortion(MagicFirmware, 1, i_firmware, 0, i_firmware.length);

				// Magic end mark
				MagicFirmware[MagicFirmware.length - 1] = 0x4A;

				return MagicFirmware;
			}
			break;
		}

		case 3:
		case 7: {
			// The result is 65536 bytes: checksum at 0..1, identifier at 2..3, and the input's own
			// bytes from offset 4 on; the input's first four bytes are not used.
			if (i_firmware.length != 65536) {
				break;
			}
			// Bytes 0 and 1 are still zero when the checksum runs over offset 2 to the end (65534
			// bytes), so the sum covers the identifier but not its own slot.
			MagicFirmware = new byte[i_firmware.length];
			final int FirmwareLengthOffset = 2;
			final int FirmwareMagicHeader = 0x4748;

			// Copy F/W identifier
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset, ByteUtil.getBytesFromInt(
					FirmwareMagicHeader, 2), 0, 2);

			// Copy F/W
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset + 2, i_firmware, FirmwareLengthOffset + 2,
					i_firmware.length - (FirmwareLengthOffset + 2));

			// Get the checksum starting F/W identifier for the entire length of F/W
			int checksumValue = ByteUtil.calculateWordChecksum(MagicFirmware, FirmwareLengthOffset,
					MagicFirmware.length - FirmwareLengthOffset, /* Seed */17185);

			// Add Generated Checksum to the 0 offset
			ByteUtil.copyMemoryPortion(MagicFirmware, 0, ByteUtil.getBytesFromInt(checksumValue, 2), 0, 2);
			return MagicFirmware;
		}
		case 8: {
			// Identifier at 4..5 and input bytes from 6 on. The checksum covers offset 2 to the
			// end while bytes 2..3 are still zero; only then is the counter there set to 65535, so
			// the stored checksum does not include that counter.
			if (i_firmware.length != 65536) {
				break;
			}
			MagicFirmware = new byte[i_firmware.length];
			final int FirmwareLengthOffset = 4;
			final int FirmwareMagicHeader = 0x4748;

			// Copy F/W identifier
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset, ByteUtil.getBytesFromInt(
					FirmwareMagicHeader, 2), 0, 2);

			// Copy F/W
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset + 2, i_firmware, FirmwareLengthOffset + 2,
					i_firmware.length - (FirmwareLengthOffset + 2));

			// Get the checksum starting F/W identifier for the entire length of F/W
			int checksumValue = ByteUtil.calculateWordChecksum(MagicFirmware, 2 /* Counter Offset */,
					MagicFirmware.length - 2, /* Seed */17185);

			// Update a dummy counter value
			ByteUtil.copyMemoryPortion(MagicFirmware, 2 /* Counter Offset */, ByteUtil.getBytesFromInt(65535, 2), 0, 2);

			// Add Generated Checksum to the 0 offset
			ByteUtil.copyMemoryPortion(MagicFirmware, 0, ByteUtil.getBytesFromInt(checksumValue, 2), 0, 2);
			return MagicFirmware;
		}
		case 9: {
			// Same layout and step order as type 8.
			if (i_firmware.length != 65536) {
				break;
			}
			MagicFirmware = new byte[i_firmware.length];
			final int FirmwareLengthOffset = 4;
			final int FirmwareMagicHeader = 0x4748;

			// Copy F/W identifier
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset, ByteUtil.getBytesFromInt(
					FirmwareMagicHeader, 2), 0, 2);

			// Copy F/W
			ByteUtil.copyMemoryPortion(MagicFirmware, FirmwareLengthOffset + 2, i_firmware, FirmwareLengthOffset + 2,
					i_firmware.length - (FirmwareLengthOffset + 2));

			// Get the checksum starting F/W identifier for the entire length of F/W
			int checksumValue = ByteUtil.calculateWordChecksum(MagicFirmware, 2 /* Counter Offset */,
					MagicFirmware.length - 2, /* Seed */17185);

			// Update a dummy counter value
			ByteUtil.copyMemoryPortion(MagicFirmware, 2 /* Counter Offset */, ByteUtil.getBytesFromInt(65535, 2), 0, 2);

			// Add Generated Checksum to the 0 offset
			ByteUtil.copyMemoryPortion(MagicFirmware, 0, ByteUtil.getBytesFromInt(checksumValue, 2), 0, 2);
			return MagicFirmware;
		}

		// These types have no accepted format and fall through to the throw.
		case 4:
		case 5:
		case 6:

		case 10:
		case 11:
		case 12:
		case 13:
		default:
			break;
		}
		throw new ServiceException("Invalid firmware format");
	}

	/**
	 * No separate checksum is requested, though calculateUpdateChecksum still computes one when
	 * called.
	 */
	public boolean isChecksumRequired() {
		return false;
	}

	/**
	 * Word checksum over the whole array with the given seed; the result is the same for every
	 * region id.
	 */
	public int calculateUpdateChecksum(final byte[] i_firmware, final int i_seed, final int regionId)
			throws ServiceException {
		final int checksumValue = ByteUtil.calculateWordChecksum(i_firmware, i_seed/* ChecksumSeed */);
		return checksumValue;
	}

	/**
	 * Nothing to close over HID; for region 4 the closing configuration calls come at the end of
	 * verifyUpdate.
	 */
	public void finishUpdate(final boolean i_validate, final int regionId) throws ServiceException {
	}

	/**
	 * Only region 4 is read back; every other region just completes its progress and returns null.
	 * For region 4, null means every chunk matched, while a mismatch returns the offset of the
	 * failing chunk together with the bytes read there.
	 */
	public InvalidDataSection verifyUpdate(final IProgressContext progress, final byte[] i_Data, final int regionId) {
		final IProgressContext pb = progress.pushContext();
		final int Retries = 3;

		if (regionId == 4) {
			// User cfg block is processed by verification function
			final IFlashService userCfgFs = (IFlashService) this.getService(IFlashService.class);
			final IArchitectureService verifyServ = (IArchitectureService) this
					.getService(IArchitectureService.class);
			int ThisChunkLength;
			boolean ReturnValue = false;
			final int MaxChunkSize = 1024;
			byte[] ReadData = new byte[MaxChunkSize];

			// Walks the data in chunks of at most 1024 bytes. Example: 2500 bytes gives chunks at
			// 0, 1024 and 2048 of 1024, 1024 and 452 bytes, with progress limits about 0.41, 0.82
			// and 1.0. Empty data skips the loop and goes straight to closing the configuration.
			for (int i = 0; i < i_Data.length; i += ThisChunkLength) {
				ThisChunkLength = i_Data.length - i;
				if (ThisChunkLength > MaxChunkSize) {
					ThisChunkLength = MaxChunkSize;
				}

				pb.setLimitAsFraction((double) (i + ThisChunkLength) / i_Data.length);

				// A new buffer is made only when the length changes, e.g. for a shorter final
				// chunk or data under 1024 bytes, so readFlash fills exactly ThisChunkLength
				// bytes.
				if (ReadData.length != ThisChunkLength) {
					ReadData = new byte[ThisChunkLength];
				}

				final IProgressContext pc = pb.pushContext();

				// Try 3 times to read from flash, return the invalid section if not matched
				ReturnValue = false;
				// A read that throws is logged and retried, a read that differs is retried without
				// logging, and the first matching read ends the loop.
				for (int j = 0; j < Retries; j++) {
					try {
						pc.setLimitAsPercentage(0);
						pc.setLimitAsPercentage(95);
						userCfgFs.readFlash(pc,
								verifyServ.getUserConfigurationStartVirtualAddress() + i, ReadData);
						pc.setLimitAsPercentage(100);
						if (ByteUtil.compareByteArray(i_Data/* Source */, i/* SourceOffset */, ReadData/* Destination */,
								0/* DestinationOffset */, ThisChunkLength) == 0) {
							ReturnValue = true;
							break;
						}
					} catch (final ServiceException e) {
						LOGGER.info("Retry #" + Integer.toString(j) + " at " + Integer.toString(i));
					}
				}

				// ReadData holds whatever the last read left in it.
				if (!ReturnValue) {
					return new InvalidDataSection(i, ReadData);
				}
			}
			final IArchitectureService archService = (IArchitectureService) this
					.getService(IArchitectureService.class);
			// Reached only after every chunk matched; a failure starting configuration 3 or 6 is
			// logged, and the method still returns null.
			if (archService != null) {
				// Finish the user configuration
				try {
					archService.startConfiguration(3, 1);
					archService.startConfiguration(6, 0);
				} catch (final ServiceException e) {
					LOGGER.info("Start Configuration : " + e.getMessage());
				}
			}
		} else {
			pb.setLimitAsPercentage(100);
			pb.setProgressAsPercentage(100);
		}
		return null;
	}

	/**
	 * No region readback over HID; every region returns an empty array.
	 */
	@Override
	public byte[] readRegion(final IProgressContext progress, final int regionId) throws ServiceException {
		return new byte[0];
	}

	/**
	 * Program memory goes to the program service. Flash receives one byte made from value by
	 * getByteFromInt, overwritten at startAddress. EEPROM uses the EEPROM service only on product
	 * type 2 and the RAM service for every other type. Any other memory type, null included,
	 * throws, since each equals check is made on the constant.
	 */
	@Override
	public void writeSingleMemory(final IProgressContext progressContext, final int startAddress, final int value,
			final MemoryType memoryType) throws ServiceException {

		if (MemoryType.PROGRAM_MEMORY.equals(memoryType)) {
			final IProgramService progService = (IProgramService) this.getService(IProgramService.class);
			progService.verifyProgramWrite(startAddress, value);
			progressContext.setProgressAsPercentage(100);
		} else if (MemoryType.FLASH_MEMORY.equals(memoryType)) {
			final IFlashService flashService = (IFlashService) this.getService(IFlashService.class);
			byte[] earlyUpdateData = new byte[1];
			earlyUpdateData[0] = ByteUtil.getByteFromInt(value);
			flashService.overwriteFlash(progressContext, startAddress, earlyUpdateData, 0, 1);
			progressContext.setProgressAsPercentage(100);
		} else if (MemoryType.EEPROM_MEMORY.equals(memoryType)) {
			final int architectureId = m_SystemInfo.getProductType();
			switch (architectureId) {
			case 2: {
				final IEepromService eepService = (IEepromService) this.getService(IEepromService.class);
				eepService.verifyEepromWrite(startAddress, value);
				progressContext.setProgressAsPercentage(100);
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			default: {
				final IRamService ramService = (IRamService) this.getService(IRamService.class);
				ramService.verifyRamWrite(startAddress, value);
				progressContext.setProgressAsPercentage(100);
				break;
			}
			}
		} else {
			throw new ServiceException("Invalid Memory Type");
		}
	}

	/**
	 * Converts the architecture's delay from seconds to milliseconds, e.g. 15 gives 15000; without
	 * an architecture service it falls back to 20000. size does not affect the result.
	 */
	public int getRebootDelay(final int size) {
		final IArchitectureService archService = (IArchitectureService) this.getService(IArchitectureService.class);
		if (archService != null) {
			return (archService.getRebootDelaySeconds() * 1000);
		}
		return 20000;
	}

	/**
	 * Returns the architecture's time constant unchanged, or 200000 without an architecture
	 * service; size does not affect the result.
	 */
	public int getCommunicationConstant(final int size) {
		final IArchitectureService archService = (IArchitectureService) this.getService(IArchitectureService.class);
		if (archService != null) {
			return archService.getCommunicationTimeConstant();
		}
		return 200000;
	}
}
