package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

/**
 * Writes one word to the device's code memory.
 * 
 * See description in main class
 * 
 * Address: Address in program memory where to write data
 * Word: Word to write to memory
 */
public class WriteProgramCommand extends CommonPacket
{
	/**
	 * Create MessageFrame
	 * @param i_Address Address in program memory
	 * @param i_Value Word to write to memory
	 */
	public WriteProgramCommand(	int i_Address, int i_Value)
	{
		// Six bytes: command, program sub-code, address word and value word, both high byte first.
		// The count of 5 excludes the command byte.
		super(PACKET_OUTPUT, 6); // Set data size for buffer construction
		
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte( COMMAND_MISC_PROGRAM );
		addWord(i_Address, ByteOrder.BIG_ENDIAN); // Sub-Address
		addWord(i_Value, ByteOrder.BIG_ENDIAN);
		setNumBytes(5);
	}
	
	/**
	 * Get DoneResponse
	 * @param i_RawData
	 * @return DoneResponse
	 */
	public DoneResponse getResponse(byte[] i_RawData)
	{
		return new DoneResponse(i_RawData, COMMAND_WRITE_MISC);
	}
}
