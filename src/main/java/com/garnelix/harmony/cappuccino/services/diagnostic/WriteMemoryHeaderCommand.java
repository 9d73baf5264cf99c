/*
 * Builds or parses the 6-byte write-memory header, whose only parameter is the transfer size as a
 * 4-byte value at offset 2. The byte-array constructor wraps a received packet so that getSize can
 * read it.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteMemoryHeaderCommand extends Packet
{
	private static final int PARAMS_SIZE_OFFSET				= 2;
	private static final int PARAMS_SIZE_SIZE				= 4;
	
	public WriteMemoryHeaderCommand(int i_size)
	{
		super(TYPE_REQUEST, COMMAND_WRITE_MEMORY_HEADER, 6);
		this.AddDWord(i_size);
	}
	
	public WriteMemoryHeaderCommand(byte[] i_data)
	{
		super(i_data);
	}
	
	public int getSize()
	{
		return getParam(PARAMS_SIZE_OFFSET, PARAMS_SIZE_SIZE);
	}
}
