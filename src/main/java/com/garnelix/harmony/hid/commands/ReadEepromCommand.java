/*
 * Builds a three-byte read-misc request for one EEPROM byte at a single-byte address; the reply is
 * parsed as ReadEepromData.
 */
package com.garnelix.harmony.hid.commands;

public class ReadEepromCommand extends CommonPacket
{
	public ReadEepromCommand(int i_Address)
	{
		super(PACKET_OUTPUT, 3);
		setCommandCode(COMMAND_READ_MISC);
		AddByte(COMMAND_MISC_EEPROM);
		AddByte(i_Address);
		setNumBytes(2);
	}
	public ReadEepromData getResponse(byte[] data)
	{
		return new ReadEepromData(data);
	}
}
