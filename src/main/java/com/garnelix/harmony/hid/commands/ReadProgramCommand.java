/*
 * Builds a four-byte read-misc program request with a big-endian word address; the reply is parsed
 * as ReadProgramData.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class ReadProgramCommand extends CommonPacket
{
	public ReadProgramCommand(int i_Address)
	{
		super(PACKET_OUTPUT, 4);
		setCommandCode(COMMAND_READ_MISC);
		AddByte(COMMAND_MISC_PROGRAM);
		addWord(i_Address, ByteOrder.BIG_ENDIAN);
		setNumBytes(3);
	}
	public ReadProgramData getResponse(byte[] data)
	{
		return new ReadProgramData(data);
	}
}
