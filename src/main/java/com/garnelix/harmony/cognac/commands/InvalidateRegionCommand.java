package com.garnelix.harmony.cognac.commands;

public class InvalidateRegionCommand extends Packet {
    // <10-byte
    // packet-header><id><0xEE><COMMAND_ID_INVALIDATE_REGION(0x1D)><EOP>
    // (6 bytes)
    //
    // <- COMMAND_ID_INVALIDATE_REGION
    // -> STATUS_OK if the region has been deleted and STATUS_REJECT if the region
    // could not be deleted.
    //
    // This command will delete a region.
    //
    // Arguments:
    // - id ->
    // - ID of the region to delete. The reserved IDs for regions are:
    // - 0x00 -> BOOTLOADER. Note that deleting this region is not allowed & a reject will
    // be returned if trying to delete this region.
    // - 0x01 -> CONFIG_SERVICE_REQ_DATA. Not currently used.
    // - 0x02 -> CONFIG_SERVICE_TDB. This region is always deleted.
    // - 0x03 -> CONFIG_SERVICE_CDB. This region is always deleted.
    // - 0x04 -> UPGRADE_GLOBAL_DATA. This region is always deleted.
    // - 0x0A -> USER_DATA. This region is always deleted.
    // - 0x05-0x09 and 0x0C-0xFE can all be used as dynamic regions. 0xFF is unallocated. When
    // dynamic regions are deleted, the heap storage is then available for more allocations.
    //

    // 0x1D == 29

    public InvalidateRegionCommand(byte regionId) {
        super(true, COMMAND_INVALIDATE_REGION, 6);
        // The device rejects region 0x00, per the note above, but the request is still built for
        // any byte.
        this.addByteParameter(regionId);
    }

    public InvalidateRegionCommand(byte[] rawData) {
        super(rawData);
    }

    public byte getRegionId() {
        if (this.isRequest()) {
            byte[][] params = this.getAllParameters();
            if (params.length >= 1) {
                return params[0][0];
            }
        }
        // Returns -1 for responses or a missing parameter. As a byte, that equals 0xFF, the
        // unallocated ID.
        return -1;
    }
}
