/*
 * Shared base for flash read and write requests: a command byte, a big-endian address, a
 * big-endian size and, in the second form, a memory-type byte.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class FlashCommand extends CommonPacket
{
	/**
	 * Six bytes in all: one command byte, three address bytes and two size bytes, matching
	 * setNumBytes(5).
	 */
	protected FlashCommand(int i_Code, int i_Address, int i_Size)
	{
		super(CommonPacket.PACKET_OUTPUT, 6);
		switch(i_Code)
		{
			case COMMAND_WRITE_FLASH:
			case COMMAND_READ_FLASH:
				setCommandCode(i_Code);
				addTriple(i_Address, ByteOrder.BIG_ENDIAN);
				addWord(i_Size, ByteOrder.BIG_ENDIAN);
				setNumBytes(5);
				break;
			// Any other code leaves the packet empty, with no command byte or count set.
			default:
				break;
		};
	}
	
	protected FlashCommand(int i_Code, int i_Address, int i_Size,int i_PromType)
	{
		super(CommonPacket.PACKET_OUTPUT, 7);
		switch(i_Code)
		{
			case COMMAND_WRITE_FLASH:
			case COMMAND_READ_FLASH:
				setCommandCode(i_Code);
				addTriple(i_Address, ByteOrder.BIG_ENDIAN);
				addWord(i_Size, ByteOrder.BIG_ENDIAN);
				AddByte(i_PromType);
				setNumBytes(6);
				break;
			default:
				break;
		};
	}
}
