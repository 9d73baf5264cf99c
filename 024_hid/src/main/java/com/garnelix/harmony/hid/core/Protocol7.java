/*
 * Holds layout constants for a protocol whose configuration fields follow a 9-byte data offset and
 * are placed in 4-byte items.
 */
package com.garnelix.harmony.hid.core;

public class Protocol7
{
    private static final int SECTION_DATA = 0;
    private static final int SECTION_COMPILE_INFORMATION = 1;
    private static final int SECTION_FLASH_STORAGE = 2;
    private static final int SECTION_CLOCK = 3;
    
    private static final int NUM_SECTIONS = 20;
    private static final int ITEM_SIZE = 0x04;
    
    private static final int ADDRESS_MAGIC_HEADER = 0;
    /**
     * The pointer follows the 4-byte header item, at address 4.
     */
    private static final int ADDRESS_MAGIC_POINTER = (ADDRESS_MAGIC_HEADER + ITEM_SIZE);
    private static final int ADDRESS_MAGIC_TRAILER = 0x58;
        
    public static final int MAGIC_HEADER = 0x4D42;
    public static final int CONFIGURATION_DATA_OFFSET = 9;
    
    /**
     * The event field sits two items past the data offset, at 9 + 2 × 4 = 17, and the base-date
     * field one item later, at 21.
     */
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + (ITEM_SIZE * 2);
    public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_EVENT_OFFSET + ITEM_SIZE;
}
