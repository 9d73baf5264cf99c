package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

/**
 * A IsInterfaceSupported command, which asks the unit whether
 * the given interface is supported.
 * 
 */
public class IsInterfaceSupportedCommand extends Packet 
{
	
	public IsInterfaceSupportedCommand(int interfaceId)
	{
		// The length is 3 bytes: the 2-byte header plus the interface id byte.
		super(TYPE_REQUEST, COMMAND_IS_INTERFACE_SUPPORTED, 3);
		AddByte(interfaceId);
	}
	
	public IsInterfaceSupportedCommand(byte[] i_data)
	{	
		super(i_data);
	}
	
	public boolean isInterfaceSupported() {
		// Only the byte value 1 means supported; any other value reads as false.
		return GetByte(3) == 1;
	}

}
