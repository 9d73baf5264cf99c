/*
 * Holds fixed numeric layout constants: offsets in a header followed by a table of 20 four-byte
 * section entries, pointer offsets within the config section, and the start address and size of
 * each device code area.
 */
package com.garnelix.harmony.hid.core;

public class Protocol9
{
   // Magic header.
   public static final int MAGIC_HEADER = 0x4841;

   public static final int MAGIC_SIZE = 4;
   private static final int SECTION_DATA = 0;
   private static final int SECTION_COMPILE_INFORMATION = 1;
   private static final int SECTION_FLASH_STORAGE = 2;
   private static final int SECTION_CLOCK = 3;
   private static final int NUM_SECTIONS = 20;
   private static final int ITEM_SIZE = 4;               // sizeof(int)
   private static final int POINTER_SIZE = 3;            // 24 bits
   private static final int ADDRESS_MAGIC_HEADER = 0;
   /**
    * The pointer follows the header directly: 0 + MAGIC_SIZE = 4.
    */
   private static final int ADDRESS_MAGIC_POINTER = ADDRESS_MAGIC_HEADER + MAGIC_SIZE;
   private static final int ADDRESS_MAGIC_SECTION_START = 11;
   /**
    * 11 + 20 sections × 4 bytes = 91, the first address past the section table.
    */
   private static final int ADDRESS_MAGIC_TRAILER = ADDRESS_MAGIC_SECTION_START + (NUM_SECTIONS * ITEM_SIZE);

   // Magic pointers (offsets within the config section).
   public static final int CONFIGURATION_DATA_OFFSET = 12;
   /**
    * 12 + 3 + 5 = 20.
    */
   public static final int CONFIGURATION_EVENT_OFFSET = CONFIGURATION_DATA_OFFSET + POINTER_SIZE + 5;
   /**
    * 12 + 3 × 3 + 3 = 24.
    */
   public static final int CONFIGURATION_BASEDATE_OFFSET = CONFIGURATION_DATA_OFFSET + (3 * POINTER_SIZE) + 3;

   // Serial flash memory address where external config section can be found.
   public static final int VIRTUAL_PIC_EEPROM_ADDRESS = 2 * 1024 * 1024;
   public static final int SERIAL_STORAGE_ADDRESS_OFFSET = 0x10;

   // All memory areas in the device. (format is <name>_<type>_ADDRESS and <name>_<type>_SIZE)
   public static final int CODE_BOOT_ONLY_ADDRESS = 0x0;
   public static final int CODE_BOOT_ONLY_SIZE = 4 * 1024;
   public static final int CODE_SAFEMODE_ADDRESS = 8 * 1024 * 1024;
   public static final int CODE_SAFEMODE_SIZE = 64 * 1024;
   /**
    * Starts right after safe-mode code: 8 MiB + 64 KiB = 0x810000.
    */
   public static final int CODE_APP_FIRMWARE_ADDRESS = CODE_SAFEMODE_ADDRESS + CODE_SAFEMODE_SIZE;
   public static final int CODE_APP_FIRMWARE_SIZE = 64 * 1024;
   /**
    * Starts right after application firmware: 8 MiB + 128 KiB = 0x820000.
    */
   private static final int CODE_EMBEDDED_CONFIG_ADDRESS = CODE_APP_FIRMWARE_ADDRESS + CODE_APP_FIRMWARE_SIZE;
   private static final int CODE_EMBEDDED_CONFIG_SIZE = 32 * 1024;
}
