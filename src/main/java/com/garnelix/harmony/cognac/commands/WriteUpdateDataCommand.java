/*
 * Builds one data chunk of an update: a region byte, a fixed 1024-byte page and a four-byte
 * length. It can also read those three fields back from a received request. Each getter requires a
 * request with at least three parameters and otherwise returns -1, an empty array or 0.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class WriteUpdateDataCommand extends Packet {
    /**
     * Page size that every chunk is padded or cut to.
     */
    private static final int BUFFER_SIZE                   = 1024;
    private static final int DATA_PARAMETER_OFFSET         = 1;
    private static final int ACTUAL_LENGTH_PARAMETER_OFFSET= 2;
    private static final int TOTAL_PARAMETERS              = 3;
    
    public WriteUpdateDataCommand (byte region, byte data[]) {
        super(true, COMMAND_WRITE_UPDATE_DATA, 1036);
        
        byte localData[];
        int localLength;
        
        addByteParameter(region);
        
        localData  = new byte[BUFFER_SIZE];
        
        // Copies at most BUFFER_SIZE bytes and leaves the rest of localData zero, so a 300-byte
        // chunk is sent as 300 data bytes followed by 724 zeros.
        if (data.length >= BUFFER_SIZE) {
            localLength = BUFFER_SIZE;
        } else {
            localLength = data.length;
        }
        
        System.arraycopy(data, 0, localData, 0, localLength);
        // The length parameter after the page holds data.length as given, telling how much of the
        // page is data. For input longer than 1024 bytes it exceeds the page size: 1500 bytes copy
        // 1024 but report 1500.
        addPageParameters(localData);
        
        // convert to integer size parameters
        addDWordParameter(data.length);
    }
    
    public WriteUpdateDataCommand(byte []bytes, boolean isResponse) {
        super(bytes);
    }
    
    /**
     * Reads the first parameter's byte, but only when all three parameters are present.
     */
    public byte getRegionId() {
        byte region = -1;
        
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) { 
                region = params[0][0];
            }
        }
        
        return region; 
    }
    
    public byte[] getData() {
        byte data[];
        
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) { 
                // Returns the page parameter as getAllParameters provides it, padding zeros
                // included; getActualLength tells how many of its bytes count.
                data = params[DATA_PARAMETER_OFFSET];
            } else {
                data = new byte[0];
            }
        } else {
            data = new byte[0];
        }
        
        return data;
    }
    
    public int getActualLength() {
        int length = 0;
        
        
        if (isRequest()) {
            byte params[][] = getAllParameters();
            if (params.length >= TOTAL_PARAMETERS) { 
                
                // Four big-endian bytes, so 00 00 01 2C gives 300.
                length = ByteUtil.getIntFromByteArray(params[ACTUAL_LENGTH_PARAMETER_OFFSET],
                                          0, 4, ByteOrder.BIG_ENDIAN);
            }
        }
        
        return length;
    }

}
