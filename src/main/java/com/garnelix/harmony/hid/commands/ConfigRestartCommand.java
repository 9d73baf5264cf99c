/*
 * Builds a four-byte write-misc restart request: the restart sub-command, then the entry point,
 * then the configuration, each one byte after the command byte.
 */
package com.garnelix.harmony.hid.commands;

public class ConfigRestartCommand extends CommonPacket
{
	/**
	 * Neither argument is range-checked here before it is written as a byte.
	 */
	public ConfigRestartCommand(int i_entryPoint,int i_Configuration)
	{
		super(CommonPacket.PACKET_OUTPUT, 4);
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte(COMMAND_MISC_RESTART_CONFIG);
		AddByte(i_entryPoint);
		AddByte(i_Configuration);
		setNumBytes(3);
	}
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}

}
