/*
 * Holds fixed numeric values for one device protocol. They cover serial-data storage addresses,
 * the configuration area base and its field offsets, marker values, and code-update status codes,
 * sizes and load addresses. The class has no methods or state; other code reads these constants to
 * place and check data.
 */
package com.garnelix.harmony.hid.core;

public class Protocol2
{

    /**
     * The three serial storage addresses sit 0x10 apart, at 0x10, 0x20 and 0x30.
     */
    public static final int SERIAL_STORAGE_ADDRESS_1 = 0x10;
    public static final int SERIAL_STORAGE_ADDRESS_2 = 0x20;
    public static final int SERIAL_STORAGE_ADDRESS_3 = 0x30;

    // configuration
    public static final int CONFIGURATION_BASE = 0x6000;

    public static final int MAGIC_HEADER = 0x03A5;
 
    public static final int CONFIGURATION_DATA_OFFSET = 5;
    
    public static final int CONFIGURATION_DATA_SIZE_WORD = 0xDEAD;                    
    public static final int CONFIGURATION_DATA_SIZE_TRIPLE = 0xFEED;
    public static final int CONFIGURATION_DATA_FINISH = 0xBEEF;
    
    public static final int CONFIGURATION_EVENT_OFFSET = 8;
    public static final int CONFIGURATION_BASEDATE_OFFSET = 14;
    
    public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0xADDE;
    public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL = 0xEFBE;

    public static final int STORAGE_ADDRESS_REBOOT_STATUS = 0;

    /**
     * Code-update status codes run from 0x00 to 0x05, and only NONE and NEW are visible outside
     * this class.
     */
    public static final int CODE_UPDATE_NONE = 0x00;
    private static final int CODE_UPDATE_DEFAULT = 0x01;
    public static final int CODE_UPDATE_NEW = 0x02;
    private static final int CODE_UPDATE_INVALID = 0x03;
    private static final int CODE_UPDATE_INTERRUPTED = 0x04;
    private static final int CODE_UPDATE_NEW_BOOTLOADER = 0x05;

    public static final int CODE_UPDATE_SIZE = 0x1EC0;
    public static final int CODE_UPDATE_MAGIC_BEGIN = 0x47;
    public static final int CODE_UPDATE_MAGIC_END = 0x4A;
    
    public static final int CODE_UPDATE_DEFAULT_ADDRESS = 0x0000;
    /**
     * An update image placed at 0x4000 and CODE_UPDATE_SIZE 0x1EC0 bytes long ends at 0x5EBF, just
     * below CONFIGURATION_BASE 0x6000.
     */
    public static final int CODE_UPDATE_NEW_ADDRESS = 0x4000;
}
