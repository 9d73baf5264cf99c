/*
 * Builds a one-byte get-version request with a zero payload count.
 */
package com.garnelix.harmony.hid.commands;

public class GetVersionCommand extends CommonPacket
{
	public GetVersionCommand()
	{
		super(CommonPacket.PACKET_OUTPUT, 1);
		setCommandCode(COMMAND_GET_VERSION);
		setNumBytes(0);
	}
}
