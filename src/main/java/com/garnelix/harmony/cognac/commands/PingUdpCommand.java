/*
 * Builds a header-only UDP ping request, command 18.
 */
package com.garnelix.harmony.cognac.commands;

public class PingUdpCommand extends Packet
{
	public PingUdpCommand( )
	{
		super( true, COMMAND_UDP_PING, Packet.NUM_PARAMETERS_OFFSET );
	}
}
