package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

public class GetNameCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_GET_NAME (0x6A)><EOP>
    // (4 bytes)
    //
    // Returns the ASCII name of the remote.
    //
    // <- COMMAND_ID_GET_NAME
    // -> name
    //
    // Arguments:
    // - name -> null-terminated ASCII string. This packet is an ASCII Data
    // packet, i.e. the data field contains the null-terminated ASCII string.
    //

    private static final int PARAM_NAME_OFFSET = 5;

    // 0x6A == 106 COMMAND_ID_GET_NAME

    public GetNameCommand() {
        super(true, COMMAND_GET_NAME, NUM_PARAMETERS_OFFSET);
    }

    public GetNameCommand(byte[] rawData) {
        super(rawData);
    }


    /**
     * Decodes everything from byte 5 to the end as UTF-8. trim drops the NUL terminator along with
     * any other leading or trailing char up to U+0020.
     */
    public String getName() throws ServiceException {
        if (this.isResponse() && getRawBytes().length > PARAM_NAME_OFFSET) {
            try {
                return new String(getBytes(PARAM_NAME_OFFSET, getRawBytes().length - PARAM_NAME_OFFSET), "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not reached.
                return "";
            } catch (ServiceException e) {
                throw new ServiceException("Invalid Parameters");
            }
        } else {
            throw new ServiceException("Invalid Parameters");
        }
    }
}
