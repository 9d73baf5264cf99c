package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

public class GetInterfaceListCommand extends Packet {
    //<10-byte packet-header><0xEE><COMMAND_ID_GET_INTERFACE_LIST (0x62)><EOP>
    //4 bytes
    //<10-byte packet-header><data><0xEE><COMMAND_ID_GET_INTERFACE_LIST (0x62)><EOP>
    //<- COMMAND_ID_GET_INTERFACE_LIST
    //-> interfaceList
    //Returns the list of the interfaces that are supported by the remote (see
    //interfaceId). The length of the data field will be the number of supported
    //interface types. This packet is an Binary Data packet, i.e. the payload is
    //the list of interface types.
    //Arguments:
    //- data -> Binary data of interface type ( Triples)

    public GetInterfaceListCommand() {
        super(true, COMMAND_GET_INTERFACE_LIST, NUM_PARAMETERS_OFFSET);
    }

    /**
     * Wraps a whole received packet, not just the list, despite the argument name.
     */
    public GetInterfaceListCommand(byte[] interfaceList) {
        super(interfaceList);
    }


    public byte[] getInterfaceList() throws ServiceException {
        // Returns an empty array when nothing follows the length byte. isResponse is not checked.
        if (getRawBytes().length > NUM_PARAMETERS_OFFSET) {
            byte responses = (byte)GetByte(NUM_PARAMETERS_OFFSET);
            int length = responses & 0x3F; // mask off bits reserved as control
            // A length byte of 0x45 keeps 5 after the mask, so 5 interface bytes are copied from
            // byte 5.
            return getBytes(5, length);
        }
        return new byte[0];
    }
}
