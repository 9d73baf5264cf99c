package com.garnelix.harmony.cognac.commands;

public class GetNodeIdCommand extends Packet {

    //  <10-byte packet-header><0xEE><COMMAND_ID_GET_NODE_ID (0x87)><EOP>
    //  (4 bytes)
    //
    //  <10-byte packet-header><nodeId><0xEE><COMMAND_ID_GET_NODE_ID
    //  (0x87)><EOP>
    //  (5 bytes)
    //
    //  Gets the node ID for this system.
    //  This call is used in conjunction with GET_HOME_ID to form the node ID.
    //
    //  Arguments:
    //  - nodeId -> 0xff (testing)
    //

    // 0x87 == 135

    public GetNodeIdCommand() {
        super(true, COMMAND_GET_NODE_ID, NUM_PARAMETERS_OFFSET);
    }

    public GetNodeIdCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_GET_NODE_ID;
    }

    public byte getNodeId() {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                // Only the first byte of the first parameter is taken as the node ID.
                return params[0][0];
            }
        }
        // -1 shares its bits with node 0xFF, so the two cannot be told apart by value.
        return -1;
    }
}
