/*
 * Asks for the version of one region, named by a single byte parameter. It decodes the reply as a
 * 16-bit little-endian value, whose high byte is the major version and whose low byte is the minor
 * version.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class GetRegionVersionCommand extends Packet {
    //  <10-byte packet-header><dataId><0xEE><COMMAND_ID_GET_REGION_VERSION
    //  (0x6F)><EOP>
    //  6 bytes
    //
    //  <10-byte packet-header><version><0xEE><COMMAND_ID_GET_REGION_VERSION (0x6F)><EOP>
    //
    //  <- COMMAND_ID_GET_REGION_VERSION
    //  -> dataId
    //
    //  Gets the version for the specified region.
    //
    //  Arguments
    //  - dataId -> Region ID
    //

    // 0x6F == 111

    public GetRegionVersionCommand(byte dataId) {
        super(true, COMMAND_GET_REGION_VERSION, 6);
        this.addByteParameter(dataId);
    }

    public GetRegionVersionCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        return this.isResponse() && this.getCommandId() == COMMAND_GET_REGION_VERSION;
    }

    /**
     * Only a request carries the region ID, so responses return -1.
     */
    public byte getRegionId() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                return params[0][0];
            }
        }
        return -1;
    }

    public int getRegionVersion() throws ServiceException {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length == 1) {
                // The reply needs exactly one parameter. For example, bytes 0x05 0x02 give 0x0205,
                // which is major 2 and minor 5.
                return ByteUtil.getIntFromByteArray(params[0], 0, 2, ByteOrder.LITTLE_ENDIAN);
            }
        }
        // Any other packet gives 0, which reads as version 0.0.
        return 0;
    }

    public int getRegionMinorVersion() throws ServiceException {
        return getRegionVersion() & 0xFF;
    }

    /**
     * Each of these getters calls getRegionVersion again, so the parameters are parsed once per
     * call.
     */
    public int getRegionMajorVersion() throws ServiceException {
        return (getRegionVersion() & 0xFF00) >> 8;
    }
}
