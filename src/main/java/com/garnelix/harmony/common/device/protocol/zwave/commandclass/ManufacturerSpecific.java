/*
 * Holds the Manufacturer Specific command class code 0x72, declared as an int rather than a byte.
 */
package com.garnelix.harmony.common.device.protocol.zwave.commandclass;

public class ManufacturerSpecific
{
    public static final int COMMAND_CLASS_MANUFACTURER_SPECIFIC = 0x72;
}
