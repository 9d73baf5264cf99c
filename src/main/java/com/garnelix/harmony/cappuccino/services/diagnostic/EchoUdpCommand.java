/*
 * Packs arbitrary bytes into a UDP echo request after the two leading bytes and reads them back; a
 * 5-byte payload gives a 7-byte packet, and getData returns the 5 bytes from offset 2.
 */
package com.garnelix.harmony.cappuccino.services.diagnostic;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

public class EchoUdpCommand extends Packet
{
	public static final int PARAM_DATA_OFFSET 	= 2;
	
	public EchoUdpCommand(byte[] data)
	{
		super(TYPE_REQUEST, COMMAND_UDP_ECHO, PARAM_DATA_OFFSET + data.length);
		AddBytes(data);
	}
	
	public byte[] getData() throws ServiceException
	{
		return getBytes(PARAM_DATA_OFFSET, m_size - PARAM_DATA_OFFSET);
	}
}
