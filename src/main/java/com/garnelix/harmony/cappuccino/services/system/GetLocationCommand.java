package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

/**
 * A get location command, which returns the
 * location information. 
 * 
 */
public class GetLocationCommand extends Packet {
	
    /**
     * The location text fills every byte after the 2-byte header.
     */
    private final static int PARAM_LOCATION_OFFSET = 2;
    
    // Types for different subtypes
    private static final int INVALID_SUBTYPE = 0;
	
    /**
     * Create an empty get location
     */
    public GetLocationCommand() {
        super(INVALID_SUBTYPE, COMMAND_GET_LOCATION, 2);
    }
    
	/**
	 * Construct a get location command from a packet
	 */
    public GetLocationCommand(byte[] data) {
        super(data);
    }
    
    /**
     * Get the location for this Harmony Control.
     * 
     * @return The location of this unit, or an empty string if it can't be read
     */
    public String getLocation() {
        try {
            // Everything after the header is decoded. trim also removes trailing null bytes, since
            // String.trim strips characters up to U+0020.
            final byte[] locationBytes = 
                getBytes(PARAM_LOCATION_OFFSET, getRawBytes().length - PARAM_LOCATION_OFFSET);
            return new String(locationBytes, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // This should never happen
            return "";
        } catch (ServiceException e) {
            // This should never happen, since we always create a correct packet
            return "";
        }
    }
}
