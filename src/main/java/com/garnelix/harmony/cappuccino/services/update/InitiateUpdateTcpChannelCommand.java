package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateUpdateTcpChannelCommand extends Packet {
	public InitiateUpdateTcpChannelCommand() {
		// Sent over UDP, not TCP. The request carries no parameters.
		super(TYPE_REQUEST, COMMAND_INITIATE_UPDATE_TCP_CHANNEL, 2);		// only 2 bytes of data, ie. command type and  status byte
	}

}
