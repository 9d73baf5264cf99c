/*
 * Holds fixed addresses, sizes and offsets for protocol version 12: where each firmware image and
 * factory block sits in device memory, and where fields lie inside a configuration block. The
 * class has no state or behaviour; the derived offsets are computed at class load from the private
 * section and item sizes.
 */
package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 12 of the Hybrid
 */
public class Protocol12
{
	/**
	 * Same value as CODE_EMBEDDED_CONFIGRATION_ADDRESS; with CODE_EMBEDDED_CONFIGRATION_SIZE that
	 * block spans 0x2000 to 0x20000.
	 */
	public static final int EMBEDDED_CONFIGURATION_BASE = 0x2000;
	public static final int CONFIGURATION_BASE = 0x040000;

	private static final int SECTION_DATA = 0;
	private static final int SECTION_COMPILE_INFORMATION = 1;
	private static final int SECTION_FLASH_STORAGE = 2;
	private static final int SECTION_CLOCK = 3;

	private static final int NUM_SECTIONS = 22;
	
	private static final int ITEM_SIZE = 4;
	private static final int POINTER_SIZE = 3;

	private static final int ADDRESS_MAGIC_HEADER = 0;
	private static final int MAGIC_SIZE = 4;
	private static final int ADDRESS_MAGIC_POINTER = ADDRESS_MAGIC_HEADER + MAGIC_SIZE;
	private static final int ADDRESS_MAGIC_SECTION_START = 11;
	/**
	 * The header sits at 0 and the pointer at 0 + 4 = 4. The trailer follows 22 four-byte section
	 * items starting at 11, so it lands at 11 + 4 * 22 = 99.
	 */
	private static final int ADDRESS_MAGIC_TRAILER = ADDRESS_MAGIC_SECTION_START + ITEM_SIZE * NUM_SECTIONS; 

	public static final int INTERNAL_FLASH_MEMORY_BLOCK_SIZE = 64;

    public static final int MAGIC_HEADER = 0x4D50;

    public static final int CONFIGURATION_DATA_OFFSET= 12;

    /**
     * Works out to 12 + 4 + 4 = 20.
     */
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + ITEM_SIZE + 4;


    public static final int EVENT_READ_BLOCK_SIZE = 256;

    public static final int CONFIGURATION_BASEDATE_OFFSET = 24;


    public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0xADDF;
    public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL = 0xEFBF;


    /**
     * The bootloader, safe mode and CPLD images are contiguous: 0xFE0000 + 0x1000 = 0xFE1000, then
     * 0xFE1000 + 0xF000 = 0xFF0000.
     */
    public static final int  CODE_BOOTLOADER_ADDRESS = 0XFE0000;
    public static final int  CODE_BOOTLOADER_SIZE = 0x1000;
    public static final int  CODE_SAFEMODE_ADDRESS = 0XFE1000;
    public static final int  CODE_SAFEMODE_SIZE = 0xF000;
    public static final int  CODE_CPLD_ADDRESS = 0XFF0000;
    public static final int  CODE_CPLD_SIZE = 0x4000; 

    public static final int CODE_STORAGE_ADDRESS = 0XFFF400;
    public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x0;
    public static final int CODE_PIC_LIBRARY_ADDRESS= 0XFFE000;
    public static final int CODE_PIC_LIBRARY_SIZE = 0x1000;
    /**
     * Shares its address with CODE_STORAGE_ADDRESS; the GUID block covers 0x40 bytes, up to
     * 0xFFF440.
     */
    public static final int CODE_GUID_ADDRESS = 0XFFF400;
    public static final int CODE_GUID_SIZE = 0x40;
    public static final int GUID_MEMORY_BLOCK_SIZE = 0x400;
    public static final int CODE_MANUFACTURING_PID_ADDRESS = 0XFFF640;
    public static final int CODE_MANUFACTURING_PID_SIZE = 0x40;
    public static final int CODE_EMBEDDED_CONFIGRATION_ADDRESS = 0X2000;
    public static final int CODE_EMBEDDED_CONFIGRATION_SIZE = 0X1E000;
    public static final int CODE_NORMAL_APP_ADDRESS = 0X3D0000;
    public static final int CODE_NORMAL_APP_SIZE = 0X20000; 
    /**
     * Same address as CONFIGURATION_BASE; with its size the block reaches 0x400000.
     */
    public static final int CODE_USER_CONFIGURATION_ADDRESS = 0X040000;
    public static final int CODE_USER_CONFIGURATION_SIZE = 0X3C0000;
   
    
}
