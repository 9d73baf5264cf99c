/*
 * Declares a one-location RAM read, write verification and a switch that enables or disables
 * interrupts, each able to throw ServiceException.
 */
package com.garnelix.harmony.hid.core.memory;

import com.garnelix.harmony.common.services.ServiceException;

public interface IRamService
{
   int    ramRead(          int             i_ramLocationToWrite) throws ServiceException;
   
   void    verifyRamWrite(   int i_addrToVerify, int i_ramToMatch) throws ServiceException;
   
   void    setInterrupts(   boolean           i_bEnabled) throws ServiceException;
   
   
}
