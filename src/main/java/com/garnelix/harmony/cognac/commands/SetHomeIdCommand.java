/*
 * Builds a set-home-id request carrying one four-byte parameter, or wraps received bytes so a
 * reply can be checked or the id read back.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class SetHomeIdCommand extends Packet {

    public SetHomeIdCommand(int homeId) {
        super(true, COMMAND_SET_HOME_ID, 9);
        addDWordParameter(homeId);
    }

    public SetHomeIdCommand(byte[] bytes) {
        super(bytes);
    }

    /**
     * True only for a response whose command id is the set-home-id command; a request with the
     * same id gives false.
     */
    public boolean isValidResponse() {
        boolean validResponse = false;
        if (isResponse() && getCommandId() == COMMAND_SET_HOME_ID) {
            validResponse = true;
        }
        return validResponse;
    }

    /**
     * Returns the home id carried by a request packet, or -1 if there is none.
     */
    public int getHomeId() {

        // -1 is the result for a non-request or an empty parameter list, and a stored id of
        // 0xFFFFFFFF reads back the same way.
        int homeId = -1;
        if (isRequest()) {
            final byte params[][] = getAllParameters();

            if (params.length >= 1) {
                // The first parameter is decoded big-endian, so bytes 01 02 03 04 give 0x01020304.
                homeId = ByteUtil.getIntFromByteArray(params[0], 0, 4, ByteOrder.BIG_ENDIAN);
            }
        }

        return homeId;
    }
}
