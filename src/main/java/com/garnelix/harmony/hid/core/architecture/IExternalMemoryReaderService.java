package com.garnelix.harmony.hid.core.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * There is no length argument to readConfigurationByteArray, so the size of o_data decides how
 * many bytes are requested. The verify methods report an address outside the config space by
 * throwing ServiceException. Calling them first lets a bad address fail before any transfer
 * starts.
 */
public interface IExternalMemoryReaderService
{
   /** Verify that the given config address is in our config address space. */
   public void verifyConfigurationAddress(final int i_address) throws ServiceException;

   /** Verify that the entire range of given config addresses are in our config address space. */
   public void verifyConfigurationAddressRange(final int i_address, final int i_length) throws ServiceException;

   /**
    * Reads a "pointer" from the Harmony's configuration section at the given address and
    * returns the numerical address pointed to by that configuration address.
    */
   public int readConfigurationPointer(final int i_address) throws ServiceException;

   /**
    * Read the config section of the Harmony at the given address, into the given array.
    *
    * @param i_progressContext   the progress reporting context
    * @param i_startingAddress   the starting address to read at
    * @param o_data              will be populated with the data read from the Harmony
    *
    * @throws ServiceException if the transfer does not complete successfully.
    */
   public void readConfigurationByteArray(final IProgressContext i_progressContext,
                                          final int i_startingAddress,
                                          final byte[] o_data)
                                          throws ServiceException;
}
