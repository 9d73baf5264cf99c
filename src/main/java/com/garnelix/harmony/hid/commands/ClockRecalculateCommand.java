/*
 * Builds a two-byte write-misc request for a clock recalculation; the reply is wrapped as a done
 * packet expecting the write-misc code.
 */
package com.garnelix.harmony.hid.commands;

public class ClockRecalculateCommand extends CommonPacket
{
	public ClockRecalculateCommand()
	{
		super(CommonPacket.PACKET_OUTPUT, 2);
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte(COMMAND_MISC_CLOCK_RECALCULATE);
		setNumBytes(1);
	}
	
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}
}
