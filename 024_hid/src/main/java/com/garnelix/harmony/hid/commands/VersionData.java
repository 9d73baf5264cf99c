package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

/** Represents an inbound version data packet. */
public class VersionData extends CommonPacket
{
    /** Create an inbound packet from a received buffer
     * @param buffer valid InPacket
     */
    public VersionData(byte[] buffer)
    {
        super(buffer);
    }

    /** Verifies the version data packet.
     * @return Returns true if the packet is a valid version data packet.
     */
    public boolean isValid()
    {
        // Only the command nibble is checked. The field getters rely on the length code for how
        // many bytes are present.
        return (getCommandCode() == COMMAND_VERSION_DATA);
    }

    /** Gets the firmware version which is the second byte.
     * @return int The firmware version.
     */
    public int getFirmwareVersion()
    {
        // Four data bytes, bytes 1 to 4, are the minimum every version packet carries. Firmware,
        // hardware, memory device and manufacturer all depend on this.
        assert(getNumBytes() >= 4);
        return GetByte(1);
    }

    /** Gets the hardware version which is the 3rd byte.
     * @return int The hardware version.
     */
    public int getHardwareVersion()
    {
        assert(getNumBytes() >= 4);
        return GetByte(2);
    }

    /** Gets the memory device type which is the 4th byte.
     * @return int The memory device type.
     */
    public int getMemoryDevice()
    {
        assert(getNumBytes() >= 4);
        return GetByte(3);
    }

    /** Gets the memory manufacturer which is the 5th byte.
     * @return int The memory manufacturer.
     */
    public int getMemoryManufacturer()
    {
        assert(getNumBytes() >= 4);
        return GetByte(4);
    }

    /**
     * This checks to see if the packet size tells us that this is the size of the packet that should have the field.
     * @return Returns {@code true} if the packet is big enough to contain the field.
     * @see #getFirmwareType()
     */
    public boolean isFirmwareTypeSet()
    {
        // The firmware type is in byte 5, so it needs a count of at least 5.
        return (getNumBytes() >= 5);
    }

    /** Gets the firmware type from the lower 4 bits of the 6th byte.
     * Do not call {@link #getFirmwareType()} without first verifying that the packet is the right size using #isFirmwareTypeSet().
     * @return int The firmware type.
     */
    public int getFirmwareType()
    {
        assert(isFirmwareTypeSet());
        return GetByte(5) & 0xf;
    }

    /**
     * This checks to see if the packet size tells us that this is the size of the packet that should have the field.
     * @return Returns {@code true} if the packet is big enough to contain the field.
     * @see #getSkinVersion()
     */
    public boolean isSkinVersionSet()
    {
        return (getNumBytes() >= 6);
    }

    /** Gets the skin version which is the 7th byte.
     * Do not call #getSkinVersion() without first verifying that the packet is the right size
     * using isSkinVersionSet().
     * @return int The skin version.
     */
    public int getSkinVersion()
    {
        assert(isSkinVersionSet());
        return GetByte(6);
    }

    /**
     * This checks to see if the packet size tells us that this is the size of the packet that should have the field.
     * @return Returns {@code true} if the packet is big enough to contain the field.
     * @see #getProtocolVersion()
     */
    public boolean isProtocolVersionSet()
    {
        return (getNumBytes() >= 7);
    }

    /** Gets the protocol version which is the 8th byte.
     * Do not call getProtocolVersion() without first verifying that the packet is the right size
     * using isProtocolVersionSet().
     * @return int The protocol version.
     */
    public int getProtocolVersion()
    {
        assert(isProtocolVersionSet());
        return GetByte(7);
    }

    /**
     * This checks to see if the packet size tells us that this is the size of the packet that should have the field.
     * @return Returns {@code true} if the packet is big enough to contain the field.
     * @see #getArchitectureVersion()
     */
    public boolean isArchitectureVersionSet()
    {
        // The architecture shares byte 5 with the firmware type but is used only when the count is
        // at least 7.
        return (getNumBytes() >= 7);
    }

    /** Gets the architecture version from the upper 4 bits of the 6th byte.
     * Do not call getArchitectureVersion() without first verifying that the packet is the right size
     * using isArchitectureVersionSet().
     * @return int the architecture version.
     */
    public int getArchitectureVersion()
    {
        assert(isArchitectureVersionSet());
        return GetByte(5) >> 4;
    }

    /**
     * The firmware version byte packs the major version in its high nibble and the minor version
     * in its low nibble. For example, 0x25 gives version 2.5. Architecture, firmware type and skin
     * fall back to 2, 0 and 2 when the packet is too short. The protocol version is not passed on.
     * Memory manufacturer is passed before memory device, the reverse of their byte order.
     */
    public SystemInfo convertToSystemInfo()
    {
        SystemInfo systemInfo = new SystemInfo(0xFFFFFFFF,
                1, // This is a POD
                isArchitectureVersionSet() ? this.getArchitectureVersion() : 2, // Set the arch value to 2 if not included in the packet
                this.getFirmwareVersion() >> 4, // Get the major version number from the top 4 bits of the Firmware version field
                this.getFirmwareVersion() & 0x0F, // Get the minor version number from the bottom 4 bits of the Firmware version field
                isFirmwareTypeSet() ? this.getFirmwareType() : 0, // 0 if the firmware type is not included in the packet
                isSkinVersionSet() ? this.getSkinVersion() : 2,
                this.getHardwareVersion(),
                this.getMemoryManufacturer(),
                this.getMemoryDevice());

        return systemInfo;
    }
}
