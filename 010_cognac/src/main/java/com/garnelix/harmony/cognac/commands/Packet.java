package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;
import com.garnelix.harmony.common.device.services.system.SystemInfo;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Packet Class
 * 
 * Servers provide a service to client. The client requests a handle to access a service and can receive information
 * about the service from the server. The request could result in something changing on the server.
 * 
 * This class provides a way to create a packet in the structure that the cognac library understands. The server uses
 * Service Family - 4bits Command Id - 12bits Type - 1bit Status - 7bits No. of Parameters - 8bits Series of Parameters
 */
public class Packet extends IoPacket {
	/**
	 * The type flag maps onto bit 0x80 of header byte 2, so TYPE_RESPONSE is false.
	 */
	public static final boolean TYPE_REQUEST = true;
	public static final boolean TYPE_RESPONSE = !TYPE_REQUEST;
	public static final byte SERVICE_FAMILY_CLIENT = 0x2;
	public static final byte SERVICE_FAMILY_TEST = 0xc;
	public static final int COMMAND_INVALID = 0;
	public static final int COMMAND_EXECUTE_ACTION = 1;
	public static final int COMMAND_EXECUTE_REPEATED_ACTION = 2;
	public static final int COMMAND_CONTINUE_REPEATED_ACTION = 3;
	public static final int COMMAND_FINISH_REPEATED_ACTION = 4;
	public static final int COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL = 0x10;
	public static final int COMMAND_UDP_ECHO = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 1;
	public static final int COMMAND_UDP_PING = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 2;
	public static final int COMMAND_TCP_ECHO = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 3;
	public static final int COMMAND_TCP_PING = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 4;
	public static final int COMMAND_READ_MEMORY_HEADER = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 5;
	public static final int COMMAND_READ_MEMORY_DATA = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 6;
	public static final int COMMAND_READ_MEMORY_DONE = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 7;
	public static final int COMMAND_WRITE_MEMORY_HEADER = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 8;
	public static final int COMMAND_WRITE_MEMORY_DATA = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 9;
	public static final int COMMAND_WRITE_MEMORY_DONE = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 10;
	public static final int COMMAND_RESET = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 11;
	public static final int COMMAND_CALCULATE_CHECKSUM = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 12;
	public static final int COMMAND_INVALIDATE_REGION = COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL + 13;
	public static final int COMMAND_INITIATE_UPDATE_TCP_CHANNEL = 0x40;
	public static final int COMMAND_START_UDPATE = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 1;
	public static final int COMMAND_WRITE_UPDATE_HEADER = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 2;
	public static final int COMMAND_WRITE_UPDATE_DATA = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 3;
	public static final int COMMAND_WRITE_UPDATE_DONE = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 4;
	public static final int COMMAND_GET_UDPATE_CHECKSUM = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 5;
	public static final int COMMAND_FINISH_UPDATE = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 6;
	public static final int COMMAND_READ_REGION = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 7;
	public static final int COMMAND_READ_REGION_DATA = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 8;
	public static final int COMMAND_READ_REGION_DONE = COMMAND_INITIATE_UPDATE_TCP_CHANNEL + 9;
	/**
	 * Command ids are 12 bits on the wire, so every base and offset here must stay at or below
	 * 0xfff.
	 */
	public static final int COMMAND_INITIATE_SYSTEM_TCP_CHANNEL = 0x60;
	public static final int COMMAND_GET_SYSTEM_INFO = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 1;
	public static final int COMMAND_GET_INTERFACE_LIST = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 2;
	public static final int COMMAND_IS_INTERFACE_SUPPORTED = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 5;
	public static final int COMMAND_GET_GUID = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 7;
	public static final int COMMAND_SET_GUID = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 8;
	public static final int COMMAND_GET_NAME = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 10;
	public static final int COMMAND_SET_NAME = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 11;
	public static final int COMMAND_GET_LOCATION = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 12;
	public static final int COMMAND_SET_LOCATION = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 13;
	public static final int COMMAND_GET_REGION_IDS = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 14;
	public static final int COMMAND_GET_REGION_VERSION = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 15;
	public static final int COMMAND_GET_CURRENT_TIME = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 16;
	public static final int COMMAND_UPDATE_TIME = COMMAND_INITIATE_SYSTEM_TCP_CHANNEL + 17;
	public static final int COMMAND_INITIATE_ZWAVE_TCP_CHANNEL = 0x80;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 1;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 2;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 3;
	public static final int COMMAND_SEND_SHORT_ZWAVE_REQUEST = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 4;
	public static final int COMMAND_SEND_SHORT_ZWAVE_RESPONSE = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 5;
	public static final int COMMAND_SET_NODE_ID = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 6;
	public static final int COMMAND_GET_NODE_ID = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 7;
	public static final int COMMAND_GET_HOME_ID = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 9;
	public static final int COMMAND_SET_HOME_ID = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 8;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 10;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 11;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE = COMMAND_INITIATE_ZWAVE_TCP_CHANNEL + 12;
	public static final int COMMAND_INITIATE_LEARNIR_TCP_CHANNEL = 0xa0;
	public static final int COMMAND_LEARNIR = COMMAND_INITIATE_LEARNIR_TCP_CHANNEL + 1;
	public static final int COMMAND_LEARNIR_HEADER = COMMAND_INITIATE_LEARNIR_TCP_CHANNEL + 2;
	public static final int COMMAND_LEARNIR_DATA = COMMAND_INITIATE_LEARNIR_TCP_CHANNEL + 3;
	public static final int COMMAND_LEARNIR_DONE = COMMAND_INITIATE_LEARNIR_TCP_CHANNEL + 4;
	public static final int COMMAND_LEARNIR_STOP = COMMAND_INITIATE_LEARNIR_TCP_CHANNEL + 5;
	public static final int COMMAND_RESET_TEST_FLAG = 0xf2;
	// Incoming status bytes
	public static final int STATUS_NULL = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_BAD_VERSION = 3;
	public static final int STATUS_UNKNOWN_HANDLE = 4;
	public static final int STATUS_UNKNOWN_ACTION = 5;
	public static final int STATUS_ALREADY_ABORTED = 6;
	public static final int STATUS_NO_MORE_DATA = 7;
	public static final int STATUS_INVALID_ADDRESS = 8;
	public static final int STATUS_INVALID_TCP_COMMAND = 9;
	public static final int STATUS_BAD_DATA_LENGTH = 10;
	public static final int STATUS_BAD_REGION = 11;
	public static final int STATUS_BAD_PACKET = 12;
	public static final int STATUS_PAUSE = 13;
	public static final int STATUS_FAILED = 14;
	/**
	 * Status shares header byte 2 with the type bit, so 127 is the largest status that fits in its
	 * 7 bits.
	 */
	public static final int STATUS_BAD_CHECKSUM = 127;
	// Other static values
	public static final int NUM_PARAMETERS_OFFSET = 4;

