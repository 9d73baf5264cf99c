/*
 * Holds layout constants for a protocol that uses the same item size, pointer size and
 * configuration offsets as Protocol8 (0x0C, 20 and 24) under a different header value. It also
 * gives a memory map of boot, safe-mode, application and embedded-configuration code regions. Only
 * MAGIC_SIZE and the other public fields are readable outside the class.
 */
package com.garnelix.harmony.hid.core;

public class Protocol9
{
    public static final int MAGIC_SIZE = 4;
    
    private static final int SECTION_DATA = 0;
    private static final int SECTION_COMPILE_INFORMATION = 1;
    private static final int SECTION_FLASH_STORAGE = 2;
    private static final int SECTION_CLOCK = 3;
    
    private static final int NUM_SECTIONS = 20;
    private static final int ITEM_SIZE = 4;
    private static final int POINTER_SIZE = 3; // Pointers are 24-bit integers
    
    private static final int ADDRESS_MAGIC_HEADER = 0;
    private static final int ADDRESS_MAGIC_POINTER = (ADDRESS_MAGIC_HEADER + MAGIC_SIZE);
    private static final int ADDRESS_MAGIC_SECTION_START = 0x0B;
    private static final int ADDRESS_MAGIC_TRAILER = 0x5B;
    
    public static final int MAGIC_HEADER = 0x4841;
    
    public static final int CONFIGURATION_DATA_OFFSET = 0x0000000C;
    public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + (ITEM_SIZE * 2);
    public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_EVENT_OFFSET + (ITEM_SIZE * 1);
    
    /**
     * VIRTUAL_PIC_EEPROM_ADDRESS and CODE_CONFIGURATION_PARAMETERS_START both hold 0x200000, so
     * changing one without the other makes them differ.
     */
    public static final int VIRTUAL_PIC_EEPROM_ADDRESS = 0x00200000;
    public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x00000010;

    public static final int CODE_CONFIGURATION_PARAMETERS_START = 0x00200000;
    
    /**
     * EEPROM addresses for retained sections of configuration parameters 
     */
    private static final int EEPROM_ADDRESS_REBOOT_STATUS = 0x00000000; 

    /**
     * The boot-only region covers 0x0000 to 0x0FFF.
     */
    public static final int CODE_BOOT_ONLY_SIZE = 0x1000;
    public static final int CODE_BOOT_ONLY_ADDRESS = 0x00000000;

    /**
     * The code regions are packed back to back. Safe mode spans 0x800000 to 0x80FFFF. Application
     * firmware starts at 0x810000 = 0x800000 + 0x10000. Embedded configuration starts at 0x820000
     * = 0x810000 + 0x10000 and ends at 0x827FFF after its 0x8000 bytes.
     */
    public static final int CODE_SAFEMODE_ADDRESS = 0x00800000;
    public static final int CODE_SAFEMODE_SIZE = 0x00010000;

    public static final int CODE_APP_FIRMWARE_ADDRESS = 0x00810000;
    public static final int CODE_APP_FIRMWARE_SIZE = 0x00010000;

    private static final int CODE_EMBEDDED_CONFIG_ADDRESS = 0x00820000;
    private static final int CODE_EMBEDDED_CONFIG_SIZE = 0x8000; 
}
