/*
 * Byte offsets of the command class and the command within a message.
 */
package com.garnelix.harmony.common.device.protocol.zwave.commandclass;

public class Global
{
    public static final int OFFSET_COMMAND_CLASS = 0;
    public static final int OFFSET_COMMAND = 1;
}
