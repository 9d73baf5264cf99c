package com.garnelix.harmony.cognac.commands;

public class InitiateLearnIrTcpChannelCommand extends Packet {
    // <10-byte
    // packet-header><0xEE><COMMAND_ID_INITATE_LEARN_IR_TCP_CHANNEL
    // (0xA0)><EOP>
    // 4 bytes
    // <- COMMAND_ID_INITATE_LEARN_IR_TCP_CHANNEL
    // Initiates a new TCP channel of type LEARN_IR on a given port and expects
    // to receive LEARN_IR packets on this channel. If any other packet Ids are
    // received then the system will shut down the connection on this port and
    // return to listening.
    // Arguments:

    // 0xA0 == 160 COMMAND_ID_INITATE_LEARN_IR_TCP_CHANNEL


    public InitiateLearnIrTcpChannelCommand() {
        // This is a request only, with no arguments and no constructor for a received packet.
        super(true, COMMAND_INITIATE_LEARNIR_TCP_CHANNEL, NUM_PARAMETERS_OFFSET);
    }

}
