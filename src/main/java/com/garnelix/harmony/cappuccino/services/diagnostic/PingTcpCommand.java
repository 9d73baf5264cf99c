/*
 * Builds the two-byte TCP ping request with no parameters, as sent by pingTCP.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class PingTcpCommand extends Packet
{	
	public PingTcpCommand()
	{
		super(TYPE_REQUEST, COMMAND_TCP_PING, 2);
	}
}
