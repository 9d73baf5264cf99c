package com.garnelix.harmony.common.device.services.update;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;

/**
 * Unit-specific operations used during an update. A ServiceException marks a failed step.
 */
public interface IUpdateService
{
    public static final String METHOD_NOT_IMPLEMENTED = null;

    public void    waitBeforeWriteStateData();
    public boolean isRequiredToCloseTcpChannelForEachUpdate();
    public boolean initiateUpdateTCPChannel() throws ServiceException; 
    
    // close the TCP channel
    // return success
    public boolean closeTcpChannel( int i_DelayToCloseTCPSocket);

    public void startUpdate(int i_ImageType, int i_Command) throws ServiceException;
    public void writeUpdate(byte[] i_DataToUpload, int i_SizeOfCurrentBlock, int i_UploadAddress,IProgressContext i_ProgressContext) throws ServiceException;
    
    public boolean isChecksumRequired();
    public int calculateUpdateChecksum( byte i_Data[], int i_DataSize, int i_UploadAddressLow ) throws ServiceException;
    
    /**
     * performs a finish update
     */
    public void finishUpdate(boolean state, int i_ChecksumResult) throws ServiceException;

    /**
     * Returns the bytes read from the region at i_MemoryAddress.
     */
    public byte[] readRegion(IProgressContext i_ProgressContext, int i_MemoryAddress) throws ServiceException;

    /**
     * Returns the required delay to reboot the system
     * @return returns the required delay to reboot the system
     */
    public int getRebootDelay(int i_UnitType);

    public int getCommunicationConstant(int i_CommunicationConstantId);

    public boolean isRequiredHardReset();
    
    public void writeSingleMemory( IProgressContext i_ProgressContext, int i_MemoryAddress,int i_MemorySize,MemoryType i_MemoryType )                  throws ServiceException;
    
    public InvalidDataSection verifyUpdate( IProgressContext  i_ProgressContex,byte[] pUpdate,
                                            int               i_BlockCount );
    
    /*
     * The host needs to notify the USB protocol handler when it terminates the TCP connection
     * to the unit during the upgrade process.  The handler needs to know this and stop sending update
     * packets & reboots
     */
    public void notifyUpgradeOnUnitDisconnected(); 
    
    //used for initiating RF programing to the unit
    public String readRFConfigurationData(Unit aUnit) throws ServiceException;
    
    public void finalizeUpdateOperation(Unit aUnit) throws ServiceException;
 }
