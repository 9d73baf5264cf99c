/*
 * Builds a header-only GET_SYSTEM_INFO request, or wraps a received reply, which
 * SystemServiceProxy decodes from offset 3.
 */
package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class GetSystemInfoCommand extends Packet {

    public GetSystemInfoCommand()
    {
        super(TYPE_REQUEST, COMMAND_GET_SYSTEM_INFO, 2);
    }

    public GetSystemInfoCommand(byte[] i_data)
    {
        super(i_data);
    }

}
