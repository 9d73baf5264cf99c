/*
 * Carries learned IR timing as 48 doubleword slots. Each slot packs a 16-bit envelope in its high
 * half and a 16-bit interval in its low half, followed by a byte that counts the slots in use. The
 * building constructor packs the pairs. getActualLength reads the count from the second parameter,
 * while getEnvelope and getInterval read half-words straight from the raw bytes at fixed offsets.
 */
package com.garnelix.harmony.cognac.commands;

import java.nio.ByteOrder;

public class LearnIrDataCommand extends Packet {
    //  <10-byte
    //  packet-header><data><actualLength><0xEE><COMMAND_ID_IR_LEARN_DATA(0xA3)><EOP>
    //  This command is just a packet with the data portion set.
    //  The data holds 48 envelope/interval pairs.
    //

    // 0xA3 == 163 COMMAND_ID_IR_LEARN_DATA

    private static final int HEADER_SIZE = 5;
    private static final int PARAMS_ENVELOPE_SIZE = 2;
    private static final int PARAMS_INTERVAL_SIZE = 2;

    public LearnIrDataCommand() {
        super(true, COMMAND_LEARNIR_DATA, NUM_PARAMETERS_OFFSET);
    }

    public LearnIrDataCommand(int status, int[] envelopes, int[] intervals) {
        super(false, status, COMMAND_LEARNIR_DATA, 199);

        // There are always 48 slots, and unused ones stay zero. intervals.length must not exceed
        // 48 or the loop throws, and envelopes needs at least as many entries.
        int[] data = new int[48];
        for (int i = 0; i < intervals.length; i++) {
            // For example, envelope 0x0012 and interval 0x0340 pack to 0x00120340.
            data[i] = ((envelopes[i] & 0xFFFF) << 16) | (intervals[i] & 0xFFFF);
        }
        this.addDWordParameters(data);
        this.addByteParameter(intervals.length);
    }

    public LearnIrDataCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_LEARNIR_DATA;
    }

    public byte getActualLength() {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 2) {
                return params[1][0];
            }
        }
        return -1;
    }

    public boolean hasInterval(int i) {

        // getActualLength gives -1 for requests or short packets, so then every non-negative i is
        // false.
        int actualSize = getActualLength();
        return i < actualSize;
    }

    public int getEnvelope(int i) {
        // Slot i starts at HEADER_SIZE + 4*i, with the envelope first and the interval two bytes
        // later; for i = 2 they are at 13 and 15.
        int envelopeStartOffset = HEADER_SIZE + (4 * i);
        return getParam(envelopeStartOffset, PARAMS_ENVELOPE_SIZE, ByteOrder.BIG_ENDIAN);
    }

    public int getInterval(int i) {
        int intervalStartOffset = HEADER_SIZE + (4 * i) + PARAMS_ENVELOPE_SIZE;
        return getParam(intervalStartOffset, PARAMS_INTERVAL_SIZE, ByteOrder.BIG_ENDIAN);
    }
}
