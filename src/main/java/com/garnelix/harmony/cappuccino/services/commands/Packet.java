package com.garnelix.harmony.cappuccino.services.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;
import com.garnelix.harmony.util.ByteUtil;


/**
 * This class shall be used for all packet generation. The format itself is
 * variable length. <br><br>
 *
 * Command Packet: <br>
 * The packet shall be a stream of bytes with the first byte being the type
 * followed by the command id (1 byte), then the parameters (command specific).
 * <br>
 *
 * Response Packet: <br>
 * The packet shall be a stream of bytes with the first byte being the type
 * followed by the command id (1 byte), then the status (1 byte), then the response data
 * (command specific). <br>
 *
 */
public class Packet extends IoPacket {

    /** Indicates the packet is a request. */
    public static final int TYPE_REQUEST = 0;

    /** Indicates the packet is a response. */
    public static final int TYPE_RESPONSE = 1;

    /** Special command indicating this is an invalid command. */
    public static final int COMMAND_INVALID = 0x00;

    /** Command to execute an action. */
    public static final int COMMAND_EXECUTE_ACTION = 0x01;

    /** Command to start a repeated action. */
    public static final int COMMAND_EXECUTE_REPEATED_ACTION = 0x02;

    /** Continues an in progress repeated action. */
    public static final int COMMAND_CONTINUE_REPEATED_ACTION = 0x03;

    /** Used to finish a repeated action. */
    public static final int COMMAND_FINISH_REPEATED_ACTION = 0x04;

    /** Used to open the diagnostic TCP channel. */
    public static final int COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL = 0x10;

    /** UDP echo. */
    public static final int COMMAND_UDP_ECHO = 0x11;

    /** UDP ping. */
    public static final int COMMAND_UDP_PING = 0x12;

    /** TCP echo. */
    public static final int COMMAND_TCP_ECHO = 0x13;

    /** TCP ping. */
    public static final int COMMAND_TCP_PING = 0x14;

    /** Command to start a memory read. */
    public static final int COMMAND_READ_MEMORY_HEADER = 0x15;

    /** Command carrying a chunk of the memory being read. */
    public static final int COMMAND_READ_MEMORY_DATA = 0x16;

    /** Command indicating that the memory read has completed. */
    public static final int COMMAND_READ_MEMORY_DONE = 0x17;

    /** Command to start a memory write. */
    public static final int COMMAND_WRITE_MEMORY_HEADER = 0x18;

    /** Command containing a chunk of data to be written. */
    public static final int COMMAND_WRITE_MEMORY_DATA = 0x19;

    /** Command to indicate a finished memory write. */
    public static final int COMMAND_WRITE_MEMORY_DONE = 0x1A;

    /** Command to cause the device to reset. */
    public static final int COMMAND_RESET = 0x1B;

    /** Command to calculate the checksum over a region. */
    public static final int COMMAND_CALCULATE_CHECKSUM = 0x1C;

    /** Used to open the firmware update TCP channel. */
    public static final int COMMAND_INITIATE_UPDATE_TCP_CHANNEL = 0x40;

    /** Used to start a firmware update. */
    public static final int COMMAND_START_UDPATE = 0x41;

    /** Used to write the firmware update header. */
    public static final int COMMAND_WRITE_UDPATE_HEADER = 0x42;

    /** Used to write the firmware update data. */
    public static final int COMMAND_WRITE_UPDATE_DATA = 0x43;

    /** Used to indicate that writing the firmware update has finished. */
    public static final int COMMAND_WRITE_UPDATE_DONE = 0x44;

    /** Used to get the firmware update checksum. */
    public static final int COMMAND_GET_UDPATE_CHECKSUM = 0x45;

    /** Used to end the firmware update. */
    public static final int COMMAND_FINISH_UPDATE = 0x46;

    /** Used to read data from a memory region. */
    public static final int COMMAND_READ_REGION = 0x47;

    /**
     * Response data packet used to return the next part of the requested
     * memory.
     */
    public static final int COMMAND_READ_REGION_DATA = 0x48;

    /**
     * Response data packet used to indicate that the requested memory is
     * complete.
     */
    public static final int COMMAND_READ_REGION_DONE = 0x49;

    /** Used to open the raw IR TCP channel. */
    public static final int COMMAND_START_RAW_IR_TCP_CHANNEL = 0x50;

    /** Used to cache a raw IR header. */
    public static final int COMMAND_CACHE_RAW_IR_HEADER = 0x51;

    /** Used to cache raw IR data. */
    public static final int COMMAND_CACHE_RAW_IR_DATA = 0x52;

    /** Used to indicate that caching the raw IR has finished. */
    public static final int COMMAND_CACHE_RAW_IR_DONE = 0x53;

