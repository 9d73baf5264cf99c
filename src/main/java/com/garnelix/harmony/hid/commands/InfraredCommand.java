/*
 * Builds a one-byte request that starts or stops infrared capture; replies are wrapped as
 * InfraredData.
 */
package com.garnelix.harmony.hid.commands;

public class InfraredCommand extends CommonPacket
{
	public InfraredCommand(int i_Code)
	{
		super(CommonPacket.PACKET_OUTPUT, 1);
		switch(i_Code)
		{
			case COMMAND_START_IRCAP:
			case COMMAND_STOP_IRCAP:
				setCommandCode(i_Code);
				setNumBytes(0);
				break;
			// Any other code fails the assertion, or leaves the packet without a command byte when
			// assertions are off.
			default: assert(false);
		};
	}
    public InfraredData getData(byte[] response)
	{
		return new InfraredData(response);
	}
}
