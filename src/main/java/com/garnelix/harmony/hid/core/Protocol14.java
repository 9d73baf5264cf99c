package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 14 of the Hybrid
 */
public class Protocol14
{
	/**
	 * Lies above the end of the embedded configuration (0x020000 + 0x004000 = 0x024000) and below
	 * USERLOGGING_BASE, whose block runs to 0xE0000 + 0x20000 = 0x100000.
	 */
	public static final int CONFIGURATION_BASE = 0x030000;

	/**
	 * Same section indices as Protocol7, Protocol8 and Protocol12.
	 */
	private static final int SECTION_DATA = 0;
	private static final int SECTION_COMPILE_INFORMATION = 1;
	private static final int SECTION_FLASH_STORAGE = 2;
	private static final int SECTION_CLOCK = 3;

	/**
	 * Two fewer sections than Protocol12's 22; only the first four indices are named.
	 */
	private static final int NUM_SECTIONS = 20;
	
	/**
	 * CONFIGURATION_EVENT_OFFSET (12 + 4 + 4 = 20) and CONFIGURATION_BASEDATE_OFFSET (20 + 4 = 24)
	 * both derive from this, so changing it shifts both.
	 */
	private static final int ITEM_SIZE = 4;
	/**
	 * Three-byte pointers reach 0xFFFFFF, which is exactly the last byte of the PIC library block
	 * (0xFE0000 + 0x20000 - 1).
	 */
	private static final int POINTER_SIZE = 3;

	/** Starting address of the logging block */
	public static final int USERLOGGING_BASE = 0xE0000;

    /** Size of the user logging block */
	public static final int USERLOGGING_SIZE = 0x20000;


	/** Header indicating minimum compatibility between applications */
	public static final int MAGIC_HEADER = 0x4D51;
	                                  
	/** Size of the MAGIC_HEADER and MAGIC_TRAILER */
	public static final int MAGIC_SIZE = 4;
	
	/**
	 * Offset 0; CONFIGURATION_DATA_OFFSET and the later offsets are measured from here.
	 */
	private static final int ADDRESS_MAGIC_HEADER = 0;
    /**
     * The pointer follows the 4-byte header directly: 0 + 4 = 4.
     */
    private static final int ADDRESS_MAGIC_POINTER = ADDRESS_MAGIC_HEADER + MAGIC_SIZE;
    /**
     * Start of the section table; 20 entries of 4 bytes end at 11 + 80 = 91, where Protocol8
     * places its trailer with the same counts.
     */
    private static final int ADDRESS_MAGIC_SECTION_START = 11;

    /** Offset from ADDRESS_MAGIC_HEADER to where data is stored */
    public static final int CONFIGURATION_DATA_OFFSET= 12;

    /** Offset from ADDRESS_MAGIC_HEADER to where events are stored */ 
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + ITEM_SIZE + 4;

    /** Offset the configuration base date */
    public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_EVENT_OFFSET + ITEM_SIZE; 

    /** Starting address the Tuning file loaded by the PIC library  */
    public static final int CODE_PIC_LIBRARY_ADDRESS= 0XFE0000;
    /** Size the Tuning file loaded by the PIC library  */
    public static final int CODE_PIC_LIBRARY_SIZE = 0x20000;
    
    /** Starting address of PIC library configuration */
    public static final int CODE_PIC_CONFIGURATION_ADDRESS = 0X1FFF8;
    /** Size of PIC library configuration */
    public static final int CODE_PIC_CONFIGURATION_SIZE = 0X8;

    /** Starting address of test flags loaded in factory */
    public static final int CODE_TEST_FLAGS_ADDRESS = 0X1F800;
    /** Size of test flags loaded in factory */
    public static final int CODE_TEST_FLAGS_SIZE = 0x400;

    /** Starting address of product ID block loaded in factory */
    public static final int CODE_PID_ADDRESS = 0X1F640;
    /** Size of product ID block loaded in factory */
    public static final int CODE_PID_SIZE = 64;
    
    /** Starting address of other personality */ 
    public static final int CODE_PERSONALITY_OTHERS_ADDRESS = 0X1F600;
    /** Size of other personality */
    public static final int CODE_PERSONALITY_OTHERS_SIZE = 64;
    
    /** Starting address of power personality */
    public static final int CODE_PERSONALITY_POWER_ADDRESS = 0X1F5C0;
    /** Size of power personality */ 
    public static final int CODE_PERSONALITY_POWER_SIZE = 64;
    
    /** Starting address of battery tuning */ 
    public static final int CODE_BATTERY_TUNING_ADDRESS = 0X1F580;
    /** Size of battery tuning */
    public static final int CODE_BATTERY_TUNING_SIZE = 64;

    /** Starting address of LCD personality */ 
    public static final int CODE_PERSONALITY_LCD_ADDRESS = 0X1F540;
    /** Size of LCD personality */
    public static final int CODE_PERSONALITY_LCD_SIZE = 64;
    
    /** Starting address of keypad personality */ 
    public static final int CODE_PERSONALITY_KEYPAD_ADDRESS = 0X1F500;
    /** Size of keypad personality */
    public static final int CODE_PERSONALITY_KEYPAD_SIZE = 64;
    
    /** Starting address of overall unit personality */ 
    public static final int CODE_PERSONALITY_UNIT_ADDRESS = 0X1F4C0;
    /** Size of overall unit personality */
    public static final int CODE_PERSONALITY_UNIT_SIZE = 64;
    
    /** Starting address of IR capture silence time */ 
    public static final int CODE_IRCAP_SILENCE_TIME_ADDRESS = 0X1F480;
    /** Size of IR capture silence time */
    public static final int CODE_IRCAP_SILENCE_TIME_SIZE = 64;

    /** Starting address of keyboard key timeout */ 
    public static final int CODE_KEYBOARD_KEYTIME_ADDRESS = 0X1F440;
    /** Size of keyboard key timeout */
    public static final int CODE_KEYBOARD_KEYTIME_SIZE = 64;

    /** Starting address of the GUID block loaded in factory */
    public static final int CODE_GUID_ADDRESS = 0X1F400;
    /** Size of the GUID block loaded in factory */
    public static final int CODE_GUID_SIZE = 0x40;

    /** Starting address of the system parameter block loaded in the factory */
    public static final int CODE_SYSTEM_PARAM_ADDRESS = 0X1F400;
    /** Size of the system parameter block loaded in the factory */
    public static final int CODE_SYSTEM_PARAM_SIZE = 0x400;
    
    
    /** Starting address of soft-configuration settings */
    public static final int CODE_EMBEDDED_CONFIG_ADDRESS = 0X020000;
    /** Size (in bytes) of soft-configuration settings */
    public static final int CODE_EMBEDDED_CONFIG_SIZE = 0X004000;

    
    /** Starting address of application firmware */
    public static final int CODE_APP_FIRMWARE_ADDRESS = 0X000000;
    /** Size of base application firmware */
    public static final int CODE_APP_FIRMWARE_SIZE = 0x12400;

    
    /** Starting address of safe mode */
    public static final int CODE_SAFEMODE_ADDRESS = 0X001000;
    /** Size of safe mode */
    public static final int CODE_SAFEMODE_SIZE = 0x08000;
    
    
    /** Starting address of bootloader */
    public static final int CODE_BOOTLOADER_ADDRESS = 0X000000;
    /** Size of bootloader */
    public static final int CODE_BOOTLOADER_SIZE = 0x01000;
   
   
}
