/*
 * Wraps a byte buffer as a command packet. The first byte is the type (request or response) and
 * the second is the command id; a response also carries a status byte third. Received bytes are
 * wrapped through newPacket or the byte-array constructor. Outgoing packets are built with the
 * type/command constructor, which writes the two header bytes before any payload. A request is
 * answered with makeResponsePacket, which copies its command id into a new response and appends a
 * status. The accessors read fixed offsets and return defaults when the buffer is too short.
 */
package com.garnelix.harmony.cappuccino.services.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;
import com.garnelix.harmony.util.ByteUtil;

/**
 * Packet command implementation<br>
 * <p>
 * This class is used for creating and parsing of command packets.<br>
 * A command packet consists of:<br>
 * <code>1 byte type Request(0) / Response(1)</code><br>
 * <code>1 byte Command</code><br>
 * and varies with it's type/command:<br>
 * For Request packet:<br>
 * <code>n bytes data according to command</code><br>
 * For Response packet:<br>
 * <code>1 byte Status</code><br>
 * <code>n bytes data according to command</code>
 * </p>
 * @see com.garnelix.harmony.common.device.commands.IoPacket
 */
public class Packet extends IoPacket {
    /**
     * Values of byte 0; isRequest, isResponse and getType compare against them.
     */
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_RESPONSE = 1;
    
    /**
     * Command ids are carried in byte 1 and kept to 8 bits; getCommandId also returns
     * COMMAND_INVALID when the packet has no command byte.
     */
    public static final int COMMAND_INVALID = 0x00;
    public static final int COMMAND_EXECUTE_ACTION = 0x01;
    public static final int COMMAND_EXECUTE_REPEATED_ACTION = 0x02;
    public static final int COMMAND_CONTINUE_REPEATED_ACTION = 0x03;
    public static final int COMMAND_FINISH_REPEATED_ACTION = 0x04;

    public static final int COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL = 0x10;

    public static final int COMMAND_UDP_ECHO = 0x11;

    public static final int COMMAND_UDP_PING = 0x12;
    public static final int COMMAND_TCP_ECHO = 0x13;
    public static final int COMMAND_TCP_PING = 0x14;
    public static final int COMMAND_READ_MEMORY_HEADER = 0x15;
    public static final int COMMAND_READ_MEMORY_DATA = 0x16;
    public static final int COMMAND_READ_MEMORY_DONE = 0x17;
    public static final int COMMAND_WRITE_MEMORY_HEADER = 0x18;
    public static final int COMMAND_WRITE_MEMORY_DATA = 0x19;
    public static final int COMMAND_WRITE_MEMORY_DONE = 0x1a;
    public static final int COMMAND_RESET = 0x1b;
    public static final int COMMAND_CALCULATE_CHECKSUM = 0x1c;

    public static final int COMMAND_INITIATE_UPDATE_TCP_CHANNEL = 0x40;
    public static final int COMMAND_START_UDPATE = 0x41;
    public static final int COMMAND_WRITE_UDPATE_HEADER = 0x42;
    public static final int COMMAND_WRITE_UPDATE_DATA = 0x43;
    public static final int COMMAND_WRITE_UPDATE_DONE = 0x44;
    public static final int COMMAND_GET_UDPATE_CHECKSUM = 0x45;
    public static final int COMMAND_FINISH_UPDATE = 0x46;
    
    public static final int COMMAND_READ_REGION = 0x47;
    public static final int COMMAND_READ_REGION_DATA = 0x48;
    public static final int COMMAND_READ_REGION_DONE = 0x49;

    public static final int COMMAND_START_RAW_IR_TCP_CHANNEL = 0x50;
    public static final int COMMAND_CACHE_RAW_IR_HEADER = 0x51;
    public static final int COMMAND_CACHE_RAW_IR_DATA = 0x52;
    public static final int COMMAND_CACHE_RAW_IR_DONE = 0x53;
    public static final int COMMAND_EXECUTE_RAW_IR = 0x54;
    public static final int COMMAND_START_RAW_IR = 0x55;
    public static final int COMMAND_CONTINUE_RAW_IR = 0x56;
    public static final int COMMAND_FINISH_RAW_IR = 0x57;

    public static final int COMMAND_INITIATE_SYSTEM_TCP_CHANNEL = 0x60;
    public static final int COMMAND_GET_SYSTEM_INFO = 0x61;
    public static final int COMMAND_GET_INTERFACE_LIST = 0x62;
    
    public static final int COMMAND_IS_INTERFACE_SUPPORTED = 0x65;
    public static final int COMMAND_GET_GUID = 0x67;
    public static final int COMMAND_SET_GUID = 0x68;
    public static final int COMMAND_GET_NAME = 0x6a;
    public static final int COMMAND_SET_NAME = 0x6b;
    public static final int COMMAND_GET_LOCATION = 0x6c;
    public static final int COMMAND_SET_LOCATION = 0x6d;
    public static final int COMMAND_GET_CURRENT_TIME = 0x70;
    public static final int COMMAND_UPDATE_TIME = 0x71;
    
