/*
 * Builds the two-byte UDP reset request with no parameters, as sent by reset().
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ResetCommand extends Packet
{	
	public ResetCommand()
	{
		super(TYPE_REQUEST, COMMAND_RESET, 2);
	}
}
