/*
 * Builds a three-byte read-misc state request with a one-byte address; ReadWordStateCommand uses
 * the same sub-command with a word address.
 */
package com.garnelix.harmony.hid.commands;

public class ReadStateCommand extends CommonPacket
{
	public ReadStateCommand(int i_Address)
	{
		super(PACKET_OUTPUT, 3);
		setCommandCode(CommonPacket.COMMAND_READ_MISC);
		AddByte(CommonPacket.COMMAND_MISC_STATE);
		AddByte(i_Address);
		setNumBytes(2);
	}
	public ReadStateData getResponse(byte[] data)
	{
		return new ReadStateData(data);
	}
}
