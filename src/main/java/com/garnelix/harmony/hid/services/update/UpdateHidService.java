/*
 * Drives firmware and configuration updates for a unit over HID. The steps depend on the product
 * type and firmware type in the cached SystemInfo, and on the region id the caller passes. A
 * caller starts with startUpdate, which for firmware regions or the user configuration switches
 * the unit into an update mode through the architecture service. writeUpdate then sends each
 * region to a writer that builds or pads the image, writes it through the flash service at a
 * type-specific address, reads it back and compares. verifyUpdate re-reads the user configuration
 * and, on a match, sends the configuration commands that close the update. Region reads, single
 * memory writes and timing values come from the same product type branches or from the
 * architecture service.
 */
package com.garnelix.harmony.hid.services.update;

import com.garnelix.harmony.common.data.RegionId;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.hid.commands.CommonPacket;
import com.garnelix.harmony.hid.core.Protocol12;
import com.garnelix.harmony.hid.core.Protocol14;
import com.garnelix.harmony.hid.core.Protocol2;
import com.garnelix.harmony.hid.core.Protocol3;
import com.garnelix.harmony.hid.core.Protocol8;
import com.garnelix.harmony.hid.core.Protocol9;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.core.memory.IProgramService;
import com.garnelix.harmony.hid.core.memory.IRamService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * Every service it uses (flash, RAM, EEPROM, program, architecture) is looked up with getService
 * on each call, so no service reference is kept between calls.
 */
public class UpdateHidService extends AbstractHidService implements IUpdateService {

    private static final Logger LOGGER = Logger.getLogger(UpdateHidService.class);

    /**
     * Assigned only in the constructor. Its product type picks the branch in most methods, and its
     * firmware type decides whether startUpdate asks for an upgrade start.
     */
    private SystemInfo m_SystemInfo;

    /**
     * Initialize instance of UpdateService.
     * 
     * @param sender
     *            HID sender used to talk to the unit.
     * @param systemInfo
     *            Cached system information of unit.
     */
    public UpdateHidService(final IHIDSender sender, final SystemInfo systemInfo) {
        super(sender);
        this.m_SystemInfo = systemInfo;
    }

    public int getVersion() {
        return 0;
    }

