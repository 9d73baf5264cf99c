/*
 * Holds layout constants for a protocol with 4-byte items and 24-bit pointers. They give header
 * and trailer addresses, configuration field offsets, base-date markers, code addresses and
 * section limits. The public event and base-date offsets are derived from
 * CONFIGURATION_DATA_OFFSET, so changing that value moves both fields with it.
 */
package com.garnelix.harmony.hid.core;

public class Protocol8
{
    private static final int MAGIC_SIZE = 4;
    
    private static final int SECTION_DATA = 0;
    private static final int SECTION_COMPILE_INFORMATION = 1;
    private static final int SECTION_FLASH_STORAGE = 2;
    private static final int SECTION_CLOCK = 3;
    
    private static final int NUM_SECTIONS = 20;
    private static final int ITEM_SIZE = 4;
    private static final int POINTER_SIZE = 3; // Pointers are 24-bit integers
    
    private static final int ADDRESS_MAGIC_HEADER = 0;
    /**
     * The pointer starts right after the 4-byte magic, at address 4.
     */
    private static final int ADDRESS_MAGIC_POINTER = (ADDRESS_MAGIC_HEADER + MAGIC_SIZE);
    private static final int ADDRESS_MAGIC_SECTION_START = 0x0B;
    private static final int ADDRESS_MAGIC_TRAILER = 0x5B;
    
    public static final int MAGIC_HEADER = 0x5054;
    
    public static final int CONFIGURATION_DATA_OFFSET = 0x0000000C;
    /**
     * With the data offset at 0x0C, the event field lands at 12 + 8 = 20 and the base-date field
     * at 20 + 4 = 24.
     */
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + (ITEM_SIZE * 2);
    public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_EVENT_OFFSET + (ITEM_SIZE * 1);
    
    public static final int CONFIGURATION_BASE_DATE_MAGIC_HEADER = 0xADDF;
    public static final int CONFIGURATION_BASE_DATE_MAGIC_TRAIL = 0xEFBF;    

    public static final int CODE_BOOTLOADER_ADDRESS = 0x00000000;
    /**
     * Code storage at 0x100 and code start at 0x200 lie 0x100 apart, above the bootloader at
     * address 0.
     */
    public static final int CODE_STORAGE_ADDRESS = 0x00000100;
    public static final int CODE_START_ADDRESS = 0x00000200;
    
    public static final int MAX_NUMBER_SECTIONS = 8;
    
    public static final int MAX_SECTION_SIZE = 32;
    
    public static final int EEPROM_ADDRESS_RETAIN_SECTION = 8;
    
    /**
     * New code placed at 0x1D0000 and spanning CODE_SIZE 0x10000 bytes ends at 0x1DFFFF.
     */
    public static final int CODE_NEW_ADDRESS = 0x001D0000;
    public static final int CODE_SIZE = 0x00010000;
}
