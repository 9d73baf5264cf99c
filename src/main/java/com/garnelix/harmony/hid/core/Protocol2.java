package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 2 of the Hybrid
 */
public class Protocol2
{
	/**
	 * Same as CODE_UPDATE_NEW_ADDRESS; CODE_UPDATE_SIZE (0x1ec0) from here ends at 0x5EC0, below
	 * CONFIGURATION_BASE at 0x6000.
	 */
	public static final int EMBEDDED_CONFIGURATION_BASE = 0X4000;

	/**
	 * Start position of the configuration block (based on the old, 64K apps)
	 */
	public static final int CONFIGURATION_BASE = 0x6000;

	public static final int MAGIC_HEADER = 0x3A5;

	
	
	public static final int CONFIGURATION_DATA_OFFSET= 5;

    public static final int CONFIGURATION_DATA_SIZE_WORD = 0xdead;
    public static final int CONFIGURATION_DATA_SIZE_TRIPLE = 0xfeed;
    public static final int CONFIGURATION_DATA_FINISH = 0xbeef;


    /**
     * Three bytes past CONFIGURATION_DATA_OFFSET (5 + 3); CONFIGURATION_BASEDATE_OFFSET is six
     * further on at 14.
     */
    public static final int CONFIGURATION_EVENT_OFFSET = 8;

    
    public static final int CONFIGURATION_BASEDATE_OFFSET = 14;

    /**
     * Each of these differs by one from its Protocol8 and Protocol12 counterpart; the two sets are
     * not interchangeable.
     */
    public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0xADDE;
    public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL = 0xEFBE;

    
	/**
	 * Offset 0, below the first serial slot at 0x10.
	 */
	public static final int STORAGE_ADDRESS_REBOOT_STATUS = 0;

    /**
     * Application does not call the code update code
     */
    public static final int CODE_UPDATE_NONE = 0;

    /**
     * Default Application wants to update to a new version
     */
    public static final int CODE_UPDATE_DEFAULT = 1;

    /** 
     * New application wants to update to a new version
     */
    public static final int CODE_UPDATE_NEW = 2;

    /**
     * Invalid codeupdate number received 
     */
    public static final int CODE_UPDATE_INVALID = 3;

    /**
     * Update failed, while old version was running  
     */
    public static final int CODE_UPDATE_INTERRUPTED = 4;

    /**
     * Old application wants to update to new bootloader/firmware version
     */
    public static final int CODE_UPDATE_NEW_BOOTLOADER = 5;

    /** 
     * HBC Serial number in PROM
     */
    public static final int SERIAL_STORAGE_ADDRESS_1 = 0x10;
    /**
     * Serial slots are 0x10 apart, so each holds at most 16 bytes before the next begins.
     */
    public static final int SERIAL_STORAGE_ADDRESS_2 = 0x20; 
    public static final int SERIAL_STORAGE_ADDRESS_3 = 0x30;
    
    /**
     * Size of code memory programmed by codeupdate.
     */
    public static final int CODE_UPDATE_SIZE = 0x1ec0;

    /**
     * Magic Code inside a application, indicating that the application at runtime, can receive code updates
     */
    public static final int CODE_UPDATE_MAGIC_BEGIN = 0x47;

    /**
     * Magic Code inside a application, indicating that the application can receive code updates (old version)
     */
    public static final int CODE_UPDATE_MAGIC_END = 0x4a;
    
    /**
     * Starting address of the older code only versions
     */
    public static final int CODE_UPDATE_DEFAULT_ADDRESS = 0x0000;
    

    /**
     * Starting address of the code only version used by the new application  
     */
    public static final int CODE_UPDATE_NEW_ADDRESS = 0x4000;


}
