/*
 * Maps the memory manufacturer and device codes from SystemInfo to a description of the device's
 * flash layout. Uniform parts get a FixedBlockFlashMemory; the rest get an
 * ArbitraryBlockFlashMemory built by appending blocks in address order, with invalid filler blocks
 * padding holes so later blocks land at fixed addresses, often ending in 128 × 1 KiB blocks that
 * finish exactly at 16 MiB. Layouts built here are frozen with finishedAddingBlocks before return.
 * Assertions check running totals; with them disabled, an unknown device yields an empty layout
 * and an unknown manufacturer yields null.
 */
package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

import org.apache.log4j.Logger;

/**
 * This creates the appropriate IFlashMemory object based on device identification info.  That
 * is:  Products + memory type/manufacturer info.
 */
public class FlashMemoryFactory
{
   // Logging
   private static final Logger LOGGER = Logger.getLogger(FlashMemoryFactory.class);

   // Memory manufacturers
   private static final int MEMORY_MANUFACTURER_PALM       = 0x00;   //!< Memory chip type is PALM
   private static final int MEMORY_MANUFACTURER_SST        = 0xBF;   //!< Memory chip type is SST
   private static final int MEMORY_MANUFACTURER_AMD        = 0x01;   //!< Memory chip type is AMD/Spansion
   private static final int MEMORY_MANUFACTURER_SAIFUN     = 0xFF;   //!< For serial flash
   private static final int MEMORY_MANUFACTURER_ATMEL      = 0x1F;
   private static final int MEMORY_MANUFACTURER_MOLSON_1M  = 0x14;
   private static final int MEMORY_MANUFACTURER_MOLSON_2M  = 0x15;
   
   // Device identification
   private static final int MEMORY_MODEL_PALM_DATABASE     = 0x00;
   private static final int MEMORY_MODEL_SST39VF080        = 0xD8;
   private static final int MEMORY_MODEL_AM29LV008         = 0x37;   //!< 1 MB chip
   private static final int MEMORY_MODEL_AM29LV116         = 0x4C;   //!< 2 MB chip
   private static final int MEMORY_MODEL_AM29F040          = 0xA4;
   private static final int MEMORY_MODEL_S29AL016M         = 0x49;   //!< 2 MB chip
   private static final int MEMORY_MODEL_S29AL032D         = 0xF9;   //!< 4 MB chip (bottom boot sector)
   private static final int MEMORY_MODEL_S29GL032A         = 0x7E;   //!< 4 MB chip
   private static final int MEMORY_MODEL_SA25F020          = 0x11;   //!< Serial flash memory (Saifun)
   private static final int MEMORY_MODEL_ST                = 0x12;
   private static final int MEMORY_MODEL_AT49BV322A        = 0xC8;
   private static final int MEMORY_MODEL_AT49BV163D        = 0xC0;
   /**
    * Shares its value with MEMORY_MANUFACTURER_AMD, but it is only ever compared with the device
    * code, never the manufacturer code.
    */
   private static final int MEMORY_MODEL_AT26DF081A        = 0x01;   //!< 1 MB Atmel chip
   private static final int MEMORY_MODEL_EON_EN25F80       = 0x1C;   //!< 1 MB Serial flash memory (EON)
   /**
    * Same value as MEMORY_MODEL_EON_EN25F80; they never clash because each is checked only under
    * its own manufacturer case, MOLSON_1M or MOLSON_2M.
    */
   private static final int MEMORY_MODEL_EON_EN25F16       = 0x1C;   //!< 2 MB Serial flash memory (EON)
   private static final int MEMORY_MODEL_MXIC_MX25L1605    = 0xC2;   //!< 2MB Serial flash memory (MXIC)
   private static final int MEMORY_MODEL_WINBOND_W25A16V   = 0xEF;   //!< 2MB Serial flash memory (Winbond)

   private final int KILOBYTE                              = 1024;
   /**
    * 1024 × 1024 = 1,048,576 bytes; all sizes below are built from these two values.
    */
   private final int ONE_MEGABYTE                          = 1024 * KILOBYTE;

