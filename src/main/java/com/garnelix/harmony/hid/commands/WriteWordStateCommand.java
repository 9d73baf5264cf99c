package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

/**
 * Writes one word to ram hex7100-716f (HigherByte And lowerbyte) !!! 
 * 
 * See description in main class
 * 
 * Address: Address in ram
 * Value: Byte to write to ram
 */
public class WriteWordStateCommand extends CommonPacket
{
	/**
	 * Create  MessageFrame
	 * @param i_Address Address in ram (Higher and lower byte)
	 * @param i_Value Word to write to ram
	 */
	public WriteWordStateCommand( int i_Address, int i_Value)
	{
		// Six bytes: command, state sub-code, address word and value word, high byte first. The
		// count of 5 is what separates it from WriteStateCommand's 3.
		super(PACKET_OUTPUT, 6); // Set data size for buffer construction
		
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte( COMMAND_MISC_STATE );
		addWord(i_Address, ByteOrder.BIG_ENDIAN); // Sub-Address
		addWord(i_Value, ByteOrder.BIG_ENDIAN);
		setNumBytes(5);
	}
	
	/**
	 * Return DoneResponse
	 * @param i_RawData
	 * @return DoneResponse
	 */
	public DoneResponse getResponse(byte[] i_RawData)
	{
		return new DoneResponse(i_RawData, COMMAND_WRITE_MISC);
	}
}
