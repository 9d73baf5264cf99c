package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class WriteMemoryDoneCommand extends Packet
{
	
	
	public WriteMemoryDoneCommand()
	{
		super(0, 26, 2);
	}
}
