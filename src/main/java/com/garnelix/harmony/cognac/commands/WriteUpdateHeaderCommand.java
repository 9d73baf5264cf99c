/*
 * Builds the request that opens an update region: the total size as a four-byte word, then the
 * region byte. Both values can be read back from a received request.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class WriteUpdateHeaderCommand extends Packet {
    private static final int SIZE_PARAMETER_OFFSET      = 0;
    private static final int REGION_ID_PARAMETER_OFFSET = 1;
    
    private static final int TOTAL_PARAMETERS           = 2;    
    
    public WriteUpdateHeaderCommand (int size, int region) {
        super(true, COMMAND_WRITE_UPDATE_HEADER, 11);
        
        addDWordParameter(size);
        addByteParameter(region);
    }
    
    public WriteUpdateHeaderCommand(byte []bytes) {
        super(bytes);
    }
    
    public int getSize() {
        int size = 0;
        // Both getters need a request carrying both parameters; otherwise size stays 0 and region
        // stays -1.
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) { 
                // Size is decoded big-endian from the first parameter, so 00 01 00 00 gives 65536.
                size = ByteUtil.getIntFromByteArray(params[SIZE_PARAMETER_OFFSET], 0, 4, 
                                       ByteOrder.BIG_ENDIAN);
            }
        }
        return size;
    }

    public byte getRegionId() {
        byte region = -1;
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) { 
                // The region byte is the second parameter, after the four-byte size.
                region = params[REGION_ID_PARAMETER_OFFSET][0];
            }
        }
        return region;
    }
    
}
