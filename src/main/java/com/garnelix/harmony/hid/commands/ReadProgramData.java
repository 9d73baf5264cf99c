/*
 * Parses a read-misc-data reply as program data when byte 1 is the program sub-command; the value
 * is a big-endian word at offset 2.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class ReadProgramData extends CommonPacket
{
    public ReadProgramData(byte[] data)
    {
    	super(data);
    }
    public boolean isValid()
    {
        if(getCommandCode() == CommonPacket.COMMAND_READ_MISC_DATA
           && GetByte(1) == CommonPacket.COMMAND_MISC_PROGRAM)
            return true;
        return false;
    }
    public int getValue()
    {
        assert(isValid());
        return getWordAtByteOffset(2, ByteOrder.BIG_ENDIAN);
    }
};
