package com.garnelix.harmony.cognac.commands;

public class FinishRepeatedActionCommand extends Packet {
    // <10-byte
    // packet-header><handle><0xEE><COMMAND_ID_FINISH_REPEATED_ACTION
    // (0x04)><EOP>
    // (7 bytes)
    //
    // <- COMMAND_ID_FINISH_REPEATED_ACTION
    // This will stop the repeated action and allow a new one to start
    //
    // Arguments
    // - Handle -> The handle returned when the action was initiated.
    //

    // 0x04 == 4 COMMAND_ID_FINISH_REPEATED_ACTION

    public FinishRepeatedActionCommand(int handle) {
        super(true, COMMAND_FINISH_REPEATED_ACTION, 7);
        // The handle must be the one returned when the repeated action was started.
        this.addWordParameter(handle);
    }
}
