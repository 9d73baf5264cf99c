package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class StartUpdateCommand extends Packet {

	public StartUpdateCommand(int i_flags, int i_region) {
		super(TYPE_REQUEST, COMMAND_START_UDPATE, 4);		// first byte will have the type of commnad, then the status, the flags byte and the region byte
		// Flags are written before the region byte. The order matches the layout the device
		// expects.
		AddByte( i_flags );
		AddByte( i_region );
	}
}
