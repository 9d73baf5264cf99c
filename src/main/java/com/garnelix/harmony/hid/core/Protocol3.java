package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 3 of the Hybrid
 */
public class Protocol3
{
	/**
	 * Start position of the configuration block
	 */
	public static final int CONFIGURATION_BASE = 0x020000;

	/** Magic number identifying the Hybrid */
	public static final int MAGIC_HEADER = 0x369;
	
	/**
	 * Gives offsets 5, 5 + 4 + 3 = 12 and 12 + 4 + 2 = 18 for data, events and base date.
	 */
	private static final int INFO_SIZE = 4;
	

	/**
	 * Offset to get to the configuration block
	 */
	public static final int CONFIGURATION_DATA_OFFSET = INFO_SIZE + 1;
	
	/**
	 * Offset to get to the configurations event's block
	 */
	public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + INFO_SIZE + 3;

	/**
	 * Offset in ROM to the configuration base date
	 */
	public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_EVENT_OFFSET + INFO_SIZE + 2;
	
	/**
	 * Size of the code memory
	 */
	public static final int CODE_SIZE = 0x10000;

	/**
	 * Magic Code inside a application, indicating that the application can receive code updates
	 */
	public static final int CODE_MAGIC_BEGIN = 0x4748;
	public static final int CODE_MAGIC_END = 0x4B4A;

	/**
	 * Code address of the bootloader
	 */
	public static final int CODE_BOOTLOADER_ADDRESS = 0x000000;

	/**
	 * Address of the storage area
	 */
	public static final int CODE_STORAGE_ADDRESS = 0x0100;
	
	public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x010;

	/**
	 * Added to CODE_STORAGE_ADDRESS this gives 0x106, Protocol8's BOOTLOADER_UNLOCK_ADDRESS, which
	 * pairs with the same 0xA7 value.
	 */
	public static final int STORAGE_ADDRESS_BOOT_UNLOCK = 6;
	/**
	 * The cast is required because 0xA7 (167) exceeds Java's byte range; the stored value is -89.
	 */
	public static final byte BOOT_UNLOCK = (byte)0xA7;
	public static final byte BOOT_LOCK = 0;

	/**
	 * Code address where the new code is written to/retrieved from
	 */
	public static final int CODE_NEW_ADDRESS = 0x020000;

}
