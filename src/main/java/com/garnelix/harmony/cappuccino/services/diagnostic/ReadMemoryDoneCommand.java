/*
 * Builds a two-byte read-memory done packet that carries no parameters.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ReadMemoryDoneCommand extends Packet
{	
	public ReadMemoryDoneCommand()
	{
		super(TYPE_REQUEST, COMMAND_READ_MEMORY_DONE, 2);
	}
}