    public void waitBeforeWriteStateData() {
        try {
            // Blocks the calling thread for 5 * 1000 = 5000 ms. An interrupt ends the wait early
            // and is swallowed, so the caller cannot tell a full wait from a shortened one.
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**********************************/
    /* IUpdateService implementations. */
    /**********************************/

    public boolean isRequiredHardReset() {
        // Product types below 9 and the types 12 and 14 need a hard reset. For example, 8 gives
        // true, while 9, 10, 11 and 13 give false.
        int architectureId = this.m_SystemInfo.getProductType();
        return architectureId < 9 || 
        	   architectureId == 12 || architectureId == 14;
    }

    public boolean isRequiredToCloseTcpChannelForEachUpdate() {
        return false;
    }

    /**
     * HID units use no TCP channel: opening one reports false, closing reports true, and no close
     * is needed after each update.
     */
    public boolean initiateUpdateTCPChannel() throws ServiceException {
        return false;
    }

    public boolean closeTcpChannel(final int arguments) {
        return true;
    }

    /**
     * Bootloader, safe-mode and application regions ask for an upgrade start, the user
     * configuration sends a pre-update and then a start-update command, regions 5, 11, embedded
     * configuration and ZWAVE_REGION need no preparation, and any other id throws.
     */
    public void startUpdate(final int arguments, final int regionId) throws ServiceException {
        switch (regionId) {
            case RegionId.BOOTLOADER_REGION:
            case RegionId.SAFEMODE_REGION:
            case RegionId.APPLICATION_REGION: {
                // A unit already running safe-mode firmware is not sent the upgrade start command;
                // the update simply goes on.
                if (this.m_SystemInfo.getFirmwareType() != SystemInfo.FIRMWARE_TYPE_SAFEMODE) {
                    IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
                    // With no architecture service registered, the request is skipped and no error
                    // is raised.
                    if (archService != null) {
                        archService.startConfiguration(CommonPacket.CONFIG_STARTUP_USBHOST_START_UPGRADE, CommonPacket.CONFIG_CURRENT);
                    }
                }

                break;
            }

            case RegionId.EMBEDDING_CONFIG_REGION:
            case 5:
            case RegionId.ZWAVE_REGION:
            case 11: {
                break;
            }

            case RegionId.USER_CONFIG_REGION: {
                IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
                if (archService != null) {
                    // The pre-update command for the embedded configuration must come before the
                    // start-update command for the current configuration. verifyUpdate later sends
                    // the matching post-update and stop-update pair.
                    archService.startConfiguration(CommonPacket.CONFIG_STARTUP_PRE_CONFIG_UPDATE, CommonPacket.CONFIG_EMBEDDED);

                    archService.startConfiguration(CommonPacket.CONFIG_STARTUP_USBHOST_START_UPDATE, CommonPacket.CONFIG_CURRENT);
                }

                break;
            }

            default:
                throw new ServiceException("HIDServiceExceptionInvalidRegionID");
        }

    }

    /**
     * Firmware regions go to the per-region writers below, and configuration regions are written
     * here directly. Unlike in startUpdate, region ids with no branch return without writing or
     * throwing.
     */
    public void writeUpdate(final byte[] firmware, final int firmwareSize, final int regionId, final IProgressContext progress)
            throws ServiceException {
        switch (regionId) {
            case RegionId.BOOTLOADER_REGION: {
                this.writeBootLoaderFirmware(progress, firmware, firmwareSize);
                break;
            }

            case RegionId.SAFEMODE_REGION: {
                this.writeSafeModeFirmware(progress, firmware, firmwareSize);
                break;
            }

            case RegionId.APPLICATION_REGION: {
                this.writeApplicationFirmware(progress, firmware, firmwareSize);
                break;
            }

            case RegionId.EMBEDDING_CONFIG_REGION: {
                IProgressContext childProgress = progress.pushContext();
                IFlashService flashService = (IFlashService) getService(IFlashService.class);
                IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);

                // The child context gets the first 5 percent for invalidation; the rest, up to
                // 100, covers the write.
                childProgress.setLimitAsPercentage(5.0);

                int architectureId = this.m_SystemInfo.getProductType();
                // Types 12 and 14 invalidate only the embedded flash; every other type invalidates
                // through invalidateFlash.
                switch (architectureId) {
                    case 12:
                    case 14:
                        flashService.invalidateEmbeddedFlash();
                        break;
                    default:
                        flashService.invalidateFlash();
                        break;
                }

                childProgress.setLimitAsPercentage(100.0);
                // The caller's bytes are written raw, with no magic or checksum added, at the
                // embedded configuration's virtual start address from the architecture service.
                flashService.writeFlash(
                        progress,
                        architectureService.getEmbeddedConfigurationStartVirtualAddress(),
                        firmware,
                        true);

                break;
            }

            case RegionId.USER_CONFIG_REGION: {
                IProgressContext childProgress = progress.pushContext();
                IFlashService flashService = (IFlashService) getService(IFlashService.class);
                IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);

                childProgress.setLimitAsPercentage(5.0);

                // Progress here is split 5 / 90 / 100: invalidation, the configuration write, then
                // the event flash erase.
                flashService.invalidateFlash();

                childProgress.setLimitAsPercentage(90.0);

                // Like the embedded configuration, the bytes are written raw, here at the user
                // configuration's virtual start address.
                flashService.writeFlash(progress, architectureService.getUserConfigurationStartVirtualAddress(), firmware, true);

                childProgress.setLimitAsPercentage(100.0);

                // An erase failure only logs a warning, so a configuration that was written is not
                // reported as failed because the event area could not be cleared.
                try {
                    // erase event flash
                    AddressRange eventRange = architectureService.getEventAddressRange();
                    // A null range or a size of 0 skips the erase entirely.
                    if (eventRange != null && eventRange.getSize() > 0) {
                        flashService.eraseFlash(eventRange.getStart(), eventRange.getSize());
                    }
                } catch (ServiceException se) {
                    LOGGER.warn("Error erasing event flash", se);
                }
                break;
            }

            // Region 5 is written only on product type 12, rejected with an error on type 14 and
            // ignored on every other type.
            case 5: {
            	int architectureId = this.m_SystemInfo.getProductType();
            	
            	switch (architectureId) {
		           case 12: 
		           {
		                IProgressContext childProgress = progress.pushContext();
		                childProgress.setLimitAsPercentage(10.0);
		                IRamService ramService = (IRamService) getService(IRamService.class);
		                // verifyRamWrite(0, 0) is sent before the image is built and before any
		                // flash write, as in the other type 12 writers in this class.
		                ramService.verifyRamWrite(0, 0);
		                childProgress.setLimitAsPercentage(100.0);
		
		                ServiceException exception = null;
		
		                // The image must pass getValidFirmware's type 12 header check and must be
		                // shorter than CODE_CPLD_SIZE; otherwise the write is refused before
		                // anything reaches flash.
		                byte[] magicFirmware = getValidFirmware(firmware, firmwareSize);
		                if (magicFirmware.length >= Protocol12.CODE_CPLD_SIZE) {
		                    throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
		                }
		                if (magicFirmware.length < Protocol12.CODE_CPLD_SIZE) {
		                    // The image goes through fillDataByBlockSize with a block size of 64
		                    // and is written at CODE_CPLD_ADDRESS with up to three attempts. A
		                    // success clears the stored error and breaks; only the third failure's
		                    // exception is rethrown.
		                    byte[] adjustedFirmware = fillDataByBlockSize(magicFirmware, 64);
		                    for (int i = 0; i < 3; i++) {
		                        try {
		                            writeBootloaderFirmwareForAddress(progress, Protocol12.CODE_CPLD_ADDRESS, adjustedFirmware);
		                            exception = null;
		                            break;
		                        }
		                        catch (ServiceException e) {
		                            if (i == (3 - 1)) {
		                                exception = e;
		                            }
		                        }
		
		                    }
		
		                    if (exception != null) {
		                        throw exception;
		                    }
		                }
		
		                break;
		            }

		            case 14: {
		           	 	String info = "HIDServiceExceptionUnsupportedRegion(5)";
	                    LOGGER.error(info);
	                    throw new ServiceException(info);
		            }
		            
		            default: {
		            	break;
	                }
            	}
            	
                break;
            }

            // Region 11 follows region 5 but targets CODE_PIC_LIBRARY_ADDRESS and is bounded by
            // CODE_PIC_LIBRARY_SIZE. Product types other than 12, including 14, return without
            // writing.
            case 11: {
            	int architectureId = this.m_SystemInfo.getProductType();
            	
            	switch (architectureId) {
		           case 12: 
		           {
		                IProgressContext childProgress = progress.pushContext();
		                childProgress.setLimitAsPercentage(10.0);
		                IRamService ramService = (IRamService) getService(IRamService.class);
		                ramService.verifyRamWrite(0, 0);
		                childProgress.setLimitAsPercentage(100.0);
		
		                ServiceException exception = null;
		
		                byte[] magicFirmware = getValidFirmware(firmware, firmwareSize);
		                if (magicFirmware.length >= Protocol12.CODE_PIC_LIBRARY_SIZE) {
		                    throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
		                }
		                if (magicFirmware.length < Protocol12.CODE_PIC_LIBRARY_SIZE) {
		                    byte[] adjustedFirmware = fillDataByBlockSize(magicFirmware, 64);
		                    for (int i = 0; i < 3; i++) {
		                        try {
		                            writeBootloaderFirmwareForAddress(progress, Protocol12.CODE_PIC_LIBRARY_ADDRESS, adjustedFirmware);
		                            exception = null;
		                            break;
		                        }
		                        catch (ServiceException e) {
		                            if (i == (3 - 1)) {
		                                exception = e;
		                            }
		                        }
		
		                    }
		
		                    if (exception != null) {
		                        throw exception;
		                    }
		                }
		
		                break;
		            }
		            
		            default: {
		            	break;
	                }
            	}
            	
                break;
            }

            default:
                break;
        }

    }

