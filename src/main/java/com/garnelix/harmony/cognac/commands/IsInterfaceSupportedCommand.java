package com.garnelix.harmony.cognac.commands;

public class IsInterfaceSupportedCommand extends Packet {
    //  <10-byte packet-header><interfaceId><0xEE><COMMAND_ID_IS_INTERFACE_SUPPORTED
    //  (0x65)><EOP>
    //  6 bytes
    //
    //  <10-byte packet-header><supported?><0xEE><COMMAND_ID_IS_INTERFACE_SUPPORTED
    //  (0x65)><EOP>
    //
    //  Returns if the interface specified by the interfaceId the remote supports.
    //  supported? = 0x01 is treated as supported.
    //
    //  Arguments:
    //  - interfaceId -> The interface ID to check
    //

    // 0x65 == 101

    public IsInterfaceSupportedCommand(int interfaceId) {
        // The 6-byte size leaves room for one interfaceId byte.
        super(true, COMMAND_IS_INTERFACE_SUPPORTED, 6);
        this.addByteParameter(interfaceId);
    }

    public IsInterfaceSupportedCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isInterfaceSupported() {
        if (this.isRequest()) {
            return false;
        }
        // Reads byte 5 of the packet, and only the value 1 means supported. A request always gives
        // false.
        return GetByte(5) == 1;
    }
}
