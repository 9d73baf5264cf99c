/*
 * Encodes and decodes framed command packets with a four-byte header. Byte 0 holds the service
 * family in its high nibble and the top of a 12-bit command id in its low nibble, and byte 1 holds
 * the rest of the id. Byte 2 is 0x80 for a request or a 7-bit status for a response, and byte 3
 * counts the parameters. The constructors write this header, each add method appends a tagged
 * parameter and increments byte 3, and getAllParameters walks the same tags back into payload
 * arrays for the subclass getters.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.commands.IoPacket;
import com.garnelix.harmony.common.device.services.system.SystemInfo;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class Packet extends IoPacket
{
	/**
	 * The constructors log getClass, so a subclass reports its own runtime class, and one
	 * construction logs once for each chained constructor it passes through.
	 */
	private Logger g_logger = Logger.getLogger(Packet.class);
	private static Integer HENNESSY_AMR = new Integer(0x3E);
	private static Integer HENNESSY_EMEA = new Integer(0x3F);
	private static Integer HENNESSY_AU = new Integer(0x40);

	private static Integer VODKA_S = new Integer(0x3C);
	private static Integer VODKA = new Integer(0x3D);

	/**
	 * Holds the Integer values 0x3C and 0x3D. The set is public, static and can be modified by any
	 * caller.
	 */
	public static Set VODKA_SKINS_ID_HACK = new HashSet();
	static
	{
		VODKA_SKINS_ID_HACK.add(VODKA_S);
		VODKA_SKINS_ID_HACK.add(VODKA);
	}

	public static Set HENNESSY_AND_VODKA_SKINS_ID_HACK = new HashSet();
	static
	{
		HENNESSY_AND_VODKA_SKINS_ID_HACK.add(HENNESSY_AMR);
		HENNESSY_AND_VODKA_SKINS_ID_HACK.add(HENNESSY_EMEA);
		HENNESSY_AND_VODKA_SKINS_ID_HACK.add(HENNESSY_AU);
		HENNESSY_AND_VODKA_SKINS_ID_HACK.add(VODKA_S);
		HENNESSY_AND_VODKA_SKINS_ID_HACK.add(VODKA);
	}

	public static Packet newPacket(byte[] i_data)
	{
		return new Packet(i_data);
	}

	public Packet( final byte[] i_data )
	{
		super( i_data );
		if ( g_logger.isDebugEnabled( ) )
            g_logger.debug( "Packet(byte[] i_data) is " + getClass( ) );
	}

	/**
	 * Status defaults to STATUS_NULL and the family to SERVICE_FAMILY_CLIENT through the chained
	 * constructors; i_size is handed to IoPacket.
	 */
	public Packet( final  boolean i_type, final int i_commandId, final int i_size )
	{
		this( i_type, STATUS_NULL, i_commandId, i_size );
		if ( g_logger.isDebugEnabled( ) )
            g_logger.debug( "Packet(i_type, i_commandId, i_sice) is " + getClass( ) );
	}

	public Packet( boolean i_type, int i_status, int i_commandId, int i_size )
	{
		this( SERVICE_FAMILY_CLIENT, i_type, i_status, i_commandId, i_size );
		if ( g_logger.isDebugEnabled( ) )
            g_logger.debug( "Packet(i_type, i_status, i_command, i_sice) is " + getClass( ) );
	}

	public Packet( byte serviceFamilyType, final boolean i_type, final int i_commandId, final int i_size )
	{
		this( serviceFamilyType, i_type, STATUS_NULL, i_commandId, i_size );
		if ( g_logger.isDebugEnabled( ) )
            g_logger.debug( "Packet(serviceFamilyType, i_type, i_commandId, i_sice) is " + getClass( ) );
	}

	public Packet( byte serviceFamilyType, boolean i_type, int i_status, int i_commandId, int i_size )
	{
		super( i_size );
		// Example: family 2 and command 162 (0xA2) give byte 0 = 0x20 and byte 1 = 0xA2. Command
		// bits above 0xFFF are dropped.
		AddByte( (byte)( ( serviceFamilyType << 4 ) | ( ( ( 0xF00 & i_commandId ) >> 8 ) ) ) );
		AddByte( (byte)( 0xFF & i_commandId ) );
		// Request flag, or the 7-bit status of a response
		AddByte( i_type? ( 0x80 ): ( 0x7F & i_status ) );
		AddByte( 0 ); // Num of params
		if ( g_logger.isDebugEnabled( ) )
            g_logger.debug( "Packet(serviceFamilyType, i_type, i_status, i_commandId, i_sice) is " + getClass( ) );
	}

	/**
	 * Tag 0x01 is in the 00dddddd form, which getParamLength reads as a 1-byte payload. Nothing is
	 * written unless the buffer is longer than 3 bytes, because byte 3 holds the count.
	 */
	public void addByteParameter( final int i_Value )
	{
		if ( m_buffer.length > 3 )
		{
			m_buffer[ 3 ]++;
			AddByte( 0x01 );
			AddByte( i_Value );
		}
	}

	/**
	 * Tag 0x02 is followed by two big-endian bytes; the triple and dword versions below use tags
	 * 0x03 and 0x04 in the same way.
	 */
	public void addWordParameter( final int i_Value )
	{
		if ( m_buffer.length > 3 )
		{
			m_buffer[ 3 ]++;
			AddByte( 0x02 );
			addWord( i_Value, ByteOrder.BIG_ENDIAN );
		}
	}

	public void addTripleParameter( final int i_Value )
	{
		if ( m_buffer.length > 3 )
		{
			m_buffer[ 3 ]++;
			AddByte( 0x03 );
			addTriple( i_Value, ByteOrder.BIG_ENDIAN );
		}
	}

	public void addDWordParameter( final int i_Value )
	{
		if ( m_buffer.length > 3 )
		{
			m_buffer[ 3 ]++;
			AddByte( 0x04 );
			addDWord( i_Value, ByteOrder.BIG_ENDIAN );
		}
	}
	public void addStringParameter( final String value )
	{
		// Uses the platform default charset. The extra zero byte in the new array ends the string,
		// so the encoded text may be at most 62 bytes.
		byte[] bytes = value.getBytes( );
		byte[] buffer = new byte[ bytes.length + 1 ];
		System.arraycopy( bytes, 0, buffer, 0, bytes.length );
		addBytesParameter( buffer );
	}

	public void addBytesParameter( final byte[] bytes )
	{
		if ( m_buffer.length > 3 )
		{
			// The length must fit in the 6 bits below the 10 tag, so 63 bytes is the most.
			if ( bytes.length > 0x3F )
			{
				throw new ArrayIndexOutOfBoundsException( "Invalid bytes length" );
			}
			m_buffer[ 3 ]++;
			AddByte( ( 0x80 | bytes.length ) );
			AddBytes( bytes );
		}
	}

	public void addDWordParameters( final int[] bytes )
	{
		if ( m_buffer.length > 3 )
		{
			if ( bytes.length > 0x3F )
			{
				throw new ArrayIndexOutOfBoundsException( "Invalid bytes length" );
			}
			m_buffer[ 3 ]++;
			// The tag holds the word count, and getParamLength multiplies it by 4, so 63 words
			// read back as 252 bytes.
			AddByte( 0x40 | bytes.length );
			for ( int i = 0; i < bytes.length; i++ )
			{
				addDWord( bytes[ i ], ByteOrder.BIG_ENDIAN );
			}
		}
	}

	public void addPageParameters( final byte[] bytes )
	{
		if ( m_buffer.length > 3 )
		{
			// 0x7E00 is 63 pages of 512 bytes, the most the 6-bit page count can hold.
			if ( bytes.length > 0x7E00 )
			{
				throw new ArrayIndexOutOfBoundsException( "Invalid bytes length" );
			}
			m_buffer[ 3 ]++;

			int pageSize = 0x200; // 512;

			final int remainingByte = ( bytes.length % pageSize );
			// Rounds up to whole pages. For 1000 bytes, 488 are left over, so there are 2 pages,
			// the tag is 0xC2, and 24 zero bytes are padded to reach 1024. Exactly 1024 bytes
			// gives 2 pages with no padding.
			int pageNumber = ( bytes.length / pageSize ) + ( remainingByte > 0 ? 1 : 0 );
			AddByte( 0xC0 | pageNumber );
			AddBytes( bytes );
			if ( remainingByte > 0 )
			{
				for ( int i = 0; i < pageSize - remainingByte; i++ )
				{
					AddByte( 0 );
				}
			}
		}
	}

	/**
	 * Returns payloads without their tag bytes, in the order they were added. The result is an
	 * empty array for a header-only buffer or a zero count. If the count promises more parameters
	 * than the bytes hold, the result stops at the last complete one, so callers check its length
	 * before indexing.
	 */
	public byte[][] getAllParameters( )
	{
		byte[][] data = null;
		if ( m_buffer.length > NUM_PARAMETERS_OFFSET )
		{
			final int numberOfParams = getNumberOfParameters( ) & 0xFF;
			data = new byte[ numberOfParams ][  ];
			if ( numberOfParams > 0 )
			{
				int offset = NUM_PARAMETERS_OFFSET;
				for ( int paramIndex = 0; paramIndex < numberOfParams; paramIndex++ )
				{
					if ( offset >= m_buffer.length )
					{
						return Arrays.copyOf( data, paramIndex );
					}

					final int paramLength = getParamLength( offset );

					int paramOffset = offset + 1;

					if ( paramLength > m_buffer.length - paramOffset )
					{
						return Arrays.copyOf( data, paramIndex );
					}

					data[ paramIndex ] = new byte[ paramLength ];

					System.arraycopy( m_buffer, paramOffset, data[ paramIndex ], 0, paramLength );
					offset = offset + 1 + paramLength;
				}
			}
		}
		else
		{
			data = new byte[ 0 ][  ];
		}

		return data;
	}

	/**
	 * Gives the payload byte count for the tag at offset, not counting the tag itself. Examples:
	 * 0x02 gives 2, 0x85 gives 5, 0x43 gives 12 and 0xC2 gives 1024.
	 */
	public int getParamLength( final int offset )
	{
		final byte parameterBit = m_buffer[ offset ];
		final int parameterType = parameterBit & 0xC0;
		if ( parameterType == 0x00 )
		{
			//Format 00dddddd - client determines how many bytes to read based on given ID
			return parameterBit & 0x3F;
		}
		else if ( parameterType == 0x80 )
		{
			//Format 10llllll - length of parameter + bool indicating variable length parameter
			return parameterBit & 0x3F;
		}
		else if ( parameterType == 0x40 )
		{
			//Format 01llllll - length of DWORDs, (4 * *llllll*) bytes
			return ( parameterBit & 0x3F ) * 4;
		}
		//Format = 11pppppp - length of page-aligned data blocks, (512 * *pppppp)) bytes
		return ( parameterBit & 0x3F ) * 512;
	}

	public byte getServiceId( )
	{
		if ( m_buffer.length > 0 )
		{
			return (byte)( ( 0xF0 & m_buffer[ 0 ] ) >> 4 );
		}
		return (byte)0;
	}

	public int getCommandId( )
	{
		if ( m_buffer.length > 1 )
		{
			// Masking byte 1 undoes sign extension, so bytes 0x20 and 0xA2 rebuild 0xA2 (162).
			int commandId = ( ( 0x0F & m_buffer[ 0 ] ) << 8 );
			commandId |= ( 0xFF & m_buffer[ 1 ] );
			return commandId;
		}
		return COMMAND_INVALID;
	}

	/**
	 * Reads bit 7 of byte 2 with no length check, so the buffer needs at least three bytes;
	 * isResponse is the exact opposite.
	 */
	public boolean isRequest( )
	{
		assert( m_buffer != null );
		if ( ( m_buffer[ 2 ] & 0x80 ) != 0 )
		{
			return true;
		}
		return false;
	}

	public boolean isResponse( )
	{
		assert( m_buffer != null );
		if ( ( m_buffer[ 2 ] & 0x80 ) == 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * A request returns STATUS_NULL, so a response with status 0 can't be told apart from a
	 * request by this value alone.
	 */
	public int getStatus( )
	{
		if ( isResponse( ) )
		{
			if ( m_buffer.length > 1 )
			{
				return m_buffer[ 2 ] & 0x7F;
			}
			return STATUS_NULL;
		}
		return STATUS_NULL;
	}

	/**
	 * Returns the raw signed byte, so counts above 127 come back negative unless masked with 0xFF,
	 * as getAllParameters does.
	 */
	public int getNumberOfParameters( )
	{
		return m_buffer[ 3 ];
	}


	public Packet makeResponsePacket( int i_status )
	{
		return makeResponsePacket( i_status, NUM_PARAMETERS_OFFSET );
	}

	/**
	 * Copies this packet's service id and command id into a new response header with the given
	 * status; the one-argument form sizes it to the four header bytes.
	 */
	public Packet makeResponsePacket( int i_status, int size )
	{
		return new Packet( getServiceId( ), false, i_status, getCommandId( ), size );
	}


	/**
	 * Adds seven word parameters and one byte parameter, the firmware type in sixth place, so a
	 * reader must index them in this same order.
	 */
	public void addSystemInfo( SystemInfo systemInfo )
	{
		addWordParameter( systemInfo.getUsbVendorId( ) );
		addWordParameter( systemInfo.getUsbProductId( ) );
		addWordParameter( systemInfo.getProductType( ) );
		addWordParameter( systemInfo.getFirmwareMajorVersion( ) );
		addWordParameter( systemInfo.getFirmwareMinorVersion( ) );
		addByteParameter( systemInfo.getFirmwareType( ) );
		addWordParameter( systemInfo.getSkin( ) );
		addWordParameter( systemInfo.getBoardRevision( ) );
	}

	/**
	 * Takes in bytes and chops them into packets of at most MAX_PACKET_SIZE bytes
	 */
	public static byte[][] getChoppedPackets( byte[] bytes )
	{
		// The count is always one more than the number of full chunks. 2500 bytes gives 1024, 1024
		// and 452. An exact multiple such as 2048 gives 3 pieces with an empty last one, and an
		// empty input gives one empty piece.
		int numberOfPackets = ( bytes.length / MAX_PACKET_SIZE ) + 1;
		byte[][] outputPackets = new byte[ numberOfPackets ][  ];
		int offset = 0;

		for ( int index = 0; index < numberOfPackets; index++ )
		{
			int packetSize = 0;
			if ( ( offset + MAX_PACKET_SIZE ) < bytes.length )
			{
				packetSize = MAX_PACKET_SIZE;
			}
			else
			{
				packetSize = bytes.length - offset;
			}
			outputPackets[ index ] = new byte[ packetSize ];
			System.arraycopy( bytes, offset, outputPackets[ index ], 0, packetSize );
			offset += packetSize;
		}
		return outputPackets;
	}

	@Override
	public String toString( )
	{
		StringBuffer result = new StringBuffer( );
		for ( int index = 0; index < m_buffer.length; index++ )
		{
			// Bytes are written unpadded, so 0x05 shows as 5.
			result.append(Integer.toHexString( 0xFF & m_buffer[ index ] ));
			if ( index != ( m_buffer.length - 1 ) ) result.append( " " );
		}
		return result.toString( );
	}

	public static final boolean TYPE_REQUEST = true;
	public static final boolean TYPE_RESPONSE = false;
	public static final byte SERVICE_FAMILY_CLIENT = 2;
	public static final byte SERVICE_FAMILY_TEST = (byte)0xC;
	public static final int COMMAND_INVALID = 0;
	public static final int COMMAND_EXECUTE_ACTION = 1;
	public static final int COMMAND_EXECUTE_REPEATED_ACTION = 2;
	public static final int COMMAND_CONTINUE_REPEATED_ACTION = 3;
	public static final int COMMAND_FINISH_REPEATED_ACTION = 4;
	public static final int COMMAND_INITIATE_DIAGNOSTIC_TCP_CHANNEL = 16;
	public static final int COMMAND_UDP_ECHO = 17;
	public static final int COMMAND_UDP_PING = 18;
	public static final int COMMAND_TCP_ECHO = 19;
	public static final int COMMAND_TCP_PING = 20;
	public static final int COMMAND_READ_MEMORY_HEADER = 21;
	public static final int COMMAND_READ_MEMORY_DATA = 22;
	public static final int COMMAND_READ_MEMORY_DONE = 23;
	public static final int COMMAND_WRITE_MEMORY_HEADER = 24;
	public static final int COMMAND_WRITE_MEMORY_DATA = 25;
	public static final int COMMAND_WRITE_MEMORY_DONE = 26;
	public static final int COMMAND_RESET = 27;
	public static final int COMMAND_CALCULATE_CHECKSUM = 28;
	public static final int COMMAND_INVALIDATE_REGION = 29;
	public static final int COMMAND_INITIATE_UPDATE_TCP_CHANNEL = 64;
	public static final int COMMAND_START_UDPATE = 65;
	public static final int COMMAND_WRITE_UPDATE_HEADER = 66;
	public static final int COMMAND_WRITE_UPDATE_DATA = 67;
	public static final int COMMAND_WRITE_UPDATE_DONE = 68;
	public static final int COMMAND_GET_UDPATE_CHECKSUM = 69;
	public static final int COMMAND_FINISH_UPDATE = 70;
	public static final int COMMAND_READ_REGION = 71;
	public static final int COMMAND_READ_REGION_DATA = 72;
	public static final int COMMAND_READ_REGION_DONE = 73;
	public static final int COMMAND_FINALIZE_UPDATE_OPERATION = 74;
	public static final int COMMAND_INITIATE_SYSTEM_TCP_CHANNEL = 96;
	public static final int COMMAND_GET_SYSTEM_INFO = 97;
	public static final int COMMAND_GET_INTERFACE_LIST = 98;
	public static final int COMMAND_IS_INTERFACE_SUPPORTED = 101;
	public static final int COMMAND_GET_GUID = 103;
	public static final int COMMAND_SET_GUID = 104;
	public static final int COMMAND_GET_NAME = 106;
	public static final int COMMAND_SET_NAME = 107;
	public static final int COMMAND_GET_LOCATION = 108;
	public static final int COMMAND_SET_LOCATION = 109;
	public static final int COMMAND_GET_REGION_IDS = 110;
	public static final int COMMAND_GET_REGION_VERSION = 111;
	/**
	 * Has the same value, 98, as COMMAND_GET_INTERFACE_LIST, so getCommandId alone cannot tell the
	 * two apart.
	 */
	public static final int COMMAND_GET_TID = 98;
	public static final int COMMAND_SET_TID = 99;
	public static final int COMMAND_CLEAR_TID = 100;
	public static final int COMMAND_GET_CURRENT_TIME = 112;
	public static final int COMMAND_UPDATE_TIME = 113;
	public static final int COMMAND_INITIATE_ZWAVE_TCP_CHANNEL = 128;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_HEADER = 129;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA = 130;
	public static final int COMMAND_SEND_LONG_ZWAVE_REQUEST_DATA_DONE = 131;
	public static final int COMMAND_SEND_SHORT_ZWAVE_REQUEST = 132;
	public static final int COMMAND_SEND_SHORT_ZWAVE_RESPONSE = 133;
	public static final int COMMAND_SET_NODE_ID = 134;
	public static final int COMMAND_GET_NODE_ID = 135;
	public static final int COMMAND_GET_HOME_ID = 137;
	public static final int COMMAND_SET_HOME_ID = 136;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_HEADER = 138;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA = 139;
	public static final int COMMAND_SEND_LONG_ZWAVE_RESPONSE_DATA_DONE = 140;
	public static final int COMMAND_INITIATE_LEARNIR_TCP_CHANNEL = 160;
	public static final int COMMAND_LEARNIR = 161;
	public static final int COMMAND_LEARNIR_HEADER = 162;
	public static final int COMMAND_LEARNIR_DATA = 163;
	public static final int COMMAND_LEARNIR_DONE = 164;
	public static final int COMMAND_LEARNIR_STOP = 165;
   public static final int COMMAND_RESET_TEST_FLAG = 0xF2;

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
	 * 0x7F is the largest value the 7-bit status field can hold.
	 */
	public static final int STATUS_BAD_CHECKSUM = 0x7F;

	/**
	 * Header length: parameter data starts here, and header-only packets pass it as their size.
	 */
	public static final int NUM_PARAMETERS_OFFSET = 4;

	private static final int MAX_PACKET_SIZE = 1024;
}
