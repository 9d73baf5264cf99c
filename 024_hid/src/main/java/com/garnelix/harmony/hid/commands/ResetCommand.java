package com.garnelix.harmony.hid.commands;

/** Sends a command to cause the device to reset into various states or to not reset and allow flash to occur.
 *
 * This is used to support various behaviors. Normal POD boot sequences, not POD boot sequences and exit and end the test without rebooting.
 *
 */
public class ResetCommand extends CommonPacket
{
    /** Creates a reset command for the given reset code. */
    public ResetCommand(int i_Command)
    {
        // The packet has two bytes: COMMAND_RESET and the reset sub-code.
        super(PACKET_OUTPUT, 2);

        switch (i_Command)
        {
        case COMMAND_RESET_USB:
        case COMMAND_RESET_DEVICE:
        case COMMAND_RESET_DEVICE_DISCONNECT:
        case COMMAND_RESET_TEST_FINISH:
            // For example, COMMAND_RESET_DEVICE produces 0xE1 0x02, with a length code of 1 and
            // the sub-code as data.
            setCommandCode(COMMAND_RESET);
            AddByte(i_Command);
            setNumBytes(1);
            break;
        default:
            // An unknown code leaves the packet without a command byte.
            assert(false);
            break;
        }
    }
}
