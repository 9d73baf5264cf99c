package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.services.ServiceException;

import java.io.UnsupportedEncodingException;

public class SetNameCommand extends Packet {

    /**
     * Construct a TCP Set Name command packet.
     * 
     * @param name
     */
    public SetNameCommand(String name) {
        // The length is the 2-byte header plus the UTF-8 byte count plus a null terminator.
        // encodeName returns the same bytes on both calls.
        super(TYPE_REQUEST, COMMAND_SET_NAME, 2 + encodeName(name).length + 1);
        
        // Name bytes followed by a terminating null byte
        AddBytes(encodeName(name));
        AddByte((byte)0);
    }

    /**
     * Falls back to the platform default charset; Java always supports UTF-8.
     */
    private static byte[] encodeName(String name) {
        try {
            return name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This should never happen
            return name.getBytes();
        }
    }
    
    public SetNameCommand(byte[] bytes)
	{
		super(bytes);
	}

    /**
     * Get the name from the packet, containing a string
     * 
     * @return
     */
    public String getName() {
        try {
            // This read includes the trailing null byte. String.trim strips it, since it removes
            // characters up to U+0020.
            byte[] nameBytes = getBytes(2, getRawBytes().length - 2);
            return new String(nameBytes, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // This should never happen
            return "";
        } catch (ServiceException e) {
	        // Also should never happen, this is a very correct package
	        return "";
	    }
    }
}
