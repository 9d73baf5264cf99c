package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ReadMemoryDoneCommand extends Packet
{	
	public ReadMemoryDoneCommand()
	{
		super(0, COMMAND_READ_MEMORY_DONE, 2);
	}
}
