package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

/**
 * Used to keep the current repeated action going.<br>
 * 
 * Packet Id:   3<br>
 * Packet size: 6 bytes<br>
 */
public class ContinueRepeatedActionCommand extends Packet {

	public ContinueRepeatedActionCommand(final int i_handle, final int i_timeOut) {
		// Six bytes hold the type and command id, then the handle word and the timeout word.
		super(TYPE_REQUEST, COMMAND_CONTINUE_REPEATED_ACTION, 6);
		
		AddWord(i_handle);
		AddWord(i_timeOut);
	}
}
