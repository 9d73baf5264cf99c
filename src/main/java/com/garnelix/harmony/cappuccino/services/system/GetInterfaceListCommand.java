package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * A GetInterfaceList command, defined as
 */
public class GetInterfaceListCommand extends Packet
{

	// VARIABLES
	//
	// Types for different subtypes
	private static final int INVALID_SUBTYPE = 0;

	// CONSTRUCTORS
	//

	/**
	 * Creates an empty PACKET object
	 */
	public GetInterfaceListCommand()
	{
		// The request is only the 2-byte header.
		super(INVALID_SUBTYPE, COMMAND_GET_INTERFACE_LIST, 2);
	}

	/**
	 * Creates a PACKET object from an array of bytes
	 *
	 * @param i_data
	 *            A buffer containing the bytes for this PACKET
	 */
	public GetInterfaceListCommand(byte[] i_data)
	{
		super(i_data);
	}

	// METHODS
	//
	public byte[] getInterfaceList() throws ServiceException {
	    // Number of interface bytes, at PACKET offset 3
	    final int interfaceCount = GetByte(3);

	    // The list starts right after the count byte. With a count of 3, bytes 4, 5 and 6 are
	    // returned.
	    return getBytes(4, interfaceCount);
	}	
}