    public static final int COMMAND_INITIATE_ZWAVE_TCP_CHANNEL = 0x80;
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER = 0x81;
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA = 0x82;
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE = 0x83;
    public static final int COMMAND_SEND_SHORT_ZWAVE_REQUEST = 0x84;
    public static final int COMMAND_SEND_SHORT_ZWAVE_RESPONSE = 0x85;

    public static final int COMMAND_SET_NODE_ID = 0x86;
    public static final int COMMAND_GET_NODE_ID = 0x87;
    public static final int COMMAND_GET_HOME_ID = 0x89;
    public static final int COMMAND_SET_HOME_ID = 0x88;

    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER = 0x8a;
    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA = 0x8b;
    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE = 0x8c;

    public static final int COMMAND_INITIATE_LEARNIR_TCP_CHANNEL = 0xa0;
    public static final int COMMAND_LEARNIR = 0xa1;
    public static final int COMMAND_LEARNIR_HEADER = 0xa2;
    public static final int COMMAND_LEARNIR_DATA = 0xa3;
    public static final int COMMAND_LEARNIR_DONE = 0xa4;
    public static final int COMMAND_LEARNIR_STOP = 0xa5;

    /**
     * Status codes stored in byte 2 of a response; getStatus reports STATUS_NULL for any packet
     * that is not a response.
     */
    public static final int STATUS_NULL = 0x00;
    public static final int STATUS_OK = 0x01;
    public static final int STATUS_BUSY = 0x02;
    public static final int STATUS_BAD_VERSION = 0x03;
    public static final int STATUS_UNKNOWN_HANDLE = 0x04;
    public static final int STATUS_UNKNOWN_ACTION = 0x05;
    public static final int STATUS_ALREADY_ABORTED = 0x06;
    public static final int STATUS_NO_MORE_DATA = 0x07;
    public static final int STATUS_INVALID_ADDRESS = 0x08;
    public static final int STATUS_INVALID_TCP_COMMAND = 0x09;
    public static final int STATUS_BAD_DATA_LENGTH = 0x0a;
    public static final int STATUS_BAD_REGION = 0x0b;
    public static final int STATUS_INVALID_ARGUMENT = 0x0c;
    public static final int STATUS_DEVICE_NOT_READY = 0x0d;

    /**
     * Static factory equivalent to the byte-array constructor; ServiceTcpManager uses it to wrap
     * each received UDP payload.
     */
    public static Packet newPacket(byte[] i_data) {
        return new Packet(i_data);
    }

    /**
     * Wraps bytes that already exist, so type, command and status are read from them rather than
     * set.
     */
    public Packet(byte[] i_data) {
        super(i_data);
    }

    /**
     * Builds an outgoing packet: i_size goes to IoPacket, then the type and command bytes are
     * appended so they sit at offsets 0 and 1, where getType and getCommandId look. Only the low 8
     * bits of the command id are kept, so 0x1a1 would be stored as 0xa1.
     */
    public Packet(int i_type, int i_commandId, int i_size) {
        super(i_size);
        
        AddByte((byte)i_type);
        AddByte((byte)(0xff & i_commandId));
    }

    /**
     * Needs at least one byte: unlike getType, an empty buffer reaches m_buffer[0] and throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isRequest() {
        assert m_buffer != null;
        if (m_buffer[0] == TYPE_REQUEST) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same precondition as isRequest; any type byte other than 1 counts as not a response.
     */
    public boolean isResponse() {
        assert m_buffer != null;
        if (m_buffer[0] == TYPE_RESPONSE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty buffer reports TYPE_REQUEST rather than failing.
     */
    public int getType() {
        if (m_buffer.length > 0) {
            return ByteUtil.getIntFromByte(m_buffer[0]);
        } else {
            return TYPE_REQUEST;
        }
    }

    public int getCommandId() {
        if (m_buffer.length > 1) {
            return ByteUtil.getIntFromByte(m_buffer[1]);
        } else {
            return COMMAND_INVALID;
        }
    }

    /**
     * Only responses have a status: a request yields STATUS_NULL, and a response shorter than
     * three bytes yields 0. The byte is widened to int directly, so status codes 0x00 to 0x0d come
     * back unchanged.
     */
    public int getStatus() {
        if (isResponse()) {
            if (m_buffer.length > 2) {
                return m_buffer[2];
            } else {
                return 0;
            }
        } else {
            return STATUS_NULL;
        }
    }

    /**
     * Default size 3 covers type, command and status, for responses that carry no data.
     */
    public Packet makeResponsePacket(int i_status) {
        return makeResponsePacket(i_status, 3);
    }

    /**
     * The reply reuses this packet's command id, so a response to COMMAND_GET_NAME (0x6a) starts
     * 01 6a followed by i_status; callers append any data after the status.
     */
    public Packet makeResponsePacket(int i_status, int i_size) {
        Packet response = new Packet(Packet.TYPE_RESPONSE, getCommandId(), i_size);
        response.AddByte(i_status);
        return response;
    }

    /**
     * Prints the bytes as hex separated by single spaces, without zero padding, so bytes 01 61 05
     * print as "1 61 5"; the services use this in their debug logs.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        
        for (int index = 0; index < m_buffer.length; index++) {
            result.append(Integer.toHexString(0xff & m_buffer[index]));
            if (index != m_buffer.length - 1) {
                result.append(" ");
            }
        }
        return result.toString();
    }
}
