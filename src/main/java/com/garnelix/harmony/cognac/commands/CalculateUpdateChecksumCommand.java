package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class CalculateUpdateChecksumCommand extends Packet {
    /*
     * Request:
     * <10-byte
     * packet-header><seed><regionId><0xEE><COMMAND_ID_CALCULATE_UPDATE_CHECKSUM (0x45)><EOP>
     * (9 bytes)
     *
     * Sends the seed to pass to the activity engine checksum algorithm. The
     * checksum is computed on the RAM buffer that has been transferred using
     * COMMAND_ID_UPLOAD_SEGMENT_TO_BUFFER commands.
     *
     * Arguments:
     * - seed -> The seed.
     * - regionId -> The region ID.
     *
     *
     * Response:
     * <10-byte
     * packet-header><checksum><0xEE><COMMAND_ID_CALCULATE_UPDATE_CHECKSUM (0x45)
     * ><EOP>
     *
     * Returns the checksum from the checksum algorithm. Status is STATUS_OK if
     * the region is valid and allowed to be calculated, otherwise STATUS_REJECTED
     * is returned for an invalid region.
     *
     * Arguments:
     * - checksum -> The computed checksum from the checksum algorithm.
     */

    // <0x45><seed><regionId>
    // 0x45 == 69 COMMAND_ID_CALCULATE_UPDATE_CHECKSUM
    private static final int SEED_PARAMETER_OFFSET = 0;
    /**
     * Offsets count parameters, not bytes: seed is parameter 0 and region id is 1, so a full
     * request has 2.
     */
    private static final int REGION_ID_PARAMETER_OFFSET = SEED_PARAMETER_OFFSET + 1;
    private static final int TOTAL_PARAMETERS = REGION_ID_PARAMETER_OFFSET + 1;

    /**
     * A response carries a single parameter, the checksum, at index 0.
     */
    private static final int CHECKSUM_PARAMETER_OFFSET = 0;
    private static final int RESPONSE_TOTAL_PARAMETERS = CHECKSUM_PARAMETER_OFFSET + 1;

    public CalculateUpdateChecksumCommand(int seed, byte regionId) {
        // Seed must be added before region id to match the offsets above. The length is the 9
        // bytes from the layout.
        super(true, COMMAND_GET_UDPATE_CHECKSUM, 9);

        addWordParameter(seed);
        addByteParameter(regionId);
    }

    /**
     * Parses a received packet; the getters then check whether it is a request or a response.
     */
    public CalculateUpdateChecksumCommand(byte[] rawData) {
        super(rawData);
    }

    /**
     * Reads two big-endian bytes, so 0x12,0x34 gives 0x1234 (4660). A response or a short request
     * returns 0, which looks the same as seed 0.
     */
    public int getSeed() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) {
                return ByteUtil.getIntFromByteArray(params[SEED_PARAMETER_OFFSET], 0, 2, ByteOrder.BIG_ENDIAN);
            }
        }

        return 0;
    }

    /**
     * Returns -1 when the packet is not a request or lacks the region parameter.
     */
    public byte getRegionId() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) {
                return params[REGION_ID_PARAMETER_OFFSET][0];
            }
        }

        return -1;
    }

    /**
     * Reads the checksum as two big-endian bytes. Returns 0 if the packet is not a response or has
     * no parameter.
     */
    public int getChecksum() {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= RESPONSE_TOTAL_PARAMETERS) {
                return ByteUtil.getIntFromByteArray(params[CHECKSUM_PARAMETER_OFFSET], 0, 2, ByteOrder.BIG_ENDIAN);
            }
        }

        return 0;
    }
}
