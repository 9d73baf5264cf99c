package com.garnelix.harmony.cognac.commands;

public class InitiateSystemInfoTcpChannelCommand extends Packet {
    // Used Internally only
    //
    // <10-byte
    // packet-header><0xEE><COMMAND_ID_INITATE_SYSTEM_INFO_TCP_CHANNEL
    // (0x60)><EOP>
    // (4 bytes)
    //
    // Initiates a new TCP channel of type SYSTEM_INFO on a given port and
    // expects
    // to receive SYSTEM_INFO packets on this channel. If any other packet
    // Ids are
    // received then the system will shut down the connection on this
    // port and
    // return to listening.
    //
    // Arguments:

    // 0x60 == 96 COMMAND_ID_INITATE_SYSTEM_INFO_TCP_CHANNEL

    public InitiateSystemInfoTcpChannelCommand() {
        super(true, COMMAND_INITIATE_SYSTEM_TCP_CHANNEL, NUM_PARAMETERS_OFFSET);
    }

    /**
     * Wraps a received packet. This class adds no accessors of its own for reading it.
     */
    public InitiateSystemInfoTcpChannelCommand(byte[] rawData) {
        super(rawData);
    }
}
