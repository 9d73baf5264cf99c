/*
 * Builds a three-byte write-misc interrupt request whose flag byte is 0xFF to enable or 0 to
 * disable; the reply is a write-misc done packet.
 */
package com.garnelix.harmony.hid.commands;

public class EnableInterruptCommand extends CommonPacket
{
	public EnableInterruptCommand(boolean i_Enable)
	{
		super(CommonPacket.PACKET_OUTPUT, 3);
		setCommandCode(CommonPacket.COMMAND_WRITE_MISC);
		AddByte(CommonPacket.COMMAND_MISC_INTERRUPT);
		if (i_Enable)
			AddByte(0xFF);	// enable
		else
			AddByte(0);	// disable
		
		setNumBytes(2);
	}
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}
}
