/*
 * Builds a two-byte write-misc request to invalidate flash; the reply is a done packet echoing the
 * write-misc code.
 */
package com.garnelix.harmony.hid.commands;

public class InvalidateFlashCommand extends CommonPacket
{
	public InvalidateFlashCommand()
	{
		super(PACKET_OUTPUT, 2);
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte(COMMAND_MISC_INVALIDATE_FLASH);
		setNumBytes(1);
	}
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}

}
