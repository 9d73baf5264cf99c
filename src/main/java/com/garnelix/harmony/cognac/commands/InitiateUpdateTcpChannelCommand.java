package com.garnelix.harmony.cognac.commands;

public class InitiateUpdateTcpChannelCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_INITATE_UPDATE_TCP_CHANNEL
    // (0x40)><EOP>
    // (4 bytes)
    //
    // Initiates a new TCP channel of type UPDATE on a given port and expects to
    // receive UPDATE packets on this channel. If any other packet Ids are received
    // then the system will shut down the connection on this port and return to
    // listening.
    //
    // Arguments:

    // 0x40 == 64 COMMAND_ID_INITATE_UPDATE_TCP_CHANNEL

    public InitiateUpdateTcpChannelCommand() {
        // This is a request only, with no arguments and no constructor for a received packet.
        super(true, COMMAND_INITIATE_UPDATE_TCP_CHANNEL, NUM_PARAMETERS_OFFSET);
    }

}
