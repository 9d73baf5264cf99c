package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.statevariable.StateVariables;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.common.web.transfer.HttpDownloader;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract update operation. All classes related with update operation (i.e, all types of update and upgrade) should extend
 * it.
 */
public abstract class AbstractUpdateOperation extends AbstractOperation 
{
    /**
     * Constructor
     */
    public AbstractUpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin)    
    {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
    }
    
    /**
     * Gets the system service.
     * 
     * @return The system service.
     * @throws ServiceException
     */
    protected ISystemService getSystemService() throws ServiceException
    {
        // Each device service getter checks for an unplugged device first, so callers get that
        // ServiceException instead of a service they cannot use. The upload XML service getter
        // does not check.
        checkIfDeviceUnplugged();
        
        return m_SystemService;
    }

    /**
     * Gets the diagnostic service.
     * 
     * @return The diagnostic service.
     * @throws ServiceException
     */
    protected IDiagnosticService getDiagnosticService() throws ServiceException 
    {
        checkIfDeviceUnplugged();
        
        return m_DiagnosticService;
    }
    
    /**
     * Gets the upload update XML service.
     * 
     * @return The upload update XML service.
     */
    protected IUploadUpdateXMLService getUploadUpdateXMLService() 
    {
        return m_UploadUpdateXMLService;
    }
    
    /**
     * Gets the update service.
     * 
     * @return The update service.
     * @throws ServiceException
     */
    protected IUpdateService getUpdateService() throws ServiceException 
    {
        checkIfDeviceUnplugged();
        return m_UpdateService;
    }

    /**
     * Sets the stage exception information.
     * 
     * @param stageInfo
     *            the stage info.
     * @param stageName
     *            the stage name.
     * @param e
     *            the service exception.
     */
    protected void setStageException(StageTransitionalInfo stageInfo, String stageName, ServiceException e)
    {
        // Only the first failure is recorded. Later stages that also fail do not overwrite the
        // stage name or exception the caller will report.
        if (!stageInfo.hasError)
        {
            stageInfo.hasError = true;
            stageInfo.exceptionOccured = e;
            stageInfo.errorStage = stageName;
        }
    }

    /**
     * get service exception based on devices monitored events. i.e. check devices unplugged first
     * 
     * @param e the exception occured
     * @return the occured exception
     */
    protected ServiceException getServiceException(ServiceException e)
    {
        ServiceException exOccured = e;
        try
        {
            // An unplugged device takes precedence: its exception replaces the one passed in.
            this.checkIfDeviceUnplugged();
        }
        catch (ServiceException e1)
        {
            exOccured = e1;
        }
        
        return exOccured;
    }
    
    /**
     * Just does what's in the name. *
     * 
     * @param stageInfo
     *            the transitional information for the current stage.
     * @throws ServiceException
     *             the service exception.
     */
    protected void stageGetVersion(StageTransitionalInfo stageInfo) throws ServiceException
    {
        String stageName = getMessageText("InformationStageGetUnitInformation");
        addInformation(stageName);
        
        // With no unit, the stage goes on only if handleDisconnect returns true. Otherwise it
        // fails as unplugged.
        if(m_unit == null && !this.handleDisconnect(0, 0))
        {
            ServiceException e =  new ServiceException(MessageTranslator.getText(getCurrentSkin(), getMessageText("ErrorUnpluggedRemote")));
            
            setStageException(stageInfo, stageName, e);
            throw e;
        }

        // The region map is read before the VersionHelper is built and attached to it afterwards.
        // getRegionVersions never returns null.
        Map versionMap = getRegionVersions();
        stageInfo.versionHelper = new VersionHelper(this.getClientSoftwareVersion(), this.getClientSoftwareType(), m_unit.getVersionXml());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationSwVer") + ": " + this.getClientSoftwareVersion());      
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationHwVer") + ": " + stageInfo.versionHelper.getFriendlyHardwareRevision());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFwVer") + ": " + stageInfo.versionHelper.getFriendlyFirmwareRevision());
        
        stageInfo.versionHelper.setRegionVersionMap(versionMap);
        Integer regionId = null;
        if (null != versionMap && versionMap.size() > 0)
        {
            // The map is a TreeMap, so regions are listed in ascending ID order.
            Iterator it = versionMap.keySet().iterator();           
            while (it.hasNext())
            {
                regionId = (Integer)it.next();              
                addInformation(getMessageText("StatusRegionVersion") + " [" + regionId + "]" +": " + versionMap.get(regionId));
            }
        }
        
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName }));
        
        return;
    }

    /**
     * Just does what's in the name. *
     * 
     * @param stageInfo
     *            the transitional information for the current stage.
     * @throws ServiceException
     *             the service exception.
     */
    protected void stageInitiateTCPChannel(StageTransitionalInfo stageInfo) throws ServiceException
    {
        String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageInitiateTCPChannel");
        addInformation(stageName);
        boolean retry = false;
        do
        {
            try
            {
                retry = false;
                // The flag makes a retry after a disconnect skip opening the channel again if the
                // earlier attempt had already opened it.
                if (!stageInfo.initializedTcp)
                {
                    stageInfo.initializedTcp = this.getUpdateService().initiateUpdateTCPChannel();
                }
            }
            catch (ServiceException e)
            {
                g_logger.error("ServiceException, go to handleDisconnect", e);
                // The retry count is not passed on, so the loop repeats for as long as
                // handleDisconnect returns true.
                retry = this.handleDisconnect(0, 0);
                if (!retry)
                {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                }

                this.addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", 
                new String[] { stageName }));
            }
        }
        while (retry);
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",  new String[] { stageName }));
        
        return;
    }
    
    /**
     * Just does what's in the name.
     * 
     * 
     * @param stageInfo
     *            the transitional information for the current stage.
     * @param delay
     *            close tcp delay value
     * @throws ServiceException
     *             the service exception.
     */
    protected void stageCloseTCPChannel(StageTransitionalInfo stageInfo, int delay, boolean recapture) throws ServiceException
    {
        String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel");
        addInformation(stageName);
        boolean retry = false;
        do
        {
            try
            {
                retry = false;
                if (stageInfo.initializedTcp)
                {
                    // The service may replace the delay. The same value is used both for closing
                    // and for waiting on the reboot.
                    delay = this.getUpdateService().getRebootDelay(delay);
                    this.getUpdateService().closeTcpChannel(delay);
                    // A reboot timeout is thrown inside the try, so it goes through the same
                    // handleDisconnect retry as a failed close.
                    if(!waitAndRecapture(delay,recapture)){
                        String infoString = MessageTranslator.getText(getCurrentSkin(), "ErrorTimeoutReboot");
                        throw new ServiceException(infoString);
                    }
                    // The flag is cleared only after recapture succeeds, so a retry closes the
                    // channel again.
                    stageInfo.initializedTcp = false;
                }
            }
            catch (ServiceException e)
            {
                g_logger.error("ServiceException, go to handleDisconnect", e);
                retry = this.handleDisconnect(0, 0);
                if (!retry)
                {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                }
                this.addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", 
                new String[] { stageName }));
            }
        }
        while (retry);
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",  new String[] { stageName }));
        
        return;
    }

    
    /**
     * Just does what's in the name.
     * 
     * @param stageInfo
     *            the transitional information for the current stage
     * @param delay
     *            delay value for reset remote
     * @throws ServiceException
     *             the service exception
     */
    protected void stageResetRemote(StageTransitionalInfo stageInfo, int delay, boolean recapture) throws ServiceException
    {
        String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationRebooting");
        addInformation(stageName);
        boolean retry = false;
        do
        {
            try
            {
                retry = false;
                delay = this.getUpdateService().getRebootDelay(delay);
                g_logger.debug("reboot capture delay: " + delay);
                // Only reading the delay and sending the reset are retried. Waiting for the reboot
                // happens once, after the loop.
                this.getDiagnosticService().reset();
            }
            catch (ServiceException e)
            {
                g_logger.error("ServiceException, go to handleDisconnect", e);
                retry = this.handleDisconnect(0, 0);
                if (!retry)
                {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                }
                this.addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageTry", 
                new String[] { stageName }));
            }
        }
        while (retry);
        
        // Wait for the reboot and recapture the connection.
        if(!waitAndRecapture(delay,recapture)){
            g_logger.debug("fail to recapture the connection after reboot, throw ServiceException");
            ServiceException e =  new ServiceException(MessageTranslator.getText(getCurrentSkin(), getMessageText("ErrorUnpluggedRemote")));
            setStageException(stageInfo, stageName, e);
            throw e;
        }
        stageInfo.rebooted = true;
        // A reboot drops the channel, so a later stage has to open it again.
        stageInfo.initializedTcp = false;
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",  new String[] { stageName }));
        
        return;
    }
    
    /**
     * Just does what's in the name.
     * 
     * @param regionID
     *            the regionID 
     * @param regionData the regionData to be verified for checksum size
     * @param stageInfo stage info
     * @throws ServiceException  the service exception.
     */
    protected boolean stageVerifyChecksum(int regionID,byte[] regionData,StageTransitionalInfo stageInfo)
    throws ServiceException
    {
        String stageName = getMessageText("InformationStageVerifyChecksum");
        addInformation(stageName);
        
        
        // The same seed goes into the local checksum and the device request, so both sides start
        // from it.
        final int checksumSeed = 0xFFFF;
        final int checksum = ByteUtil.calculateWordChecksum(regionData, checksumSeed);
        
        int resultCheckSum = 0;
        int retryMax = 2;
        int retryTotal = 0;
        boolean retry = false;
        boolean validated = false;
        
        do
        {
            try
            {
                retry = false;
                // Step 1: Calculate the checksum.
                resultCheckSum = getUpdateService().calculateUpdateChecksum(regionData,checksumSeed, regionID);
                // Step 2: Validate the checksum.
                validated = (resultCheckSum == checksum);
            }
            catch (ServiceException e)
            {
                g_logger.error("ServiceException, go to handleDisconnect", e);
                // Here the retries are bounded: retryTotal and retryMax are passed to
                // handleDisconnect, and retryTotal grows on each retry.
                retry = this.handleDisconnect(retryTotal, retryMax);
                if (!retry)
                {
                    g_logger.error("no retry, re-throw ServiceException");
                    setStageException(stageInfo, stageName, e);
                    throw e;
                }
                
                if(retry)
                {
                    retryTotal++;
                    this.addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageTry",  new String[] { stageName }));
                }
            }
        }
        while (retry);
        
        // A mismatch is not thrown. It is reported only through the return value, and the success
        // message is still added.
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",  new String[] { stageName }));

        return validated;
    }
    
    /**
     * Just does what's in the name.
     * 
     * @param stageInfo the transitional information for the current stage
     * @param flags
     * @param regionID
     * @param regionData
     * @throws ServiceException
     *             the service exception
     */
    protected void stageUpdateRegion(IProgressContext pc, StageTransitionalInfo stageInfo, int flags, int regionID, byte[] regionData) throws ServiceException
    {        
        // Push a local progress context for this step.
        IProgressContext localContext = pc.pushContext();       
        
        String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageUpdateRegion");
        addInformation(stageName);
        
        boolean retry = false;
        boolean validated = false;
        int retryTotal = 0;
        int maxRetry = 2;
        
        do
        {
            try
            {
                retry = false;
                // Cleared on each attempt, so finishUpdate gets false whenever this attempt fails
                // before validation.
                validated = false;
                // Step 1: Start the update.
                localContext.setLimitAsPercentage(0);
                // Each limit is set before the step it bounds: start up to 20%, upload up to 70%,
                // checksum up to 80%, and finish up to 100%.
                localContext.setLimitAsPercentage(20);
                getUpdateService().startUpdate(flags, regionID);
                // Step 2: Upload the data.
                localContext.setLimitAsPercentage(70);
                // regionData must not be null: its length is read here, and it is checksummed
                // later.
                getUpdateService().writeUpdate(regionData, regionData.length, regionID, localContext);
                // Step 3: Calculate the checksum and validate if required.
                localContext.setLimitAsPercentage(80);
                if (getUpdateService().isChecksumRequired())
                {
                    validated = this.stageVerifyChecksum(regionID, regionData, stageInfo);
                    // A mismatch records the error but neither throws nor retries. finishUpdate
                    // receives false and the loop ends.
                    if(!validated)
                    {
                        String errorMessage = MessageTranslator.getText(getCurrentSkin(), getMessageText("ErrorCheckSum"));
                        this.addError(errorMessage);
                        g_logger.error("fail to verify the checksum: " + errorMessage);
                        ServiceException se = new ServiceException(errorMessage);   
                        this.setStageException(stageInfo, stageName, se);
                    }            
                }
                else
                {
                    validated = true;
                }
            }
            catch(ServiceException e)
            {
                g_logger.error("ServiceException, go to handleDisconnect", e);
                // Upload retries are bounded by maxRetry through retryTotal, which grows in the
                // finally block.
                retry = this.handleDisconnect(retryTotal, maxRetry);
                if (!retry)
                {
                    this.setStageException(stageInfo, stageName, e);
                    throw e;
                }
            }
            finally
            {                   
                // finishUpdate runs after every attempt, successful or not, so each startUpdate is
                // closed before a retry or exit.
                boolean finalRetry = false;
                do 
                {
                    try 
                    {
                        finalRetry = false;
                        getUpdateService().finishUpdate(validated, regionID);
                        localContext.setLimitAsPercentage(100);
                        localContext.setProgressAsPercentage(100);
                    }
                    catch (ServiceException e){
                        g_logger.error("ServiceException in final block", e);
                        
                        // When an upload retry is pending, a failed finishUpdate is only logged,
                        // because the next attempt starts the update again. Otherwise
                        // handleDisconnect decides, with no retry limit.
                        if(!retry)
                        {
                            finalRetry = this.handleDisconnect(0, 0);
                            
                            if(!finalRetry)
                            {
                                this.setStageException(stageInfo, stageName, e);
                                // If the catch above has already thrown, this exception replaces
                                // it for the caller. setStageException still keeps the first one
                                // recorded.
                                throw e;
                            }
                        }
                    }
                } while (finalRetry);
                
                if(retry)
                {                   
                    // Counted here so that the next handleDisconnect call sees how many attempts
                    // have been made.
                    retryTotal++;
                    this.addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationReuploadData",new String[] { Integer.toString(retryTotal)}));
                }                
            }         
        }
        while (retry);

        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",  new String[] { stageName }));
    }
    
    /**
     * Gets the message text from skinned text
     * @param key key
     * @return message text
     */
    protected String getMessageText(String key)
    {
        return getMessageText(key, null);
    }
    
    /**
     * Gets the message text from skinned text
     * @param key key
     * @param parameters parameters
     * @return message text
     */
    protected String getMessageText(String key, Object[] parameters)
    {
        String adjustedKey = adjustMessageKey(key);
        // Both the plain key and the adjusted key are passed to the translator.
        return MessageTranslator.getText(getCurrentSkin(), key, adjustedKey, parameters);
    }

    /**
     * 
     * @return a map of existing region ids to corresponding region version info on the remote
     * @throws ServiceException
     */
    protected Map getRegionVersions() throws ServiceException
    {
        ISystemService systemService = this.getSystemService();
        Map regionMap = new TreeMap();

        byte[] regionIds = null;

        try
        {
            // A failure here is only logged. The result is then an empty map, never null.
            regionIds = systemService.getRegionIds(ISystemService.GET_REGION_FLAG_FIRMWARE_REGIONS);
        }
        catch (Exception e)
        {
            g_logger.error("Failed to get region ids: ", e);
        }

        if (null != regionIds && regionIds.length > 0)
        {
            for (int i = 0; i < regionIds.length; i++)
            {
                byte regionId = regionIds[i];
                // A region whose version cannot be read is still listed, with "0.0".
                String regionVersion = DEFAULT_REGION_VERSION;
                try
                {
                    regionVersion = systemService.getRegionVersion(regionId);                   
                }
                catch (Exception e)
                {
                    g_logger.error("Failed to get version for region "+regionId, e);
                }
                finally
                {
                    // The finally block adds every region ID. The byte is signed, so an ID above
                    // 127 becomes a negative key.
                    regionMap.put(new Integer(regionId), regionVersion);
                }
            }
        }

        return regionMap;
    }

    /**
     * Adjust the message key based on the remote if needed
     * @param name key
     * @return adjusted key
     */
    private String adjustMessageKey(String name)
    {
        if (m_unit != null && m_unit.isWirelessExtender())
        {
            // For example, "ErrorCheckSum" becomes "ErrorCheckSumExtender" for a wireless
            // extender.
            return name + "Extender";
        }

        return name;
    }

    /**
     * The transitional information that should be passed between different stages
     */
    protected class StageTransitionalInfo
    {
        // The version helper.
        public VersionHelper versionHelper = null;

        // Whether there is error occured.
        public boolean hasError = false;

        // The exception that occured.
        public ServiceException exceptionOccured = null;

        // The name of the stage which exception occured.
        public String errorStage = null;

        // Whether the TCP channel has been initialized or not.
        public boolean initializedTcp = false;
        
        // Should we close TCP channel for each update, the TCP conneciton before is established for each region update.
        public boolean isRequiredToCloseTcpChannelForEachUpdate = false;
        
        // total size of all files after download
        public int totalSize = 0;
        
        // whether the update data is verified.
        public boolean verified = true;
        
        // Flag indicating if the remote needed to be rebooted.
        public boolean rebooted = false;
        
        // The downloader used for download update data.
        public HttpDownloader downloader = null;
        
        // Flag indicating if the server returns an error or not.
        public boolean hasServerError = false;
        
        public StateVariables oldStateVariables = null;
    }
    
    // The version for the region with version not available.
    private static final String DEFAULT_REGION_VERSION = "0.0";  
    
    //The system service.
    protected ISystemService m_SystemService;
    
    //The diagnostic service
    protected IDiagnosticService m_DiagnosticService ;  
    
    // The update service.
    protected IUpdateService m_UpdateService;
}
