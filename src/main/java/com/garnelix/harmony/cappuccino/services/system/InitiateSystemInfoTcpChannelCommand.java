package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class InitiateSystemInfoTcpChannelCommand extends Packet {

    public InitiateSystemInfoTcpChannelCommand()
    {
        super(0, 96, 2);
    }

    public InitiateSystemInfoTcpChannelCommand(byte[] i_data)
    {
        super(i_data);
    }    
}
