/*
 * Answers system queries for a HID-connected device. It fetches version data over HID once and
 * caches it, then derives region ids and region version strings from it. It reads, writes or
 * erases the 48-byte GUID in EEPROM or flash, choosing the storage by the product type in that
 * cached system info. Most operations begin by calling getSystemInfo, so the first such call
 * triggers the version exchange. Flash, EEPROM and boot-lock work is handed to services fetched
 * through getService, and hardware features are read as a HID command followed by a response.
 */
package com.garnelix.harmony.hid.services.system;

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
import com.garnelix.harmony.hid.core.Protocol8;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.core.memory.IEepromService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * HID protocol implementation of ISystemService operations.
 */
public class SystemHidService extends AbstractHidService implements ISystemService {

    // Log4j logger
    private static final Logger LOGGER = Logger.getLogger(SystemHidService.class);

    /**
     * Raw version reply from the first valid getSystemInfo exchange; region lookups read its
     * per-region flags and values.
     */
    private VersionData m_VersionData;
    /**
     * Converted form of m_VersionData, returned by getSystemInfo and set in the same step as it.
     */
    private SystemInfo m_SystemInfo;

    /**
     * Constructor.
     */
    public SystemHidService(IHIDSender hidSender) {
        super(hidSender);
    }

    /**
     * @see com.garnelix.harmony.common.services.IService#getVersion()
     */
    public int getVersion() {
        // Reports a fixed 0 regardless of the connected device.
        return 0;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getSystemInfo()
     */
    public SystemInfo getSystemInfo() throws ServiceException {
        // Both caches are set together on the first valid response, so a non-null m_SystemInfo
        // also means m_VersionData is ready. Nothing here clears them, so the device is queried at
        // most once per instance after a success.
        if (null != m_SystemInfo) {
            return m_SystemInfo;
        }

        LOGGER.debug("Sending getSystemInfo command");
        // Up to three attempts. An invalid response only logs and loops, and nothing is cached
        // until a response validates, so a later call starts a fresh set of three attempts.
        for (int retry = 0; retry < 3; ++retry) {
            // Send get version command.
            GetVersionCommand versionCommand = new GetVersionCommand();
            // A new command is built and its raw bytes sent on each attempt before the reply is
            // read; 2000 is passed to getHIDData here, while getHardwareFeature uses the
            // no-argument form.
            sendHIDData(versionCommand.getRawBytes());
            byte[] response = getHIDData(2000);

            // Create and validate response.
            VersionData returnValue = new VersionData(response);
            if (returnValue.isValid()) {
                m_VersionData = returnValue;
                m_SystemInfo = returnValue.convertToSystemInfo();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("System Info : \n" + m_SystemInfo);
                }

                return m_SystemInfo;
            }

            LOGGER.debug("Retry for SystemInfo...");
        }

        // Reached only after three invalid responses; the numeric arguments are passed through
        // unchanged.
        throw new ServiceException(1, 16, 5, 3, false);
    }

    /**
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getRegionIds(byte)
     */
    public byte[] getRegionIds(byte partitionId) throws ServiceException {
        // SystemInfo may not have been fetched yet - populate if needed.
        if (null == m_VersionData) {
            // getSystemInfo either sets m_VersionData or throws, so the dereference below never
            // sees null.
            getSystemInfo();
        }

        // Without a bootloader version no region is reported.
        if (!m_VersionData.isBootloaderVersionSet()) {
            // A zero-length array rather than null, so callers can iterate the result directly.
            return new byte[0]; // Return a zero-length array.
        }

        // Add one region per "version set". See the switch statement
        // in getRegionVersion to understand how the version information is
        // associated with each region id.
        if (m_VersionData.isZWaveVersionSet()) {
            // With a bootloader version present, ids 0, 1, 2, 5 and 11 are always listed; 7 is
            // added only when a Z-Wave version was reported, matching the Z-Wave case of
            // getRegionVersion.
            return new byte[]{0, 1, 2, 5, 7, 11};
        }

        // Without Z-Wave...
        return new byte[]{0, 1, 2, 5, 11};
    }

