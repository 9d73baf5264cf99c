package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

/** Represents data read from the word execution state. */
public class ReadWordStateData extends CommonPacket
{
    /** Create an inbound packet from a received buffer
     * @param buffer valid InPacket
     */
    public ReadWordStateData(byte[] buffer)
    {
        super(buffer);
    }

    /**
     * Check to see if the packet follows COMMAND_READ_MISC_DATA and COMMAND_MISC_STATE packet rules.
     * @return boolean {@code true} if the packet is following the outline defined in the command/data pairs.
     */
    public boolean isValid()
    {
        // This is the same check as ReadStateData, so isValid cannot tell the two apart. The
        // caller chooses the class by the width it expects.
        return (getCommandCode() == COMMAND_READ_MISC_DATA && GetByte(1) == COMMAND_MISC_STATE);
    }

    /**
     * Gets the first two bytes of the state data.
     * Calling getValue() before isValid() is undefined.
     * @return int Returns the int of the state.
     */
    public int getValue()
    {
        assert(isValid());

        // Bytes 2 and 3 are read most significant first.
        return getWordAtByteOffset(2, ByteOrder.BIG_ENDIAN);
    }
}
