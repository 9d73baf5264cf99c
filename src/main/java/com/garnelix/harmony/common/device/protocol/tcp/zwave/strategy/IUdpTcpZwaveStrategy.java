/*
 * Contract consulted before sending: which proprietary message kinds to use, the transmit options,
 * whether a send may or must be attempted, plus notifications of attempts and receipts.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

public interface IUdpTcpZwaveStrategy 
{

	public void setInformation(IUdpTcpZwaveStrategyInformation i_information);

	public boolean useProprietaryGet();
	
	public boolean useProprietarySet();

	public boolean useProprietaryReport();
		
	public int getTransmissionOptions();

	public boolean canAttemptToSendPacket();

	public boolean mustAttemptToSendPacket();

	public void notifyAttemptingToSendPacket();

	public void notifyReceivedPacket();
	
	public Object clone();
}
