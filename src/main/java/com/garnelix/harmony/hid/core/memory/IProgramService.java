/*
 * Declares reading one program-memory location and verifying one value at an address, each able to
 * throw ServiceException.
 */
package com.garnelix.harmony.hid.core.memory;

import com.garnelix.harmony.common.services.ServiceException;

public interface IProgramService
{
   int    programRead(      int                  i_programLocation) throws ServiceException;
   
   void     verifyProgramWrite(int i_addrToVerify, int i_programValue) throws ServiceException;
   
}
