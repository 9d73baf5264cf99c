package com.garnelix.harmony.hid.commands;

/** Wraps the done packet received from the device that indicates the end of a protocol.*/
public class DoneResponse extends CommonPacket
{
    /** Defines which done type this done packet is */
    private int m_ExpectedDoneType;

    /**
     * Create an inbound packet from a received buffer
     *
     * @param i_Buffer incoming buffer to parse
     * @param i_DoneType the type of done command this packet represents
     */
    public DoneResponse(
            byte[] i_Buffer,
            int i_DoneType)
    {
        super(i_Buffer);

        // The expected type is compared against byte 1 of the received packet.
        m_ExpectedDoneType = i_DoneType;
    }

    /**
     * Checks to make sure this packet is a valid done packet
     *
     * @return proper command code and done type
     */
    public boolean isDone()
    {
        // A done packet that finishes a different command is not treated as done.
        return (getCommandCode() == COMMAND_DONE && getDoneType() == m_ExpectedDoneType);
    }

    /**
     * Gets the done type field from the packet. This defines what type of done command this packet represents.
     * @return int This is the type of done this is.
     * @see #isDone() to ensure this is a valid done packet.
     */
    public int getDoneType()
    {
        assert(getCommandCode() == COMMAND_DONE);
        // Byte 1 holds the command the done packet completes, such as COMMAND_WRITE_FLASH in
        // WriteFlashCommand.getResponse.
        return GetByte(1);
    }
}
