package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ResetCommand extends Packet
{	
	public ResetCommand()
	{
		super(0, COMMAND_RESET, 2);
	}
}
