package com.garnelix.harmony.cognac.commands;

public class LearnIrDoneCommand extends Packet {
    //<10-byte packet-header><0xEE><COMMAND_ID_IR_LEARN_DONE(0xA4)><EOP>
    //Just a signal that all of the IR data has been sent.

    // 0xA4 == 164 COMMAND_ID_IR_LEARN_DONE

    public LearnIrDoneCommand() {
        // No parameters, so the size is just the 4-byte header.
        super(true, COMMAND_LEARNIR_DONE, NUM_PARAMETERS_OFFSET);
    }
}
