package com.garnelix.harmony.hid.commands;

/**
 * Output packet carrying a chunk of data to be written to flash.
 */
public class FlashData extends CommonPacket
{
    /**
     * i_Length must be below outputReportSize and be a length setNumBytes can encode, as
     * calculatePacketSize yields.
     */
    public FlashData(byte[] i_Data, int i_DataOffset, int i_Length, int outputReportSize)
    {
        super(CommonPacket.PACKET_OUTPUT, outputReportSize);
        assert i_Data!=null;

        setCommandCode(CommonPacket.COMMAND_WRITE_FLASH_DATA);
        for (int Index = 0;Index < i_Length;Index++)
            AddByte(i_Data[i_DataOffset + Index]);

        setNumBytes(i_Length);
    }
}
