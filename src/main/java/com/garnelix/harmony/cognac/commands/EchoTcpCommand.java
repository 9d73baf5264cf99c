/*
 * Wraps an echo payload: one constructor sends data as a single bytes parameter, the other parses
 * received raw bytes, and getData returns the first parameter.
 */
package com.garnelix.harmony.cognac.commands;

public class EchoTcpCommand extends Packet {
    // Only works over TCP
    // ipaddress:port
    // <10-byte
    // packet-header><data><0xEE><COMMAND_ID_ECHO_TCP_CHANNEL(0x13)><EOP>
    // 5 + data length
    // 0x13 == 19 COMMAND_ID_ECHO_TCP_CHANNEL

    public EchoTcpCommand(byte[] data) {
        super(true, COMMAND_TCP_ECHO, 5 + data.length);

        this.addBytesParameter(data);
    }

    /**
     * The boolean is never read; it only gives this parsing constructor a different signature from
     * the building one.
     */
    public EchoTcpCommand(byte[] rawData, boolean flag) {
        super(rawData);
    }

    public byte[] getData() {
        byte[][] params = getAllParameters();
        if (params.length > 0) {
            return getAllParameters()[0];
        }

        // A packet with no parameters yields an empty array rather than null.
        return new byte[0];
    }
}
