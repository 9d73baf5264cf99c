/*
 * Builds and reads the version-data packet (command 0x20), whose payload carries firmware, board
 * and memory identifiers at fixed byte offsets after the header. The building constructor picks
 * the report size and layout from the product type: type 2 writes five bytes, type 12 the longest
 * layout with bootloader, library, CPLD, mode and Z-Wave versions, and any other type seven bytes.
 * A reader wraps received bytes, checks isValid, then calls each is...Set method before its
 * getter, since most getters only assert the length that the header reports. convertToSystemInfo
 * gathers the basic fields into a SystemInfo and fills in defaults for fields a short packet
 * lacks.
 */
package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

public class VersionData extends CommonPacket
{
    /**
     * Wraps a received report; nothing is checked until isValid or a getter runs.
     */
    public VersionData(byte[] data) {
        super(data);
    }

    /**
     * Delegates with every bootloader, library, CPLD, mode and Z-Wave version set to zero. The
     * safe mode, normal mode and Z-Wave checks read these zeros as not set.
     */
    public VersionData(int i_ProductType,
                       int i_FirmwareMajorVersion,
                       int i_FirmwareMinorVersion,
                       int i_FirmwareType,
                       int i_Skin,
                       int i_BoardRevision,
                       int i_MemoryManufacturer,
                       int i_MemoryDevice) {
        this(i_ProductType,
                i_FirmwareMajorVersion,
                i_FirmwareMinorVersion,
                i_FirmwareType,
                i_Skin,
                i_BoardRevision,
                i_MemoryManufacturer,
                i_MemoryDevice,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0);
    }

    /**
     * Each two-part version is packed into one byte, major in the high nibble and minor in the
     * low, so each part keeps only four bits; firmware 3.5 becomes 0x35.
     */
    public VersionData(int i_ProductType,
                       int i_FirmwareMajorVersion,
                       int i_FirmwareMinorVersion,
                       int i_FirmwareType,
                       int i_Skin,
                       int i_BoardRevision,
                       int i_MemoryManufacturer,
                       int i_MemoryDevice,
                       int i_BootloaderMajorVersion,
                       int i_BootloaderMinorVersion,
                       int i_PICLibraryMajorVersion,
                       int i_PICLibraryMinorVersion,
                       int i_CPLDMajorVersion,
                       int i_CPLDMinorVersion,
                       int i_SafeModeMajorVersion,
                       int i_SafeModeMinorVersion,
                       int i_NormalModeMajorVersion,
                       int i_NormalModeMinorVersion,
                       int i_ZwaveMajorVersion,
                       int i_ZwaveMinorVersion)
    {
        // product type 2 uses a short report, product type 12 the extended one
        super(CommonPacket.PACKET_INPUT, (i_ProductType == 2) ? 6 :
                ( i_ProductType == 12 )? 16 : 8);
        setCommandCode(CommonPacket.COMMAND_VERSION_DATA);
        // Bytes 1 to 4 are the same in every layout: firmware version, board revision, memory
        // device and memory manufacturer, in that order.
        AddByte(((i_FirmwareMajorVersion << 4) & 0xf0) | (i_FirmwareMinorVersion & 0x0f));
        AddByte(i_BoardRevision);
        AddByte(i_MemoryDevice);
        AddByte(i_MemoryManufacturer);

        if(i_ProductType == 2)
        {
            // Type 2 writes the firmware type as a whole byte at offset 5 and nothing after it, so
            // the architecture, skin and protocol checks report not set.
            AddByte(i_FirmwareType);
            setNumBytes(5);
        }
        else if( i_ProductType == 12 )
        {
            // Offset 5 holds the product type in its high nibble and the firmware type in its low
            // nibble; getArchitectureVersion and getFirmwareType read the two halves back.
            AddByte(((i_ProductType << 4) & 0xf0) | (i_FirmwareType & 0x0f));
            AddByte(i_Skin);
            AddByte(i_ProductType);
            AddByte(((i_BootloaderMajorVersion << 4) & 0xf0) | (i_BootloaderMinorVersion & 0x0f));
            AddByte(((i_PICLibraryMajorVersion << 4) & 0xf0) | (i_PICLibraryMinorVersion & 0x0f));
            AddByte(((i_CPLDMajorVersion << 4) & 0xf0) | (i_CPLDMinorVersion & 0x0f));
            AddByte(((i_SafeModeMajorVersion << 4) & 0xf0) | (i_SafeModeMinorVersion & 0x0f));
            AddByte(((i_NormalModeMajorVersion << 4) & 0xf0) | (i_NormalModeMinorVersion & 0x0f));
            AddByte(((i_ZwaveMajorVersion << 4) & 0xf0) | (i_ZwaveMinorVersion & 0x0f));
            setNumBytes(15);
        }else{
            // The same first three bytes as the extended layout, ending at offset 7 with the
            // product type as a whole byte, which getProtocolVersion returns.
            AddByte(((i_ProductType << 4) & 0xf0) | (i_FirmwareType & 0x0f));
            AddByte(i_Skin);
            AddByte(i_ProductType);
            setNumBytes(7);
        }
    }
    
