/*
 * Declares EEPROM reads and write verification, both for one value and for a run of values with a
 * progress context, and every method may throw ServiceException.
 */
package com.garnelix.harmony.hid.core.memory;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

public interface IEepromService
{
   int     eepromRead(      int i_eepromLocation) throws ServiceException;
   
   void     verifyEepromWrite(int i_addrToVerify, int i_eepromValue) throws ServiceException;
   
   int[]    eepromMultiRead( IProgressContext i_progressContext, int i_eepromLocation, int i_count) throws ServiceException;
   
   /**
    * Takes the expected values as an int array from one address, where eepromMultiRead takes a
    * count instead.
    */
   void     verifyEepromMultiWrite( IProgressContext i_progressContext, int i_addrToVerify, int[] i_eepromValue) throws ServiceException;
}