    /** Executes the cached raw IR command. */
    public static final int COMMAND_EXECUTE_RAW_IR = 0x54;

    /** Starts a raw IR repeat. */
    public static final int COMMAND_START_RAW_IR = 0x55;

    /** Continues a raw IR repeat. */
    public static final int COMMAND_CONTINUE_RAW_IR = 0x56;

    /** Finishes a raw IR repeat. */
    public static final int COMMAND_FINISH_RAW_IR = 0x57;

    /** Used to open the system TCP channel. */
    public static final int COMMAND_INITIATE_SYSTEM_TCP_CHANNEL = 0x60;

    /** Gets system info. */
    public static final int COMMAND_GET_SYSTEM_INFO = 0x61;

    /** Gets the interface list. */
    public static final int COMMAND_GET_INTERFACE_LIST = 0x62;

    /**
     * Returns whether or not an interface class is supported.
     */
    public static final int COMMAND_IS_INTERFACE_SUPPORTED = 0x65;

    /** Get the GUID. */
    public static final int COMMAND_GET_GUID = 0x67;

    /** Used to set the GUID. */
    public static final int COMMAND_SET_GUID = 0x68;

    /** Used to get the user assigned name of the device. */
    public static final int COMMAND_GET_NAME = 0x6A;

    /** Used to set the user assigned name of the device. */
    public static final int COMMAND_SET_NAME = 0x6B;

    /** Used to get the user defined location. */
    public static final int COMMAND_GET_LOCATION = 0x6C;

    /** Used to set the user defined location. */
    public static final int COMMAND_SET_LOCATION = 0x6D;

    /** Used to get the current time. */
    public static final int COMMAND_GET_CURRENT_TIME = 0x70;

    /** Used to update the current time. */
    public static final int COMMAND_UPDATE_TIME = 0x71;

    /** Used to open the ZWave TCP channel. */
    public static final int COMMAND_INITIATE_ZWAVE_TCP_CHANNEL = 0x80;

    /** Header of a long zwave request. */
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER = 0x81;

    /** Data of a long zwave request. */
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA = 0x82;

    /** Signals that the long zwave request is complete. */
    public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE = 0x83;

    /** Command for sending a zwave message. */
    public static final int COMMAND_SEND_SHORT_ZWAVE_REQUEST = 0x84;

    /** Used to send a zwave response message back. */
    public static final int COMMAND_SEND_SHORT_ZWAVE_RESPONSE = 0x85;

    /** Used to set the node id for the device. */
    public static final int COMMAND_SET_NODE_ID = 0x86;

    /** Used to get the node id for the device. */
    public static final int COMMAND_GET_NODE_ID = 0x87;

    /** Used to set the home id. */
    public static final int COMMAND_SET_HOME_ID = 0x88;
    
    /** Used to get the home id. */
    public static final int COMMAND_GET_HOME_ID = 0x89;

    /** Header of a long zwave response. */
    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER = 0x8A;

    /** Data of a long zwave response. */
    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA = 0x8B;

    /** Signals that the long zwave response is complete. */
    public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE = 0x8C;

    /** Used to open the learn IR TCP channel. */
    public static final int COMMAND_INITIATE_LEARNIR_TCP_CHANNEL = 0xA0;

    /** Starts learning IR. */
    public static final int COMMAND_LEARNIR = 0xA1;

    /** Header of the learned IR. */
    public static final int COMMAND_LEARNIR_HEADER = 0xA2;

    /** Data of the learned IR. */
    public static final int COMMAND_LEARNIR_DATA = 0xA3;

    /** Signals that learning IR has completed. */
    public static final int COMMAND_LEARNIR_DONE = 0xA4;

    /** Stops learning IR. */
    public static final int COMMAND_LEARNIR_STOP = 0xA5;

    /** No status. */
    public static final int STATUS_NULL = 0x0;

    /** The command was successfully executed. */
    public static final int STATUS_OK = 0x1;

    /** The device is busy. */
    public static final int STATUS_BUSY = 0x2;

    /** Bad version. */
    public static final int STATUS_BAD_VERSION = 0x3;

    /** Handle does not match what the device knows about. */
    public static final int STATUS_UNKNOWN_HANDLE = 0x4;

    /** The action is not known to the device. */
    public static final int STATUS_UNKNOWN_ACTION = 0x5;

    /** Command has already been aborted on the device side. */
    public static final int STATUS_ALREADY_ABORTED = 0x6;

    /** No more data available. */
    public static final int STATUS_NO_MORE_DATA = 0x7;

    /** Invalid address. */
    public static final int STATUS_INVALID_ADDRESS = 0x8;

