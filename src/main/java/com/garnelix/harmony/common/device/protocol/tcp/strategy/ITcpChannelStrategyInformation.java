/*
 * Lets a channel strategy ask its channel whether outgoing data awaits sending.
 */
package com.garnelix.harmony.common.device.protocol.tcp.strategy;

public interface ITcpChannelStrategyInformation
{
   boolean isSendDataPending();
}
