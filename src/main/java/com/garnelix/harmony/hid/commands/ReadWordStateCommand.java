/*
 * Builds a four-byte read-misc state request with a big-endian word address; its reply carries a
 * word value that ReadWordStateData reads.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class ReadWordStateCommand extends CommonPacket
{
	public ReadWordStateCommand(int i_Address)
	{
		super(PACKET_OUTPUT, 4);
		setCommandCode(CommonPacket.COMMAND_READ_MISC);
		AddByte(CommonPacket.COMMAND_MISC_STATE);
		addWord(i_Address,ByteOrder.BIG_ENDIAN);
		setNumBytes(3);
	}
	public ReadWordStateData getResponse(byte[] data)
	{
		return new ReadWordStateData(data);
	}
}
