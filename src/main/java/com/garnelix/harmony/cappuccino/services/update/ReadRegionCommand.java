package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class ReadRegionCommand extends Packet {
	public ReadRegionCommand( int i_region ) {
		// The byte-array constructor wraps a packet received from the device.
		super(TYPE_REQUEST, COMMAND_READ_REGION, 3);		// 2 bytes for pre paayload, and 1 for the region
		AddByte( i_region );
	}
	
	public ReadRegionCommand(byte[] i_data) {
		super(i_data);
	}
}