	/**
	 * Chunk size used by getChoppedPackets.
	 */
	private static final int MAX_PACKET_SIZE = 1024;

	/**
	 * Creates a new server packet
	 * 
	 * @param i_data
	 *            Server Packet
	 * @return New Server Packet
	 */
	public static Packet newPacket(byte[] i_data) {
		return new Packet(i_data);
	}

	/**
	 * Constructor
	 * 
	 * @param i_data
	 *            Server Packet
	 */
	public Packet(byte[] i_data) {
		super(i_data);
	}

	/**
	 * Constructor. Creates a CLIENT packet with the default value.
	 * 
	 * @param i_type
	 *            Type of server packet 1=request, 0=response
	 * @param i_commandId
	 *            Command Id of server packet
	 * @param i_size
	 *            Size of server packet
	 */
	public Packet(boolean i_type, int i_commandId, int i_size) {
		this(i_type, 0, i_commandId, i_size);
	}

	/**
	 * Constructor. Creates a CLIENT packet with a Status.
	 * 
	 * @param i_type
	 *            Type of server packet 1=request, 0=response
	 * @param i_status
	 *            Status of server packet
	 * @param i_commandId
	 *            Command Id of server packet
	 * @param i_size
	 *            Size of server packet
	 */
	public Packet(boolean i_type, int i_status, int i_commandId, int i_size) {
		this(SERVICE_FAMILY_CLIENT, i_type, i_status, i_commandId, i_size);
	}

	/**
	 * Constructor. Creates a packet for a specific service family with the default value.
	 * 
	 * @param serviceFamilyType
	 *            Service family handling the packet
	 * @param i_type
	 *            Type of server packet 1=request, 0=response
	 * @param i_commandId
	 *            Command Id of server packet
	 * @param i_size
	 *            Size of server packet
	 */
	public Packet(byte serviceFamilyType, boolean i_type, int i_commandId, int i_size) {
		this(serviceFamilyType, i_type, 0, i_commandId, i_size);
	}

