/*
 * Builds a header-only INITIATE_SYSTEM_TCP_CHANNEL request or wraps received bytes;
 * SystemServiceProxy accepts responses to this command but never sends it.
 */
package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateSystemInfoTcpChannelCommand extends Packet {

    public InitiateSystemInfoTcpChannelCommand()
    {
        super(TYPE_REQUEST, COMMAND_INITIATE_SYSTEM_TCP_CHANNEL, 2);
    }

    public InitiateSystemInfoTcpChannelCommand(byte[] i_data)
    {
        super(i_data);
    }    
}