    /**
     * Checks only the high nibble of the header, so any length code passes.
     */
    public boolean isValid()
    {
        if (getCommandCode() == CommonPacket.COMMAND_VERSION_DATA)
            return true;
        else
            return false;
    }
    public int getFirmwareVersion()
    {
        assert getNumBytes() >= 5;
        return GetByte(1);
    }
    public int getHardwareVersion()
    {
        assert getNumBytes() >= 5;
        return GetByte(2);
    }
    public int getMemoryDevice()
    {
        assert getNumBytes() >= 5;
        return GetByte(3);
    }
    public int getMemoryManufacturer()
    {
        assert getNumBytes() >= 5;
        return GetByte(4);
    }
    /**
     * Offsets 5 to 7 count only when the header reports at least 7 bytes; type 2 packets report 5.
     */
    public boolean isArchitectureVersionSet()
    {
        if(getNumBytes() >= 7)
            return true;
        return false;
    }
    public int getArchitectureVersion()
    {
        assert (isArchitectureVersionSet());
        return (GetByte(5) >> 4);
    }
    /**
     * Unlike its neighbours, this getter has no length check. It gives the firmware type in both
     * layouts for types below 16, because type 2 writes it as the whole byte and other types write
     * it in the low nibble.
     */
    public int getFirmwareType()
    {
        return (GetByte(5) & 0x0f);
    }
    public boolean isSkinVersionSet()
    {
        if(getNumBytes() >= 7)
            return true;
        return false;
    }
    public  int getSkinVersion()
    {
        assert (isSkinVersionSet());
        return GetByte(6);
    }
    public boolean isProtocolVersionSet()
    {
        if(getNumBytes() >= 7)
            return true;
        return false;
    }
    public int getProtocolVersion()
    {
        assert( isProtocolVersionSet() );
        return GetByte(7);
    }
    /**
     * The extended fields need a reported length of 15, which on a 16-byte report is encoded
     * literally as 0x0F in the header.
     */
    public boolean isBootloaderVersionSet()
    {
        if(getNumBytes() >= 15)
            return true;
        return false;
    }
    public int getBootloaderVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(8);
    }
    /**
     * Safe mode, normal mode and Z-Wave bytes also count as not set when they are zero, while the
     * bootloader, library and CPLD checks only need the length.
     */
    public boolean isSafeModeVersionSet()
    {
        if(getNumBytes() >= 15)
            return GetByte(11)!=0;
        return false;
    }
    public int getSafeModeVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(11);
    }
    public boolean isNormalModeVersionSet()
    {
        if(getNumBytes() >= 15)
            return GetByte(12)!=0;
        return false;
    }
    public int getNormalModeVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(12);
    }
    public boolean isPICLibraryVersionSet()
    {
        if(getNumBytes() >= 15)
            return true;
        return false;
    }
    public int getPICLibraryVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(9);
    }

    public boolean isCPLDVersionSet()
    {
        if(getNumBytes() >= 15)
            return true;
        return false;
    }
    public int getCPLDVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(10);
    }

    public boolean isZWaveVersionSet()
    {
        if(getNumBytes() >= 15)
            return GetByte(13)!=0;
        return false;
    }
    public int getZwaveVersion()
    {
        assert getNumBytes() >= 15;
        return GetByte(13);
    }

    public boolean isZWaveRevisionSet()
    {
        if(getNumBytes() >= 15)
            return GetByte(14)!=0;
        return false;
    }
    public int getZwaveRevision()
    {
        assert getNumBytes() >= 15;
        return GetByte(14);
    }

    /**
     * Board revision moves to the high nibble, so revision 3 becomes 0x30, and firmware byte 0x35
     * splits into 3 and 5. Architecture and skin fall back to 2 when the packet is too short to
     * carry them.
     */
    public SystemInfo convertToSystemInfo() {
        int hardwareVersion = getHardwareVersion();
        hardwareVersion <<= 4;
        SystemInfo systemInfo =  new SystemInfo(-1,
                                                -1,
                                               (isArchitectureVersionSet())? getArchitectureVersion():2,
                                                getFirmwareVersion() >> 4,
                                                getFirmwareVersion() & 0x0F,
                                                getFirmwareType(),
                                               (isSkinVersionSet())? getSkinVersion(): 2,
                                                hardwareVersion,
                                                getMemoryManufacturer(),
                                                getMemoryDevice());

        return systemInfo;
    }
}
