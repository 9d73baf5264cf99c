package com.garnelix.harmony.hid.core;

/**
 * Holds only fixed addresses, sizes and offsets. Several regions are laid out end to end, so
 * changing one size can shift where the next region has to start.
 */
public class Protocol12
{
	// Location of embedded configuration
	public static final int EMBEDDED_CONFIGURATION_BASE = 0x00002000;
	// Location of user configuration
	public static final int CONFIGURATION_BASE          = 0x00040000;

	//-----------------------------------------------------------------------------------------
	// Flash Storage
	//-----------------------------------------------------------------------------------------
	private static final int SECTION_DATA               = 0;
	private static final int SECTION_COMPILE_INFORMATION= 1;
	private static final int SECTION_FLASH_STORAGE      = 2;
	private static final int SECTION_CLOCK				= 3;
	private static final int NUM_SECTIONS               = 22;

	private static final int ITEM_SIZE                  = 4;
	/**
	 * A pointer is one byte shorter than an item, so 4 - 1 = 3 bytes.
	 */
	private static final int POINTER_SIZE               = ITEM_SIZE-1;

	private static final int ADDRESS_MAGIC_HEADER       = 0;
	private static final int MAGIC_SIZE                 = 4;
	/**
	 * The pointer follows directly after the four-byte magic header, so it sits at offset 0 + 4 =
	 * 4.
	 */
	private static final int ADDRESS_MAGIC_POINTER      = ADDRESS_MAGIC_HEADER + MAGIC_SIZE;
	private static final int ADDRESS_MAGIC_SECTION_START= 11;
	private static final int ADDRESS_MAGIC_TRAILER      = 99;

	// In units of bytes
	public static final int INTERNAL_FLASH_MEMORY_BLOCK_SIZE  = 0x00000040;

	// Magic string
	public static final int MAGIC_HEADER = 0x00004D50;  // "PM"

	public static final int CONFIGURATION_DATA_OFFSET  = 12;

	public static final int CONFIGURATION_EVENT_OFFSET = 20;
	public static final int EVENT_READ_BLOCK_SIZE = 0x100;

	public static final int CONFIGURATION_BASEDATE_OFFSET = 24;

    // Magic values for base date block
	public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0x0000ADDF;
	public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL  = 0x0000EFBF;

	//-----------------------------------------------------------------------------------------
	// Location of bootloader program data
	//-----------------------------------------------------------------------------------------
	public static final int CODE_BOOTLOADER_ADDRESS   = 0xFE0000;  // Bootloader address
	/**
	 * The regions from here on are packed end to end. 0xFE0000 + 0x1000 = 0xFE1000, which is the
	 * safemode address. 0xFE1000 + 0xF000 = 0xFF0000, which is the CPLD address.
	 */
	public static final int CODE_BOOTLOADER_SIZE      = 0x001000;  // Bootloader size
	
	//-----------------------------------------------------------------------------------------
	// Location of safemode program data
	//-----------------------------------------------------------------------------------------
	public static final int CODE_SAFEMODE_ADDRESS     = 0xFE1000;  // Safemode address
	public static final int CODE_SAFEMODE_SIZE        = 0x00F000;  // Safemode size
	
	//-----------------------------------------------------------------------------------------
	// Location of CPLD program data
	//-----------------------------------------------------------------------------------------
	public static final int CODE_CPLD_ADDRESS         = 0xFF0000;  // CPLD code address
	public static final int CODE_CPLD_SIZE            = 0x004000;  // CPLD code size
	
	//-----------------------------------------------------------------------------------------
	// Location of storage information
	//-----------------------------------------------------------------------------------------
	public static final int CODE_STORAGE_ADDRESS        = 0xFFF400;  // Location of storage information
	
	public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x00000000;  // Offset to serial storage address
	public static final int CODE_PIC_LIBRARY_ADDRESS      = 0xFFE000;    // Location of PIC library
	public static final int CODE_PIC_LIBRARY_SIZE         = 0x001000;    // Size of PIC library
	/**
	 * This equals CODE_STORAGE_ADDRESS, so the guid is the first thing in the storage information.
	 */
	public static final int CODE_GUID_ADDRESS             = 0xFFF400;    // Location of magic guid
	public static final int CODE_GUID_SIZE                = 0x000040;    // Size of magic guid
	public static final int CODE_MANUFACTURING_PID_ADDRESS= 0xFFF640;    // Location of manufacturing PID
	public static final int CODE_MANUFACTURING_PID_SIZE   = 0x000040;    // Size of manufacturing PID
	
	//-----------------------------------------------------------------------------------------
	// Location of embedded configuration
	//-----------------------------------------------------------------------------------------
	public static final int CODE_EMBEDDED_CONFIGRATION_ADDRESS = 0x002000;     // Size and location of embedded configuration
	/**
	 * 0x2000 + 0x1E000 = 0x20000. The start matches EMBEDDED_CONFIGURATION_BASE, so keep the two
	 * values equal.
	 */
	public static final int CODE_EMBEDDED_CONFIGRATION_SIZE    = 0x01e000;

	//-----------------------------------------------------------------------------------------
	// Location of normal mode code in FLASH
	//-----------------------------------------------------------------------------------------
	public static final int CODE_NORMAL_APP_ADDRESS     = 0x3D0000;
	/**
	 * 0x3D0000 + 0x20000 = 0x3F0000.
	 */
	public static final int CODE_NORMAL_APP_SIZE        = 0x020000;

	//-----------------------------------------------------------------------------------------
	// Location of user configuration
	//-----------------------------------------------------------------------------------------
	public static final int CODE_USER_CONFIGURATION_ADDRESS = 0x040000;
	/**
	 * The start matches CONFIGURATION_BASE. 0x40000 + 0x3C0000 = 0x400000, which is 4 MB.
	 */
	public static final int CODE_USER_CONFIGURATION_SIZE    = 0x3C0000;
}
