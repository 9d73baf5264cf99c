package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class FinishUpdateCommand extends Packet {

	public FinishUpdateCommand(int i_validate, int i_region) {
		super(TYPE_REQUEST, COMMAND_FINISH_UPDATE, 4);		// 1 for cmd, 1 for status, 1 for region, 1 for the boolean i_validate value
		// The validate flag, 0 or 1 from finishUpdate, precedes the region byte.
		AddByte( i_validate );
		AddByte( i_region );
	}
}
