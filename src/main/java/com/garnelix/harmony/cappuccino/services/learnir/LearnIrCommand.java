/*
 * Builds the learn-IR start request, appending the caller's options value through AddByte after
 * the command header.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class LearnIrCommand extends Packet
{
    public LearnIrCommand(int options)
    {
        super(TYPE_REQUEST,COMMAND_LEARNIR,3);
        AddByte(options);
    }
}