    /**
     * Writes a bootloader image with per-type rules: whether getValidFirmware wraps it, how its
     * length is checked or padded, whether flash is invalidated first, and how many attempts are
     * made. Types with no branch throw, so a bootloader write on such a unit fails rather than
     * doing nothing.
     */
    private void writeBootLoaderFirmware(IProgressContext progress, final byte[] firmware, final int firmwareSize)
            throws ServiceException {
        IProgressContext childProgress = progress.pushContext();

        int architectureId = this.m_SystemInfo.getProductType();
        switch (architectureId) {
            case 2: {
                childProgress.setLimitAsPercentage(10.0);

                byte[] magicFirmware = getValidFirmware(firmware, firmwareSize);

                childProgress.setLimitAsPercentage(20.0);

                IEepromService eepromService = (IEepromService) getService(IEepromService.class);
                // verifyEepromWrite(0, 0) is sent before the write; writeApplicationFirmware sends
                // the same call with value 2 after its write.
                eepromService.verifyEepromWrite(0, 0);

                childProgress.setLimitAsPercentage(100.0);

                this.writeFirmwareForAddress(progress, 0, magicFirmware, true);

                break;
            }

            // Types 3 and 7 write the caller's bytes unchanged, with no magic or checksum, at
            // address 0.
            case 3:
            case 7: {
                childProgress.setLimitAsPercentage(10.0);

                byte[] magicFirmware = firmware;

                childProgress.setLimitAsPercentage(20.0);
                IRamService ramService = (IRamService) getService(IRamService.class);
                // setInterrupts(false) is called outside the try, so if that call itself throws,
                // the finally block does not run and no re-enable is sent.
                ramService.setInterrupts(false);
                try {
                    ramService.verifyRamWrite(0, 0);

                    childProgress.setLimitAsPercentage(95.0);

                    this.writeFirmwareForAddress(progress, 0, magicFirmware, true);
                } finally {
                    // the interrupts come back on whether the write succeeds or fails
                    childProgress.setLimitAsPercentage(100.0);
                    ramService.setInterrupts(true);
                }
                break;
            }

            case 8: {
                childProgress.setLimitAsPercentage(10.0);

                // magicFirmware is the same array as firmware. Section bytes merged into firmware
                // by updateSectionsForArchitecture8 below are therefore part of what gets written.
                byte[] magicFirmware = firmware;
                IRamService ramService = (IRamService) getService(IRamService.class);
                ramService.verifyRamWrite(0, 0);

                IFlashService flashService = (IFlashService) getService(IFlashService.class);

                try {
                    childProgress.setLimitAsPercentage(20.0);

                    // Reads 2 * 128 = 256 bytes from flash address 256.
                    // updateSectionsForArchitecture8 treats them as eight 32-byte sections at
                    // index 0 to 255 and matches them against firmware from index 0x100 = 256
                    // onward.
                    byte[] existingData = new byte[2 * 128];
                    flashService.readFlash(childProgress, 256, existingData);
                    if (!this.updateSectionsForArchitecture8(existingData, firmware)) {
                        LOGGER.info("Sections did not update");
                    }
                }
                catch (ServiceException e) {
                    // Retaining existing sections is optional; go on with the write.
                }
                childProgress.setLimitAsPercentage(100.0);
                ServiceException exception = null;
                // Up to three attempts at address 0. A success clears any earlier error and
                // breaks; only the third failure's exception is rethrown.
                for (int i = 0; i < 3; i++) {
                    try {
                        int address = 0;
                        writeBootloaderFirmwareForAddress(progress, address, magicFirmware);
                        exception = null;
                        break;
                    }
                    catch (ServiceException e) {
                        if (i == (3 - 1)) {
                            exception = e;
                        }
                    }
                }

                if (exception != null) {
                    throw exception;
                }

                break;
            }

            case 9: {
                childProgress.setLimitAsPercentage(100.0);

                // Type 9 accepts only an image exactly CODE_BOOT_ONLY_SIZE long. It writes it raw
                // at address 0 without invalidating flash first, because the last argument to
                // writeFirmwareForAddress is false.
                if (firmware.length == Protocol9.CODE_BOOT_ONLY_SIZE) {
                    ServiceException exception = null;
                    int retry = 3;
                    for (int i = 0; i < retry; i++) {
                        try {

                            writeFirmwareForAddress(progress, 0, firmware, false);
                            exception = null;
                            break;
                        }
                        catch (ServiceException e) {
                            if (i == (retry - 1)) {
                                exception = e;
                            }
                        }
                    }

                    if (exception != null) {
                        throw exception;
                    }
                }
                else {
                    throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
                }

                break;
            }

            case 12: {
                childProgress.setLimitAsPercentage(100.0);
                // Type 12 accepts an image up to CODE_BOOTLOADER_SIZE and passes it through
                // fillDataByBlockSize with 64. It then writes it at CODE_BOOTLOADER_ADDRESS
                // without invalidating flash; a longer image throws before any write.
                if (firmware.length <= Protocol12.CODE_BOOTLOADER_SIZE) {
                    ServiceException exception = null;
                    byte[] adjustedFirmware = fillDataByBlockSize(firmware, 64);
                    int retry = 3;
                    for (int i = 0; i < retry; i++) {
                        try {
                            writeFirmwareForAddress(progress, Protocol12.CODE_BOOTLOADER_ADDRESS, adjustedFirmware, false);
                            exception = null;
                            break;
                        }
                        catch (ServiceException e) {
                            if (i == (retry - 1)) {
                                exception = e;
                            }
                        }
                    }

                    if (exception != null) {
                        throw exception;
                    }
                }
                else {
                    throw new ServiceException("HIDServiceExceptionCannotWriteBootloaderFirmware");
                }

                break;
            }

            case 14: {
                // Type 14 requires a length that is a multiple of 64: 8192 passes, while 8200 is
                // rejected with the length in the message. The image is written raw in a single
                // attempt, and a failure is logged and rethrown.
                if (firmware.length % 64 == 0) {
                    childProgress.setLimitAsPercentage(100.0);

                    // Fixed type 14 bootloader address; writeSafeModeFirmware uses 16650240, which
                    // is 4096 higher.
                    int address = 16646144;
                    try {
                        this.writeBootloaderFirmwareForAddress(progress, address, firmware);
                    }
                    catch (ServiceException e) {
                        LOGGER.error("Error on writing boot loader firmware", e);
                        throw e;
                    }
                }
                else {
                    String info = "HIDServiceExceptionBootloaderInvalidSize (" + firmware.length + ")";
                    LOGGER.error(info);
                    throw new ServiceException(info);
                }

                break;
            }

            default: {
                throw new ServiceException("HIDServiceExceptionCannotWriteApplicationFirmware");
            }
        }
    }

