/*
 * Builds a three-byte read-misc RAM request with a one-byte address; the reply is parsed as
 * ReadRamData.
 */
package com.garnelix.harmony.hid.commands;

public class ReadRamCommand extends CommonPacket
{
	public ReadRamCommand(int i_Address)
	{
		super(PACKET_OUTPUT, 3);
		setCommandCode(COMMAND_READ_MISC);
		AddByte(COMMAND_MISC_RAM);
		AddByte(i_Address);
		setNumBytes(2);
	}
	public ReadRamData getResponse(byte[] data)
	{
		return new ReadRamData(data);
	}
}
