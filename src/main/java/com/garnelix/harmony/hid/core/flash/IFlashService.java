package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * An interface to describe basic functionality required to read and write
 * to and from the flash memory.
 */
public interface IFlashService
{
   /**
    * Returns the total size of the flash memory for the currently-attached device.
    * @return the size, in bytes, of the flash on the device
    */
   public int getFlashSize();

   /**
    * Invalidates the flash.
    *
    * @throws ServiceException     if there is a problem
    */
   void invalidateFlash() throws ServiceException;

   /**
    * This method is used to invalidate the embedded flash of the MOLSON unit.
    * @throws ServiceException
    */
   void invalidateEmbeddedFlash() throws ServiceException;

   /**
    * Erases an area of Flash.  This function preps the flash before a flash command by
    * first erasing a specific address range prior to overwriting that range.
    *
    * @param i_address    Start address of the flash range to be erased.
    * @param i_length     The length of the flash range to be erased.
    */
   void eraseFlash(final int i_address, final int i_length) throws ServiceException;

   /**
    * Write a portion of an array to Flash
    *
    * @param i_progressContext The progress indicator to use, if any (can be null)
    * @param i_address   Start address passed in for the flash to be written starting at i_address
    * @param i_Buffer    Data to be written to the Flash
    * @param i_verify    Should we also verify the flash?
    *
    * @throws ServiceException if there is a problem in writing the flash
    */
   void writeFlash(IProgressContext i_progressContext,
                   final int i_address,
                   final byte[] i_Buffer,
                   boolean i_verify) throws ServiceException;


   /**
    * Writes a portion of an array to Flash, regardless of whether or not
    * the Flash is erased.
    *
    * @param i_progressContext The progress indicator to use, if any (can be null)
    * @param address       Start address passed in for the flash to be written starting at address
    * @param buffer        Data to be written to the Flash
    * @param length        How much to write
    * @param onlyErased    should this content only be written to erased flash locations
    *
    * @return whether it overwrote flash or not
    */
   boolean overwriteFlash(IProgressContext i_progressContext,
                          int address,
                          byte[] buffer,
                          int length,
                          int onlyErased);

   /**
    * Reads data from device memory and places the data in an array.
    *
    * @param i_progressContext The progress indicator to use, if any (can be null)
    * @param i_startingAddress Start reading at this address
    * @param o_to               Store data read here.
    */
   void readFlash(IProgressContext i_progressContext, int i_startingAddress, byte[] o_to) throws ServiceException;
}
