package com.garnelix.harmony.common.pccontrol;

/**
 * Thrown when an action can not be carried out on the PC.
 */
public class DeviceControlException extends Exception {

	/**
	 * Every throw in PcConfig.sendAction passes a message naming the action or the player.
	 */
	public DeviceControlException(String message) {
		super(message);
	}
}
