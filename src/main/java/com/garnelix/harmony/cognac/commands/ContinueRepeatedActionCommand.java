package com.garnelix.harmony.cognac.commands;

public class ContinueRepeatedActionCommand extends Packet {
    // <10-byte
    // packet-header><handle><timeout><0xEE><COMMAND_ID_CONTINUE_REPEATED_ACTION
    // (0x03)><EOP>
    // (10 bytes)
    //
    // <- COMMAND_ID_CONTINUE_REPEATED_ACTION
    // This command is used for scheduling an action for a longer period of time
    // than the
    // transfer buffer can handle on its own.
    //
    // Arguments
    // - Handle -> If it exists, the previous continue repeated action handle.
    // If there is
    // no previous continue repeated handle set this to FFFF.
    // - Timeout -> The new number of 100ms intervals to repeat this action.
    // FFFF means
    // forever and should only be used for test cases. Setting to zero will
    // effectively stop the action through the finish repeated action
    // command.

    // 0x03 == 3 COMMAND_ID_CONTINUE_REPEATED_ACTION

    public ContinueRepeatedActionCommand(int handle, int timeout) {
        // Handle goes first, then timeout. A timeout of 50 repeats the action for 5 seconds of 100
        // ms intervals. Pass 0xFFFF as the handle when there is no earlier one.
        super(true, COMMAND_CONTINUE_REPEATED_ACTION, 10);

        this.addWordParameter(handle);
        this.addWordParameter(timeout);
    }
}
