package com.garnelix.harmony.hid.commands;

/** Sets up a series of commands to write flash. */
public class WriteFlashCommand extends FlashCommand
{
    /**
     * Constructor.
     * @param i_Address Address to write the data.
     * @param i_Size Size of the data to write.
     */
    public WriteFlashCommand(
            int i_Address,
            int i_Size)
    {
        super(CommonPacket.COMMAND_WRITE_FLASH, i_Address, i_Size);
    }

    public WriteFlashCommand(
            int i_Address,
            int i_Size,
            int i_PromType)
    {
        // The PROM type is passed through unchanged.
        super(CommonPacket.COMMAND_WRITE_FLASH, i_Address, i_Size, i_PromType);
    }

    /** Creates a data packet for communication to the device.
     * 
     * This creates a data packet of i_Length bytes from i_Data[i_DataOffset]. The length of the packet is set in the encoding of the packet.
     *
     * @param i_Data Data to add to the packet.
     * @param i_DataOffset Offset in the data array to add the data.
     * @param i_Length Length of the data that I am adding to the packet.
     * @return FlashData Returns the data packet to send.
     */
    public FlashData getData(
            byte[] i_Data,
            int i_DataOffset,
            int i_Length)
    {

        // The length must be one setNumBytes can encode, as described in FlashData.
        return new FlashData(i_Data, i_DataOffset, i_Length);
    }

    public DoneCommand getLastCommand()
    {
        // The done command and the expected response both carry COMMAND_WRITE_FLASH, so
        // DoneResponse.isDone matches only the end of a flash write.
        return new DoneCommand(CommonPacket.COMMAND_WRITE_FLASH);
    }

    public DoneResponse getResponse(byte[] i_Buffer)
    {
        return new DoneResponse(i_Buffer, CommonPacket.COMMAND_WRITE_FLASH);
    }
}
