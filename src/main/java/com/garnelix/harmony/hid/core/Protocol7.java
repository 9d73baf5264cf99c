package com.garnelix.harmony.hid.core;

/**
 * Values for protocol version 7 of the Hybrid
 */
public class Protocol7
{

	/** Unique identifier of the Hybrid is 0x4D42 (MB) at byte offset 0 */
	public static final int MAGIC_HEADER = 0x4D42;

	
	private static final int SECTION_DATA = 0;
	private static final int SECTION_COMPILE_INFORMATION = 1;
	private static final int SECTION_FLASH_STORAGE = 2;
	private static final int SECTION_CLOCK = 3;

	private static final int NUM_SECTIONS = 20;
	
	private static final int ITEM_SIZE = 4;
	private static final int ADDRESS_MAGIC_HEADER = 0;
    /**
     * The header width is taken from ITEM_SIZE here: 0 + 4 = 4.
     */
    private static final int ADDRESS_MAGIC_POINTER = ADDRESS_MAGIC_HEADER + ITEM_SIZE;
    /**
     * A literal, not derived from NUM_SECTIONS and ITEM_SIZE, so changing those leaves it at 88.
     */
    private static final int ADDRESS_MAGIC_TRAILER = 88; 

    /**
     * Memory location of MRFlashConfigurationBlock::ConfigSection m_pSections[MRFlashConfigurationBlock::CONFIG_SECTION_DATAOFFSET];
     * in m_Data array
     */
	public static final int CONFIGURATION_DATA_OFFSET = 9;

	public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + ITEM_SIZE + 4;

	/**
	 * 9 + 4 + 8 = 21, four past CONFIGURATION_EVENT_OFFSET (17).
	 */
	public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_DATA_OFFSET + ITEM_SIZE + 8; 

}
