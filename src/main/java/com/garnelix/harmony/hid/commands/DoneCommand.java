/*
 * Builds a two-byte done packet whose single payload byte carries the caller's done type.
 */
package com.garnelix.harmony.hid.commands;

public class DoneCommand extends CommonPacket
{
	public DoneCommand(int i_DoneType)
	{
		super(CommonPacket.PACKET_OUTPUT, 2);
		setCommandCode(COMMAND_DONE);
		AddByte(i_DoneType);
		setNumBytes(1);
	}
}
