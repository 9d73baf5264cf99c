package com.garnelix.harmony.cognac.commands;

public class InitiateDiagnosticTcpChannelCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_INITIATE_DATA_TCP_CHANNEL
    // (0x10)><EOP>
    // (4 bytes)
    //
    // Initiates a new TCP channel of type DIAGNOSTIC on a given port and expects
    // to receive DATA
    // packets on this channel. If any other packet Ids are received then the
    // system will shut down
    // the connection on this port and return to listening.
    //
    // For testing, it is possible that the test could initiate a connection to
    // assert UDP and then
    // temporarily shut off UDP and create a new TCP connection in order to
    // receive the diagnostics.
    //
    // Arguments:

    // 0x10 == 16 COMMAND_ID_INITIATE_DATA_TCP_CHANNEL

    public InitiateDiagnosticTcpChannelCommand() {
        // This is a request only: it has no arguments and no raw-packet constructor, so responses
        // are not parsed through this class.
        super(true, COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL, NUM_PARAMETERS_OFFSET);
    }
}
