package com.garnelix.harmony.hid.commands;

/** Represents data read from RAM  */
public class ReadRamData extends CommonPacket
{
    /** Create an inbound packet from a received buffer
     * @param i_Buffer valid InPacket
     */
    public ReadRamData(byte[] i_Buffer)
    {
        super(i_Buffer);
    }

    /**
     * Check to see if the packet follows COMMAND_READ_MISC_DATA and MISC_RAM packet rules.
     * @return boolean {@code true} if the packet is following the outline defined in the command/data pairs.
     */
    public boolean isValid()
    {
        // The field selector in byte 1 must be COMMAND_MISC_RAM, because all misc replies share
        // one command code.
        return (getCommandCode() == COMMAND_READ_MISC_DATA && GetByte(1) == COMMAND_MISC_RAM);
    }

    /**
     * Gets the first byte of the RAM data.
     * Calling getValue() before isValid() is undefined.
     * @return int Returns the int of the state.
     */
    public int getValue()
    {
        assert(isValid());

        // Only the byte after the selector is returned.
        return GetByte(2);
    }
}
