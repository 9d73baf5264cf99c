/*
 * Builds three-byte Basic messages: class 0x20, command 0x01, then 0xFF to switch on or 0x00 to
 * switch off.
 */
package com.garnelix.harmony.common.device.protocol.zwave.commandclass;

import com.garnelix.harmony.util.ByteUtil;

public class Basic
{
    public static final byte COMMAND_CLASS_BASIC = 0x20;


    public static byte[] switchOn()
    {
        // ByteUtil is used because the int 0xFF does not fit a Java byte literal without a cast.
        final byte[] data = {COMMAND_CLASS_BASIC, 0x01, ByteUtil.getByteFromInt( 0xFF )};
        return (data);
    }


    public static byte[] switchOff()
    {
        final byte[] data = {COMMAND_CLASS_BASIC, 0x01, 0x00};
        return (data);
    }
}
