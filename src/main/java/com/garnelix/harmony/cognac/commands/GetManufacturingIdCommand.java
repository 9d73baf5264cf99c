/*
 * Requests the manufacturing ID and returns it as hex text, but only from a response with exactly
 * two parameters. The second parameter starts with a two-byte little-endian length, followed by
 * the ID bytes.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

public class GetManufacturingIdCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_GET_INTERFACE_LIST (0x62)><EOP>
    // 4 bytes
    // <10-byte packet-header><data><0xEE><COMMAND_ID_GET_INTERFACE_LIST (0x62)><EOP>
    // <- COMMAND_ID_GET_MANUFACTURING_ID
    // -> ManufacturingId
    // Returns the manufacturing ID in the second parameter, preceded by its
    // 16-bit little endian length.


    public static final int TID_REGION_SIZE = 48;

    public GetManufacturingIdCommand() {
        super(true, COMMAND_GET_TID, NUM_PARAMETERS_OFFSET);
    }

    public GetManufacturingIdCommand(byte[] rawData) {
        super(rawData);
    }


    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_GET_TID && this.getAllParameters().length == 2;
    }

    public String getManufacturingId() throws ServiceException {
        if (this.isValidResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length > 1) {
                // The first byte is the low byte; for example 0x30, 0x00 gives 48, so 48 ID bytes
                // are read starting at index 2.
                int length = (params[1][0] + (params[1][1] << 8));

                return ByteUtil.getHexStringFromByteArray(params[1], 2, length);
            }
        }
        // Reached for any reply that fails isValidResponse.
        throw new ServiceException("Failed to read ManufactoringId: invalid response.");
    }

    /**
     * Builds a placeholder of TID_REGION_SIZE bytes, all 0xFF, written as 96 hex characters.
     */
    public String getDefaultId() {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < TID_REGION_SIZE; i++) {
            buff.append("FF");
        }
        return buff.toString();
    }
}
