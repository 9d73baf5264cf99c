/*
 * Parses a read-misc-data reply that is valid when byte 1 is the hardware-feature sub-command; the
 * feature value is a big-endian word read from byte 2.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class HardwareFeatureData extends CommonPacket
{
    public HardwareFeatureData(byte[] buffer)
	{
		super(buffer);
	}
	public HardwareFeatureData(PacketType i_Type, int i_Size)
	{
		super(i_Type, i_Size);
	}

	public boolean isValid()
	{
		if(getCommandCode() == CommonPacket.COMMAND_READ_MISC_DATA
		   && GetByte(1) == CommonPacket.COMMAND_MISC_HARDWARE_FEATURE)
			return true;
		return false;
	}
	public int getValue()
	{
		return getWordAtByteOffset(2,ByteOrder.BIG_ENDIAN);
	}
};
