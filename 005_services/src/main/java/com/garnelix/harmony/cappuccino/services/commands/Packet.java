/*
 * Defines the byte layout and code tables for command packets exchanged with a device, on top of
 * the IoPacket buffer. Byte 0 holds the packet type (request or response) and byte 1 the command
 * id. In responses, byte 2 holds a status code, and any payload follows from byte 3. The getters
 * read these positions back from m_buffer, with fallbacks for short buffers. makeResponsePacket
 * builds a reply that reuses the command id of the packet it answers.
 */
package com.garnelix.harmony.cappuccino.services.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;
import com.garnelix.harmony.util.ByteUtil;

public class Packet extends IoPacket
{
	/**
	 * Values stored in byte 0; isRequest and isResponse compare byte 0 against them directly.
	 */
	public final static int TYPE_REQUEST = 0;
	public final static int TYPE_RESPONSE = 1;
	
	/**
	 * Command ids fill one unsigned byte at offset 1 and are grouped by high nibble. Most groups
	 * after the first open with a channel-initiating code at a multiple of 0x10 (0x10, 0x40, 0x50,
	 * 0x60, 0x80, 0xA0). getCommandId reports COMMAND_INVALID when the buffer has no byte 1.
	 */
	public final static int COMMAND_INVALID = 0x00;
	public final static int COMMAND_EXECUTE_ACTION = 0x01;
	public final static int COMMAND_EXECUTE_REPEATED_ACTION = 0x02;
	public final static int COMMAND_CONTINUE_REPEATED_ACTION = 0x03;
	public final static int COMMAND_FINISH_REPEATED_ACTION = 0x04;
	
	public final static int COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL = 0x10;
	public final static int COMMAND_UDP_ECHO = 0x11;
	public final static int COMMAND_UDP_PING = 0x12;
	public final static int COMMAND_TCP_ECHO = 0x13;
	public final static int COMMAND_TCP_PING = 0x14;
	public final static int COMMAND_READ_MEMORY_HEADER = 0x15;
	public final static int COMMAND_READ_MEMORY_DATA = 0x16;
	public final static int COMMAND_READ_MEMORY_DONE = 0x17;
	public final static int COMMAND_WRITE_MEMORY_HEADER = 0x18;
	public final static int COMMAND_WRITE_MEMORY_DATA = 0x19;
	public final static int COMMAND_WRITE_MEMORY_DONE = 0x1A;
	public final static int COMMAND_RESET = 0x1B;
	public final static int COMMAND_CALCULATE_CHECKSUM = 0x1C;
	
	public final static int COMMAND_INITIATE_UPDATE_TCP_CHANNEL = 0x40;
	public final static int COMMAND_START_UDPATE = 0x41;
	public final static int COMMAND_WRITE_UDPATE_HEADER = 0x42;
	public final static int COMMAND_WRITE_UPDATE_DATA = 0x43;
	public final static int COMMAND_WRITE_UPDATE_DONE = 0x44;
	public final static int COMMAND_GET_UDPATE_CHECKSUM = 0x45;
	public final static int COMMAND_FINISH_UPDATE = 0x46;
	public final static int COMMAND_READ_REGION = 0x47;
	public final static int COMMAND_READ_REGION_DATA = 0x48;
	public final static int COMMAND_READ_REGION_DONE = 0x49;
	
	public final static int COMMAND_START_RAW_IR_TCP_CHANNEL = 0x50;
	public final static int COMMAND_CACHE_RAW_IR_HEADER = 0x51;
	public final static int COMMAND_CACHE_RAW_IR_DATA = 0x52;
	public final static int COMMAND_CACHE_RAW_IR_DONE = 0x53;
	public final static int COMMAND_EXECUTE_RAW_IR = 0x54;
	public final static int COMMAND_START_RAW_IR = 0x55;
	public final static int COMMAND_CONTINUE_RAW_IR = 0x56;
	public final static int COMMAND_FINISH_RAW_IR = 0x57;
	
	public final static int COMMAND_INITIATE_SYSTEM_TCP_CHANNEL = 0x60;
	public final static int COMMAND_GET_SYSTEM_INFO = 0x61;
	public final static int COMMAND_GET_INTERFACE_LIST = 0x62;
	public final static int COMMAND_IS_INTERFACE_SUPPORTED = 0x65;
	public final static int COMMAND_GET_GUID = 0x67;
	public final static int COMMAND_SET_GUID = 0x68;
	public final static int COMMAND_GET_NAME = 0x6a;
	public final static int COMMAND_SET_NAME = 0x6b;
	public final static int COMMAND_GET_LOCATION = 0x6c;
	public final static int COMMAND_SET_LOCATION = 0x6d;
	/**
	 * These three codes and the two time codes below sit outside the 0x60–0x6F range even though
	 * they are listed with the system group.
	 */
	public final static int COMMAND_ERASE_ALL_SYSTEM_PARAMETERS = 0xf6;
	public final static int COMMAND_BATTERY_CALIBRATION = 0xd8;
	public final static int COMMAND_SET_ALL_MANDATORY_FLAGS = 0xf4;
	public final static int COMMAND_GET_CURRENT_TIME = 0x70;
	public final static int COMMAND_UPDATE_TIME = 0x71;
	
