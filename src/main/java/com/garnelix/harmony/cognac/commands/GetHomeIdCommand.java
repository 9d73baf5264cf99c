/*
 * Requests the home ID and reads it from a response as a four-byte big-endian value taken from the
 * first parameter.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class GetHomeIdCommand extends Packet {
    //  <10-byte packet-header><0xEE><COMMAND_ID_GET_HOME_ID (0x89)><EOP>
    //  (4 bytes)
    //
    //  <10-byte packet-header><homeId><0xEE><COMMAND_ID_GET_HOME_ID
    //  (0x89)><EOP>
    //  (8 bytes)
    //
    //  Gets the home ID for this system.
    //
    //  Arguments:
    //  - homeId -> deadbeef (testing)
    //

    // 0x89 == 137


    public GetHomeIdCommand() {
        super(true, COMMAND_GET_HOME_ID, NUM_PARAMETERS_OFFSET);
    }

    public GetHomeIdCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        // This checks only direction and command ID, not the parameter count; getHomeId checks
        // that itself.
        return this.isResponse() && this.getCommandId() == COMMAND_GET_HOME_ID;
    }

    public int getHomeId() {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                return ByteUtil.getIntFromByteArray(params[0], 0, 4, ByteOrder.BIG_ENDIAN);
            }
        }
        // Requests, and responses without parameters, give -1.
        return -1;
    }
}