    /**
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getRegionVersion(byte)
     */
    public String getRegionVersion(byte regionId) throws ServiceException {
        // Invalid response - shouldn't use this value for real.
        int version = -1;

        // SystemInfo may not have been fetched yet - populate if needed.
        if (null == m_VersionData) {
            // As in getRegionIds, this either fills m_VersionData or throws before the flags are
            // read.
            getSystemInfo();
        }

        // Without a bootloader version no region version is looked up.
        if (m_VersionData.isBootloaderVersionSet()) {
            // Each region id returned by getRegionIds has a unique version associated with it.
            switch (regionId) {
                // Each case copies a version only when its flag says the device reported it;
                // otherwise version stays -1 and the exception at the end is thrown.
                case 0:
                    if (m_VersionData.isBootloaderVersionSet()) {
                        version = m_VersionData.getBootloaderVersion();
                    }
                    break;

                case 1:
                    // Region 1 falls back to the generic firmware version only when the firmware
                    // type is 4; any other type leaves it unset.
                    if (m_VersionData.isSafeModeVersionSet()) {
                        version = m_VersionData.getSafeModeVersion();
                    } else {
                        if (m_VersionData.getFirmwareType() == 4) {
                            version = m_VersionData.getFirmwareVersion();
                        }
                    }
                    break;

                case 2:
                    if (m_VersionData.isNormalModeVersionSet()) {
                        version = m_VersionData.getNormalModeVersion();
                    } else {
                        // Region 2 falls back to the firmware version for firmware types 0 and 1
                        // only.
                        switch (m_VersionData.getFirmwareType()) {
                            case 0:
                            case 1:
                                version = m_VersionData.getFirmwareVersion();
                                break;

                            default:
                                // Do nothing, it's in either safe mode or invalid
                                break;
                        }
                    }
                    break;

                case 5:
                    if (m_VersionData.isCPLDVersionSet()) {
                        version = m_VersionData.getCPLDVersion();
                    }
                    break;

                case 7:
                    if (m_VersionData.isZWaveVersionSet()) {
                        version = m_VersionData.getZwaveVersion();
                    }
                    break;

                case 11:
                    if (m_VersionData.isPICLibraryVersionSet()) {
                        version = m_VersionData.getPICLibraryVersion();
                    }
                    break;

                // An id outside 0, 1, 2, 5, 7 and 11 leaves version at -1 and so always ends in
                // the exception below.
                default:
                    // There isn't a known version for this region
                    break;
            }
        }

        // -1 is the not-found sentinel. A found value is formatted by getFriendlyRegionVersion, so
        // 0x23 becomes "2.3". A missing bootloader version also reaches the throw, because the
        // switch is skipped.
        if (version != -1) {
            return getFriendlyRegionVersion(version);
        } else {
            throw new ServiceException("Region version not found in response.");
        }
    }

    /**
     * Returns an empty list; no interfaces are reported.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getInterfaceList()
     */
    public byte[] getInterfaceList() throws ServiceException {
        return new byte[0];
    }

    /**
     * Always returns false; no interfaces are reported.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#isInterfaceSupported(int)
     */
    public boolean isInterfaceSupported(int interfaceId) throws ServiceException {
        return false;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getGUID()
     */
    public GUID getGUID() throws ServiceException {
        // The parent context exists only to create a child. The child carries progress into the
        // reads, and its limit is raised before each EEPROM read (33, 67, 100 percent) so that the
        // three reads share the range.
        IProgressContext progress = new ProgressContext();
        IProgressContext childProgress = progress.pushContext();

        // Get the product architecture id
        int architectureId = getSystemInfo().getProductType();
        int address;
        byte[] guid;
        // The cached product type picks the storage. Type 2 keeps the GUID in EEPROM; types 3, 7,
        // 8, 9, 12 and 14 keep it in flash at a per-type address; any other type throws.
        switch (architectureId) {
            case 2:
                int offset1 = 0x10;
                int offset2 = 0x20;
                int offset3 = 0x30;
                IEepromService eepromService = (IEepromService) getService(IEepromService.class);
                childProgress.setLimitAsPercentage(33.0);
                // Three reads of 16 entries at offsets 16 apart cover the 48 GUID bytes, and
                // GUID.createGUID combines them in order.
                int[] serial1 = eepromService.eepromMultiRead(childProgress, offset1, 16);
                childProgress.setLimitAsPercentage(67.0);
                int[] serial2 = eepromService.eepromMultiRead(childProgress, offset2, 16);
                childProgress.setLimitAsPercentage(100.0);
                int[] serial3 = eepromService.eepromMultiRead(childProgress, offset3, 16);
                return GUID.createGUID(serial1, serial2, serial3);

            case 3:
            case 7:
            case 8:
                // GUID address
                address = 0x00000110;
                IFlashService flashService = (IFlashService) getService(IFlashService.class);
                // 48 bytes is the full GUID. readFlash fills the array in place, and the bytes go
                // to the GUID constructor with the true flag, the same flag setGUID passes to
                // getBytes.
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);
                return new GUID(guid, true);

            case 9:
                address = 0x00200010;
                flashService = (IFlashService) getService(IFlashService.class);
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);
                return new GUID(guid, true);

            case 12:
                address = 0x00FFF400;
                flashService = (IFlashService) getService(IFlashService.class);
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);
                return new GUID(guid, true);

