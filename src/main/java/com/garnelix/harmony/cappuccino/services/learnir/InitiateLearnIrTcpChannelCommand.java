/*
 * Builds the request packet that LearnIrServiceProxy sends over UDP to ask the device for a
 * learn-IR TCP channel.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateLearnIrTcpChannelCommand extends Packet
{
    public InitiateLearnIrTcpChannelCommand()
    {
        super(TYPE_REQUEST,COMMAND_INITIATE_LEARNIR_TCP_CHANNEL,2);
    }
}
