package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * A Getguid command, defined as
 * 
 * Get GUID command in binary format
 * 
 */
public class GetGUIDCommand extends Packet 
{
    
    // The GUID is read as a block of at most 48 bytes
    // starting at the parameter offset.
    private final static int PARAMS_GUID_OFFSET = 3;
    private final static int PARAMS_GUID_SIZE = 48;
    
    // Types for different subtypes
    private static final int INVALID_SUBTYPE = 0;
    
	
	/**
	 * 3 - 1 = 2, so the request is only the 2-byte header.
	 */
	public GetGUIDCommand() {
		super(INVALID_SUBTYPE, COMMAND_GET_GUID, PARAMS_GUID_OFFSET - 1);
	}
	
	public GetGUIDCommand(byte[] data) {
		super(data);
	}
	
	/** 
	 * Check if this is a valid response to a getGuid request.
	 * 
	 * @return
	 */
	public boolean isValidResponse() {
	    if(isResponse() == false) {
	        return false;
	    }
	    if(getCommandId() != COMMAND_GET_GUID) {
	        return false;
	    }
	    // A response needs at least 3 + 48 = 51 raw bytes to hold the full GUID block.
	    if(getRawBytes().length < PARAMS_GUID_OFFSET + PARAMS_GUID_SIZE) {
	        return false;
	    }
	    return true;
	}
	
	public GUID getGUID() throws ServiceException {
	    // Reads raw bytes 3 to 50. Check isValidResponse first so a short packet is rejected
	    // before this.
	    byte[] rawBytes = getBytes(PARAMS_GUID_OFFSET, PARAMS_GUID_SIZE);
	    return new GUID(rawBytes, false);
	}

}
