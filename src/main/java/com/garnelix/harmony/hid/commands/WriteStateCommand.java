package com.garnelix.harmony.hid.commands;

/**
 * Writes one byte to ram hex7100-716f.
 * 
 * See description in main class
 * 
 * Address: Address in ram
 * Value: Byte to write to ram
 */
public class WriteStateCommand extends CommonPacket
{
	/**
	 * Create  MessageFrame
	 * @param i_Address Address in ram
	 * @param i_Value Byte to write to ram
	 */
	public WriteStateCommand( int i_Address, int i_Value)
	{
		// Shares the state sub-code with WriteWordStateCommand. Only the count (3 here, 5 there)
		// and byte versus word fields differ.
		super(PACKET_OUTPUT, 4); // Set data size for buffer construction
		
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte( COMMAND_MISC_STATE );
		AddByte( i_Address );
		AddByte( i_Value );
		setNumBytes(3);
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
