/*
 * Builds the read-region request, whose one byte parameter is the region id, and reads a four-byte
 * big-endian size from the response. Both values sit in the first parameter slot, so getRegionId
 * answers only for requests and getSize only for responses, each returning -1 otherwise.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class ReadRegionCommand extends Packet
{
	public ReadRegionCommand( final int regionId )
	{
		// 6 = 4 header bytes + tag 0x01 + the region id byte.
		super( true, COMMAND_READ_REGION, 6 );
		addByteParameter( regionId );
	}

	public ReadRegionCommand( final byte[] i_data )
	{
		super( i_data );
	}

	public byte getRegionId( )
	{
		if ( isRequest( ) )
		{
			final byte[][] params = getAllParameters( );
			if ( params.length >= TOTAL_PARAMETERS )
			{
				return params[ REGION_ID_PARAMETER_OFFSET ][ 0 ];
			}
		}
		return -1;
	}

	public int getSize( )
	{
		if ( isResponse( ) )
		{
			final byte[][] params = getAllParameters( );
			if ( params.length >= TOTAL_PARAMETERS )
			{
				return ByteUtil.getIntFromByteArray( params[ SIZE_PARAMETER_OFFSET ], 0, 4, ByteOrder.BIG_ENDIAN );
			}
		}
		return -1;
	}

	private static final int SIZE_PARAMETER_OFFSET = 0;
	private static final int REGION_ID_PARAMETER_OFFSET = 0;
	private static final int TOTAL_PARAMETERS = 1;
}
