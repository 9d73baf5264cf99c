/*
 * Wraps one chunk of write data after the two leading bytes, so a 100-byte chunk yields a 102-byte
 * packet. getData returns the chunk, or an empty array if getBytes throws a ServiceException.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

public class WriteMemoryDataCommand extends Packet
{
	private static final int PARAMS_DATA_OFFSET 	= 2;
	
	public WriteMemoryDataCommand(byte[] i_data)
	{
		super(TYPE_REQUEST, COMMAND_WRITE_MEMORY_DATA, i_data.length + 2);
		this.AddBytes(i_data);
	}
	
	public byte[] getData()
	{
		try
		{
			return getBytes(PARAMS_DATA_OFFSET, m_size - PARAMS_DATA_OFFSET);	
		}
		catch(ServiceException serv)
		{
			return new byte[0];
		}		
		
	}
}
