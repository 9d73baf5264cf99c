/*
 * Builds a two-byte write-misc request with the invalidate-embedded-flash sub-command; the reply
 * is a done packet echoing the write-misc code.
 */
package com.garnelix.harmony.hid.commands;

public class InvalidateEmbeddedFlashCommand extends CommonPacket
{
	public InvalidateEmbeddedFlashCommand()
	{
		super(PACKET_OUTPUT, 2);
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte(COMMAND_MISC_INVALIDATE_EMBEDDED_FLASH);
		setNumBytes(1);
	}
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}

}
