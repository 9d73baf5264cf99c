package com.garnelix.harmony.cognac.commands;

//------------------------------------------------------------------------------
//    Class:        ResetTestFlagCommand.java
//
//    Description:  public ResetTestFlag command packet class.
//
//------------------------------------------------------------------------------
public class ResetTestFlagCommand extends Packet {
    
    //--------------------------------------------------------------------------
    //      ResetTestFlagCommand()
    //
    //      Description: Builds the ResetTestFlag command request.
    //--------------------------------------------------------------------------
    public ResetTestFlagCommand() {
        // 19 = 4 header + 6 byte parameters * 2 + 1 word parameter * 3.
        super(true, COMMAND_RESET_TEST_FLAG, 19); 
        addByteParameter(0x01);
        addByteParameter(0xff);
        addByteParameter(0x08);
        addWordParameter(0);
        addByteParameter(0);
        addByteParameter(0);
        addByteParameter(0x11);        
    }
    
    //--------------------------------------------------------------------------
    //      ResetTestFlagCommand()
    //
    //      Description: Constructor for ResetTestFlagCommand when the packet was
    //                   obtained from a raw byte array
    //--------------------------------------------------------------------------
    public ResetTestFlagCommand(byte bytes[]) {
        super(bytes);
    }
    
    //--------------------------------------------------------------------------
    //      getTestType()
    //
    //      Description: The type id of the test performed.
    //--------------------------------------------------------------------------
    
    public byte getTestType()
    {
        // Reads the first parameter whether the packet is a request or a response. 0xff means
        // there were no parameters.
        byte params[][] = getAllParameters();  
        
        if (params.length > 0)
            return params[0][0];
        else
            return (byte) 0xff;
    }
    
    //--------------------------------------------------------------------------
    //      getResultCode()
    //
    //      Description: The result code indicating the result of the self test.   
    //--------------------------------------------------------------------------
    public byte getResultCode()
    {
        // Gives 0xff for a request or any status with a bit in 0x70 set, so only statuses 0-15 get
        // through. STATUS_OK (1) passes; STATUS_BAD_CHECKSUM (0x7F) does not.
        if (!isResponse() | (getStatus() & 0x70) != 0)
            return (byte) 0xff;
        
        byte[][] params = getAllParameters();
        
        if (params.length > 1) {
            // The result code is the second parameter. A real code of 0xff can't be told apart
            // from the failure value.
            return params[1][0];
        } else {
            return (byte) 0xff;
        }
    }
}
