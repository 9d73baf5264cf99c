package com.garnelix.harmony.hid.core.flash;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * overwriteFlash reports failure through its boolean result and declares no ServiceException,
 * unlike the other erase, write and read methods.
 */
public interface IFlashService 
{
	/**
	 * @return int flash size
	 */
	int getFlashSize();
	
	/**
	 * @throws ServiceException
	 */
	void invalidateFlash() throws ServiceException;
	
	/**
	 * @param address
	 * @param length
	 * @throws ServiceException
	 */
	void eraseFlash( int address, int length ) throws ServiceException; 
	
	/**
	 * @param context
	 * @param address
	 * @param data
	 * @param verify
	 * @throws ServiceException
	 */
	void writeFlash( IProgressContext context, int address, byte[] data, boolean verify ) throws ServiceException;

	/**
	 * Overwrites the flash with the specified data.
         * @param context
	 * @param address
	 * @param data
         * @param offset
         * @param length
	 */
	boolean overwriteFlash( IProgressContext context, int address, byte[] data, int offset, int length );

        /**
         * @param context
         * @param address
         * @param buffer
         */
        void readFlash( IProgressContext context, int address, byte[] buffer ) throws ServiceException;
}
