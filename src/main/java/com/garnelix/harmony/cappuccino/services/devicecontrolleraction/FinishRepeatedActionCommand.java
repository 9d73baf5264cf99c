package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

/**
 * Packet for Finish Repeated Action command sent over UDP<br>
 * 
 * Packet Id: 4<br>
 * Packet size: 4<br>
 */

public class FinishRepeatedActionCommand extends Packet {

	public FinishRepeatedActionCommand(final int i_handle) {
		// Size 4 is the 2-byte header plus the 2-byte handle word.
		super(TYPE_REQUEST, COMMAND_FINISH_REPEATED_ACTION, 4);

		AddWord(i_handle);
	}
}
