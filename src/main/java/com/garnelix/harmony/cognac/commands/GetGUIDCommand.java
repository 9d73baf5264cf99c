/*
 * Requests the GUID and decodes the GUID bytes from the reply.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;

public class GetGUIDCommand extends Packet {
    //<10-byte packet-header><0xEE><COMMAND_ID_GET_GUID (0x67)><EOP> (4 bytes)
    public GetGUIDCommand() {
        super(true, COMMAND_GET_GUID, NUM_PARAMETERS_OFFSET);
    }

    public GetGUIDCommand(byte[] raw) {
        super(raw);
    }

    public boolean isValidResponse() {
        // A reply counts as valid only when it is exactly 53 raw bytes long.
        return this.isResponse() && this.getCommandId() == COMMAND_GET_GUID && getRawBytes().length == 53;
    }

    public GUID getGUID() throws ServiceException {
        if (getRawBytes().length > NUM_PARAMETERS_OFFSET) {
            // The low six bits of the count byte give the data length, read from offset 5; for
            // example 0x50 & 0x3F = 0x10, so 16 bytes.
            byte responses = (byte)GetByte(NUM_PARAMETERS_OFFSET);
            int length = responses & 0x3F; // mask off bits reserved as control
            byte[] data = getBytes(5, length);
            return new GUID(data, false);
        } else {
            // Raw data too short to hold the count byte throws.
            throw new ServiceException("Invalid GUID");
        }
    }
}
