/*
 * Copies i_Length bytes from i_Data, starting at i_DataOffset, into one write-flash-data packet
 * sized to the output report.
 */
package com.garnelix.harmony.hid.commands;

public class FlashData extends CommonPacket
{
	public FlashData(byte[] i_Data,int i_DataOffset,int i_Length,int outputReportSize)
	{
		super(CommonPacket.PACKET_OUTPUT, outputReportSize);
		assert(i_Data != null);
		
		setCommandCode(COMMAND_WRITE_FLASH_DATA);
		for(int Index = 0;Index < i_Length;Index++)
		{
			AddByte(i_Data[i_DataOffset + Index]);
		}
		// For reports over 16 bytes, the length must be 0 to 7, 15, 31 or 63 to be encoded
		// exactly.
		setNumBytes(i_Length);
	}
}