	public final static int COMMAND_INITIATE_ZWAVE_TCP_CHANNEL = 0x80;
	public final static int COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER = 0x81;
	public final static int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA = 0x82;
	public final static int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE = 0x83;
	public final static int COMMAND_SEND_SHORT_ZWAVE_REQUEST = 0x84;
	public final static int COMMAND_SEND_SHORT_ZWAVE_RESPONSE = 0x85;
	public final static int COMMAND_SET_NODE_ID = 0x86;
	public final static int COMMAND_GET_NODE_ID = 0x87;
	public final static int COMMAND_GET_HOME_ID = 0x89;
	/**
	 * Here SET_HOME_ID (0x88) is numerically below GET_HOME_ID (0x89), the reverse of the get/set
	 * pairs in the system group.
	 */
	public final static int COMMAND_SET_HOME_ID = 0x88;
	public final static int COMMAND_SET_TEMP_HOME_NODE_ID = 0x8e;
	public final static int COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER = 0x8a;
	public final static int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA = 0x8b;
	public final static int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE = 0x8c;
	
	public final static int COMMAND_INITIATE_LEARNIR_TCP_CHANNEL = 0xA0;
	public final static int COMMAND_LEARNIR = 0xA1;
	public final static int COMMAND_LEARNIR_HEADER = 0xA2;
	public final static int COMMAND_LEARNIR_DATA = 0xA3;
	public final static int COMMAND_LEARNIR_DONE = 0xA4;
	public final static int COMMAND_LEARNIR_STOP = 0xA5;

	/**
	 * Status codes travel in byte 2 of a response and are read by getStatus. STATUS_NULL is also
	 * what getStatus returns when there is no status byte. SystemServiceProxy treats anything
	 * other than STATUS_OK as a failure.
	 */
	public final static int STATUS_NULL = 0x00;
	public final static int STATUS_OK = 0x01;
	public final static int STATUS_BUSY = 0x02;
	public final static int STATUS_BAD_VERSION = 0x03;
	public final static int STATUS_UNKNOWN_HANDLE = 0x04;
	public final static int STATUS_UNKNOWN_ACTION = 0x05;
	public final static int STATUS_ALREADY_ABORTED = 0x06;
	public final static int STATUS_NO_MORE_DATA = 0x07;
	public final static int STATUS_INVALID_ADDRESS = 0x08;
	public final static int STATUS_INVALID_TCP_COMMAND = 0x09;
	public final static int STATUS_BAD_DATA_LENGTH = 0x0A;
	public final static int STATUS_BAD_REGION = 0x0B;
	public final static int STATUS_INVALID_ARGUMENT = 0x0C;
	public final static int STATUS_DEVICE_NOT_READY = 0x0D;
	public final static int STATUS_INVALID_RESPONSE = 0x0E;
	
	/**
	 * Static factory equivalent to the byte-array constructor; the array is passed straight to
	 * IoPacket as the packet contents.
	 */
	public static Packet newPacket(byte[] i_data)
	{
		return new Packet(i_data);
	}
	
	public Packet(byte[] i_data)
	{
		super(i_data);
	}
	
	/**
	 * Builds an outgoing packet: i_size goes to IoPacket, then the type and command id are added
	 * in the order the getters read them back, byte 0 then byte 1. Only the low eight bits of
	 * i_commandId are kept, so 0x161 is stored as 0x61.
	 */
	public Packet(int i_type,int i_commandId,int i_size)
	{
		super(i_size);
		AddByte((byte)i_type);
		AddByte((byte)(0xFF&(i_commandId)));
	}
	
	/**
	 * True only when byte 0 equals TYPE_REQUEST (0). Unlike getType there is no length check, so
	 * the buffer must hold at least one byte.
	 */
	public boolean isRequest()
	{
		assert(null != m_buffer);
		
		if(m_buffer[0] == TYPE_REQUEST)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isResponse()
	{
		assert(null != m_buffer);
		if(m_buffer[0] == TYPE_RESPONSE)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Falls back to TYPE_REQUEST for an empty buffer instead of failing, so an empty packet
	 * reports the request type.
	 */
	public int getType()
	{
		if(m_buffer.length > 0)
		{
			return ByteUtil.getIntFromByte(m_buffer[0]);
		}
		return TYPE_REQUEST;
	}
	
	/**
	 * Needs at least two bytes. A shorter buffer yields COMMAND_INVALID, which none of the cases
	 * in attemptToHandleUdpPacket match.
	 */
	public int getCommandId()
	{
		if(m_buffer.length > 1)
		{
			return ByteUtil.getIntFromByte(m_buffer[1]);
		}
		return COMMAND_INVALID;
	}
	
	/**
	 * A status comes back only from a response that holds a third byte. Requests and two-byte
	 * responses give 0, the STATUS_NULL value.
	 */
	public int getStatus() 
	{
		if(isResponse())
		{
			if(m_buffer.length > 2)
			{
					// The byte is widened without masking, so values 0x80 and above come back
					// negative. Every STATUS_ constant is below 0x80 and compares unchanged.
					return m_buffer[2];
			}
		}
		return 0;  //STATUS_NULL
	}
	
	/**
	 * The default size 3 matches exactly the three header bytes: type, command id and status.
	 */
	public Packet makeResponsePacket(int i_status)
	{
		return makeResponsePacket(i_status, 3);
	}
	
	public Packet makeResponsePacket(int i_status, int size)
	{
		// The reply copies this packet's command id. A request for command 0x62 yields a response
		// whose byte 0 is TYPE_RESPONSE, byte 1 is 0x62 and byte 2 is i_status.
		Packet response = new Packet(Packet.TYPE_RESPONSE, getCommandId(), size);
		response.AddByte(i_status);
		return response;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		for(int index = 0; index < m_buffer.length;index++)
		{
			// Masking with 0xFF prints each byte as unsigned hex without zero padding, so bytes
			// 0x01, 0x61, 0x01, 0xF6 render as "1 61 1 f6".
			result.append(Integer.toHexString(0xFF & m_buffer[index]));
			// A space separates bytes but none follows the last one; an empty buffer gives an
			// empty string.
			if(index != m_buffer.length - 1)
			{
				result.append(" ");
			}
		}
		
		return result.toString();
	}
}
