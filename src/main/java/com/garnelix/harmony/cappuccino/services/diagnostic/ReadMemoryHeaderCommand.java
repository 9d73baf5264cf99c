/*
 * Builds or parses the 10-byte read-memory request, with the start address at byte offset 2 and
 * the size at offset 6, each 4 bytes. The byte-array constructor wraps an existing packet so that
 * the two getters can read these fields back.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ReadMemoryHeaderCommand extends Packet
{
	private static final int PARAMS_STARTADDRESS_OFFSET 	= 2;
	private static final int PARAMS_STARTADDRESS_SIZE		= 4;
	private static final int PARAMS_SIZE_OFFSET				= 6;
	private static final int PARAMS_SIZE_SIZE					= 4;

	public ReadMemoryHeaderCommand(int startAddress, int size)
	{
		super(TYPE_REQUEST, COMMAND_READ_MEMORY_HEADER, 10);
		AddDWord(startAddress);
		AddDWord(size);
	}
	
	public ReadMemoryHeaderCommand(byte[] data)
	{
		super(data);
	}
	
	public int getStartAddress()
	{
		return getParam(PARAMS_STARTADDRESS_OFFSET, PARAMS_STARTADDRESS_SIZE);
	}
	
	public int getSize()
	{
		return getParam(PARAMS_SIZE_OFFSET, PARAMS_SIZE_SIZE);
	}
}
