package com.garnelix.harmony.hid.core.flash;

/**
 * An interface to describe structure of the flash memory.
 * <br>
 * In order to allow for data manipulation in terms of data transfer to/from
 * the flash and validation checks, we need to have a representation of the
 * flash memory.   There are many flash memory configurations.
 */
public interface IFlashMemory
{
   /**
    * Gets the number of individual blocks that this flash device description uses.
    * @return number of blocks that the device has
    */
   int getNumBlocks();

   /**
    * Gets the total number of bytes in the flash storage.
    * @return total number of bytes
    */
   int getSize();

   /**
    * Gets the length of the nth block.
    * @param i_BlockNum the zero based block number being queried
    * @return the length of the block
    */
   int getBlockLength(int i_BlockNum);

   /**
    * Gets the starting address of the nth physical block.  This assumes that
    * blocks are stored sequentially within the device and the n+1th block
    * starts right after the last address of the nth block.
    * @param i_BlockNum the zero based block number being queried
    * @return the 0 based starting address of the block
    */
   int getBlockStart(int i_BlockNum);

   /**
    * Checks the given flash address range to see if it is valid to be used in flash
    * operations (such as erasing or writing).  Flash device memory has both valid and
    * invalid address ranges.
    *
    * @param i_address       The start of the address range to check
    * @param i_length        The length of the address range to check
    *
    * @return whether the given flash address range falls within the valid address range
    *         of the platform.
    */
   boolean isValidFlashAddressRange(int i_address, int i_length);

   /**
    * Returns the virtual start address of the serial flash segment containing the serial
    * run time config file, as viewed by the PC application.  For our purposes in flash
    * operations, we need to use this virtual address instead of the real address that it
    * lives at on the physical flash device.
    * <p>
    * For devices which do not implement this virtual address alias, 0 will be returned.
    *
    * @return the user-viewed start address of the serial flash segment, or 0 if unimplemented.
    */
   int getVirtualSerialFlashAddress();

   /**
    * Returns the physical size of the serial flash segment containing the serial run time
    * config file, as viewed by the PC application.
    * <br>
    * <b>NOTE:</b> On devices whose virtual address and physical addresses are identical,
    * the physical size of the flash should be returned.
    *
    * @return the user-viewed size of the serial flash segment
    */
   int getPhysicalSerialFlashSize();
}