    /**
     * Merges sections of the flash copy into the new image in place, using the mask byte at
     * dataNew[0x108]: bit n-1 set keeps section n (32 bytes). Sections 1 and 2 are filled byte by
     * byte, only where erased; sections 3 to 8 are overwritten whole. A mask of 0x05 keeps
     * sections 1 and 3 and returns true.
     */
    private boolean updateSectionsForArchitecture8(final byte[] dataOriginal, final byte[] dataNew) {
        boolean update = false;


        // For sections 1 and 2 the mask values are 1 and 2, both positive, so the > 0 test works.
        // Address is 0 or 32 in dataOriginal, and 0x100 or 0x120 in dataNew.
        for (byte SectionNum = 1; SectionNum <= 2; SectionNum++) {
            int Address = 0 + (SectionNum - 1) * 32;
            if (retainSection(Address + 0x100, SectionNum, dataNew) > 0) {
                byteCopyFlash(Address, 32, dataOriginal, 0x100, dataNew);
                update = true;
            }
        }

        int NumSectionCopies = 8;
        // The != 0 test also catches section 8, whose mask bit 128 comes back from retainSection
        // as the byte -128.
        for (byte SectionNum = 3; SectionNum <= NumSectionCopies; SectionNum++) {
            // Address runs 64, 96, up to 224 here, so the last copy reads dataOriginal index 224
            // to 255, the end of the 256-byte read, and writes dataNew index 0x1E0 to 0x1FF.
            int Address = 0 + (SectionNum - 1) * 32;
            if (retainSection(Address + 0x100, SectionNum, dataNew) != 0) {
                copyFlash(Address, 32, dataOriginal, 0x100, dataNew);
                update = true;
            }
        }
        return update;
    }


    /**
     * Section n starts at byte 32 * (n - 1); for example, section 3 starts at 64.
     */
    private int getSectionStart(final byte Section) {
        return 32 * (Section - 1);
    }

    /**
     * Exclusive end: section 3 covers indices 64 to 95 and ends before 96.
     */
    private int getSectionEnd(final byte Section) {
        return 32 * (Section);
    }


    /**
     * Returns the section's bit from the mask byte, or 0 when SourceAddress lies outside 0x100
     * plus that section's start and end. Example: for section 3 the mask is 4, so a mask byte of
     * 0x0C returns 4 and 0x08 returns 0.
     */
    private byte retainSection(final int SourceAddress, final byte Section, final byte pData[]) {
        // The mask byte is read signed and widened, so 0x80 becomes -128. Masking with 128 still
        // leaves bit 7 set.
        int retainSection = pData[0x108];

        int sectionMask = ((1 << (Section - 1)) & 255);
        if (SourceAddress >= (0x100 + this.getSectionStart(Section))
                && (SourceAddress < (0x100 + this.getSectionEnd(Section)))) {
            return (byte) (retainSection & sectionMask);
        }
        else {
            return 0;
        }
    }

    /**
     * Walks NumBytes positions from Address. Destination[i + Offset] is replaced only when it is
     * 0xFF (read as -1) and Source[i] is not 0xFF, so bytes already set in the new image win over
     * the flash copy.
     */
    void byteCopyFlash(final int Address, int NumBytes, final byte[] Source, final int Offset, final byte[] Destination) {
        int i = Address;
        while (NumBytes != 0) {
            byte thisByte = Destination[i + Offset];

            // Only fill erased destination bytes.
            if (thisByte == -1) {
                thisByte = Source[i];
                if (thisByte != -1)
                    Destination[i + Offset] = Source[i];
            }
            i++;
            NumBytes--;
        }
    }

    /**
     * Copies NumBytes unconditionally from Source[Address] to Destination[Address + Offset],
     * replacing whatever the new image held there.
     */
    void copyFlash(final int Address, final int NumBytes, final byte[] Source, final int Offset, final byte[] Destination) {
        int StartIndex = Address;
        int DestIndex = StartIndex + Offset;

        System.arraycopy(Source, StartIndex, Destination, DestIndex, NumBytes);
    }


