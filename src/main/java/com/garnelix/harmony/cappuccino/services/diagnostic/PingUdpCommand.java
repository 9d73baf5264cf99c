/*
 * Builds the two-byte UDP ping request with no parameters, as sent by pingUDP().
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class PingUdpCommand extends Packet
{	
	public PingUdpCommand()
	{
		super(TYPE_REQUEST, COMMAND_UDP_PING, 2);
	}
}
