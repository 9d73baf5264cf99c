/*
 * Parses a state reply like ReadStateData, with the same sub-command check, but reads a big-endian
 * word at offset 2 instead of one byte.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class ReadWordStateData extends CommonPacket
{
    public ReadWordStateData(byte[] data)
    {
    	super(data);
    }
    public boolean isValid()
    {
        if(getCommandCode() == CommonPacket.COMMAND_READ_MISC_DATA
           && GetByte(1) == CommonPacket.COMMAND_MISC_STATE)
            return true;
        return false;
    }
    public int getValue()
    {
        assert(isValid());
        return getWordAtByteOffset(2, ByteOrder.BIG_ENDIAN);
    }
};