    /**
     * Types 9, 12 and 14 have their own safe-mode handling. Every other type falls through to
     * writeBootLoaderFirmware, so its safe-mode image follows the bootloader rules and addresses.
     */
    private void writeSafeModeFirmware(IProgressContext progress, final byte[] firmware, final int firmwareSize)
            throws ServiceException {
        byte[] magicFirmware;
        int architectureId = this.m_SystemInfo.getProductType();
        switch (architectureId) {
            case 9: {
                // Only an image of exactly CODE_SAFEMODE_SIZE is accepted, and it is written raw,
                // without getValidFirmware.
                if (firmware.length == Protocol9.CODE_SAFEMODE_SIZE) {
                    IProgressContext pushContext = progress.pushContext();
                    pushContext.setLimitAsPercentage(5.0);
                    IFlashService flashService = (IFlashService) getService(IFlashService.class);

                    // Before the image, one zero byte is written at 2097152 without invalidating
                    // flash. writeApplicationFirmware uses the same address with 0 before and 2
                    // after its write.
                    flashService.writeFlash(progress, 2097152, new byte[] { (byte) 0 }, false);

                    pushContext.setLimitAsPercentage(100.0);

                    ServiceException exception = null;
                    for (int i = 0; i < 3; i++) {
                        try {
                            int address = Protocol9.CODE_SAFEMODE_ADDRESS;
                            // Each attempt goes through writeBootloaderFirmwareForAddress, which
                            // clears the boot lock, invalidates flash, writes and reads back.
                            // There are up to three attempts, and the last error is rethrown.
                            writeBootloaderFirmwareForAddress(pushContext, address, firmware);
                            exception = null;
                            break;
                        }
                        catch (ServiceException e) {
                            if (i == (3 - 1)) {
                                exception = e;
                            }
                        }
                    }

                    if (exception != null) {
                        throw exception;
                    }
                }
                else {
                    throw new ServiceException("HIDServiceExceptionCannotWriteSafemodeFirmware");
                }
                break;
            }

            case 12: {
                IProgressContext childProgress = progress.pushContext();
                childProgress.setLimitAsPercentage(10.0);
                IRamService ramService = (IRamService) getService(IRamService.class);
                ramService.verifyRamWrite(0, 0);

                childProgress.setLimitAsPercentage(100.0);

                ServiceException exception = null;
                // The raw image, passed through fillDataByBlockSize with a block size of 64, is
                // written at CODE_SAFEMODE_ADDRESS with up to three attempts.
                magicFirmware = fillDataByBlockSize(firmware, 64);
                for (int i = 0; i < 3; i++) {
                    try {
                        int address = Protocol12.CODE_SAFEMODE_ADDRESS;
                        writeBootloaderFirmwareForAddress(progress, address, magicFirmware);
                        exception = null;
                        break;
                    }
                    catch (ServiceException e) {
                        if (i == (3 - 1)) {
                            exception = e;
                        }
                    }
                }

                if (exception != null) {
                    throw exception;
                }

                break;
            }

            case 14: {
                // Type 14 rejects any length that is not a multiple of 64 before touching the
                // unit, then makes a single attempt at 16650240.
                if (firmware.length % 64 != 0) {
                    String info = "HIDServiceExceptionInvalidSafemodeFirmwareSize (" + firmware.length + ")";
                    LOGGER.error(info);
                    throw new ServiceException(info);
                }
                magicFirmware = firmware;
                IProgressContext childProgress = progress.pushContext();
                childProgress.setLimitAsPercentage(10.0);
                IRamService ramService = (IRamService) getService(IRamService.class);
                ramService.verifyRamWrite(0, 0);

                childProgress.setLimitAsPercentage(100.0);
                int address = 16650240;
                try {
                    writeBootloaderFirmwareForAddress(progress, address, magicFirmware);
                }
                catch (ServiceException e) {
                    LOGGER.error(e);
                    throw e;
                }

                break;
            }

            default: {
                writeBootLoaderFirmware(progress, firmware, firmwareSize);
                break;
            }
        }
    }

    /**
     * Each supported type builds the image with getValidFirmware, sends value 0 before the write
     * and value 2 after it. The write goes to the type's application address with flash
     * invalidated. Type 2 sends the values to EEPROM, type 9 to flash 2097152, and types 3, 7, 8,
     * 12 and 14 to RAM. Progress steps are 10, 21, 99 and 100.
     */
    private void writeApplicationFirmware(IProgressContext progress, final byte[] firmware, final int firmwareSize)
            throws ServiceException {
        IProgressContext pushContext = progress.pushContext();
        pushContext.setLimitAsPercentage(10.0);

        byte[] magicFirmware;
        int architectureId = this.m_SystemInfo.getProductType();
        switch (architectureId) {
            case 2: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IEepromService eepromService = (IEepromService) getService(IEepromService.class);

                eepromService.verifyEepromWrite(0, 0);

                pushContext.setLimitAsPercentage(99.0);

                this.writeFirmwareForAddress(pushContext, Protocol2.CODE_UPDATE_NEW_ADDRESS, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                // Value 2 is sent only after writeFirmwareForAddress's read-back matched, since a
                // mismatch throws first.
                eepromService.verifyEepromWrite(0, 2);

                break;
            }

            case 3:
            case 7: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IRamService ramService = (IRamService) getService(IRamService.class);
                ramService.verifyRamWrite(0, 0);

                pushContext.setLimitAsPercentage(99.0);

                this.writeFirmwareForAddress(pushContext, Protocol3.CODE_NEW_ADDRESS, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                ramService.verifyRamWrite(0, 2);
                break;
            }

            case 8: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IRamService ramService = (IRamService) getService(IRamService.class);

                ramService.verifyRamWrite(0, 0);

                pushContext.setLimitAsPercentage(99.0);

                this.writeFirmwareForAddress(pushContext, Protocol8.CODE_NEW_ADDRESS, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                ramService.verifyRamWrite(0, 2);
                break;
            }

            case 9: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IFlashService flashService = (IFlashService) getService(IFlashService.class);

                // Type 9 keeps the pair in flash at 2097152, written without invalidation: 0
                // before the image, then 2 after a verified write.
                flashService.writeFlash(progress, 2097152, new byte[] { (byte) 0 }, false);

                pushContext.setLimitAsPercentage(99.0);

                this.writeFirmwareForAddress(pushContext, Protocol9.CODE_APP_FIRMWARE_ADDRESS, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                flashService.writeFlash(progress, 2097152, new byte[] { (byte) 2 }, false);

                break;
            }

            case 12: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IRamService ramService = (IRamService) getService(IRamService.class);

                ramService.verifyRamWrite(0, 0);

                pushContext.setLimitAsPercentage(99.0);

                this.writeFirmwareForAddress(pushContext, Protocol12.CODE_NORMAL_APP_ADDRESS, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                ramService.verifyRamWrite(0, 2);

                break;
            }

            case 14: {
                magicFirmware = getValidFirmware(firmware, firmwareSize);

                pushContext.setLimitAsPercentage(21.0);
                IRamService ramService = (IRamService) getService(IRamService.class);

                ramService.verifyRamWrite(0, 0);

                pushContext.setLimitAsPercentage(99.0);

                int address = Protocol14.CODE_APP_FIRMWARE_ADDRESS;
                this.writeFirmwareForAddress(pushContext, address, magicFirmware, true);

                pushContext.setLimitAsPercentage(100.0);

                ramService.verifyRamWrite(0, 2);

                break;
            }

            default: {
                // Unlisted types fail with the product type in the message; type 10, for example,
                // puts (10) at the end.
                String exception = "HIDServiceExceptionNotSupportedArchitecture (" + architectureId + ")";

                throw new ServiceException(exception);
            }
        }
    }