   /**
    * Creates an IFlashMemory object which describes the flash memory which would normally be used by
    * devices with the given makeup.
    *
    * @param systemInfo      The information on the system, from which the capabilities will be derived
    *
    * @return  Un-populated flash information object to describe the flash memory usage, or null
    *          if the memory manufacturer is not known.
    */
   public IFlashMemory createFlashMemory(com.garnelix.harmony.common.device.services.system.SystemInfo systemInfo)
   {
      int desiredFlashSize;
      // Stays null only when no case assigns it, that is an unknown manufacturer with assertions
      // disabled.
      IFlashMemory flashMemoryAlloc = null;

      // Get the manufacturer and device information
      int memoryManufacturer = systemInfo.getMemoryManufacturer();
      int memoryDevice = systemInfo.getMemoryDevice();

      // Logged in hex so the values can be matched against the constant tables above.
      LOGGER.info("MEMORY MANUFACTURER: " + Integer.toHexString(memoryManufacturer));
      LOGGER.info("MEMORY DEVICE: " + Integer.toHexString(memoryDevice));

      switch (memoryManufacturer)
      {
         //********************************************************************************
         case MEMORY_MANUFACTURER_PALM:
            assert(memoryDevice == MEMORY_MODEL_PALM_DATABASE);
            // 256 uniform blocks × 4 KiB = 1 MiB, so the fixed-block model suffices; PALM and SST
            // get identical layouts.
            flashMemoryAlloc = new FixedBlockFlashMemory(256, 4 * KILOBYTE);
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_SST:
            assert(memoryDevice == MEMORY_MODEL_SST39VF080);
            flashMemoryAlloc = new FixedBlockFlashMemory(256, 4 * KILOBYTE);
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_ATMEL:
            // Blocks must be added lowest address first, because each one starts where the
            // previous one ends.
            ArbitraryBlockFlashMemory atmelFlash = new ArbitraryBlockFlashMemory();
            switch(memoryDevice)
            {
               case MEMORY_MODEL_AT49BV163D:
                  // 8 × 8 KiB = 64 KiB of small blocks plus 31 × 64 KiB = 1984 KiB, giving 2048
                  // KiB.
                  atmelFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                  atmelFlash.addMultipleBlocks(31, 64 * KILOBYTE);
                  assert(atmelFlash.getSize() == 2 * ONE_MEGABYTE);
                  break;
               case MEMORY_MODEL_AT49BV322A:
                  atmelFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                  atmelFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                  assert(atmelFlash.getSize() == 4 * ONE_MEGABYTE);
                  // A stored value, so setting it before the padding is added still reports 4 MiB
                  // rather than the final 16 MiB total.
                  atmelFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                  // Invalid padding from 4 MiB up to 16 MiB − 128 KiB (0xFE0000), so range checks
                  // reject this span and the next blocks start at 0xFE0000.
                  atmelFlash.addUnusedInvalidBlock((12 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(atmelFlash.getSize() == (16 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  // 128 valid 1 KiB blocks fill the last 128 KiB, ending exactly at 16 MiB.
                  atmelFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(atmelFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               case MEMORY_MODEL_AT26DF081A:
                  // 16 × 64 KiB = 1 MiB of valid blocks; the padding then spans 15 MiB − 128 KiB
                  // so the same 1 KiB tail again starts at 16 MiB − 128 KiB.
                  atmelFlash.addMultipleBlocks(16, 64 * KILOBYTE);
                  atmelFlash.setPhysicalSerialFlashSize(1 * ONE_MEGABYTE);
                  assert(atmelFlash.getSize() == (1 * ONE_MEGABYTE));
                  atmelFlash.addUnusedInvalidBlock((15 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(atmelFlash.getSize() == (16 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  atmelFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(atmelFlash.getSize() == (16 * ONE_MEGABYTE));
                  break;
               default:
                  // Unknown Atmel device: with assertions disabled execution continues and a
                  // layout with no blocks is returned, whose size is 0 and which rejects every
                  // range.
                  assert(false);
                  break;
            }
            // Freezes the layout so the caller holding the returned object cannot append further
            // blocks.
            atmelFlash.finishedAddingBlocks();
            flashMemoryAlloc = atmelFlash;
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_AMD:
            ArbitraryBlockFlashMemory amdFlash = new ArbitraryBlockFlashMemory();
            switch(memoryDevice)
            {
               case MEMORY_MODEL_AM29LV008:
                  // 16 + 8 + 8 + 32 KiB = 64 KiB of unequal boot blocks, then 15 × 64 KiB = 960
                  // KiB, giving 1024 KiB.
                  amdFlash.addBlock(16384);
                  amdFlash.addBlock(8192);
                  amdFlash.addBlock(8192);
                  amdFlash.addBlock(32768);
                  amdFlash.addMultipleBlocks(15,65536);
                  assert(amdFlash.getSize() == ONE_MEGABYTE);
                  break;
               case MEMORY_MODEL_AM29LV116:
               // Falls through, so both models share one 2 MiB layout.
               case MEMORY_MODEL_S29AL016M:
                  amdFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                  amdFlash.addMultipleBlocks(31, 64 * KILOBYTE);
                  assert(amdFlash.getSize() == 2048 * KILOBYTE);
                  break;
               case MEMORY_MODEL_AM29F040:
                  // 8 × 64 KiB = 512 KiB; this case has no size assertion, padding or 1 KiB tail.
                  amdFlash.addMultipleBlocks(8, 64 * KILOBYTE);
                  break;
               case MEMORY_MODEL_S29AL032D:
                  amdFlash.addBlock(16384);
                  amdFlash.addBlock(8192);
                  amdFlash.addBlock(8192);
                  amdFlash.addBlock(32768);
                  // The same 64 KiB of unequal boot blocks as AM29LV008 followed by 63 × 64 KiB,
                  // giving 4 MiB before the padding and tail.
                  amdFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                  assert(amdFlash.getSize() == 4 * ONE_MEGABYTE);
                  amdFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock((12 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(amdFlash.getSize() == 16 * ONE_MEGABYTE - 128 * KILOBYTE);
                  amdFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(amdFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               case MEMORY_MODEL_S29GL032A:
                  // Differs from S29AL032D only in its first 64 KiB, eight equal 8 KiB blocks
                  // instead of four unequal ones; both reach 4 MiB.
                  amdFlash.addMultipleBlocks(8, 8 * KILOBYTE);
                  amdFlash.addMultipleBlocks(63, 64 * KILOBYTE);
                  assert(amdFlash.getSize() == 4 * ONE_MEGABYTE);
                  amdFlash.setPhysicalSerialFlashSize(4 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock((12 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(amdFlash.getSize() == 16 * ONE_MEGABYTE - 128 * KILOBYTE);
                  amdFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(amdFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               case MEMORY_MODEL_ST:
                  // Product type is only asserted; the layout below does not depend on it.
                  assert(systemInfo.getProductType() == 9);
                  // 512 × 64 bytes = 32 KiB valid at address 0, then invalid padding up to 2 MiB.
                  amdFlash.addMultipleBlocks(512, 64);
                  amdFlash.addUnusedInvalidBlock((2 * ONE_MEGABYTE) - (32 * KILOBYTE));
                  assert(amdFlash.getSize() == 2 * ONE_MEGABYTE);
                  // Single valid blocks of 256 bytes at 2 MiB, 8 bytes at 3 MiB and 2 KiB at 4
                  // MiB, each padded to the next megabyte so each starts on a 1 MiB boundary.
                  amdFlash.addBlock(256);
                  amdFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 256);
                  assert(amdFlash.getSize() == 3 * ONE_MEGABYTE);
                  amdFlash.addBlock(8);
                  amdFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 8);
                  assert(amdFlash.getSize() == 4 * ONE_MEGABYTE);
                  amdFlash.addBlock(2 * KILOBYTE);
                  amdFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (2 * KILOBYTE));
                  assert(amdFlash.getSize() == 5 * ONE_MEGABYTE);
                  // Three invalid megabytes bring the total from 5 MiB to 8 MiB.
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(amdFlash.getSize() == 8 * ONE_MEGABYTE);
                  // The serial flash segment is aliased at 8 MiB, exactly where the next valid
                  // blocks begin.
                  amdFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                  // 8 × 64 KiB = 512 KiB of valid serial flash at 8 MiB, padded with 512 KiB to 9
                  // MiB; the physical serial flash size is that 512 KiB.
                  amdFlash.addMultipleBlocks(8, 64 * KILOBYTE);
                  amdFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (512 * KILOBYTE));
                  amdFlash.setPhysicalSerialFlashSize((1 * ONE_MEGABYTE) - (512 * KILOBYTE));
                  assert(amdFlash.getSize() == ((9 * ONE_MEGABYTE) ));
                  // Everything from 9 MiB to 16 MiB is invalid: one 3 MiB block, then four 1 MiB
                  // blocks.
                  amdFlash.addUnusedInvalidBlock(3 * ONE_MEGABYTE);
                  assert(amdFlash.getSize() == 12 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  amdFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(amdFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               default:
                  assert(false);
                  break;
            }
            amdFlash.finishedAddingBlocks();
            flashMemoryAlloc = amdFlash;
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_MOLSON_1M:
            ArbitraryBlockFlashMemory molson1mFlash = new ArbitraryBlockFlashMemory();
            switch(memoryDevice)
            {
               case MEMORY_MODEL_EON_EN25F80:
                  // 16 × 64 KiB = 1 MiB; same padding and 1 KiB tail scheme as the Atmel
                  // AT26DF081A.
                  molson1mFlash.addMultipleBlocks(16, 64 * KILOBYTE);
                  molson1mFlash.setPhysicalSerialFlashSize(1 * ONE_MEGABYTE);
                  assert(molson1mFlash.getSize() == (1 * ONE_MEGABYTE));
                  molson1mFlash.addUnusedInvalidBlock((15 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(molson1mFlash.getSize() == (16 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  molson1mFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(molson1mFlash.getSize() == (16 * ONE_MEGABYTE));
                  break;
               default:
                  assert(false);
                  break;
            }
            molson1mFlash.finishedAddingBlocks();
            flashMemoryAlloc = molson1mFlash;
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_MOLSON_2M:
            ArbitraryBlockFlashMemory molson2mFlash = new ArbitraryBlockFlashMemory();
            switch(memoryDevice)
            {
               case MEMORY_MODEL_EON_EN25F16:
               // Three 2 MiB models fall through to one layout.
               case MEMORY_MODEL_MXIC_MX25L1605:
               case MEMORY_MODEL_WINBOND_W25A16V:
                  // 32 × 64 KiB = 2 MiB valid, then 14 MiB − 128 KiB of padding, then the 128 × 1
                  // KiB tail at 16 MiB − 128 KiB.
                  molson2mFlash.addMultipleBlocks(32, 64 * KILOBYTE);
                  molson2mFlash.setPhysicalSerialFlashSize(2 * ONE_MEGABYTE);
                  assert(molson2mFlash.getSize() == (2 * ONE_MEGABYTE));
                  molson2mFlash.addUnusedInvalidBlock((14 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  assert(molson2mFlash.getSize() == (16 * ONE_MEGABYTE) - (128 * KILOBYTE));
                  molson2mFlash.addMultipleBlocks(128, 1 * KILOBYTE);
                  assert(molson2mFlash.getSize() == (16 * ONE_MEGABYTE));
                  break;
               default:
                  assert(false);
            }
            molson2mFlash.finishedAddingBlocks();
            flashMemoryAlloc = molson2mFlash;
            break;

         //********************************************************************************
         case MEMORY_MANUFACTURER_SAIFUN:
            ArbitraryBlockFlashMemory esaFlash = new ArbitraryBlockFlashMemory();

            switch(memoryDevice)
            {
               case MEMORY_MODEL_SA25F020:
                  assert(systemInfo.getProductType() == 9);
                  // Same first 8 MiB as the ST layout: 32 KiB at 0, then single valid blocks at 2,
                  // 3 and 4 MiB.
                  esaFlash.addMultipleBlocks(512, 64);
                  esaFlash.addUnusedInvalidBlock((2 * ONE_MEGABYTE) - (32 * KILOBYTE));
                  assert(esaFlash.getSize() == 2 * ONE_MEGABYTE);
                  esaFlash.addBlock(256);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 256);
                  assert(esaFlash.getSize() == 3 * ONE_MEGABYTE);
                  esaFlash.addBlock(8);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 8);
                  assert(esaFlash.getSize() == 4 * ONE_MEGABYTE);
                  esaFlash.addBlock(2 * KILOBYTE);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (2 * KILOBYTE));
                  assert(esaFlash.getSize() == 5 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 8 * ONE_MEGABYTE);
                  esaFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                  // Here the serial segment is 1024 × 256 bytes = 256 KiB at 8 MiB, padded with
                  // 768 KiB to 9 MiB, so the physical serial flash size is 256 KiB rather than 512
                  // KiB.
                  esaFlash.addMultipleBlocks(1024, 256);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (256 * KILOBYTE));
                  esaFlash.setPhysicalSerialFlashSize(256 * KILOBYTE);
                  assert(esaFlash.getSize() == ((9 * ONE_MEGABYTE) ));
                  esaFlash.addUnusedInvalidBlock(3 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 12 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               // Builds the same layout as the ST case under AMD, so this model maps the same way
               // under either manufacturer code.
               case MEMORY_MODEL_ST:
                  assert(systemInfo.getProductType() == 9);
                  esaFlash.addMultipleBlocks(512, 64);
                  esaFlash.addUnusedInvalidBlock((2 * ONE_MEGABYTE) - (32 * KILOBYTE));
                  assert(esaFlash.getSize() == 2 * ONE_MEGABYTE);
                  esaFlash.addBlock(256);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 256);
                  assert(esaFlash.getSize() == 3 * ONE_MEGABYTE);
                  esaFlash.addBlock(8);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - 8);
                  assert(esaFlash.getSize() == 4 * ONE_MEGABYTE);
                  esaFlash.addBlock(2 * KILOBYTE);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (2 * KILOBYTE));
                  assert(esaFlash.getSize() == 5 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 8 * ONE_MEGABYTE);
                  esaFlash.setVirtualSerialFlashAddress(8 * ONE_MEGABYTE);
                  esaFlash.addMultipleBlocks(8, 64 * KILOBYTE);
                  esaFlash.addUnusedInvalidBlock((1 * ONE_MEGABYTE) - (512 * KILOBYTE));
                  esaFlash.setPhysicalSerialFlashSize((1 * ONE_MEGABYTE) - (512 * KILOBYTE));
                  assert(esaFlash.getSize() == ((9 * ONE_MEGABYTE) ));
                  esaFlash.addUnusedInvalidBlock(3 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 12 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  esaFlash.addUnusedInvalidBlock(1 * ONE_MEGABYTE);
                  assert(esaFlash.getSize() == 16 * ONE_MEGABYTE);
                  break;
               default:
                  assert(false);
                  break;
            }
            esaFlash.finishedAddingBlocks();
            // Only this branch sets desiredFlashSize, re-checking the 16 MiB total after the
            // layout is frozen.
            desiredFlashSize = 16 * ONE_MEGABYTE;
            assert(esaFlash.getSize() == desiredFlashSize);
            flashMemoryAlloc = esaFlash;
            break;

         //********************************************************************************
         default:
            // Unknown manufacturer: fails when assertions are enabled, otherwise flashMemoryAlloc
            // stays null.
            assert(false);
            break;
      }

      // Either null or a frozen layout that describes block positions only and holds no flash
      // contents.
      return flashMemoryAlloc;
   }
}
