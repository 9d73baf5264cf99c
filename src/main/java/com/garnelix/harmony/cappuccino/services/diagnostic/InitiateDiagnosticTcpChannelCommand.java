/*
 * Builds the parameterless two-byte UDP request that initiateDiagnosticTcpChannel sends before
 * opening the TCP channel.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateDiagnosticTcpChannelCommand extends Packet
{	
	public InitiateDiagnosticTcpChannelCommand()
	{
		super(TYPE_REQUEST, COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL, 2);		
	}
}
