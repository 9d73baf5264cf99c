package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

public class EchoUdpCommand extends Packet {
    // Only works over UDP
    // ipaddress:port, usually 255.255.255.255:5678 for bcast
    // <10-byte packet-header><data><0xEE><COMMAND_ID_ECHO_UDP
    // (0x11)><EOP>
    // <- COMMAND_ID_ECHO_UDP
    // -> COMMAND_ID_ECHO_UDP
    // Command that echoes back the data that you sends. This is useful for
    // testing
    // the initial connection and is eventually used to test long term UDP
    // connections.
    //
    // Arguments:
    // - data -> The arbitrary data to be echoed back.
    // (received as raw bytes without length)
    //
    // Response
    // <10-byte packet-header><data><0xEE><COMMAND_ID_ECHO_UDP
    // (0x11)><EOP>

    // 0x11 == 17 COMMAND_ID_ECHO_UDP_CHANNEL
    public static final int PARAM_DATA_OFFSET = 5;

    public EchoUdpCommand(byte[] data) {
        // The size is 5 plus the echoed bytes, so 8 bytes of data gives a size of 13.
        super(true, COMMAND_UDP_ECHO, 5 + data.length);

        this.addBytesParameter(data);
    }

    /**
     * The flag is never read. It only keeps this raw-packet constructor apart from the one that
     * builds an echo from data.
     */
    public EchoUdpCommand(byte[] rawData, boolean flag) {
        super(rawData);

    }

    /**
     * Returns the first parameter, or an empty array when the packet has none.
     */
    public byte[] getData() throws ServiceException {
        byte[][] params = getAllParameters();
        if (params.length > 0) {
            return getAllParameters()[0];
        }

        return new byte[0];
    }
}
