/*
 * Builds three-byte Binary Switch set messages: class 0x25, then SWITCH_BINARY_SET, then 0xFF for
 * on or 0x00 for off. A new array is created on every call.
 */
package com.garnelix.harmony.common.device.protocol.zwave.commandclass;

import com.garnelix.harmony.util.ByteUtil;

public class BinarySwitch
{
    public static final byte COMMAND_CLASS_SWITCH_BINARY = 0x25;

    public static final byte SWITCH_BINARY_SET = (byte)0x01;
    public static final byte SWITCH_BINARY_GET = (byte)0x02;


    public static byte[] switchOn()
    {
        byte[] data = {COMMAND_CLASS_SWITCH_BINARY, SWITCH_BINARY_SET, ByteUtil.getByteFromInt( 0xFF )};
        return (data);
    }


    public static byte[] switchOff()
    {
        byte[] data = {COMMAND_CLASS_SWITCH_BINARY, SWITCH_BINARY_SET, 0x00};
        return (data);
    }
}
