/*
 * Builds a two-byte reset request whose payload byte is one of four reset kinds; any other code
 * fails the assertion or leaves the packet without a command byte.
 */
package com.garnelix.harmony.hid.commands;

public class ResetCommand extends CommonPacket
{
	public ResetCommand(int i_Code)
	{
		super(PACKET_OUTPUT, 2);
		switch(i_Code)
		{
			case COMMAND_RESET_USB : 
			case COMMAND_RESET_DEVICE :
			case COMMAND_RESET_DEVICE_DISCONNECT :
			case COMMAND_RESET_TEST_FINISH:
			{
				setCommandCode(COMMAND_RESET);
				AddByte(i_Code);
				setNumBytes(1);
				break;
			}
			default: assert(false);
		};
	}
}
