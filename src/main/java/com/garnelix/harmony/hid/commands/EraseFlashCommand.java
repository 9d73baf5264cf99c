/*
 * Builds an erase-flash request with a big-endian address, optionally followed by a memory-type
 * byte; the reply is a done packet echoing the erase code.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class EraseFlashCommand extends CommonPacket
{
	public EraseFlashCommand(int i_Address)
	{
		super(CommonPacket.PACKET_OUTPUT, 4);
		setCommandCode(COMMAND_ERASE_FLASH);
        addTriple(i_Address, ByteOrder.BIG_ENDIAN);
		// setNumBytes asserts the count equals the bytes added after the command byte, so
		// addTriple must add exactly three.
		setNumBytes(3);
	}
	public EraseFlashCommand(int i_Address,int i_PromType)
	{
		super(CommonPacket.PACKET_OUTPUT, 5);
		setCommandCode(COMMAND_ERASE_FLASH);
        addTriple(i_Address, ByteOrder.BIG_ENDIAN);
	    AddByte(i_PromType);
	    setNumBytes(4);
	}
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_ERASE_FLASH);
	}
}
