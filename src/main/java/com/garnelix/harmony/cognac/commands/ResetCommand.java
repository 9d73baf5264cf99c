/*
 * Builds a header-only reset request, command 27, with no parameters.
 */
package com.garnelix.harmony.cognac.commands;

public class ResetCommand extends Packet
{
	public ResetCommand()
	{
		super(true, COMMAND_RESET, Packet.NUM_PARAMETERS_OFFSET);
	}

}
