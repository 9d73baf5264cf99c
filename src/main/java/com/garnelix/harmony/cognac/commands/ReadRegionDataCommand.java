/*
 * Builds and parses read-region-data packets. A request carries only the region id. A response
 * carries the region id, a fixed 1024-byte page block and a dword with the real data length. The
 * getters read these back by position and answer only for responses.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class ReadRegionDataCommand extends Packet
{
	public ReadRegionDataCommand( final byte regionId )
	{
		super( true, COMMAND_READ_REGION_DATA, 6 );
		addByteParameter( regionId );
	}

   public ReadRegionDataCommand( final int status, final byte regionId, final byte[] i_data )
   {
      // header, region id parameter, page parameter, actual length parameter
      super( false, status, COMMAND_READ_REGION_DATA, 4 + 2 + ( 1 + BUFFER_SIZE ) + 5 );
      addByteParameter(regionId);

      final byte[] bufferData = new byte[ BUFFER_SIZE ];
      // The length parameter records the full i_data.length. So 300 bytes leaves 724 trailing
      // zeros with length 300, while 2000 bytes is cut to 1024 but reports 2000.
      System.arraycopy( i_data, 0, bufferData, 0, ( i_data.length >= BUFFER_SIZE ? BUFFER_SIZE : i_data.length ) );
      addPageParameters( bufferData );
      addDWordParameter( i_data.length );
   }

   public ReadRegionDataCommand( final byte[] i_data, boolean response )
	{
		super( i_data );
	}

	public byte getRegionId( )
	{

		if( isResponse() )
		{
			final byte[][] params = getAllParameters();
			if( params.length >= TOTAL_PARAMETERS )
			{
				return params[0][0];
			}
		}
		return -1;
	}

	public byte[] getData( )
	{
		if( isResponse() )
		{
			final byte[][] params = getAllParameters();
			if( params.length >= TOTAL_PARAMETERS )
			{
				// Returns the whole 1024-byte block, padding included; trim it with
				// getActualLength.
				return params[DATA_PARAMETER_OFFSET];
			}
		}
		return new byte[0];
	}

	public int getActualLength( )
	{
		if( isResponse() )
		{
			final byte[][] params = getAllParameters();
			if( params.length >= TOTAL_PARAMETERS )
			{
				return ByteUtil.getIntFromByteArray( params[ACTUAL_LENGTH_PARAMETER_OFFSET], 0, 4, ByteOrder.BIG_ENDIAN );
			}
		}
		return 0;
	}

	private static final int BUFFER_SIZE = 1024;
	private static final int DATA_PARAMETER_OFFSET = 1;
	private static final int ACTUAL_LENGTH_PARAMETER_OFFSET = 2;
	private static final int TOTAL_PARAMETERS = 3;

}
