/*
 * Wraps a byte array as the payload of a read-memory data packet after the two leading bytes.
 * getData returns that payload, or an empty array if getBytes throws.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

public class ReadMemoryDataCommand extends Packet
{	
	public ReadMemoryDataCommand(byte[] data)
	{
		super(TYPE_REQUEST, COMMAND_READ_MEMORY_DATA, data.length + 2);
		AddBytes(data);
	}
	
	public byte[] getData()
	{
		try
		{
			return getBytes(2, m_size - 2);	
		}
		catch(ServiceException serv)
		{
			return new byte[0];
		}		
		
	}

}
