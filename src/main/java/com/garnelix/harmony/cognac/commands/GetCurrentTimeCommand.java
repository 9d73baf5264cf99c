package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

public class GetCurrentTimeCommand extends Packet {
    //<10-byte packet-header><0xEE><COMMAND_ID_GET_CURRENT_TIME (0x70 )><EOP>
    //4 bytes
    //0x70 == 112 The data structure shall be 48 bytes long as indicated in the following table:
    //Category ID
    // 0x0025 (DATA_ID_TIME_DATETIME) see Appendix 6.5
    //Modifier
    //4
    //Validity
    //12
    // 12 validity bytes
    // [4] Millisecs
    // [5] seconds
    // [6] minutes
    // [7] hours
    // [8] day
    // [9] month
    // [10] year
    // [11] unused
    // [12-15] unused(4)
    // totalling 48 bytes

    public GetCurrentTimeCommand() {
        super(true, COMMAND_GET_CURRENT_TIME, NUM_PARAMETERS_OFFSET);
    }

    public GetCurrentTimeCommand(byte[] raw) {
        super(raw);
    }

    public Calendar getTime() throws ServiceException {
        // Only a response with exactly 12 parameters is decoded. Anything else throws rather than
        // returning a default time.
        if (this.isResponse() && getAllParameters().length == 12) {
            TimeProtocol timeProtocol = new TimeProtocol(getAllParameters());
            return timeProtocol.getCalendar();
        } else {
            throw new ServiceException("Invalid time response.");
        }
    }
}