    /**
     * Clears the boot lock, writes the firmware at the given address and verifies it by reading it back.
     * 
     * @param progress
     * @param address
     * @param firmware
     * @throws ServiceException
     */
    private void writeBootloaderFirmwareForAddress(IProgressContext progress, final int address, final byte[] firmware)
            throws ServiceException {
        IFlashService flashService = (IFlashService) getService(IFlashService.class);

        IProgressContext pushContext = progress.pushContext();
        pushContext.setLimitAsPercentage(5.0);

        // clear lock of Bootloader before flash data
        IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);
        // The boot lock is cleared before invalidation and the write, so the flash steps below run
        // unlocked.
        architectureService.setBootLock(pushContext, false);

        pushContext.setLimitAsPercentage(6.0);

        // Flash is invalidated on every call here, unlike writeFirmwareForAddress, where
        // invalidation is optional.
        flashService.invalidateFlash();

        pushContext.setLimitAsPercentage(50.0);

        flashService.writeFlash(pushContext, address, firmware, true);

        pushContext.setLimitAsPercentage(100.0);

        // The read-back buffer is exactly the image length, so only the written span is compared.
        // Any difference throws a validation error, which the callers' retry loops count as a
        // failed attempt.
        byte[] checkFirmware = new byte[firmware.length];
        flashService.readFlash(pushContext, address, checkFirmware);