            case 14:
                // Same address as type 12, written without leading zeros.
                address = 0xFFF400;
                flashService = (IFlashService) getService(IFlashService.class);
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);
                return new GUID(guid, true);

            default:
                throw new ServiceException("HIDServiceExceptionGetGUIDFailed");
        }
    }


    /**
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#setGUID(GUID)
     */
    public void setGUID(GUID data) throws ServiceException {
        IProgressContext progress = new ProgressContext();
        // As in getGUID, only the child context is passed on, and its limit is raised step by step
        // across each branch's reads and writes.
        IProgressContext childProgress = progress.pushContext();

        // Get the product architecture id
        int architectureId = getSystemInfo().getProductType();

        // The GUID is 48 bytes long, stored as three 16 byte blocks
        // Block 1 ( 0 - 15)
        // Block 2 (16 - 31)
        // Block 3 (32 - 47)
        int[] serial1;
        int[] serial2;
        int[] serial3;
        int address;

        switch (architectureId) {
            case 2:
                // data.toIntegers fills the three 16-entry arrays, so they must be allocated
                // before the call.
                serial1 = new int[16];
                serial2 = new int[16];
                serial3 = new int[16];

                // Convert the GUID to the three 16 byte blocks
                data.toIntegers(serial1, serial2, serial3);

                // Write values to EEPROM
                // Block offsets
                int offset1 = 0x10;
                int offset2 = 0x20;
                int offset3 = 0x30;

                IEepromService eepromService = (IEepromService) getService(IEepromService.class);
                childProgress.setLimitAsPercentage(33.0);
                // One verifyEepromMultiWrite per block, with progress limits of 33, 67 and 100
                // percent. Unlike the flash types, the EEPROM contents are not checked for
                // blankness before writing.
                eepromService.verifyEepromMultiWrite(childProgress, offset1, serial1);
                childProgress.setLimitAsPercentage(67.0);
                eepromService.verifyEepromMultiWrite(childProgress, offset2, serial2);
                childProgress.setLimitAsPercentage(100.0);
                eepromService.verifyEepromMultiWrite(childProgress, offset3, serial3);
                break;

            case 3:
            case 7:
            case 8:
                // GUID address
                address = 0x00000110;

                IFlashService flashService = (IFlashService) getService(IFlashService.class);
                // The architecture service turns the boot lock off before overwriteFlash and back
                // on afterwards.
                IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);

                childProgress.setLimitAsPercentage(50.0);
                byte[] guid = new byte[48];
                // Current contents are read first, and a write happens only when all 48 bytes are
                // 0xFF, so an existing GUID is never replaced in this branch.
                flashService.readFlash(childProgress, address, guid);

                childProgress.setLimitAsPercentage(100.0);
                boolean blank = isBlankGUID(guid);
                if (blank) {
                    guid = data.getBytes(true);
                    // A false return from setBootLock aborts before anything is written.
                    if (!archService.setBootLock(childProgress, false)) {
                        String message = "HIDServiceExceptionCannotUnlockFlash";
                        LOGGER.error(message);
                        throw new ServiceException(message);
                    }

                    if (!flashService.overwriteFlash(childProgress, address, guid, 0, guid.length)) {
                        String message = "HIDServiceExceptionCannotWriteSerial";
                        LOGGER.error(message);
                        // A relock is attempted before throwing so a failed overwrite does not
                        // leave the lock off. Its result is not checked, because the write failure
                        // is what gets reported.
                        archService.setBootLock(childProgress, true);
                        throw new ServiceException(message);
                    }

                    // Even after a successful write, a failed relock is reported as an error.
                    if (!archService.setBootLock(childProgress, true)) {
                        String message = "HIDServiceExceptionCannotLockFlash";
                        LOGGER.error(message);
                        throw new ServiceException(message);
                    }
                } else {
                    String message = "HIDServiceExceptionSerialMustBeBlank";
                    LOGGER.error(message);
                    throw new ServiceException(message);
                }
                break;

            case 9:
                // GUID address
                address = 0x00200010;
                flashService = (IFlashService) getService(IFlashService.class);
                // Type 9 writes directly, with no blank check and no boot-lock handling.
                guid = data.getBytes(true);
                flashService.writeFlash(childProgress, address, guid, false);
                break;

            case 12:
                address = 0x00FFF400;
                flashService = (IFlashService) getService(IFlashService.class);
                childProgress.setLimitAsPercentage(50.0);
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);

                childProgress.setLimitAsPercentage(100.0);
                // Type 12 passes the GUID bytes to fillDataByBlockSize with 64 before writeFlash;
                // type 14 below passes 48.
                blank = isBlankGUID(guid);
                if (blank) {
                    // Pad the GUID to the block size
                    guid = fillDataByBlockSize(data.getBytes(true), 64);
                    // Verify and write
                    flashService.writeFlash(childProgress, address, guid, false);
                } else {
                    String message = "HIDServiceExceptionSerialMustBeBlank";
                    LOGGER.error(message);
                    throw new ServiceException(message);
                }

                break;
            case 14:
                address = 0x00FFF400;
                flashService = (IFlashService) getService(IFlashService.class);
                childProgress.setLimitAsPercentage(50.0);
                guid = new byte[48];
                flashService.readFlash(childProgress, address, guid);

                childProgress.setLimitAsPercentage(100.0);
                blank = isBlankGUID(guid);
                if (blank) {
                    // Pad the GUID to the block size
                    guid = fillDataByBlockSize(data.getBytes(true), 48);
                    // Verify and write
                    flashService.writeFlash(childProgress, address, guid, false);
                } else {
                    String message = "GUID field must be blank in order to write a new GUID";
                    LOGGER.error(message);
                    throw new ServiceException(message);
                }
                break;

            default:
                // Unknown product types throw the same message that getGUID uses.
                throw new ServiceException("HIDServiceExceptionGetGUIDFailed");
        }

    }

    /**
     * Checks whether every byte of the GUID area is erased (0xFF).
     * 
     * @param guid The GUID bytes read from the device
     * @return true if all bytes are 0xFF
     */
    private boolean isBlankGUID(byte[] guid) {
        // Stops at the first byte that is not 0xFF, and an empty array counts as blank. For
        // example, FF FF 00 … returns false at index 2.
        boolean blank = true;
        for (int index = 0; index < guid.length; index++) {
            if (guid[index] != (byte) 0xFF) {
                blank = false;
                break;
            }
        }
        return blank;
    }


    /**
     * Generates a friendly string representing a versioning number.
     * 
     * @param version The two nibble integer
     * @return A string in "MAJOR.MINOR" form.
     */
    private String getFriendlyRegionVersion(int version) {
        StringBuffer buffer = new StringBuffer();
        // Only the low byte matters. Bits 4–7 become the major part and bits 0–3 the minor part,
        // both printed in decimal, so 0x1A7 gives "10.7".
        buffer.append((version & 0x000000F0) >> 4);
        buffer.append(".");
        buffer.append(version & 0x0000000F);
        return buffer.toString();
    }

    /**
     * This is not implemented for HID devices.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getUnitName()
     */
    public String getUnitName() throws ServiceException {
        return "";
    }

    /**
     * This is not implemented for HID devices.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#setUnitName(String)
     */
    public void setUnitName(String name) throws ServiceException {
    }

    /**
     * This is not implemented for HID devices.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#getLocation()
     */
    public String getLocation() throws ServiceException {
        return "";
    }

    /**
     * This is not implemented for HID devices.
     * 
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#setLocation(String)
     */
    public void setLocation(String name) throws ServiceException {
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#isHardwareFlagSet()
     */
    public boolean isHardwareFlagSet() throws ServiceException {
        // Get the product architecture id
        int architectureId = getSystemInfo().getProductType();

        // Only product type 12 supports this. Bit 0 of feature 0 is the flag, so a feature value
        // of 5 gives true and 4 gives false.
        switch (architectureId) {
            case 12:
                return (getHardwareFeature(0) & 1) > 0;
            default:
                throw new ServiceException("Function not available for this model.");
        }
    }

    /**
     * Reads the battery level hardware feature.
     */
    public int getBatteryLevel() throws ServiceException {
        // Get the product architecture id
        int architectureId = getSystemInfo().getProductType();

        switch (architectureId) {
            case 12:
                // Feature 1 is returned exactly as the device reports it.
                return getHardwareFeature(1);
            default:
                throw new ServiceException("Function not available for this model.");
        }
    }

    /**
     * Sends a read command for the given feature id and parses the reply. An invalid reply throws
     * at once with no retry, unlike getSystemInfo.
     */
    private int getHardwareFeature(int featureDetail) throws ServiceException {
        // Send read hardware feature command.
        ReadHardwareFeatureCommand hardwareFeatureCommand = new ReadHardwareFeatureCommand(
                featureDetail);
        sendHIDData(hardwareFeatureCommand.getRawBytes());
        // No-argument getHIDData, unlike the 2000 passed in getSystemInfo.
        byte[] response = getHIDData();

        // Create and validate response.
        HardwareFeatureData returnValue = new HardwareFeatureData(response);
        if (returnValue.isValid()) {

            return returnValue.getValue();
        }

        throw new ServiceException("Invalid return value from device.");
    }

    public boolean eraseLicense(ProgressContext progressContent) throws ServiceException {
        // Made a child of the caller's context so that progress from this erase is reported within
        // the caller's range.
        IProgressContext progress = progressContent.pushContext();

        // Get the product architecture id
        int architectureId = getSystemInfo().getProductType();

        // Types other than 7, 8, 12 and 14 do nothing and still return true. True is also returned
        // after every erase that does not throw.
        switch (architectureId) {
            case 7:
            case 8:
                progress.setLimitAsPercentage(33);
                IFlashService flashService = (IFlashService) getService(IFlashService.class);
                // The whole 0x10000-byte region from address 0 is read so it can be written back
                // with only the GUID bytes changed.
                byte[] bootloader_data = new byte[0x10000];

                // Read the bootloader
                flashService.readFlash(progress, 0x0, bootloader_data);

                // Send the unlock to bootloader
                progress.setLimitAsPercentage(40);
                byte[] bootloader_unlock_data = Protocol8.BOOTLOADER_UNLOCK_DATA;
                // The unlock data from Protocol8 is written to its address before the bootloader
                // region is rewritten.
                flashService.writeFlash(progress, Protocol8.BOOTLOADER_UNLOCK_ADDRESS,
                        bootloader_unlock_data, false);

                // Fill with blanks
                progress.setLimitAsPercentage(100.0);
                // Indices 0x110 to 0x13F are 48 bytes, the same range that getGUID and setGUID use
                // for types 7 and 8. After the write-back, isBlankGUID sees a blank GUID and
                // setGUID will accept a new one.
                for (int index = 0x110; index < 0x140; ++index) {
                    bootloader_data[index] = (byte) 0xFF;
                }

                // Write the bootloader back
                flashService.writeFlash(progress, 0, bootloader_data, true);
                break;
            case 12:
                flashService = (IFlashService) getService(IFlashService.class);
                progress.setLimitAsPercentage(50);
                // Type 12 reads the whole 0x400-byte block at its GUID address and blanks only the
                // first 64 bytes, the block size setGUID passes for this type. The block is then
                // written back so the rest of it is kept.
                int addressGuidMemoryBlock = 0xFFF400;
                int sizeGuidMemoryBlock = 0x400;
                byte[] guid_memory_block = new byte[sizeGuidMemoryBlock];

                // Read the guid memory block
                flashService.readFlash(progress, addressGuidMemoryBlock, guid_memory_block);

                // Fill GUID memory block with blanks
                progress.setLimitAsPercentage(100.0);
                int sizeGUID = 64;
                for (int index = 0; index < sizeGUID; ++index) {
                    guid_memory_block[index] = (byte) 0xFF;
                }

                // Write the guid memory block back
                flashService.writeFlash(progress, addressGuidMemoryBlock,
                        guid_memory_block, true);
                break;

            case 14:
                flashService = (IFlashService) getService(IFlashService.class);
                // Type 14 writes 0x40 bytes of 0xFF straight to its GUID address without reading
                // first.
                progress.setLimitAsPercentage(100.0);

                addressGuidMemoryBlock = 0xFFF400;
                sizeGuidMemoryBlock = 0x40;
                guid_memory_block = new byte[sizeGuidMemoryBlock];

                // Fill with blanks
                for (int index = 0; index < sizeGuidMemoryBlock; ++index) {
                    guid_memory_block[index] = (byte) 0xFF;
                }

                // Write the guid memory block
                flashService.writeFlash(progress, addressGuidMemoryBlock, guid_memory_block,
                        true);
                break;
            default:
                break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.system.ISystemService#beforeWriteLicense()
     */
    public boolean beforeWriteLicense() throws ServiceException {
        return false;
    }

	public String getManufactoringIdString() throws ServiceException {
		// Get the product architecture id
        int architectureId = getSystemInfo().getProductType();
        String manufactoringIdString = null;
        // The flash service is fetched before the type check, so getService runs even when the
        // type is then rejected.
        IFlashService flashService = (IFlashService) getService(IFlashService.class);
        byte[] buffer;
        switch (architectureId) {
        	case 12:
	        	  buffer = new byte[64];
	    		  // Reads 64 bytes at a fixed flash address: a two-byte length header followed by
	    		  // up to 62 id bytes.
	    		  flashService.readFlash(new ProgressContext(), 0xfff640, buffer);
	    		  if(buffer != null && buffer.length == 64) {
	    			  // First two bytes hold the little-endian length of the id
	    			  int len = (int)buffer[0] + (int)(buffer[1] << 8);
	    			  // The length must fit in the 62 bytes after the header. A header of 0x10,
	    			  // 0x00 gives 16, and the 16 bytes from index 2 are returned as a hex string;
	    			  // a length of 0 or anything over 62 throws.
	    			  if(len > 0 && len <= 62) {
	    				  manufactoringIdString = ByteUtil.getHexStringFromByteArray(buffer,2,len);
	    			  } else {
	        			  throw new ServiceException(
	                              "Failed to read ManufactoringId: invalid length.");
	        		  }
	    		  } else {
	    			  throw new ServiceException(
	                          "Failed to read ManufactoringId: data size error.");
	    		  }
	    		  
	    		  break;
	    	// Type 14 repeats the type 12 read at the same address with the same checks.
	    	case 14:
	    		  buffer = new byte[64];
	    		  int offset = 0xfff640;
	    		  flashService.readFlash(new ProgressContext(), offset, buffer);
	    		  if(buffer != null && buffer.length == 64) {
	    			  int len = (int)buffer[0] + (int)(buffer[1] << 8);
	    			  if(len > 0 && len <= 62) {
	    				  manufactoringIdString = ByteUtil.getHexStringFromByteArray(buffer,2,len);
	    			  } else {
	        			  throw new ServiceException(
	                              "Failed to read ManufactoringId: invalid length.");
	        		  }
	    		  } else {
	    			  throw new ServiceException(
	                          "Failed to read ManufactoringId: data size error.");
	    		  }
	              break;
	          default:
	        	  // Other types throw UnsupportedOperationException, an unchecked exception that a
	        	  // handler catching only ServiceException will not catch.
	        	  throw new UnsupportedOperationException("Function not implemented for this remote.");
        }
        
		// Non-null here, since every path that leaves it null throws first.
		return manufactoringIdString;
	}

}
