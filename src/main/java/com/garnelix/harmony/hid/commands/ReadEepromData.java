/*
 * Parses a read-misc-data reply as EEPROM data when byte 1 is the EEPROM sub-command; the value is
 * the single byte at offset 2.
 */
package com.garnelix.harmony.hid.commands;

public class ReadEepromData extends CommonPacket
{
    public ReadEepromData(byte[] data)
    {
    	super(data);
    }
    public boolean isValid()
    {
        if(getCommandCode() == CommonPacket.COMMAND_READ_MISC_DATA
           && GetByte(1) == CommonPacket.COMMAND_MISC_EEPROM)
            return true;
        return false;
    }
    public int getValue()
    {
        assert(isValid());
        return GetByte(2);
    }
};
