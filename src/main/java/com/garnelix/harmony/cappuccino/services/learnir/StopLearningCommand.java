/*
 * Builds the request packet that asks the device to stop an IR learn in progress.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class StopLearningCommand extends Packet
{
    public StopLearningCommand()
    {
        super(TYPE_REQUEST,COMMAND_LEARNIR_STOP,2);
    }
}
