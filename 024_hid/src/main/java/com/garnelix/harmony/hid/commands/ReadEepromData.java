package com.garnelix.harmony.hid.commands;

/** Reads Eeprom data from the device.  */
public class ReadEepromData extends CommonPacket
{
    /**
     * Constructor for reading eeprom data
     * @param i_Buffer buffer of data
     */
    public ReadEepromData(byte[] i_Buffer)
    {
        super(i_Buffer);
    }

    /**
     *
     * @return boolean Returns true if the data is valid.
     * The data is valid if the type is (\ref COMMAND_MISC_EEPROM).
     */
    public boolean isValid()
    {
        // COMMAND_READ_MISC_DATA is shared by every misc read, so byte 1 tells which field this
        // reply answers.
        return (getCommandCode() == COMMAND_READ_MISC_DATA && GetByte(1) == COMMAND_MISC_EEPROM);
    }

    /**
     * Returns the data
     * @return int Gets the data. Currently it will always be 1 byte of data.
     */
    public int getValue()
    {
        assert(isValid());
        // The value is the single byte after the field selector.
        return GetByte(2);
    }
}