        if (ByteUtil.compareMemory(firmware, checkFirmware) != 0) {
            throw new ServiceException("HIDServiceExceptionBootloaderUpgradeFailInValidation");
        }

    }

    /**
     * Writes and verifies like writeBootloaderFirmwareForAddress but leaves the boot lock alone.
     * invalidFlash decides whether invalidateFlash runs first, using the first 5 percent of
     * progress.
     */
    private void writeFirmwareForAddress(IProgressContext progress, final int address, final byte[] magicFirmware,
            final boolean invalidFlash) throws ServiceException {
        IFlashService flashService = (IFlashService) getService(IFlashService.class);
        IProgressContext pushContext = progress.pushContext();
        if (invalidFlash) {
            pushContext.setLimitAsPercentage(5.0);

            flashService.invalidateFlash();
        }
        pushContext.setLimitAsPercentage(50.0);

        flashService.writeFlash(pushContext, address, magicFirmware, true);

        byte[] checkFirmware = new byte[magicFirmware.length];

        pushContext.setLimitAsPercentage(100.0);
        flashService.readFlash(pushContext, address, checkFirmware);

        // A mismatch anywhere in the read-back throws, so a write that reached flash but differs
        // is still reported as failed.
        if (ByteUtil.compareMemory(magicFirmware, checkFirmware) != 0) {
            throw new ServiceException("HIDServiceExceptionFirmwareUpgradeFailInValidation");
        }
    }

    /**
     * Builds the firmware image with magic number and checksum for the current architecture.
     * 
     * @param firmware
     * @param firmwareSize
     * @return
     * @throws ServiceException
     */
    private byte[] getValidFirmware(final byte[] firmware, final int firmwareSize) throws ServiceException {
        byte[] magicFirmware;
        int architectureId = this.m_SystemInfo.getProductType();
        switch (architectureId) {
            case 2: {
                // Type 2 needs exactly 15744 bytes. The result is 15746 bytes:
                // CODE_UPDATE_MAGIC_BEGIN at index 0, the image at 1 to 15744 and
                // CODE_UPDATE_MAGIC_END at 15745.
                if (firmware.length == 15744) {
                    magicFirmware = new byte[firmware.length + 2];
                    magicFirmware[0] = (byte) Protocol2.CODE_UPDATE_MAGIC_BEGIN;
                    ByteUtil.copyMemoryPortion(magicFirmware, 1, firmware, 0, firmware.length);
                    magicFirmware[magicFirmware.length - 1] = Protocol2.CODE_UPDATE_MAGIC_END;
                    return magicFirmware;
                }

                break;
            }

            case 3:
            case 7: {
                // Types 3 and 7 keep the length. Bytes 0-1 receive the checksum and bytes 2-3
                // receive CODE_MAGIC_BEGIN, replacing the image's own first four bytes.
                if (firmware.length == Protocol3.CODE_SIZE) {
                    magicFirmware = new byte[firmware.length];

                    ByteUtil.copyMemoryPortion(magicFirmware, 2, ByteUtil.getBytesFromInt(Protocol3.CODE_MAGIC_BEGIN, 2), 0, 2);
                    ByteUtil.copyMemoryPortion(magicFirmware, 4, firmware, 4, (firmware.length - 4));
                    // The checksum, seeded with 0x4321, is computed from index 2 after the magic
                    // is in place. It covers the magic and the body but not its own two bytes.
                    int checksum = ByteUtil.calculateWordChecksum(magicFirmware, 2, magicFirmware.length - 2, 0x4321);
                    ByteUtil.copyMemoryPortion(magicFirmware, 0, ByteUtil.getBytesFromInt(checksum, 2), 0, 2);

                    return magicFirmware;
                }

                break;
            }

            case 8:
            case 9: {
                // Types 8 and 9 share one layout, and both are checked against
                // Protocol8.CODE_SIZE.
                if (firmware.length == Protocol8.CODE_SIZE) {
                    magicFirmware = new byte[firmware.length];

                    ByteUtil.copyMemoryPortion(magicFirmware, 4, ByteUtil.getBytesFromInt(0x4748, 2), 0, 2);
                    ByteUtil.copyMemoryPortion(magicFirmware, 6, firmware, 6, (firmware.length - 6));
                    // At checksum time bytes 2-3 are still zero from the new array. They become
                    // 0xFFFF only afterwards, so the stored checksum was computed over zeros
                    // there.
                    int checksum = ByteUtil.calculateWordChecksum(magicFirmware, 2, magicFirmware.length - 2, 0x4321);
                    ByteUtil.copyMemoryPortion(magicFirmware, 2, ByteUtil.getBytesFromInt(0xFFFF, 2), 0, 2);
                    ByteUtil.copyMemoryPortion(magicFirmware, 0, ByteUtil.getBytesFromInt(checksum, 2), 0, 2);

                    return magicFirmware;
                }

                break;
            }

            case 12:
            case 14: {
                // Types 12 and 14 read a size from three bytes at index 4 and need length == size
                // + 8; a size of 1000 needs 1008 bytes. The length > 10 guard keeps index 4 to 6
                // and the copy from 10 inside the array. Bytes 4-7 are kept, 8-9 get 0x4748, and
                // the checksum covers index 4 onward.
                if (firmware.length > 10) {
                    int size = ByteUtil.getIntFromByteArray(firmware, 4, 3);
                    int headerSize = 8;
                    if (firmware.length == (size + headerSize)) {
                        magicFirmware = new byte[firmware.length];

                        ByteUtil.copyMemoryPortion(magicFirmware, 4, firmware, 4, 4);
                        ByteUtil.copyMemoryPortion(magicFirmware, 8, ByteUtil.getBytesFromInt(0x4748, 2), 0, 2);
                        ByteUtil.copyMemoryPortion(magicFirmware, 10, firmware, 10, (firmware.length - 10));

                        int checksum = ByteUtil.calculateWordChecksum(magicFirmware, 4, magicFirmware.length - 4, 0x4321);

                        ByteUtil.copyMemoryPortion(magicFirmware, 2, ByteUtil.getBytesFromInt(0xFFFF, 2), 0, 2);
                        ByteUtil.copyMemoryPortion(magicFirmware, 0, ByteUtil.getBytesFromInt(checksum, 2), 0, 2);

                        return magicFirmware;
                    }
                }
                break;
            }

            default:
                break;
        }

        // Reached for an unlisted product type or for any length that does not match its type's
        // rule.
        throw new ServiceException("HIDServiceExceptionInvalidFirmwareFormat");
    }

    public boolean isChecksumRequired() {
        return false;
    }

    /**
     * firmware and seed go straight to the two-argument ByteUtil checksum; regionId does not
     * change the result.
     */
    public int calculateUpdateChecksum(final byte[] firmware, final int seed, final int regionId)
            throws ServiceException {
        return ByteUtil.calculateWordChecksum(firmware, seed);
    }

    /**
     * Nothing is sent here; for the user configuration, the closing commands are sent by
     * verifyUpdate after a match.
     */
    public void finishUpdate(final boolean arguments, final int regionId) throws ServiceException {
    }

    /**
     * Returns null when the data is accepted. Only the user configuration region is read back;
     * every other region just reports full progress and returns null.
     */
    public InvalidDataSection verifyUpdate(IProgressContext progress, final byte[] data, final int regionId) {
        IProgressContext childProgress = progress.pushContext();
        if (regionId == RegionId.USER_CONFIG_REGION) {

            IFlashService flashService = (IFlashService) getService(IFlashService.class);
            IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);

            IProgressContext readProgress = childProgress.pushContext();

            // Only the first 0x100 = 256 bytes are compared: a 100-byte configuration reads 100
            // bytes, while a 4000-byte one reads 256.
            int VerifySize = 0x100;
            byte[] ReadData;
            if (data.length < VerifySize) {
                ReadData = new byte[data.length];
            }
            else {
                ReadData = new byte[VerifySize];
            }
            LOGGER.info("Verifying the first " + ReadData.length + " bytes of flash");

            InvalidDataSection invalidDataSection = this.verifyUpdateChunk(readProgress, flashService, data,
                    architectureService.getUserConfigurationStartVirtualAddress(), 0, ReadData);
            // On a mismatch, the section is returned to the caller and the closing configuration
            // commands below are not sent.
            if (invalidDataSection != null) {
                return invalidDataSection;
            }
            IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);

            if (archService != null) {
                try {
                    // Post-update for the user configuration comes first, then stop-update.
                    // Failures are only logged at info level, so they do not turn a matching
                    // read-back into an invalid result.
                    archService.startConfiguration(CommonPacket.CONFIG_STARTUP_POST_CONFIG_UPDATE, CommonPacket.CONFIG_USER);

                    archService.startConfiguration(CommonPacket.CONFIG_STARTUP_USBHOST_STOP_UPDATE, CommonPacket.CONFIG_CURRENT);

                }
                catch (ServiceException e) {
                    LOGGER.info("Start Configuration : " + e.getMessage());
                }
            }
        }
        else {
            childProgress.setLimitAsPercentage(100.0);
            childProgress.setProgressAsPercentage(100.0);
        }

        return null;
    }


    /**
     * Makes up to three passes, each reading readData.length bytes from startAddress + offset and
     * comparing them with data from offset. A read exception and a plain mismatch both move on to
     * the next pass. Returns null on the first match, otherwise an InvalidDataSection holding the
     * offset and the last pass's buffer.
     */
    private InvalidDataSection verifyUpdateChunk(IProgressContext readProgress, IFlashService flashService, final byte[] data,
            final int startAddress, final int offset, byte[] readData) {
        boolean ReturnValue = false;
        int Retry;

        for (Retry = 0; Retry < 3; Retry++) {
            try {
                readProgress.setLimitAsPercentage(0.0);
                readProgress.setLimitAsPercentage(95.0);
                flashService.readFlash(readProgress, startAddress + offset, readData);
                readProgress.setLimitAsPercentage(100.0);
                if (ByteUtil.compareByteArray(data, offset, readData, 0, readData.length) == 0) {
                    LOGGER.info("Chunk " + offset + " is valid");

                    ReturnValue = true;
                    break;
                }
            }
            catch (ServiceException e) {
                LOGGER.info("Retry #" + Integer.toString(Retry) + " at " + Integer.toString(offset));
            }
        }

        if (!ReturnValue) {

            return new InvalidDataSection(offset, readData);
        }

        return null;
    }

    /**
     * Only product type 12 with the embedded or user configuration region has an address and a
     * size; any other pair throws before reading. The embedded region reads 120 * 1024 = 122880
     * bytes and the user region reads 3840 * 1024 = 3932160 bytes, into one array.
     */
    public byte[] readRegion(IProgressContext progress, final int regionId) throws ServiceException {

        IFlashService flashService = (IFlashService) getService(IFlashService.class);
        int architectureId = this.m_SystemInfo.getProductType();
        byte[] data = new byte[this.getRegionSize(architectureId, regionId)];
        flashService.readFlash(progress, this.getRegionAddress(architectureId, regionId), data);
        return data;
    }

    /**
     * Routes one value to program, flash or EEPROM memory; any other memory type throws. For
     * EEPROM requests only product type 2 uses the EEPROM service, and every other type sends the
     * write to the RAM service. Progress is set to 100 only after the write call returns.
     */
    public void writeSingleMemory(IProgressContext progressContext, final int startAddress, final int value,
            final MemoryType memoryType) throws ServiceException {
        if (MemoryType.PROGRAM_MEMORY.equals(memoryType)) {
            IProgramService programService = (IProgramService) getService(IProgramService.class);
            programService.verifyProgramWrite(startAddress, value);
            progressContext.setProgressAsPercentage(100.0);
        }
        else if (MemoryType.FLASH_MEMORY.equals(memoryType)) {
            IFlashService flashService = (IFlashService) getService(IFlashService.class);
            byte[] data = new byte[1];
            // Flash gets one byte made from value by ByteUtil.getByteFromInt, written with
            // overwriteFlash rather than the invalidate-and-write path.
            data[0] = ByteUtil.getByteFromInt(value);
            flashService.overwriteFlash(progressContext, startAddress, data, 0, 1);
            progressContext.setProgressAsPercentage(100.0);
        }
        else if (MemoryType.EEPROM_MEMORY.equals(memoryType)) {
            int architectureId = this.m_SystemInfo.getProductType();
            switch (architectureId) {
                case 2: {
                    IEepromService eepromService = (IEepromService) getService(IEepromService.class);
                    eepromService.verifyEepromWrite(startAddress, value);
                    progressContext.setProgressAsPercentage(100.0);
                    break;
                }

                default: {
                    IRamService ramService = (IRamService) getService(IRamService.class);
                    ramService.verifyRamWrite(startAddress, value);
                    progressContext.setProgressAsPercentage(100.0);
                    break;
                }
            }
        }
        else {
            throw new ServiceException("HIDServiceExceptionInvalidMemoryType");
        }

    }

    public int getRebootDelay(final int size) {
        // Default when no architecture service is available.
        int rebootDelay = 20000;

        IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
        if (archService != null) {
            // size is ignored. The service reports seconds, which are turned into milliseconds, so
            // 30 becomes 30000.
            rebootDelay = archService.getRebootDelaySeconds() * 1000;
        }

        return rebootDelay;
    }

    public int getCommunicationConstant(final int size) {
        // Default when no architecture service is available.
        int communicationConstant = 200000;

        IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
        if (archService != null) {
            // size is ignored, and the service's value is returned with no unit conversion.
            communicationConstant = archService.getCommunicationTimeConstant();
        }

        return communicationConstant;
    }

    public void notifyUpgradeOnUnitDisconnected() {
        // do nothing
    }

    private int getRegionAddress(int architectureId, final int regionId) throws ServiceException {
        // -1 marks no match. Only type 12 with the embedded or user configuration region sets an
        // address; anything else throws with both ids in the message.
        int address = -1;
        switch (architectureId) {
            case 12: {
                switch (regionId) {
                    case RegionId.EMBEDDING_CONFIG_REGION:
                        address = Protocol12.CODE_EMBEDDED_CONFIGRATION_ADDRESS;
                        break;
                    case RegionId.USER_CONFIG_REGION:
                        address = Protocol12.CODE_USER_CONFIGURATION_ADDRESS;
                        break;
                }
            }
            break;
        }

        if (address == -1) {
            throw new ServiceException("Unable to get address for architecture " + architectureId + " and region " + regionId);
        }

        return address;
    }

    private int getRegionSize(int architectureId, final int regionId) throws ServiceException {
        // Sizes in bytes for the same pairs as getRegionAddress. The two methods must cover the
        // same pairs, or readRegion would fail on one after the other succeeded.
        int size = -1;
        switch (architectureId) {
            case 12: {
                switch (regionId) {
                    case RegionId.EMBEDDING_CONFIG_REGION:
                        size = (120 * 1024);
                        break;
                    case RegionId.USER_CONFIG_REGION:
                        size = (3840 * 1024);
                        break;
                }
            }
            break;
        }

        if (size == -1) {
            throw new ServiceException("Unable to get size for architecture " + architectureId + " and region " + regionId);
        }

        return size;
    }

    public String readRFConfigurationData(final Unit item) throws ServiceException {
        // Returns METHOD_NOT_IMPLEMENTED instead of reading any RF data from the unit.
        return METHOD_NOT_IMPLEMENTED;
    }

    public void finalizeUpdateOperation(final Unit item) throws ServiceException {
        // do nothing. no extra actions required for other units
    }
}
