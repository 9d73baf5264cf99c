/*
 * Builds the 12-byte checksum request, which is the start address and length as 4-byte values plus
 * the seed as a 2-byte value after the two leading bytes.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class CalculateChecksumCommand extends Packet
{	
	public CalculateChecksumCommand(int startAddress, int length, int i_seed)
	{
		super(TYPE_REQUEST, COMMAND_CALCULATE_CHECKSUM, 12);
		AddDWord(startAddress);
		AddDWord(length);
		AddWord(i_seed);		
	}
}
