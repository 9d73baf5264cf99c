/*
 * Builds the two-byte request that writeMemory sends after all data packets to end the transfer.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteMemoryDoneCommand extends Packet
{
	
	
	public WriteMemoryDoneCommand()
	{
		super(TYPE_REQUEST, COMMAND_WRITE_MEMORY_DONE, 2);
	}
}
