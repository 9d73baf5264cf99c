/*
 * Builds an outgoing request carrying a start address, a length and a seed, added in that order as
 * two doublewords and a word.
 */
package com.garnelix.harmony.cognac.commands;

public class CalculateChecksumCommand extends Packet {
    // <0x1C><COMMAND_ID_CALCULATE_CHECKSUM><EOP>
    // 0x1C == 28 COMMAND_ID_CALCULATE_CHECKSUM
    // 0x11 == 17 bytes

    public CalculateChecksumCommand(int address, int length, int seed) {
        super(true, COMMAND_CALCULATE_CHECKSUM, 17);

        addDWordParameter(address);//4
        addDWordParameter(length);//4
        addWordParameter(seed);//2
    }
}
