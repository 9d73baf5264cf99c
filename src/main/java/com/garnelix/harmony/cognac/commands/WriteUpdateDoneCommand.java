/*
 * Builds the request that finishes an update region and carries only the region byte; getRegionId
 * reads that byte back from a request, or returns -1.
 */
package com.garnelix.harmony.cognac.commands;

public class WriteUpdateDoneCommand extends Packet {

    public WriteUpdateDoneCommand(byte region) {
        super(true, COMMAND_WRITE_UPDATE_DONE, 6);
        
        addByteParameter(region);
    }
    
    public byte getRegionId() {
        byte region = -1;
        
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= 1) { 
                region = params[0][0];
            }
        }
        
        return region;
    }

}
