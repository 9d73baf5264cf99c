/*
 * A read-flash request built by FlashCommand from an address, a size and, optionally, a
 * memory-type byte.
 */
package com.garnelix.harmony.hid.commands;

public class ReadFlashCommand extends FlashCommand
{
	public ReadFlashCommand(int i_Address, int i_Size)
	{
		super(COMMAND_READ_FLASH, i_Address, i_Size);
	}	
	public ReadFlashCommand(int i_Address, int i_Size,int i_PromType)
	{
		super(COMMAND_READ_FLASH, i_Address, i_Size,i_PromType);
	}	
}
