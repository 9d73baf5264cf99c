/*
 * Proprietary command-class constants: the class code, the set, get and report commands, and the
 * offsets of the manufacturer id bytes and of the data.
 */
package com.garnelix.harmony.common.device.protocol.zwave.commandclass;

import com.garnelix.harmony.util.ByteUtil;

public class Proprietary
{
    /**
     * 0x88 is above 127, so it goes through ByteUtil instead of being assigned as a byte literal.
     */
    public static final byte COMMAND_CLASS_PROPRIETARY = ByteUtil.getByteFromInt( 0x88 );

    public static final byte PROPRIETARY_SET = 1;
    public static final byte PROPRIETARY_GET = 2;
    public static final byte PROPRIETARY_REPORT = 3;

    public static final byte OFFSET_MANUFACTURER_ID_HI = 2;
    public static final byte OFFSET_MANUFACTURER_ID_LO = 3;
    public static final byte OFFSET_DATA = 4;
}
