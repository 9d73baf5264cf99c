/*
 * Builds the stop-learning request, which carries no parameters, so its size is just
 * NUM_PARAMETERS_OFFSET.
 */
package com.garnelix.harmony.cognac.commands;

public class StopLearningCommand extends Packet {

    public StopLearningCommand() {
        super(true, COMMAND_LEARNIR_STOP, NUM_PARAMETERS_OFFSET);
    }

}
