package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

public class GetRegionIdsCommand extends Packet {
    //  <10-byte packet-header><flags><0xEE><COMMAND_ID_GET_REGION_IDS
    //  (0x6E)><EOP>
    //  6 bytes
    //
    //  <10-byte packet-header><regionIds><0xEE><COMMAND_ID_GET_REGION_IDS
    //  (0x6E)><EOP>
    //  (length bytes)
    //
    //  <- COMMAND_ID_GET_REGION_IDS
    //  -> regionIds
    //
    //  Returns a list of region IDs.
    //
    //  Region flags can be validated using the REGION_FLAGS constants.
    //
    //  Arguments
    //  - flags -> Region flags
    //

    // 0x6E == 110

    public GetRegionIdsCommand(byte flag) {
        // Sized for a single flag byte, 6 bytes in all.
        super(true, COMMAND_GET_REGION_IDS, 6);
        this.addByteParameter(flag);
    }

    public GetRegionIdsCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_GET_REGION_IDS;
    }

    public byte getFlag() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                return params[0][0];
            }
        }
        // Returns -1 for responses or a missing flag. As a byte, that equals 0xFF.
        return -1;
    }

    public byte[] getRegionIds() throws ServiceException {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            // Only a single-parameter response is accepted, and ids {3, 5} come back as {0, 3, 5}.
            // Anything else gives an empty array.
            if (params.length == 1) {
                // index 0 is left as a zero id ahead of the returned ids
                byte[] arr = new byte[params[0].length + 1];
                System.arraycopy(params[0], 0, arr, 1, params[0].length);
                return arr;
            }
        }
        return new byte[0];
    }
}
