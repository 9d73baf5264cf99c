/*
 * Callback a strategy uses to signal that sending is now allowed.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

public interface IUdpTcpZwaveStrategyInformation {

	public abstract void notifyCanSendPacket();

}
