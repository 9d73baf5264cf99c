package com.garnelix.harmony.cognac.commands;

/**
 * Learn-IR request. It carries one option byte. The device answers with a success response, a run
 * of data packets, then a done packet.
 */
public class LearnIrCommand extends Packet {
    //  <10-byte
    //  packet-header><options><0xEE><COMMAND_ID_IR_LEARN(0xA1)><EOP>
    //  6 Bytes
    //
    //  <10-byte
    //  packet-header><success><0xEE><COMMAND_ID_IR_LEARN(0xA1)><EOP>
    //
    //  <IR_LEARN data packets>
    //  Multiple packets of format <10-byte packet-header><data><0xEE><COMMAND_ID_IR_LEARN_DATA
    //  (0xA3)><EOP>
    //
    //  <10-byte packet-header><0xEE><COMMAND_ID_IR_LEARN_DONE(0xA4)><EOP>
    //  4 Bytes
    //
    //  For the purposes of the data examination it will be assumed that
    //  the IR data is in a flat array with envelope being 16 bit unsigned and
    //  intervals being 16 bit unsigned.
    //

    // 0xA1 == 161  COMMAND_ID_IR_LEARN

    public LearnIrCommand(byte option) {
        // 6 bytes is the 4-byte header plus the option parameter's type byte and value.
        super(true, COMMAND_LEARNIR, 6);
        this.addByteParameter(option);
    }

    public LearnIrCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_LEARNIR;
    }

    public byte getOptions() {
        // Only a request carries the option. A response, or a request with no parameters, gives
        // -1.
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                return params[0][0];
            }
        }
        return -1;
    }
}
