package com.garnelix.harmony.cappuccino.services.system;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;

public class SetGUIDCommand extends Packet {

    /**
     * Construct a TCP Set GUID command packet.
     * 
     * @param guid
     */
    public SetGUIDCommand(GUID guid) {
        // 50 is the 2-byte header plus a 48-byte GUID block.
        super(TYPE_REQUEST, COMMAND_SET_GUID, 50);
        
        // The GUID bytes follow the 2 byte header, 48 bytes at most.
        AddBytes(guid.getBytes());
    }
    
    public SetGUIDCommand(byte[] bytes)
	{
		super(bytes);
	}

    /**
     * Get the guid from the packet, containing a string
     * 
     * @return
     * @throws ServiceException 
     */
    public GUID getGUID() throws ServiceException {
        // Always reads the fixed 48-byte block after the header, whatever length the sender used.
        byte[] guidBytes = getBytes(2, 48);
        return new GUID(guidBytes, false);
    }
}
