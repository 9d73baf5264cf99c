package com.garnelix.harmony.cognac.commands;

public class FinalizeUpdateOperationCommand extends Packet {
    // <10-byte
    // packet-header><0xEE><COMMAND_ID_FINALIZE_UPDATE_OPERATION(0x4A)><EOP>
    // (4 bytes)
    //
    // <- COMMAND_ID_FINALIZE_UPDATE_OPERATION
    // -> STATUS_DONE
    // For a region update, if the client doesn't/cannot/refuses to finish the
    // all of the transfers or doesn't finish the end update structure properly
    // a second attempt cannot be made at updating the system. Power cycling
    // the system results in backing out of the update and no harm will come
    // to the system. If this command is sent, a timeout mechanism is started
    // that will power cycle on update data transfer failure.
    //

    // 0x4A == 74 COMMAND_ID_FINALIZE_UPDATE_OPERATION

    public FinalizeUpdateOperationCommand() {
        // There are no arguments, so the size is just NUM_PARAMETERS_OFFSET, as with the other
        // parameterless requests here.
        super(true, COMMAND_FINALIZE_UPDATE_OPERATION, NUM_PARAMETERS_OFFSET);
    }
}
