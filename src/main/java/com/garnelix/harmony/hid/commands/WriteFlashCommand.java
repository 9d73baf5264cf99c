package com.garnelix.harmony.hid.commands;

/**
 * Writes a new firmware to the device's program memory.
 * 
 * See description in main class
 * 
 * Data: Array of bytes to write to memory
 * Start: Start address in program memory
 * Size: Size in bytes of data
 */
public class WriteFlashCommand extends FlashCommand
{
	/**
	 * Create CodeOutputCommand
	 * @param i_Address Address of first byte
	 * @param i_Size Number of bytes in data 
	 */
	public WriteFlashCommand(int i_Address, int i_Size)
	{
		// The PROM type is left to FlashCommand; the overload below passes one of the
		// COMMAND_PROM_TYPE values.
		super(COMMAND_WRITE_FLASH, i_Address, i_Size);
	}

	public WriteFlashCommand(int i_Address, int i_Size, int i_PromType)
	{
		super(COMMAND_WRITE_FLASH, i_Address, i_Size, i_PromType);
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.commands.FlashCommand#getData(byte[], int, int, int)
	 */
	public FlashData getData(byte[] i_Data, int i_Offset, int i_BytesToTransmit, int i_PageSize)
	{
		return new FlashData(i_Data, i_Offset, i_BytesToTransmit, i_PageSize);
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.commands.FlashCommand#getLastCommand()
	 */
	public DoneCommand getLastCommand()
	{
		// Closes the write sequence. Both this command and getResponse carry COMMAND_WRITE_FLASH.
		return new DoneCommand(COMMAND_WRITE_FLASH);
	}


	/**
	 * Get DoneResponse
	 * @param i_RawData
	 * @return DoneResponse
	 */
	public DoneResponse getResponse(byte[] i_RawData)
	{
		return new DoneResponse(i_RawData, COMMAND_WRITE_FLASH);
	}

	
}