	/**
	 * Constructor. Creates a packet for a specific service family with a Status
	 * 
	 * @param serviceFamilyType
	 *            Service family handling the packet
	 * @param i_type
	 *            Type of server packet 1=request, 0=response
	 * @param i_status
	 *            Status of server packet
	 * @param i_commandId
	 *            Command Id of server packet
	 * @param i_size
	 *            Size of server packet
	 */
	public Packet(byte serviceFamilyType, boolean i_type, int i_status, int i_commandId, int i_size) {
		// Header layout is family and command bits (2 bytes), then type/status (1 byte), then
		// parameter count (1 byte). For example, client family with COMMAND_GET_SYSTEM_INFO (0x61)
		// gives 0x20 0x61.
		super(i_size);

		// The family takes the high nibble and command id bits 8-11 the low nibble; id bits above
		// 0xfff are dropped.
		AddByte((byte) (serviceFamilyType << 4 | (0xf00 & i_commandId) >> 8));
		AddByte((byte) (0xff & i_commandId));
		// A request carries only the type bit, a response carries its status
		AddByte((i_type == TYPE_REQUEST) ? 0x80 : i_status & 0x7f);

		// Number of parameters. Setting it to 0 by default
		AddByte(0);
	}

	/**
	 * Each parameter is one descriptor byte followed by its value. The top two descriptor bits
	 * give the kind: 00 is an integer of N bytes, 10 is N raw bytes, 01 is N dwords, 11 is N
	 * 512-byte pages.
	 */
	public void addByteParameter(int i_Value) {
		// The count byte is bumped before the value is appended. getAllParameters reads it
		// unsigned, so it can report up to 255 parameters.
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			AddByte(1);
			AddByte(i_Value);
		}
	}

	public void addWordParameter(int i_Value) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			AddByte(2);
			addWord(i_Value, ByteOrder.BIG_ENDIAN);
		}
	}

	public void addTripleParameter(int i_Value) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			AddByte(3);
			addTriple(i_Value, ByteOrder.BIG_ENDIAN);
		}
	}

	public void addDWordParameter(int i_Value) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			AddByte(4);
			addDWord(i_Value, ByteOrder.BIG_ENDIAN);
		}
	}

	/**
	 * A zero terminator is appended, so the string may be at most 62 bytes once encoded.
	 * getBytes() uses the platform default charset.
	 */
	public void addStringParameter(String value) {
		byte[] stringBytes = value.getBytes();
		byte[] stringValue = new byte[stringBytes.length + 1];
		System.arraycopy(stringBytes, 0, stringValue, 0, stringBytes.length);
		addBytesParameter(stringValue);
	}

	public void addBytesParameter(byte[] bytes) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			// The length must fit in the 6 low descriptor bits, so 63 is the maximum.
			if (bytes.length > 63) {
				throw new ArrayIndexOutOfBoundsException("Invalid bytes length");
			}
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			AddByte(0x80 | bytes.length);
			AddBytes(bytes);
		}
	}

	public void addDWordParameters(int[] bytes) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			if (bytes.length > 63) {
				throw new ArrayIndexOutOfBoundsException("Invalid bytes length");
			}
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			// The descriptor holds the dword count, not the byte count; the reader multiplies it
			// by 4.
			AddByte(0x40 | bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				addDWord(bytes[i], ByteOrder.BIG_ENDIAN);
			}
		}
	}

	public void addPageParameters(byte[] bytes) {
		if (m_buffer.length > NUM_PARAMETERS_OFFSET - 1) {
			// Limited to 63 pages of 512 bytes, which is 32256 bytes.
			if (bytes.length > 63 * 512) {
				throw new ArrayIndexOutOfBoundsException("Invalid bytes length");
			}
			int pageSize = 512;
			m_buffer[NUM_PARAMETERS_OFFSET - 1]++;
			int remainder = (bytes.length % pageSize);
			// For example, 1000 bytes gives remainder 488 and 2 pages, written as descriptor 0xC2
			// followed by 24 zero pad bytes.
			int pages = (bytes.length / pageSize) + ((remainder > 0) ? 1 : 0);
			AddByte(0xc0 | (pages));
			AddBytes(bytes);
			if (remainder > 0) {
				// add some padding to make it an even number of pages.
				for (int i = 0; i < (pageSize - remainder); i++) {
					AddByte(0);
				}
			}
		}
	}

	/**
	 * Returns one array per parameter, in order. A header-only packet yields an empty array.
	 * Parsing stops at the first parameter whose descriptor or data runs past the buffer, and only
	 * the complete ones before it are returned.
	 */
	public byte[][] getAllParameters() {
		byte[][] data = null;

		if (m_buffer.length > NUM_PARAMETERS_OFFSET) {
			// The count is masked so a count byte at or above 0x80 reads as up to 255 instead of a
			// negative value.
			int numberOfParams = getNumberOfParameters() & 0xff;
			data = new byte[numberOfParams][];

			if (numberOfParams > 0) {
				int offset = NUM_PARAMETERS_OFFSET;

				for (int paramIndex = 0; paramIndex < numberOfParams; paramIndex++) {
					if (offset >= m_buffer.length) {
						data = Arrays.copyOf(data, paramIndex);
						break;
					}
					int paramLength = getParamLength(offset);

					int paramOffset = offset + 1;
					if (paramLength > m_buffer.length - paramOffset) {
						data = Arrays.copyOf(data, paramIndex);
						break;
					}

					data[paramIndex] = new byte[paramLength];

					System.arraycopy(m_buffer, paramOffset, data[paramIndex], 0, paramLength);

					// Increase the offset to point to the next param.
					// +1 to take into account the byte to specify the length of the
					// proceeding param.
					offset += paramLength + 1;
				}
			}
		} else {
			data = new byte[0][];
		}

		return data;
	}

	/**
	 * Returns the length of the value's data, excluding the descriptor byte at offset.
	 */
	public int getParamLength(int offset) {
		byte parameterBit = m_buffer[offset];
		int parameterType = parameterBit & 0xc0;
		// The remaining 6 bits signify the length of an integer or String.
		if (parameterType == 0x00) {
			return parameterBit & 0x3f;
		} else if (parameterType == 0x80) {
			return parameterBit & 0x3f;
		} else if (parameterType == 0x40) {
			return (parameterBit & 0x3f) * 4;
		} else { // 0xC0: number of 512 byte pages
			return (parameterBit & 0x3f) * 512;
		}
	}

	public byte getServiceId() {
		byte serviceId = 0;

		if (m_buffer.length > 0) {
			// Returns the 4-bit family as a value from 0 to 15, not shifted.
			serviceId = (byte) ((0xf0 & m_buffer[0]) >> 4);
		}
		return serviceId;
	}

	public int getCommandId() {
		int commandId = 0;

		if (m_buffer.length > 1) {
			// Most significant 4 bits + least significant 8bits
			commandId = ((0xf & m_buffer[0]) << 8) | (0xff & m_buffer[1]);
		}
		return commandId;
	}

	public boolean isRequest() {
		assert m_buffer != null;
		// The type bit is set only on requests.
		if ((m_buffer[2] & 0x80) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isResponse() {
		assert m_buffer != null;
		if ((m_buffer[2] & 0x80) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requests always report 0, because on a request byte 2 carries only the type bit.
	 */
	public int getStatus() {
		if (isResponse()) {
			if (m_buffer.length > 1) {
				return (int) (m_buffer[2] & 0x7f);
			}
		} else {
			return 0;
		}
		return 0;
	}

	public int getNumberOfParameters() {
		return m_buffer[3];
	}

	/**
	 * Copies this packet's family and command id. The default size covers only the 4-byte header.
	 */
	public Packet makeResponsePacket(int i_status) {
		return makeResponsePacket(i_status, NUM_PARAMETERS_OFFSET);
	}

	public Packet makeResponsePacket(int i_status, int size) {
		Packet response = new Packet(getServiceId(), TYPE_RESPONSE, i_status, getCommandId(), size);
		return response;
	}

	/**
	 * Parameter order and widths are fixed here; the firmware type is the only single-byte field.
	 */
	public void addSystemInfo(SystemInfo systemInfo) {
		addWordParameter(systemInfo.getUsbVendorId());
		addWordParameter(systemInfo.getUsbProductId());
		addWordParameter(systemInfo.getProductType());
		addWordParameter(systemInfo.getFirmwareMajorVersion());
		addWordParameter(systemInfo.getFirmwareMinorVersion());
		addByteParameter(systemInfo.getFirmwareType());
		addWordParameter(systemInfo.getSkin());
		addWordParameter(systemInfo.getBoardRevision());
	}

	/**
	 * Splits the data into chunks of at most 1024 bytes; for example, 2500 bytes become 1024, 1024
	 * and 452. An empty input, or an exact multiple of 1024, ends with an empty chunk.
	 */
	public static byte[][] getChoppedPackets(byte[] bytes) {
		int numPackets = (bytes.length / MAX_PACKET_SIZE) + 1;

		byte[][] outputPackets = new byte[numPackets][];
		int currentIndex = 0;
		for (int i = 0; i < numPackets; i++) {
			int bufferLength = 0;
			if ((currentIndex + MAX_PACKET_SIZE) < bytes.length) {
				bufferLength = MAX_PACKET_SIZE;
			} else {
				bufferLength = bytes.length - currentIndex;
			}
			outputPackets[i] = new byte[bufferLength];
			System.arraycopy(bytes, currentIndex, outputPackets[i], 0, bufferLength);
			currentIndex += bufferLength;
		}
		return outputPackets;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < m_buffer.length; i++) {
			// Bytes are printed unpadded, so 0x05 appears as "5".
			result.append(Integer.toHexString(0xff & m_buffer[i]));
			if (i != (m_buffer.length - 1)) {
				result.append(" ");
			}
		}
		return result.toString();
	}
}
