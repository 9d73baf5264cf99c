/*
 * Builds the read-region-done request with the region id as its one byte parameter, and reads that
 * id back from a request, returning -1 otherwise.
 */
package com.garnelix.harmony.cognac.commands;

public class ReadRegionDoneCommand extends Packet
{
	public ReadRegionDoneCommand( final byte regionId )
	{
		super( true, COMMAND_READ_REGION_DONE, 6 );
		addByteParameter( regionId );
	}

	public byte getRegionId( )
	{
		if ( isRequest( ) )
		{
			final byte[][] params = getAllParameters( );
			if ( params.length >= 1 )
			{
				return params[ 0 ][ 0 ];
			}
		}
		return -1;
	}
}
