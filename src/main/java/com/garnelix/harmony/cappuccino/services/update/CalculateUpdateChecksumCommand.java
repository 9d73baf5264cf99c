package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class CalculateUpdateChecksumCommand extends Packet {
	public CalculateUpdateChecksumCommand(int i_seed, int i_region) {
		// The seed is written before the region. The size 5 is 2 base bytes, 2 for the seed and 1
		// for the region.
		super(TYPE_REQUEST, COMMAND_GET_UDPATE_CHECKSUM, 5);		// header bytes, the seed word and 1 for the region
		AddWord( i_seed );
		AddByte( i_region );
	}
}
