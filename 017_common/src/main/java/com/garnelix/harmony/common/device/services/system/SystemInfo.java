/*
 * Holds ten integer fields describing a device: USB ids, product type, firmware version and type,
 * skin, board revision and two memory identifiers. The byte constructor decodes a 15-byte block,
 * getBytes re-encodes it, and the friendly getters turn version numbers into dotted strings. The
 * two memory fields are outside the 15-byte layout. The byte constructor sets them to -1, and they
 * get other values only through the full constructor or their setters.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

public class SystemInfo
{

    public SystemInfo()
    {
    }

    /**
     * Stores every value as given, including boardRevision, which gets none of the four-bit shift
     * the byte constructor applies.
     */
    public SystemInfo(int i_UsbVendorId, int i_UsbProductId, int i_ProductType, int i_FirmwareMajorVersion, int i_FirmwareMinorVersion, int i_FirmwareType, int i_Skin, int i_BoardRevision, int i_MemoryManufacturer, 
            int i_MemoryDevice)
    {
        m_UsbVendorId = i_UsbVendorId;
        m_UsbProductId = i_UsbProductId;
        m_ProductType = i_ProductType;
        m_FirmwareMajorVersion = i_FirmwareMajorVersion;
        m_FirmwareMinorVersion = i_FirmwareMinorVersion;
        m_FirmwareType = i_FirmwareType;
        m_Skin = i_Skin;
        m_BoardRevision = i_BoardRevision;
        m_MemoryManufacturer = i_MemoryManufacturer;
        m_MemoryDevice = i_MemoryDevice;
    }

    /**
     * Byte offsets: vendor id 0-1, product id 2-3, product type 4-5, firmware major 6-7, firmware
     * minor 8-9, firmware type 10, skin 11-12, board revision 13-14.
     */
    public SystemInfo(byte systemInfoBase[])
    {
        // With assertions enabled, a wrong length throws AssertionError here. Otherwise the check
        // below prints to standard error and returns, leaving every field at 0, including the
        // memory fields that would otherwise be -1.
        assert systemInfoBase.length == 15;
        if(systemInfoBase.length != 15)
        {
            System.err.println("Recieve incorrect System information");
            return;
        }
        m_UsbVendorId = ByteUtil.getIntFromByteArray(systemInfoBase, 0, 2);
        m_UsbProductId = ByteUtil.getIntFromByteArray(systemInfoBase, 2, 2);
        m_ProductType = ByteUtil.getIntFromByteArray(systemInfoBase, 4, 2);
        m_FirmwareMajorVersion = ByteUtil.getIntFromByteArray(systemInfoBase, 6, 2);
        m_FirmwareMinorVersion = ByteUtil.getIntFromByteArray(systemInfoBase, 8, 2);
        m_FirmwareType = ByteUtil.getIntFromByteArray(systemInfoBase, 10, 1);
        m_Skin = ByteUtil.getIntFromByteArray(systemInfoBase, 11, 2);
        m_BoardRevision = ByteUtil.getIntFromByteArray(systemInfoBase, 13, 2);
        // The board revision is kept shifted left by four bits, which gives it a zero low nibble.
        // A decoded 0x12 is stored as 0x120, and convertAsFriendString shows it as 1.2.0.
        m_BoardRevision <<= 4;
        m_MemoryManufacturer = -1;
        m_MemoryDevice = -1;
    }

    /**
     * Writes each two-byte field low byte first and masks every field to its width, so wider
     * values lose their high bits. Only bits 4-19 of the board revision are written: a stored
     * 0x120 gives result[13] = 0x12 and result[14] = 0x00. The memory fields are not written at
     * all.
     */
    public byte[] getBytes()
    {
        byte result[] = new byte[15];
        result[0] = (byte)(m_UsbVendorId & 0xff);
        result[1] = (byte)((m_UsbVendorId & 0xff00) >> 8);
        result[2] = (byte)(m_UsbProductId & 0xff);
        result[3] = (byte)((m_UsbProductId & 0xff00) >> 8);
        result[4] = (byte)(m_ProductType & 0xff);
        result[5] = (byte)((m_ProductType & 0xff00) >> 8);
        result[6] = (byte)(m_FirmwareMajorVersion & 0xff);
        result[7] = (byte)((m_FirmwareMajorVersion & 0xff00) >> 8);
        result[8] = (byte)(m_FirmwareMinorVersion & 0xff);
        result[9] = (byte)((m_FirmwareMinorVersion & 0xff00) >> 8);
        result[10] = (byte)(m_FirmwareType & 0xff);
        result[11] = (byte)(m_Skin & 0xff);
        result[12] = (byte)((m_Skin & 0xff00) >> 8);
        result[13] = (byte)((m_BoardRevision & 0xff0) >> 4);
        result[14] = (byte)((m_BoardRevision & 0xff000) >> 12);
        return result;
    }

    public int getBoardRevision()
    {
        return m_BoardRevision;
    }

    /**
     * Puts minor in the low nibble and major above it, so major 2 with minor 5 gives 0x25 (37). A
     * minor above 15 spills into the major bits: major 1 with minor 16 yields 0x10, the same as
     * major 1 with minor 0.
     */
    public int getFirmwareVersion()
    {
        int firimwareVersion = (getFirmwareMajorVersion() << 4) | getFirmwareMinorVersion();
        return firimwareVersion;
    }

    public int getFirmwareMajorVersion()
    {
        return m_FirmwareMajorVersion;
    }

    public int getFirmwareMinorVersion()
    {
        return m_FirmwareMinorVersion;
    }

    public int getFirmwareType()
    {
        return m_FirmwareType;
    }

    public int getProductType()
    {
        return m_ProductType;
    }

    public int getSkin()
    {
        return m_Skin;
    }

    public int getUsbProductId()
    {
        return m_UsbProductId;
    }

    public int getUsbVendorId()
    {
        return m_UsbVendorId;
    }

    /**
     * Joins the two memory fields through ByteUtil.hex2 with a colon; after the byte constructor
     * both are still -1 unless their setters have run.
     */
    public String getFriendlyFlashId()
    {
        return (new StringBuilder()).append(ByteUtil.hex2(getMemoryManufacturer())).append(":").append(ByteUtil.hex2(getMemoryDevice())).toString();
    }

    public int getMemoryDevice()
    {
        return m_MemoryDevice;
    }

    public void setMemoryDevice(int memoryDevice)
    {
        m_MemoryDevice = memoryDevice;
    }

    public int getMemoryManufacturer()
    {
        return m_MemoryManufacturer;
    }

    public void setMemoryManufacturer(int memoryManufacturer)
    {
        m_MemoryManufacturer = memoryManufacturer;
    }

    /**
     * Stores the value as given, without the four-bit shift the byte constructor applies, so
     * callers must pass it already shifted to match decoded objects.
     */
    public void setBoardRevision(int boardRevision)
    {
        m_BoardRevision = boardRevision;
    }

    public void setFirmwareMajorVersion(int firmwareMajorVersion)
    {
        m_FirmwareMajorVersion = firmwareMajorVersion;
    }

    public void setFirmwareMinorVersion(int firmwareMinorVersion)
    {
        m_FirmwareMinorVersion = firmwareMinorVersion;
    }

    public void setFirmwareType(int firmwareType)
    {
        m_FirmwareType = firmwareType;
    }

    public void setProductType(int productType)
    {
        m_ProductType = productType;
    }

    public void setSkin(int skin)
    {
        m_Skin = skin;
    }

    public void setUsbProductId(int usbProductId)
    {
        m_UsbProductId = usbProductId;
    }

    public void setUsbVendorId(int usbVendorId)
    {
        m_UsbVendorId = usbVendorId;
    }

    /**
     * Builds "Board x.y.z (flash id)" and appends a word only for firmware type 1 or 2; any other
     * type adds nothing.
     */
    public String getFriendlyHardwareRevision()
    {
        String ver = (new StringBuilder()).append("Board ").append(getFriendlyBoardRevision()).toString();
        ver = (new StringBuilder()).append(ver).append(" (").append(getFriendlyFlashId()).append(")").toString();
        switch(getFirmwareType())
        {
        case 1:
            ver = (new StringBuilder()).append(ver).append(" Production").toString();
            break;

        case 2:
            ver = (new StringBuilder()).append(ver).append(" Recovery").toString();
            break;

        default:
            break;
        }
        return ver;
    }

    public String getFriendlyBoardRevision()
    {
        int ver = getBoardRevision();
        String friendVer = convertAsFriendString(ver);
        return friendVer;
    }

    /**
     * Reads three nibbles from bits 8-11, 4-7 and 0-3, so 0x120 gives 1.2.0. Higher bits are
     * ignored, so 0x1120 also gives 1.2.0.
     */
    public static String convertAsFriendString(int ver)
    {
        String friendVer = (new StringBuilder()).append((ver & 0xf00) >> 8).append(".").append((ver & 0xf0) >> 4).append(".").append(ver & 0xf).toString();
        return friendVer;
    }

    /**
     * Splits a value packed like getFirmwareVersion's: 0x25 becomes 2.5.0, and the third number is
     * always 0.
     */
    public static String convertAsFriendStringLegacy(int ver)
    {
        String friendVer = (new StringBuilder()).append(ver >> 4).append(".").append(ver & 0xf).append(".0").toString();
        return friendVer;
    }

    /**
     * Uses the unpacked fields, so major 1 with minor 16 prints as 1.16, unlike the packed
     * getFirmwareVersion.
     */
    public String getFriendlyFirmwareRevision()
    {
        String ver = (new StringBuilder()).append(getFirmwareMajorVersion()).append(".").append(getFirmwareMinorVersion()).toString();
        return ver;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a SystemInfo. Compares
     * eight fields and leaves out the memory manufacturer and device.
     */
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(!obj.getClass().equals(getClass()))
            return false;
        SystemInfo systemInfo = (SystemInfo)obj;
        if(systemInfo.getUsbVendorId() != getUsbVendorId())
            return false;
        if(systemInfo.getUsbProductId() != getUsbProductId())
            return false;
        if(systemInfo.getProductType() != getProductType())
            return false;
        if(systemInfo.getFirmwareMajorVersion() != getFirmwareMajorVersion())
            return false;
        if(systemInfo.getFirmwareMinorVersion() != getFirmwareMinorVersion())
            return false;
        if(systemInfo.getFirmwareType() != getFirmwareType())
            return false;
        if(systemInfo.getSkin() != getSkin())
            return false;
        return systemInfo.getBoardRevision() == getBoardRevision();
    }

    /**
     * A constant hash keeps equal objects hashing alike whatever fields equals compares, so every
     * instance falls into the same bucket of a hash-based collection.
     */
    public int hashCode()
    {
        return 0;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Usb Vendor Id: ").append(m_UsbVendorId).append("\n");
        buffer.append("Usb Product Id: ").append(m_UsbProductId).append("\n");
        buffer.append("Product Type: ").append(m_ProductType).append("\n");
        buffer.append("Firmware Major Version: ").append(m_FirmwareMajorVersion).append("\n");
        buffer.append("Firmware Minor Version: ").append(m_FirmwareMinorVersion).append("\n");
        buffer.append("Firmware Type: ").append(m_FirmwareType).append("\n");
        buffer.append("Skin Id: ").append(m_Skin).append("\n");
        buffer.append("Board Revision: ").append(m_BoardRevision).append("\n");
        buffer.append("Memory Manufacturer: ").append(m_MemoryManufacturer).append("\n");
        buffer.append("Memory Device: ").append(m_MemoryDevice).append("\n");
        return buffer.toString();
    }

    public static final int FIRMWARE_TYPE_APPLICATION = 0;
    public static final int FIRMWARE_TYPE_TEST = 1;
    public static final int FIRMWARE_TYPE_MINMAL = 2;
    public static final int FIRMWARE_TYPE_BOOTLOADER = 3;
    public static final int FIRMWARE_TYPE_SAFEMODE = 4;
    private int m_UsbVendorId;
    private int m_UsbProductId;
    private int m_ProductType;
    private int m_FirmwareMajorVersion;
    private int m_FirmwareMinorVersion;
    private int m_FirmwareType;
    private int m_Skin;
    private int m_BoardRevision;
    private int m_MemoryManufacturer;
    private int m_MemoryDevice;
}
