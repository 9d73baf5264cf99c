package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class SetLocationCommand extends Packet {

    /**
     * Construct a TCP Set location command packet.
     * 
     * @param location
     */
    public SetLocationCommand(String location) {
        // The length counts UTF-8 bytes, not characters, plus the header and a null terminator.
        // "Küche" is 6 bytes, giving 2 + 6 + 1 = 9.
        super(TYPE_REQUEST, COMMAND_SET_LOCATION, 2 + location.getBytes(StandardCharsets.UTF_8).length + 1);
        
        AddBytes(location.getBytes(StandardCharsets.UTF_8));
        AddByte((byte)0);
    }
    
    public SetLocationCommand(byte[] bytes)
	{
		super(bytes);
	}

    /**
     * Get the location from the packet, containing a string
     * 
     * @return
     */
    public String getLocation() {
        try {
            // The trailing null is excluded: for the 9-byte "Küche" packet, 9 - 2 - 1 = 6 bytes
            // are read.
            byte[] locationBytes = getBytes(2, getRawBytes().length - 2 - 1);
            return new String(locationBytes, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // This should never happen
            return "";
        } catch (ServiceException e) {
	        // Also should never happen, this is a very correct package
	        return "";
	    }
    }
}
