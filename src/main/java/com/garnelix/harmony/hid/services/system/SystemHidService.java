/*
 * Answers system-level queries for a device reached over HID, either by sending command packets
 * through the inherited sendHIDData and getHIDData calls or by reading and writing EEPROM or flash
 * through services obtained with getService. getSystemInfo is the hub. It queries the version
 * packet and caches both the raw VersionData and its SystemInfo conversion, and the region, GUID,
 * license, hardware-feature and manufacturing-ID methods read the region versions or the product
 * type from that cache. GUID, license and manufacturing-ID work switches on the product type,
 * choosing fixed EEPROM offsets or fixed flash addresses. Unlisted types raise an exception
 * everywhere except eraseLicense. Several interface members return fixed values without contacting
 * the device.
 */
package com.garnelix.harmony.hid.services.system;

import com.garnelix.harmony.common.data.RegionId;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.GetVersionCommand;
import com.garnelix.harmony.hid.commands.HardwareFeatureData;
import com.garnelix.harmony.hid.commands.ReadHardwareFeatureCommand;
import com.garnelix.harmony.hid.commands.VersionData;
import com.garnelix.harmony.hid.core.Protocol12;
import com.garnelix.harmony.hid.core.Protocol8;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * Implementation of the {@link ISystemService}.
 */
public class SystemHidService extends AbstractHidService implements ISystemService {

    /** Logger definition. */
    private static final Logger LOGGER = Logger.getLogger(SystemHidService.class);

    /** Version information object.*/
    private VersionData m_VersionData;

    /** System information in an architecture agnostic format. */
    private SystemInfo m_SystemInfo;

    /** Constructor. */
    public SystemHidService(final IHIDSender i_HIDSender) {
        super(i_HIDSender);
    }


    /**
     * Always reports 0 without contacting the device.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * After the first success the result comes from the cache. A failed query caches nothing, so a
     * later call queries the device again.
     */
    @Override
    public SystemInfo getSystemInfo() throws ServiceException {
        // Cache the info.
        if (m_SystemInfo != null) {
            // m_SystemInfo and m_VersionData are assigned together below, so a non-null cache here
            // also means m_VersionData is available to the region methods.
            return m_SystemInfo;
        }

        LOGGER.debug("Sending getSystemInfo command");

        // Retry for the version information from the sending device.
        final int RETRY = 3;
        // Each of the three rounds sends a fresh GetVersionCommand and reads one reply. An invalid
        // reply falls through to the next round rather than failing at once.
        for (int i = 0; i < RETRY; i++) {

            // Send the request for the system information.
            GetVersionCommand command = new GetVersionCommand();
            sendHIDData(command.getRawBytes());

            // Wait for the response.
            byte[] data = getHIDData( 2000 );

            // VersionData decides validity from the raw reply, and only a valid parse updates
            // either cache field.
            VersionData returnValue = new VersionData(data);
            if (returnValue.isValid()) {
                // Keeping the raw VersionData lets getRegionIds and getRegionVersion read the
                // per-region version fields and their set flags directly.
                m_VersionData = returnValue;

                // Convert from the version object to the SystemInfo object.
                m_SystemInfo = returnValue.convertToSystemInfo();

                // The guard skips building the multi-line string, and the SystemInfo string
                // conversion it triggers, when debug logging is off.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("System Info : \n" + m_SystemInfo);
                }
                return m_SystemInfo;
            }

            // Try again...
            LOGGER.debug("Retry for SystemInfo...");
        }

