package com.garnelix.harmony.common.device.services.zwave;

import com.garnelix.harmony.common.services.ServiceException;

/**
 * Operations on the Z-Wave radio. Every method declares ServiceException, including the id getters
 * and setters, so reads can fail as well as sends. The long send variants take an explicit length
 * with the buffer, while the short ones take only the buffer. Node ids are bytes and home ids are
 * ints.
 */
public interface IZwaveSerialService
{
   /**
    * Open TCP channel to the Z-Wave Radio.
    *
    * @throws com.garnelix.harmony.common.services.ServiceException Thrown for any error from the ZWave Radio.
    */
   void initiateZwaveTCPChannel() throws ServiceException;

   /**
    * Send long ZWave request.
    *
    * @param data   data buffer to send
    * @param length length of the data to send.
    * @throws run time error with error code.
    */
   void sendLongZwaveRequest(byte[] data, int length) throws ServiceException;

   /**
    * Send long ZWave response.  
    *
    * @param data   data buffer to send
    * @param length length of the data to send.
    * @throws run time error with error code.
    */
   void sendLongZwaveResponse(byte[] data, int length) throws ServiceException;

   /**
    * Send short ZWave request.
    *
    * @param data data buffer to send
    * @throws run time error with error code.
    */
   void sendShortZwaveRequest(byte[] data) throws ServiceException;

   /**
    * Send short ZWave response.
    *
    * @param data data buffer to send
    * @throws run time error with error code.
    */
   void sendShortZwaveResponse(byte[] data) throws ServiceException;

   /**
    * Get the ZWave node id.
    *
    * @return node id value.
    */
   byte getNodeId() throws ServiceException;

   /**
    * Set the zwave node id.
    *
    * @param nodeId new node id.
    */
   void setNodeId(byte nodeId) throws ServiceException;

   /**
    * Get the ZWave Home id.
    *
    * @return home id value.
    */
   int getHomeId() throws ServiceException;

   /**
    * Set the ZWave Home id.
    *
    * @param homeId new home id.
    */
   void setHomeId(int homeId) throws ServiceException;

   /**
    * This function used to get the ZWave Version ID in String format.
    * @return String version id
    */
   String getZwaveVersionId() throws ServiceException;

   /**
    * This function used to set ZWave Temp HomeId and NodeId.
    *
    * @param tempHomeId new home id.
    * @param tempNodeId new node id.
    */
   void setTempHomeNodeIdCommand(int tempHomeId, byte tempNodeId) throws ServiceException;
}
