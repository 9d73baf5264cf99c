/*
 * Builds the request that starts an update, with a flags byte then a region byte, and reads the
 * region back from a received request.
 */
package com.garnelix.harmony.cognac.commands;

public class StartUpdateCommand extends Packet {
    private static final int TOTAL_PARAMETERS = 2;
    private static final int REGION_ID_PARAMETER_OFFSET = 1;

    public StartUpdateCommand(int flags, int regionId) {
        super(true, COMMAND_START_UDPATE, 8);
        addByteParameter(flags);
        addByteParameter(regionId);
    }

    public StartUpdateCommand(byte[] bytes) {
        super(bytes);
    }

    public byte getRegionId() {
        byte regionId = -1;
        if (isRequest()) {
            final byte params[][] = getAllParameters();
            // The region is the second parameter, so both must be present; otherwise, and for a
            // non-request, -1 is returned.
            if (params.length >= TOTAL_PARAMETERS) {
                regionId = params[REGION_ID_PARAMETER_OFFSET][0];
            }
        }
        return regionId;
    }
}
