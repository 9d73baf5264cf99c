package com.garnelix.harmony.common.device.services.diagnostic;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * 
 * This interface defines the diagnostic service: echo and ping of the unit,
 * access to its memory and its reset.
 *
 */

public interface IDiagnosticService
{
   public int getVersion();


   public void initiateDiagnosticTcpChannel() throws ServiceException;


   /**
    * close the TCP channel
    * @return success
    */
   public boolean closeTcpChannel(int i_DelayToCloseTCPSocket);


   public byte[] echoUDP(byte[] i_Data) throws ServiceException;


   /**
    * @return true if the unit answered the pings.
    */
   public boolean pingUDP(int i_NumTrips);


   public byte[] echoTCP(byte[] i_Data) throws ServiceException;


   public void pingTCP(int i_NumTrips) throws ServiceException;


   /**
    * Reads i_Size bytes of unit memory starting at i_StartAddress and reports progress through the
    * given context.
    */
   public byte[] readMemory(IProgressContext i_ProgressContext, int i_StartAddress, int i_Size) throws ServiceException;


   /**
    * Writes i_Size bytes of i_Data to unit memory starting at i_StartAddress.
    */
   public void writeMemory(IProgressContext i_ProgressContext, int i_StartAddress, int i_Size, byte[] i_Data) throws ServiceException;


   public void reset() throws ServiceException;


   public void resetUSB() throws ServiceException;


   /**
    * Computes a checksum over i_Size bytes from i_StartAddress, starting from i_Seed.
    */
   public int calculateChecksum(int i_StartAddress, int i_Size, int i_Seed) throws ServiceException;


   public void resetTestFlags() throws ServiceException;


   public void invalidateTestFirmware() throws ServiceException;
}
