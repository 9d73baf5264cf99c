package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;

/**
 * Command packet that is used to make the device repeat an action.<br>
 * 
 * Packet Id:  2<br>
 * Packet size: 23 bytes<br>
 */
public class ExecuteRepeatedActionCommand extends Packet {

	/**
	 * Fixed size of 23 bytes: 2 header, 16 version, 3 action id, 2 timeout, appended in that
	 * order.
	 */
	public ExecuteRepeatedActionCommand(final int i_actionId,
			final ConfigurationVersion i_version, final int i_timeOut) {

		super(TYPE_REQUEST,
				COMMAND_EXECUTE_REPEATED_ACTION,
				23);

		AddBytes(i_version.getBytes());
		AddTriple(i_actionId);
		AddWord(i_timeOut);
	}
}
