package com.garnelix.harmony.hid.commands;

/** Data packet for the write flash command. */
public class FlashData extends CommonPacket
{
    /**
     * Constructor for the FlashData class.
     * @param i_Data Data to write.
     * @param i_DataOffset Offset of the first byte in the data.
     * @param i_Length Length of the data to write.
     * @see WriteFlashCommand#getData(byte[], int, int)
     */
    public FlashData(
            byte[] i_Data,
            int i_DataOffset,
            int i_Length)
    {
        // The extra byte holds the command and length code.
        super(PACKET_OUTPUT, i_Length + 1);

        assert(i_Data != null);

        // add the command
        setCommandCode(COMMAND_WRITE_FLASH_DATA);

        // copy the bytes into this packet.
        for (int Index = 0; Index < i_Length; Index++)
        {
            // The caller must keep offset plus length within i_Data. All bytes must be added
            // before setNumBytes, which checks the count against them. Lengths above 15 must be 31
            // or 63.
            AddByte(i_Data[i_DataOffset + Index]);
        }

        // set the number of bytes.
        setNumBytes(i_Length);
    }
}
