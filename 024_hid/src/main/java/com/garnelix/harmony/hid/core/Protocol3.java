/*
 * Holds fixed layout values for another protocol: where code and serial data are stored, the
 * configuration base and field offsets, the configuration header value, and the code image size,
 * markers and addresses. It has no behaviour of its own.
 */
package com.garnelix.harmony.hid.core;

public class Protocol3
{
    private static final int INFO_SIZE = 4;
    
    public static final int CODE_STORAGE_ADDRESS = 0x00000100;
    public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x00000010;

    public static final int CONFIGURATION_BASE = 0x00020000;

    public static final int MAGIC_HEADER = 0x0369;
    public static final int CONFIGURATION_DATA_OFFSET = 5;
    
    public static final int CONFIGURATION_EVENT_OFFSET = 12;
    public static final int CONFIGURATION_BASEDATE_OFFSET = 18;
    
    public static final int CODE_SIZE = 0x10000;
    public static final int CODE_MAGIC_BEGIN = 0x4748;
    public static final int CODE_MAGIC_END = 0x4B4A;
    public static final int CODE_BOOTLOADER_ADDRESS = 0x00000000;
    /**
     * CODE_NEW_ADDRESS holds the same value, 0x20000, as CONFIGURATION_BASE, and a code image
     * spans CODE_SIZE 0x10000 bytes from there.
     */
    public static final int CODE_NEW_ADDRESS = 0x00020000;
}
