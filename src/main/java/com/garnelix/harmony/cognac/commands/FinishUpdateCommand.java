/*
 * Builds or parses a finish-update request with two single-byte parameters, a validate flag and a
 * region ID. The getters read them back only from request packets; any other packet, or one with
 * fewer than two parameters, yields false or -1.
 */
package com.garnelix.harmony.cognac.commands;

public class FinishUpdateCommand extends Packet {
    // <10-byte packet-header><validate><regionId><0xEE><COMMAND_ID_FINISH_UPDATE(0x46)><EOP>
    //
    // <-
    // COMMAND_ID_FINISH_UPDATE
    // -> STATUS_DONE if successful, STATUS_REJECT if checksum did not match
    //
    // 0x46 == 70

    // 8 bytes
    private static final int VALIDATE_PARAMETER_OFFSET = 0;
    /**
     * These are indexes into getAllParameters, not byte offsets: validate is index 0 and region ID
     * index 1, so TOTAL_PARAMETERS is 2.
     */
    private static final int REGION_ID_PARAMETER_OFFSET = VALIDATE_PARAMETER_OFFSET + 1;
    private static final int TOTAL_PARAMETERS = REGION_ID_PARAMETER_OFFSET + 1;

    public FinishUpdateCommand(boolean bValidate, byte regionId) {
        super(true, COMMAND_FINISH_UPDATE, 8);
        // The flag is sent as 1 or 0, and getIsValidate treats only a byte of exactly 1 as true.
        this.addByteParameter(bValidate ? 1 : 0);
        this.addByteParameter(regionId);
    }

    public FinishUpdateCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean getIsValidate() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) {
                return (params[VALIDATE_PARAMETER_OFFSET][0] == 1);
            }
        }

        return false;
    }

    public byte getRegionId() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) {
                return params[REGION_ID_PARAMETER_OFFSET][0];
            }
        }

        return -1;
    }
}
