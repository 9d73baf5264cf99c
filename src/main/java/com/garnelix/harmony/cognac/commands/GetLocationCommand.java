package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

public class GetLocationCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_GET_LOCATION
    // (0x6C)><EOP>
    // (4 bytes)
    //
    // Returns the ASCII name of the location of the remote.
    //
    // <- COMMAND_ID_GET_LOCATION
    // -> location
    //
    // Arguments:
    // - location -> null-terminated ASCII string. This packet is an ASCII Data
    // packet, i.e. the data field contains the null-terminated ASCII string.

    private static final int PARAM_LOCATION_OFFSET = 5;

    // 0x6C == 108  COMMAND_ID_GET_LOCATION

    public GetLocationCommand() {
        super(true, COMMAND_GET_LOCATION, NUM_PARAMETERS_OFFSET);
    }

    public GetLocationCommand(byte[] rawData) {
        super(rawData);
    }

    /**
     * Decodes everything from byte 5 to the end. trim also drops the NUL terminator, since it
     * strips every leading or trailing char up to U+0020.
     */
    public String getLocation() throws ServiceException {
        if (this.isResponse() && getRawBytes().length > PARAM_LOCATION_OFFSET) {
            try {
                return new String(getBytes(PARAM_LOCATION_OFFSET, getRawBytes().length - PARAM_LOCATION_OFFSET), "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not reached.
                return "";
            } catch (ServiceException e) {
                // The original cause is replaced by a generic message.
                throw new ServiceException("Invalid Parameters");
            }
        } else {
            throw new ServiceException("Invalid Parameters");
        }
    }
}
