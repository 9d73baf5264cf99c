/*
 * Builds a header-only TCP ping request, command 20.
 */
package com.garnelix.harmony.cognac.commands;

public class PingTcpCommand extends Packet
{
	public PingTcpCommand()
	{
		super(true, COMMAND_TCP_PING, Packet.NUM_PARAMETERS_OFFSET);
	}
}
