package com.garnelix.harmony.cognac.commands;

public class StopLearningCommand extends Packet {

    public StopLearningCommand() {
        super(true, 165, 4);
    }

}
