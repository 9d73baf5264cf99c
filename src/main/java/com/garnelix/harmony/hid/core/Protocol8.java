package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 8 of the Hybrid
 */
public class Protocol8
{
    /** Size of the MAGIC_HEADER and MAGIC_TRAILER */
	private static final int MAGIC_SIZE = 4;
	
    /** Magic number identifying a Harmony User Remote */
	public static final int MAGIC_HEADER = 0x5054;

	
	private static final int SECTION_DATA = 0;
	private static final int SECTION_COMPILE_INFORMATION = 1;
	private static final int SECTION_FLASH_STORAGE = 2;
	private static final int SECTION_CLOCK = 3;

	/**
	 * Same count as Protocol7 and Protocol14; only the first four indices are named.
	 */
	private static final int NUM_SECTIONS = 20;
	
	/**
	 * CONFIGURATION_EVENT_OFFSET derives from this (12 + 4 + 4 = 20), but
	 * CONFIGURATION_BASEDATE_OFFSET is a literal 24 and will not follow a change.
	 */
	private static final int ITEM_SIZE = 4;
	/**
	 * Three bytes reach 0xFFFFFF, which covers CODE_NEW_ADDRESS at 0x1D0000.
	 */
	private static final int POINTER_SIZE = 3;

	private static final int ADDRESS_MAGIC_HEADER = 0;
	/**
	 * The pointer follows the MAGIC_SIZE-byte header: 0 + 4 = 4.
	 */
	private static final int ADDRESS_MAGIC_POINTER = ADDRESS_MAGIC_HEADER + MAGIC_SIZE;
	/**
	 * Does not sit directly after the pointer, which ends at 4 + 3 = 7.
	 */
	private static final int ADDRESS_MAGIC_SECTION_START = 11;
	/**
	 * Derived as 11 + 4 * 20 = 91, so changing NUM_SECTIONS or ITEM_SIZE moves it.
	 */
	private static final int ADDRESS_MAGIC_TRAILER = ADDRESS_MAGIC_SECTION_START + ITEM_SIZE * NUM_SECTIONS; 
	
    /**
     * Offset into the HBC data bytes where the physical configuration begins
     */
	public static final int CONFIGURATION_DATA_OFFSET= 12;

    /**
     * Offset into the HBC data bytes where the physical event list begins
     */
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + ITEM_SIZE + 4;


    /**
     * Magic number used during importing ASCII configuration that indicates start of some section 
     */
    public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0xADDF;

    /**
     * Magic number used during importing ASCII configuration that indicates end of some section 
     */
    public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL = 0xEFBF;

    /**
     * Offset into the HBC datas bytes to retrieve a date value.
     */
    public static final int CONFIGURATION_BASEDATE_OFFSET = 24;



    /**
     * Starting address of bootloader
     */
    public static final int CODE_BOOTLOADER_ADDRESS = 0X000000;
    
    /**
     * Size of bootloader
     */
    public static final int CODE_BOOTLOADER_SIZE = 0X10000;

    /**
     * A single byte of data used to unlock bootloader writing
     */
	public static byte[] BOOTLOADER_UNLOCK_DATA = { (byte)0xA7 };

	/**
	 *  Address of bootloader unlock byte
	 */
	public static int BOOTLOADER_UNLOCK_ADDRESS = 0x106;
	
	/**
	 * Address of the storage area
	 */
	public static final int CODE_STORAGE_ADDRESS = 0x0100;

	/**
	 *  Maximum number of sections in code data storage
	 */
	public final static int MAX_NUMBER_SECTIONS = 8;

	/**
	 * Maximum size of a section block in code data storage
	 */
	public final static int MAX_SECTION_SIZE = 32;

	/**
	 * Code address where the new code is written to/retrieved from
	 */
	public static final int CODE_NEW_ADDRESS = 0x1D0000;

	
	/**
	 * Starting address of the default case to save from being overwritten
	 */
	public static final int CODE_START_ADDRESS = 0x0200;

	/**
	 * Size of the code memory
	 */
	public static final int CODE_SIZE = 0x10000;

	/**
	 * Identifies the offset to the section where the unlock bytes should be saved
	 * Should be the starting byte of a section
	 */
	public static final int EEPROM_ADDRESS_RETAIN_SECTION = 8;

	
	/**
	 * Starting address of the GUID required to connect to web services
	 */
	public static final int GUID_ADDRESS = 0x110;
	
	/**
	 * Number of bytes in the guid
	 */
	public static final int GUID_LENGTH = 48;
	
}