        // Reached only when all three replies were invalid. Nothing is cached, so the next call
        // starts the retries from scratch.
        throw new ServiceException(1, 16, 5, 3, false);
    }

    /**
     * Lists the region ids this device can report, based on which optional version fields the
     * cached VersionData carries. When m_VersionData is missing, getSystemInfo is called for its
     * side effect of filling it. That call throws if the device never answers validly, so the
     * dereferences below do not see null.
     */
    public byte[] getRegionIds(final byte i_RegionType) throws ServiceException {

        // Just making sure.
        if (m_VersionData == null) {

            // Sending this command ensures we have the version information, which is needed later.
            getSystemInfo();
        }

        // Without a bootloader version no regions are reported.
        if (!m_VersionData.isBootloaderVersionSet()) {
            // A reply without a bootloader version yields an empty array rather than an exception.
            // In that state getRegionVersion throws for every region.
            return new byte[0];
        }

        // ZWAVE_REGION is listed only when isZWaveVersionSet is true, giving six ids instead of
        // five. The other ids are listed whether or not their own version fields are set, so
        // getRegionVersion can still throw for one of them.
        if (m_VersionData.isZWaveVersionSet()) {

            // Returning different values given the feature of the sending device.
            return new byte[] {
                    RegionId.BOOTLOADER_REGION,
                    RegionId.SAFEMODE_REGION,
                    RegionId.APPLICATION_REGION,
                    5,
                    RegionId.ZWAVE_REGION,
                    11
                };

        } else {

            // Returning different values given the feature of the sending device.
            return new byte[] {
                    RegionId.BOOTLOADER_REGION,
                    RegionId.SAFEMODE_REGION,
                    RegionId.APPLICATION_REGION,
                    5,
                    11
                };
        }

    }

    /**
     * Maps a region id to one version field of the cached VersionData and formats it as
     * major.minor. The sentinel -1 stays in place when the bootloader version is absent, the id is
     * unknown, or the chosen field was not sent, and each of those cases ends in a
     * ServiceException.
     */
    @Override
    public String getRegionVersion(final byte i_RegionType) throws ServiceException {

        int version = -1;

        // Just making sure.
        if (m_VersionData == null) {
            // Sending this command ensures we have the version information, which is needed here.
            getSystemInfo();
        }

        // Region versions are only looked up when the bootloader version was sent.
        if (m_VersionData.isBootloaderVersionSet()) {

            // The region type tells us where to look for the information.
            switch (i_RegionType) {
            case RegionId.BOOTLOADER_REGION:
                // Bootloader Version.
                if (m_VersionData.isBootloaderVersionSet()) {
                    version = m_VersionData.getBootloaderVersion();
                }
                break;

            // The dedicated safe-mode field is used first. Failing that, the generic firmware
            // version is used only when the reported firmware type is FIRMWARE_TYPE_SAFEMODE.
            case RegionId.SAFEMODE_REGION:

                // Safe mode version.
                if (m_VersionData.isSafeModeVersionSet()) {
                    version = m_VersionData.getSafeModeVersion();

                    // Otherwise firmware type 4 carries the version in the Firmware part.
                } else if (m_VersionData.getFirmwareType() == SystemInfo.FIRMWARE_TYPE_SAFEMODE) {
                    version = m_VersionData.getFirmwareVersion();
                }
                break;

            // Same fallback pattern as safe mode: the generic firmware version counts as the
            // application version only for the application or test firmware types.
            case RegionId.APPLICATION_REGION:
                // Normal Mode version, return it.
                if (m_VersionData.isNormalModeVersionSet()) {
                    version = m_VersionData.getNormalModeVersion();

                    // Otherwise firmware types 0 and 1 carry the version in the Firmware part.
                } else if ((m_VersionData.getFirmwareType() == SystemInfo.FIRMWARE_TYPE_APPLICATION) || (m_VersionData.getFirmwareType() == SystemInfo.FIRMWARE_TYPE_TEST)) {
                    version = m_VersionData.getFirmwareVersion();

                }
                break;

            // Region 5 is answered from the CPLD version field, and region 11 below from the PIC
            // library field.
            case 5:
                if (m_VersionData.isCPLDVersionSet()) {

                    // CPLD version
                    version = m_VersionData.getCPLDVersion();
                }
                break;

            case RegionId.ZWAVE_REGION:
                // Z-Wave Version.
                if (m_VersionData.isZWaveVersionSet()) {
                    version = m_VersionData.getZwaveVersion();
                }
                break;

            case 11:
                // PIC Library version.
                if (m_VersionData.isPICLibraryVersionSet()) {
                    version = m_VersionData.getPICLibraryVersion();
                }
                break;

            default:
                // This region does not exist.
                break;
            }
        }

        // -1 indicates that something was wrong.
        if (version != -1) {
            return getFriendlyRegionVersion(version);
        }

        throw new ServiceException("Region version not found in response.");
    }

    /**
     * Reports no interfaces without querying the device, and isInterfaceSupported below is
     * likewise fixed at false.
     */
    @Override
    public byte[] getInterfaceList() throws ServiceException {
        return new byte[0];
    }

    @Override
    public boolean isInterfaceSupported(final int i_InterfaceId) throws ServiceException {
        return false;
    }

    /**
     * Reads the 48-byte GUID from the storage location fixed for the cached product type. A fresh
     * ProgressContext is created here instead of using one from the caller, so progress is tracked
     * on a local context.
     */
    @Override
    public GUID getGUID() throws ServiceException {
        IProgressContext pc = new ProgressContext();
        final IProgressContext progressContext = pc.pushContext();

        // May trigger the version query if nothing is cached yet, and that query's
        // ServiceException propagates from here.
        int architectureId = getSystemInfo().getProductType();

        switch (architectureId) {

        // Product type 2 keeps the GUID in EEPROM as three 16-entry chunks at offsets 16, 32 and
        // 48, 48 entries in all. The reads get progress ceilings of 33, 67 and 100 percent.
        case 2:

            // Get the IEEPROM interface.
            final IEepromService eeprom = (IEepromService)getService(IEepromService.class);

            // Split up the reading for a better progress bar.
            progressContext.setLimitAsPercentage(33);
            int[] data1 = eeprom.eepromMultiRead( progressContext, 16, 16 );

            progressContext.setLimitAsPercentage(67);
            int[] data2 = eeprom.eepromMultiRead( progressContext, 32, 16 );

            progressContext.setLimitAsPercentage(100);
            int[] data3 = eeprom.eepromMultiRead( progressContext, 48, 16 );

            // The three chunks are passed in ascending address order.
            return GUID.createGUID( data1, data2, data3 );

        // Product types 3, 7 and 8 share one layout: 48 bytes at flash address 0x110. For types 7
        // and 8, eraseLicense blanks this same range.
        case 3:
        case 7:
        case 8:

            // The GUID is 48 bytes long.
            final int GUID_ADDRESS_HEX = (int) 0x110;
            final int GUID_ADDRESS_BYTES_LENGTH = 48;
            final int GUID_ADDRESS = GUID_ADDRESS_HEX;

            // Get the flash interface.
            final IFlashService flashService = (IFlashService)getService(IFlashService.class);

            final byte[] flashGuidData = new byte[GUID_ADDRESS_BYTES_LENGTH];
            // The preallocated array receives the bytes read, so its length sets how much is read.
            flashService.readFlash(progressContext, GUID_ADDRESS, flashGuidData);

            // Built with the same true flag that setGUID passes to getBytes when writing.
            return new GUID(flashGuidData, true);

        // Product type 9 reads its 48 bytes at 0x200010, the address setGUID writes for this type.
        case 9:

            final int GUID_ADDRESS_ZDI_BYTES_LENGTH = 48;
            final int GUID_ADDRESS_ZDI = 0x200010;

            // Get the flash interface.
            final IFlashService flashServiceZdi = (IFlashService)getService(IFlashService.class);

            final byte[] flashGuidDataZdi = new byte[GUID_ADDRESS_ZDI_BYTES_LENGTH];
            flashServiceZdi.readFlash(progressContext, GUID_ADDRESS_ZDI, flashGuidDataZdi);

            return new GUID(flashGuidDataZdi, true);

        // Product types 12 and 14 both read 48 bytes at 0xFFF400. For type 12, setGUID passes the
        // bytes through fillDataByBlockSize with a block size of 64, and only the first 48 bytes
        // are read back here.
        case 12:
            final int GUID_ADDRESS_TB = 0xFFF400;
            final int GUID_ADDRESS_TB_BYTES_LENGTH = 48;

            final IFlashService flashServiceTb = (IFlashService) getService(IFlashService.class);
            final byte[] flashGuidDataTb = new byte[GUID_ADDRESS_TB_BYTES_LENGTH];
            flashServiceTb.readFlash(progressContext, GUID_ADDRESS_TB, flashGuidDataTb);

            return new GUID(flashGuidDataTb, true); 

        case 14:

            final int GUID_ADDRESS_TM = 0xFFF400;
            final int GUID_ADDRESS_TM_BYTES_LENGTH = 48;

            // Get the flash interface.
            final IFlashService flashServiceTm = (IFlashService)getService(IFlashService.class);

            final byte[] flashGuidDataTm = new byte[GUID_ADDRESS_TM_BYTES_LENGTH];
            flashServiceTm.readFlash(progressContext, GUID_ADDRESS_TM, flashGuidDataTm);

            return new GUID(flashGuidDataTm, true); 

        // Any other product type has no GUID location here and fails.
        default:
            throw new ServiceException("HIDServiceExceptionGetGUIDFailed");

        }
    }

    /**
     * Writes a GUID to the product type's storage location. Types 3, 7, 8, 12 and 14 first read
     * the current contents and refuse to write unless every byte is 0xFF, so an existing GUID must
     * be erased first, for example by eraseLicense on the types it covers. Types 2 and 9 write
     * without that check.
     */
    @Override
    public void setGUID(final GUID data) throws ServiceException {
        IProgressContext pc = new ProgressContext();
        final IProgressContext progressContext = pc.pushContext();

        int architectureId = getSystemInfo().getProductType();

        switch (architectureId) {

        case 2:

            // Now write the GUID in thirds to help with progress display.
            int[] data1 = new int[16];
            int[] data2 = new int[16];
            int[] data3 = new int[16];
            // toIntegers splits the GUID into the three 16-entry arrays that match the EEPROM
            // chunks getGUID reads back.
            data.toIntegers(data1, data2, data3);

            // Get the IEEPROM interface.
            final IEepromService eeprom = (IEepromService)getService(IEepromService.class);

            progressContext.setLimitAsPercentage(33);
            // Each chunk is written and verified at the same offsets 16, 32 and 48 that getGUID
            // uses, with progress ceilings of 33, 67 and 100 percent.
            eeprom.verifyEepromMultiWrite( progressContext, 16, data1 );
            progressContext.setLimitAsPercentage(67);
            eeprom.verifyEepromMultiWrite( progressContext, 32, data2 );
            progressContext.setLimitAsPercentage(100);
            eeprom.verifyEepromMultiWrite( progressContext, 48, data3 );

            break;

        case 3:
        case 7:
        case 8:

            // The GUID is 48 bytes long.
            final int GUID_ADDRESS_HEX = (int) 0x110;
            final int GUID_ADDRESS_BYTES_LENGTH = 48;
            final int GUID_ADDRESS = GUID_ADDRESS_HEX;

            // Get the flash and architecture interfaces.
            final IFlashService flashService = (IFlashService)getService(IFlashService.class);
            final IArchitectureService architectureService = (IArchitectureService)getService(IArchitectureService.class);

            // Reading the existing GUID counts as the first half of progress, and the unlock,
            // write and relock as the second half.
            progressContext.setLimitAsPercentage(50);

            // Do not write the GUID if we already have one.
            final byte[] writeData = new byte[GUID_ADDRESS_BYTES_LENGTH];
            flashService.readFlash(progressContext, GUID_ADDRESS, writeData);

            // 50% complete reading the current GUID.
            progressContext.setLimitAsPercentage(100);

            // Blank means every byte reads 0xFF. Any other byte aborts the write before the flash
            // is unlocked, so a refused write leaves the boot lock untouched.
            if (!isBlankGUID(writeData)) {
                final String sMessage = "HIDServiceExceptionSerialMustBeBlank";
                LOGGER.error(sMessage);
                throw new ServiceException(sMessage);
            }

            final byte[] guidData = data.getBytes(true);

            // The boot lock is released before overwriteFlash. A false return here means nothing
            // has been written yet.
            if (!architectureService.setBootLock(progressContext, false)) {
                final String sMessage = "HIDServiceExceptionCannotUnlockFlash";
                LOGGER.error(sMessage);
                throw new ServiceException(sMessage);
            }

            // On a failed overwrite the boot lock is restored before throwing, so the error path
            // does not leave it released. The result of that relock is not checked.
            if (!flashService.overwriteFlash(progressContext, GUID_ADDRESS, guidData, 0, guidData.length)) {
                final String sMessage = "HIDServiceExceptionCannotWriteSerial";
                LOGGER.error(sMessage);
                architectureService.setBootLock(progressContext, true);
                throw new ServiceException(sMessage);
            }

            // A failure here means the GUID is already written but the flash could not be
            // relocked.
            if (!architectureService.setBootLock(progressContext, true)) {
                final String sMessage = "HIDServiceExceptionCannotLockFlash";
                LOGGER.error(sMessage);
                throw new ServiceException(sMessage);
            }

            break;

        // Product type 9 writes straight to 0x200010 with no blank check and no boot-lock
        // handling.
        case 9:

            final int GUID_ADDRESS_9 = 0x200010;

            // Get the flash interface.
            final IFlashService flashService9 = (IFlashService)getService(IFlashService.class);

            // Write the GUID without a prior blank check.
            flashService9.writeFlash(progressContext, GUID_ADDRESS_9, data.getBytes(true), false);
            break;

        // Product type 12 uses the same blank check as types 3, 7 and 8 but no boot lock. It
        // passes the GUID bytes through fillDataByBlockSize with a block size of 64 before calling
        // writeFlash.
        case 12:
            final int GUID_ADDRESS_TOUCHBASE = 0xFFF400;
            final int GUID_BYTES_TOUCHBASE_LENGHT = 48;
            final IFlashService flashServiceTouchbase = (IFlashService)getService(IFlashService.class);

            progressContext.setLimitAsPercentage(50);

            // Do not write the GUID if we already have one.
            final byte[] writeDataTouchbase = new byte[GUID_BYTES_TOUCHBASE_LENGHT];
            flashServiceTouchbase.readFlash(progressContext, GUID_ADDRESS_TOUCHBASE, writeDataTouchbase);

            // 50% complete reading the current GUID.
            progressContext.setLimitAsPercentage(100);

            if (!isBlankGUID(writeDataTouchbase)) {
                final String sMessage = "HIDServiceExceptionSerialMustBeBlank";
                LOGGER.error(sMessage);
                throw new ServiceException(sMessage);
            }

            final byte[] guidDataTouchbase = fillDataByBlockSize(data.getBytes(true), 64);
            flashServiceTouchbase.writeFlash(progressContext, GUID_ADDRESS_TOUCHBASE, guidDataTouchbase, false);
            break;

        // Product type 14 repeats the type 12 sequence with a block size of 48 and a plain-text
        // error message.
        case 14:

            final int GUID_ADDRESS_14 = 0xFFF400;
            final int GUID_ADDRESS_14_BYTES_LENGTH = 48;

            // Get the flash interface.
            final IFlashService flashService14 = (IFlashService)getService(IFlashService.class);

            progressContext.setLimitAsPercentage(50);

            // Do not write the GUID if we already have one.
            final byte[] writeData14 = new byte[GUID_ADDRESS_14_BYTES_LENGTH];
            flashService14.readFlash(progressContext, GUID_ADDRESS_14, writeData14);

            // 50% complete reading the current GUID.
            progressContext.setLimitAsPercentage(100);

            if (!isBlankGUID(writeData14)) {
                final String sMessage = "GUID field must be blank in order to write a new GUID";
                LOGGER.error(sMessage);
                throw new ServiceException(sMessage);
            }

            // Write the GUID, padded to the block size.
            byte[] paddedGuidData = fillDataByBlockSize(data.getBytes(true), 48);
            flashService14.writeFlash(progressContext, GUID_ADDRESS_14, paddedGuidData, false);
            break;

        default:
            throw new ServiceException("HIDServiceExceptionGetGUIDFailed");
        }
    }

    /**
     * @param guid Byte array containing the GUID.
     * @return TRUE if the GUID bytes are all blanks.
     */
    private boolean isBlankGUID(final byte[] guid) {
        // Returns false at the first byte that is not 0xFF. An empty array has no such byte and
        // counts as blank.
        boolean state = true;
        for (int i = 0; i < guid.length; i++) {
            if (guid[i] != (byte) 0xFF) {
                state = false;
                break;
            }
        }
        return state;
    }

    /**
     * Converts the bytes version number into a format for presentation to the user.
     * @param version The unformatted value that came from the sending device.
     * @return The string representation of the version number. e.g. "1.2"
     */
    private String getFriendlyRegionVersion(final int version) {
        // Only the low byte is used: the high nibble is the major number and the low nibble the
        // minor, each printed in decimal. For example 0x12 gives "1.2" and 0x3A gives "3.10". Bits
        // above the low byte are dropped, so 0x123 gives "2.3".
        return ((version & 0xF0) >> 4) + "." + (version & 0x0F);
    }

    /**
     * Unit name and location are not kept here: the getters return empty strings and the setters
     * discard their argument.
     */
    @Override
    public String getUnitName() throws ServiceException {
        return "";
    }

    @Override
    public void setUnitName(final String name) throws ServiceException {
    }

    @Override
    public String getLocation() throws ServiceException {
        return "";
    }

    @Override
    public void setLocation(final String name) throws ServiceException {
    }

    /**
     * Supported only for product type 12, where bit 0 of hardware feature 0 is the flag. A feature
     * value of 3 gives true and 2 gives false. Other types throw.
     */
    @Override
    public boolean isHardwareFlagSet() throws ServiceException {

        int productID = getSystemInfo().getProductType();
        switch (productID) {

        case 12:

            // Bit 0 of hardware feature 0.
            return ((getHardwareFeature(0) & 0x01) > 0);

        default:
            throw new ServiceException("Function not available for this model.");
        }

    }

    /**
     * Product type 12 only, returning the raw value of hardware feature 1 as the device sends it.
     */
    @Override
    public int getBatteryLevel() throws ServiceException {

        int productID = getSystemInfo().getProductType();
        switch (productID) {

        case 12:

            // Hardware feature 1.
            return getHardwareFeature(1);

        default:
            throw new ServiceException("Function not available for this model.");
        }
    }

    /**
     * Sends one ReadHardwareFeatureCommand for the given feature index and parses one reply.
     * Unlike getSystemInfo there is no retry, and getHIDData is called without an explicit wait
     * argument. An invalid reply throws at once.
     */
    private int getHardwareFeature( final int feature ) throws ServiceException {

        // Send the request for the hardware feature.
        ReadHardwareFeatureCommand command = new ReadHardwareFeatureCommand(feature);
        sendHIDData(command.getRawBytes());

        // Wait for the response.
        byte[] data = getHIDData();

        HardwareFeatureData returnValue = new HardwareFeatureData(data);
        if (returnValue.isValid()) {
            return returnValue.getValue();
        }

        throw new ServiceException("Invalid return value from device.");
    }

    /**
     * Blanks the license area in flash by writing 0xFF bytes for product types 7, 8, 12 and 14.
     * Every other type returns true without touching the device, and the method returns true on
     * every path that does not throw.
     */
    @Override
    public boolean eraseLicense(final ProgressContext content) throws ServiceException {
        // Unlike the GUID methods, progress here is nested under the caller's context.
        final IProgressContext progressContext = content.pushContext();
        final int architectureId = getSystemInfo().getProductType();
        switch (architectureId) {
        case 7:
        case 8:
            final IFlashService flashService = (IFlashService) getService(IFlashService.class);
            progressContext.setLimitAsPercentage(33);
            // Reads the 64 KiB block starting at address 0 so it can be written back whole with
            // only the license bytes changed.
            final byte[] bootloDataBuf = new byte[65536];  // Reads entire flash block.
            flashService.readFlash(progressContext, 0x00, bootloDataBuf);

            // Unlock the bootloader.
            progressContext.setLimitAsPercentage(40);
            final byte[] data = Protocol8.BOOTLOADER_UNLOCK_DATA;
            // The Protocol8 unlock data goes to its fixed address before the block is written
            // back, so the unlock always comes before the rewrite.
            flashService.writeFlash(progressContext, Protocol8.BOOTLOADER_UNLOCK_ADDRESS, data, false);

            // Erase the license
            // - 3 contiguous 16 byte blocks are part of the license, it can be removed in a single write.
            progressContext.setLimitAsPercentage(100);
            // Offsets 0x110 through 0x13F are 48 bytes, the same range where getGUID and setGUID
            // keep the GUID for these types. Erasing the license therefore also blanks the GUID
            // and lets a later setGUID pass its blank check.
            for (int nlic = 0x110; nlic < 0x140; nlic++){
                bootloDataBuf[nlic] = (byte)0xFF;  // Writes 0xFF to license
            }
            // Write the entire bootloader block back, with erased license area
            flashService.writeFlash(progressContext, 0, bootloDataBuf, true);

            break;

        // Product type 12 reads 1024 bytes at 0xFFF400, sets the first 64 to 0xFF and writes all
        // 1024 back, so the bytes after the license area are rewritten with the values just read.
        case 12:
            final IFlashService flashService2 = (IFlashService) getService(IFlashService.class);
            progressContext.setLimitAsPercentage(50);
            final byte[] guidDataBuf9E = new byte[1024];
            flashService2.readFlash(progressContext, 0xFFF400, guidDataBuf9E);

            // Now write 0xFF to the first 64 bytes.
            progressContext.setLimitAsPercentage(100);
            for (int ii = 0; ii < 64; ii++){
                guidDataBuf9E[ii] = (byte)0xFF;
            }
            flashService2.writeFlash(progressContext, 0xFFF400, guidDataBuf9E, true);
            break;
            
        // Product type 14 writes a 64-byte run of 0xFF at 0xFFF400 without first reading the
        // surrounding flash.
        case 14:
            final IFlashService flashService3 = (IFlashService) getService(IFlashService.class);
            progressContext.setLimitAsPercentage(100);
            int LICENSE_ADDRESS = 0xFFF400;
            int LICENSE_LENGTH = 0x40; 

            byte[] licenseDataBuf = new byte[LICENSE_LENGTH];
            for (int ii = 0; ii < LICENSE_LENGTH; ii++){
                licenseDataBuf[ii] = (byte)0xFF;
            }
            flashService3.writeFlash(progressContext, LICENSE_ADDRESS, licenseDataBuf, true);

            break;

        default:
            // Unsupported product types report success without any flash access.
            return true;
        }

        return true;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean beforeWriteLicense() throws ServiceException {

        return false;
    }

    /**
     * Reads the manufacturing ID block from flash for product types 12 and 14 and returns its
     * payload as a hex string. The first two bytes hold the payload length, low byte first, and
     * the payload starts at offset 2. Other product types throw UnsupportedOperationException.
     */
    @Override
    public String getManufactoringIdString() throws ServiceException {
        String manufactoringIdString = null;
        final int architectureId = getSystemInfo().getProductType();

        // Looked up before the product-type switch, so the service is fetched even when the type
        // turns out to be unsupported.
        final IFlashService flashService = (IFlashService) getService(IFlashService.class);

        switch (architectureId) {
        case 12:
            {
                final byte[] manfidDataBuf = new byte[Protocol12.CODE_MANUFACTURING_PID_SIZE];
                // Read manufacturing Id block at Flash 0xFFF640.
                flashService.readFlash(new ProgressContext(), Protocol12.CODE_MANUFACTURING_PID_ADDRESS, manfidDataBuf);

                if ((manfidDataBuf == null) || (manfidDataBuf.length != Protocol12.CODE_MANUFACTURING_PID_SIZE)) {
                    throw new ServiceException("Failed to read ManufactoringId: data size error.");
                }

                // The length is little-endian: bytes 0x10 and 0x00 give 16, so the 16 bytes
                // starting at offset 2 are converted.
                int manfidStrlen = manfidDataBuf[0] + (manfidDataBuf[1] << 8);

                // Accepted lengths are 1 to 62. Zero, a negative sum or anything larger throws
                // rather than returning an empty or overlong string.
                if ( ( manfidStrlen > 0 ) && ( manfidStrlen <= 62 ) ) {
                    manufactoringIdString = ByteUtil.getHexStringFromByteArray(manfidDataBuf, 2, manfidStrlen);
                } else {
                    throw new ServiceException("Failed to read ManufactoringId: invalid length.");
                }
                break;
            }
        case 14:
            {
                // Product type 14 uses a literal 64-byte size and the address 0xFFF640 instead of
                // the Protocol12 constants.
                final byte[] manfidDataBuf = new byte[64];
                int MANUFACTURING_ID_OFFSET = 0xFFF640;
                flashService.readFlash(new ProgressContext(), MANUFACTURING_ID_OFFSET, manfidDataBuf);

                if ((manfidDataBuf == null) || (manfidDataBuf.length != 64)) {
                    throw new ServiceException("Failed to read ManufactoringId: data size error.");
                }

                int manfidStrlen = manfidDataBuf[0] + (manfidDataBuf[1] << 8);
                // In this 64-byte block, 62 is the most that fits after the 2-byte length header.
                if ( ( manfidStrlen > 0 ) && ( manfidStrlen <= 62 ) ) {
                    manufactoringIdString = ByteUtil.getHexStringFromByteArray(manfidDataBuf, 2, manfidStrlen);
                } else {
                    throw new ServiceException("Failed to read ManufactoringId: invalid length.");
                }
                break;
            }
        default:
            throw new UnsupportedOperationException("Function not implemented for this remote.");
        }

        return manufactoringIdString;
    }

}