    /** Invalid TCP command. */
    public static final int STATUS_INVALID_TCP_COMMAND = 0x9;

    /** Bad data length. */
    public static final int STATUS_BAD_DATA_LENGTH = 0xA;

    /** Bad memory region. */
    public static final int STATUS_BAD_REGION = 0xB;

    /** Argument not acceptable. */
    public static final int STATUS_INVALID_ARGUMENT = 0xC;

    /** Device not ready. */
    public static final int STATUS_DEVICE_NOT_READY =  0xD;

    /** Response not valid. */
    public static final int STATUS_INVALID_RESPONSE = 0xE;


    /**
     * Returns a new packet wrapping the given data.
     *
     * @param i_data The raw packet bytes.
     * @return Packet object for i_data.
     */
    public static Packet newPacket(final byte[] i_data) {
        // Same result as the wrapping constructor.
        return new Packet(i_data);
    }

    /**
     * Wraps a raw packet.
     *
     * @param i_data raw packet to wrap.
     */
    public Packet(byte[] i_data) {
        // The bytes are wrapped as they are; no type or command id is added.
        super(i_data);
    }

    /**
     * Creates a packet with the given type and command id.
     *
     * @param i_type One of: TYPE_REQUEST or TYPE_RESPONSE.
     * @param i_commandId The command id.
     * @param i_size The packet size (used internally for
     * pre-allocating memory).
     */
    public Packet(final int i_type, final int i_commandId, int i_size) {
    	// i_size only pre-sizes the buffer; type and command id are appended after this.
    	super(i_size);

    	this.AddByte((byte) i_type);
    	// Only the low 8 bits of the command id are kept, so an id above 0xFF wraps.
    	this.AddByte((byte) (0xFF & i_commandId));
    }
    
    /**
     * Determines whether or not the packet is a request.
     *
     * @return true if the packet is a request packet, false otherwise.
     */
    public boolean isRequest() {
        // Reads byte 0 directly, so the buffer must hold at least one byte.
        assert m_buffer != null;
        if (m_buffer[0] == TYPE_REQUEST)
            return true;
        return false;
    }

    /**
     * Determines whether or not the packet is a response.
     *
     * @return true if the packet is a response packet, false otherwise.
     */
    public boolean isResponse() {
        // Reads byte 0 directly, so the buffer must hold at least one byte.
        assert m_buffer != null;
        if (m_buffer[0] == TYPE_RESPONSE)
            return true;
        return false;
    }

    /**
     * Gets the packet type.
     *
     * @return The packet type as one of: TYPE_REQUEST, or TYPE_RESPONSE.
     */
    public int getType() {
        // An empty buffer reads as a request.
        return (m_buffer.length > 0) ? ByteUtil.getIntFromByte(m_buffer[0]) : TYPE_REQUEST;
    }

    /**
     * Gets packet command id.
     *
     * @return Returns the command id as an integer.
     */
    public int getCommandId() {
        // A buffer of fewer than two bytes reads as COMMAND_INVALID.
        return (m_buffer.length > 1) ? ByteUtil.getIntFromByte(m_buffer[1]) : COMMAND_INVALID;
    }

    /**
     * Gets the status byte.
     *
     * @return The status of a response packet, or STATUS_NULL if this is not
     * a response or has no status byte.
     */
    public int getStatus() {
        // The status is the raw byte at offset 2, read only for responses; requests and short
        // responses give STATUS_NULL.
        return (isResponse()) ? ((m_buffer.length > 2) ? m_buffer[2] : STATUS_NULL) : STATUS_NULL;
    }
    
    /**
     * Generates a response packet for this packet's command id.
     * 
     * @param i_status response status.
     * @return response packet
     */
    public Packet makeResponsePacket(final int i_status) {
    	// Three bytes hold type, command id and status; a larger size leaves room for response
    	// data.
    	return makeResponsePacket(i_status, 3);
    }
    
    /**
     * Generates a response packet for this packet's command id.
     * 
     * @param i_status response status.
     * @param size the packet size.
     * @return response packet
     */
    public Packet makeResponsePacket(final int i_status, int size) {
    	// The response reuses this packet's command id, which is what the requester matches on.
    	Packet response = new Packet(TYPE_RESPONSE, getCommandId(), size);    	
    	// The status goes at offset 2, where getStatus reads it.
    	response.AddByte(i_status);
    	
    	return response;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        for (int index = 0; index < m_buffer.length; ++index) {
            // Each byte is printed as unsigned hex without padding, so bytes 01 0A FF print as "1
            // a ff".
            result.append(Integer.toHexString(0xFF & m_buffer[index]));
            if (index != m_buffer.length - 1)
                result.append(" ");
        }
        return result.toString();
    }

}
