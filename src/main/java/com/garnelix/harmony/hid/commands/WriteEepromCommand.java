package com.garnelix.harmony.hid.commands;

/**
 * Writes one byte to the EEprom
 * 
 * See description in main class
 * 
 * Address: Address in the Eeprom
 * Value: Byte Value to write to the address
 */
public class WriteEepromCommand extends CommonPacket
{
	/**
	 * Create MessageFrame
	 * @param i_Address In EEprom
	 * @param i_Value Byte value to write to EEprom-address
	 */
	public WriteEepromCommand( int i_Address, int i_Value)
	{
		// Four bytes: command, EEPROM sub-code, address and value. The count of 3 excludes the
		// command byte.
		super(PACKET_OUTPUT, 4); // Set data size for buffer construction
		
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte( COMMAND_MISC_EEPROM );
		AddByte( i_Address );
		AddByte( i_Value );
		setNumBytes(3);
	}
	
	/**
	 * Get DoneResponse
	 * @param i_RawData
	 * @return DoneResponse
	 */
	public DoneResponse getResponse(byte[] i_RawData)
	{
		// The reply is checked against COMMAND_WRITE_MISC, the code this packet was sent with.
		return new DoneResponse(i_RawData, COMMAND_WRITE_MISC);
	}
}
