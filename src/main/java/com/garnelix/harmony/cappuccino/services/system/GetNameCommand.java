package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

/**
 * A get name command, which returns the name of the unit.
 * 
 */
public class GetNameCommand extends Packet 
{
    public final static int PARAM_NAME_OFFSET = 2;
    
    // Types for different subtypes
    private static final int INVALID_SUBTYPE = 0;
	
    /**
     * Create an empty name command
     */
    public GetNameCommand() 
    {
        // The request is only the header, because PARAM_NAME_OFFSET equals the 2-byte header
        // length.
        super(INVALID_SUBTYPE, COMMAND_GET_NAME, PARAM_NAME_OFFSET);
    }
    
	/**
	 * Construct a get name command from a packet
	 */
    public GetNameCommand(byte[] data) 
    {
        super(data);
    }
    
    /**
     * Get the name for this Harmony Control.
     * 
     * @return The name of this unit, or an empty string if it can't be read
     */
    public String getName()  {
        try {
            // Everything after the header is decoded. trim also removes trailing null bytes, since
            // String.trim strips characters up to U+0020.
            final byte[] nameBytes = 
                getBytes(PARAM_NAME_OFFSET, getRawBytes().length - PARAM_NAME_OFFSET);
            return new String(nameBytes, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // This should never happen
            return "";
        } catch (ServiceException e) {
            // This should never happen, since we always create a correct packet
            return "";
        }
    }
}
