/*
 * Builds a set-node-id request with one byte parameter, checks that a reply answers this command,
 * and reads the node id back from a request.
 */
package com.garnelix.harmony.cognac.commands;

public class SetNodeIdCommand extends Packet {

    public SetNodeIdCommand(byte nodeId) {
        super(true, COMMAND_SET_NODE_ID, 6);
        addByteParameter(nodeId);
    }

    public SetNodeIdCommand(byte[] bytes) {
        super(bytes);
    }

    public boolean isValidResponse() {
        boolean validResponse = false;
        if (isResponse() && getCommandId() == COMMAND_SET_NODE_ID) {
            validResponse = true;
        }
        return validResponse;
    }

    /**
     * Returns the node id carried by a request packet, or -1 if there is none.
     */
    public byte getNodeId() {

        // (byte) 0xff equals -1, the value the doc comment names; a stored id of 0xff reads back
        // the same.
        byte nodeId = (byte) 0xff;

        if (isRequest()) {
            final byte params[][] = getAllParameters();

            if (params.length >= 1) {
                nodeId = params[0][0];
            }
        }

        return nodeId;
    }
}
