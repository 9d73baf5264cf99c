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
 * The abstract class which provides implementation for tasks related to the update.
 */
public abstract class AbstractUpdateOperation extends AbstractOperation
{
   /**
    * Class contains information to allow different operations of the firmware update sequence
    * to transfer information between each other to update process is completed.
    */
   protected class StageTransitionalInfo
   {
      
   	/**
       * The remote unit version information.
    	* Should be filled out in stageGetVersion and be used throughout
    	* the update process.
    	*/
   	public VersionHelper versionHelper = null;
   
   	/**
       * The custom name for the stage that the exception has occured.
    	* This should be set for any error that want to be caught by global exception handler
    	* in order to inform the device that where unpluggation/exception happened and allows
    	* to retry from the same stage.
    	*/
   	public String errorStage = null;

   	/**
   	 * Set together with exceptionOccured and errorStage by setStageException. Once it is true,
   	 * later errors no longer overwrite those two.
   	 */
   	public boolean hasError = false;
   
   	/**
       * The actual service exception that occured.
    	* This is useful to check what type of exception occured in a stage and used in case
       * when no more retry is possible for that stage.
    	*/
   	public ServiceException exceptionOccured = null;
      
   	/**
       * Indicates if TCP channel is initialized.
    	* This is necessary for the cases where device was unpluggeed\plugged.
    	* In that case, calls to closeTCPChannel and so on goes a wrong way.
    	*/
   	public boolean initializedTcp = false;

   	/**
       * Indicates if TCP channel needs to be closed for each update stage.
    	*/
   	public boolean isRequiredToCloseTcpChannelForEachUpdate = false;
      
   	/**
       * The total size of the update image.
    	*/
   	public int totalSize = 0;
      
   	/**
       * Indicates if after a failure verification stage happens.
       * This info can be used later for log-keeping.
       */
   	public boolean verified = true;
      
   	/**
       * Indicates if a successful reboot happened.
       * This info can be used later for log-keeping.
       */
   	public boolean rebooted = false;

   	/**
       * The downloader used during image download.
       */
   	public HttpDownloader downloader = null;
   
   	/**
       * Indicates if server problem occured.
       */
   	public boolean hasServerError = false;
   
      /**
       * Information about the state variables which will be manipulated during update process.
       * This information is used to keep temporarily the old values of the state variable and set them
       * to their old values after update is finished.
       */
   	public StateVariables oldStateVariables = null;
   };

   /**
    * Default Region version.
    */
   private static final String DEFAULT_REGION_VERSION = "0.0";

   /**
    * System service.
    */
   protected ISystemService m_SystemService;
   
   /**
    * Diagnostic Service Provider used during the operation.
    */
   protected IDiagnosticService m_DiagnosticService;
   
   /**
    * Upload Update XML Service Provider.
    */
   protected IUploadUpdateXMLService m_UploadUpdateXMLService;

   /**
    * Update Service Provider used during the operation.
    */
   protected IUpdateService m_UpdateService;

   /**
    * Instantiates a new abstract update operation.
    *
    * @param i_ClientSoftwareVersion   client software version.
    * @param i_ClientSoftwareType      client software type.
    * @param i_UserAgent               user agent.
    * @param i_Skin                    skin.
    */
   public AbstractUpdateOperation(String i_ClientSoftwareVersion,
                                  String i_ClientSoftwareType,
                                  String i_UserAgent,
                                  Skin i_Skin)
   {
      super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
   }

   /**
    * This method is used by subclasses to use the ISystemService proxy.
    *
    * @return The proxy that implements ISystemService.
    * @throws  com.garnelix.harmony.common.services.ServiceException
    */
   protected ISystemService getSystemService()
      throws ServiceException
   {
      // Throws before handing out the proxy if the device is unplugged. getUploadUpdateXMLService
      // makes no such check.
      checkIfDeviceUnplugged();
      return m_SystemService;
   }

   /**
    * This method is used by subclasses to use the IDiagnosticService proxy.
    *
    * @return The proxy that implements IDiagnosticService.
    * @throws  com.garnelix.harmony.common.services.ServiceException
    */
   protected IDiagnosticService getDiagnosticService()
      throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_DiagnosticService;
   }

   /**
    * This method is used by subclasses to use the IUploadUpdateXMLService proxy.
    *
    * @return The proxy that implements IUploadUpdateXMLService.
    */
   protected IUploadUpdateXMLService getUploadUpdateXMLService()
   {
      return m_UploadUpdateXMLService;
   }

   /**
    * This method is used by subclasses to use the IUpdateService proxy.
    *
    * @return The proxy that implements IUpdateService.
    * @throws  com.garnelix.harmony.common.services.ServiceException
    */
   protected IUpdateService getUpdateService()
      throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_UpdateService;
   }
   
   /**
    * Updates the stageInfo with the stage where the error has occured and its custom exception.
    *
    * @param stageInfo The transitional information for the update process.
    * @param stageName The name of the stage the error has occured.
    * @param e The exception that occured.
    */
   protected void setStageException(StageTransitionalInfo stageInfo, String stageName, ServiceException e)
   {
      // Only the first error is kept. errorStage therefore names the earliest failing stage, even
      // when later cleanup such as finishUpdate in stageUpdateRegion throws again.
      if( ! stageInfo.hasError )
      {
         stageInfo.hasError = true;
   	   stageInfo.exceptionOccured = e;
   	   stageInfo.errorStage = stageName;
      }
   }
   
   /**
    * Helper to return the ServiceException correctly, if the exception has to do with
    * remote unit's unplugged state.
    *
    * @param e The exception in hand.
    * @return ServiceException if it has to do with the remote unit being unplugged.
    */
   protected ServiceException getServiceException(ServiceException e)
   {
      // The original exception is returned unless the device is unplugged. In that case the
      // exception from checkIfDeviceUnplugged replaces it.
      ServiceException exOccured = e;
      try
	   {
         checkIfDeviceUnplugged();
	   }
	   catch( ServiceException e1 )
	   {
	      exOccured = e1;
	   }
      return exOccured;
   }
   
   /**
    * Common stage to read remote unit's version.
    *
    * @param stageInfo The transitional information for the update process.
    * @throws com.garnelix.harmony.common.services.ServiceException
    */
   protected void stageGetVersion(StageTransitionalInfo stageInfo) throws ServiceException
   {
      String stageName = getMessageText("InformationStageGetUnitInformation");

      addInformation(stageName);

      // With no unit, handleDisconnect gets one chance to recover. If it reports success, the code
      // below relies on m_unit having been set.
      if ( null == m_unit )
      {
         boolean fResult = handleDisconnect(0, 0);
         if ( ! fResult )
         {
            ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(),
                                                      getMessageText("ErrorUnpluggedRemote")));
            setStageException(stageInfo, stageName, e);
            throw e;
         }
      }

      // Region versions are read before the VersionHelper exists and are attached to it after the
      // snapshot is logged.
      Map versionMap = getRegionVersions();
      stageInfo.versionHelper = new VersionHelper(getClientSoftwareVersion(), getClientSoftwareType(), m_unit.getVersionXml());

      // Write a snapshot of the unit's state before the upgrade.
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationSwVer") + ": " +
                      getClientSoftwareVersion());
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationHwVer") + ": " +
                      stageInfo.versionHelper.getFriendlyHardwareRevision());
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFwVer") + ": " +
                      stageInfo.versionHelper.getFriendlyFirmwareRevision());

      stageInfo.versionHelper.setRegionVersionMap(versionMap);

      if ((versionMap != null) && (versionMap.size() > 0))
      {
         Integer regionId = null;
         // The map is a TreeMap, so regions are logged in ascending id order.
         for (Iterator it = versionMap.keySet().iterator(); it.hasNext();)
         {
            regionId = (Integer)it.next();
            addInformation(getMessageText("StatusRegionVersion") + " [" + regionId + "]: " + versionMap.get(regionId));
         }
      }

      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
                                                new String[]{stageName}));
   }

   /**
    * Stage to initialize TCP channel. 
    *
    * @param stageInfo The transitional information for the update process.
    * @throws com.garnelix.harmony.common.services.ServiceException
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
            // The channel is opened only if it is not already marked open, so a retry after a
            // disconnect does not open it twice.
            if( ! stageInfo.initializedTcp )
            {
               stageInfo.initializedTcp = getUpdateService().initiateUpdateTCPChannel();
            }
         }
         catch( ServiceException e )
         {
            // The loop repeats for as long as handleDisconnect returns true. No retry count is
            // kept in this stage.
            retry = handleDisconnect(0, 0);
            if( ! retry )
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            else
            {
               addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry",
											   new String[]{stageName}));
            }
         }
      }
      while (retry);
	   
	   addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
									   new String[]{stageName}));
   }
   
   /**
    * Stage to close TCP channel. 
    *
    * @param stageInfo The transitional information for the update process.
    * @param suggestedRebootDelay The suggested reboot delay to wait after upgrade.
    * @throws com.garnelix.harmony.common.services.ServiceException Thrown when unable to close TCP channel.
    */
   protected void stageCloseTCPChannel(StageTransitionalInfo stageInfo, int suggestedRebootDelay) throws ServiceException
   {
      String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel");
      addInformation(stageName);
      boolean retry = false;
      do
      {
         try
         {
            retry = false;
            if( stageInfo.initializedTcp )
            {
            	// The delay passed in is only a suggestion. The service's returned value is used
            	// for both closing and waiting, and on a retry that value is fed back in.
            	suggestedRebootDelay = getUpdateService().getRebootDelay(suggestedRebootDelay);
               getUpdateService().closeTcpChannel(suggestedRebootDelay);
            	boolean success = waitAndRecapture(suggestedRebootDelay);
            	// The timeout is thrown inside the try, so it goes through the same
            	// handleDisconnect retry as a service error.
            	if( ! success )
              	{
               	String infoString = MessageTranslator.getText(getCurrentSkin(), "ErrorTimeoutReboot");
	         		throw new ServiceException(infoString);
              	}
   	         // Cleared only after the unit is recaptured, so a retry closes the channel again.
   	         stageInfo.initializedTcp = false;
            }
         }
         catch( ServiceException e )
         {
            retry = handleDisconnect(0, 0);
            if( ! retry )
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            else
            {
               addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry",
											   new String[]{stageName}));
            }
         }
      }
      while (retry);
	   
	   addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
									   new String[]{stageName}));
   }
      
   /**
    * Provides a common way to reset the remote.
    *
    * @param stageInfo The transitional information for the update process.
    * @param suggestedRebootDelay The suggested reboot delay.
    * @throws com.garnelix.harmony.common.services.ServiceException Thrown when reset fails.
    */
   protected void stageResetRemote(StageTransitionalInfo stageInfo, int suggestedRebootDelay)
      throws ServiceException
   {
      String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationRebooting");
      addInformation(stageName);
      boolean retry = false;
      do
      {
         try
         {
            retry = false;
            suggestedRebootDelay = getUpdateService().getRebootDelay(suggestedRebootDelay);
            // Only the reset request is retried. The wait below is not, and a timeout there is
            // reported as an unplugged remote.
            getDiagnosticService().reset();
         }
         catch (ServiceException e)
         {
            retry = handleDisconnect(0, 0);
            if( ! retry )
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            else
            {
               addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageTry",
														new String[]{stageName}));
            }
         }
      }
      while (retry);

      if (!waitAndRecapture(suggestedRebootDelay))
      {
         ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(),
                                         getMessageText("ErrorUnpluggedRemote")));
         setStageException(stageInfo, stageName, e);
         throw e;
      }
      stageInfo.rebooted = true;
      // Cleared so that a later stageInitiateTCPChannel opens the channel again after the reboot.
      stageInfo.initializedTcp = false;
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
			   								new String[]{stageName}));
   }

   /**
    * Compares the checksum calculated by the device for the region data with the local one.
    *
    * @param regionId Target region.
    * @param regionData Region data.
    * @param stageInfo The transitional information for the update process.
    * @return true if both checksums match, otherwise false.
    * @throws com.garnelix.harmony.common.services.ServiceException Thrown when the checksum can't be read.
    */
   protected boolean stageVerifyChecksum(int regionId, byte[] regionData, StageTransitionalInfo stageInfo)
   		throws ServiceException
   {
	   String stageName = getMessageText("InformationStageVerifyChecksum");
      addInformation(stageName);

      // The device is given the same seed as the local calculation, so the two checksums are
      // comparable.
      int checksumSeed = 0xFFFF;
      int checksum = ByteUtil.calculateWordChecksum(regionData, checksumSeed);
      int resultCheckSum = 0;
         
		// retryTotal and retryMax go to handleDisconnect, which decides when to stop. retryTotal
		// rises by one per retry.
		int retryMax = 2;
		int retryTotal = 0;
      boolean retry = false;
      boolean validated = false;
      do
      {
         try
         {
            retry = false;
			   resultCheckSum = getUpdateService().calculateUpdateChecksum(regionData, checksumSeed, regionId);
            // A mismatch is not an error here: it is returned as false and the stage still logs
            // success. Only a failure to read the checksum throws.
            validated = (resultCheckSum == checksum);
         }
         catch( ServiceException e )
         {
            retry = handleDisconnect(retryTotal, retryMax);
            if( ! retry )
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            else
            {
               if( retry )
				   {
                  retryTotal++;
                  addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageTry",
				   									new String[]{stageName}));
				   }
            }
         }
      }
      while( retry );
      
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
								   		new String[]{stageName}));
	   return validated;
   }
   
   /**
    * Provides a shared common way to update the given region.
    *
    * @param   pc The Progress context.
    * @param stageInfo The transitional information for the update process.
    * @param   flags Content flags.
    * @param   regionId Target Region.
    * @param   regionData Image in bytes.
    * @throws com.garnelix.harmony.common.services.ServiceException Thrown when update fails.
    */
   protected void stageUpdateRegion(IProgressContext pc, StageTransitionalInfo stageInfo, int flags, int regionId, byte[] regionData)
      throws ServiceException
   {
	   // A child progress context whose limit is moved to 20, 70, 80 and 100 percent as the steps
	   // finish.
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
			   // Reset on each attempt, so finishUpdate never sees an earlier attempt's result.
			   // After an exception it receives false.
			   validated = false;
			   retry = false;
            
		      localContext.setLimitAsPercentage(0);
		      localContext.setLimitAsPercentage(20);
            
			   getUpdateService().startUpdate(flags, regionId);
            
            localContext.setLimitAsPercentage(70);
			   
			   getUpdateService().writeUpdate(regionData, regionData.length, regionId, pc);
            
            localContext.setLimitAsPercentage(80);

			   if( getUpdateService().isChecksumRequired() )
			   {
			      validated = stageVerifyChecksum(regionId, regionData, stageInfo);
				   if( ! validated )
				   {
					   // A mismatch does not retry the upload. It logs an error, marks
					   // stageInfo.verified false, and finishUpdate is told the region is not
					   // validated.
					   addError(MessageTranslator.getText(getCurrentSkin(), getMessageText("ErrorCheckSum")));
					   stageInfo.verified = false;
				   }
			   }
			   else
			   {
			      validated = true; // by default verified, if checksum is not required.
			   }
		   }
		   catch( ServiceException e )
		   {
			   // retryTotal counts reuploads and is passed to handleDisconnect together with
			   // maxRetry = 2.
			   retry = handleDisconnect(retryTotal, maxRetry);
			   if( ! retry )
			   {
				   setStageException(stageInfo, stageName, e);
				   throw e;
			   }
		   }
		   finally
		   {
	         // finishUpdate always runs, after success, mismatch or a failed attempt, so every
	         // startUpdate is followed by it.
	         boolean finalRetry = false;
	         do
	         {
		         try
		         {
			         finalRetry = false;
			         getUpdateService().finishUpdate(validated, regionId);
				      localContext.setLimitAsPercentage(100);
		            localContext.setProgressAsPercentage(100);
		         }
		         catch( ServiceException e )
		         {
			         // If the upload is about to be retried, a finishUpdate failure is ignored;
			         // otherwise it gets its own handleDisconnect retry. If finishUpdate fails for
			         // good while the first exception is being thrown, the newer one propagates,
			         // but setStageException still holds the first.
			         if( ! retry )
			         {
				         finalRetry = handleDisconnect(0, 0);
				         if( ! finalRetry )
				         {
					         setStageException(stageInfo, stageName, e);
					         throw e;
				         }
			         }
		         }
	         }
	         while( finalRetry );
	         if( retry )
	         {
				   // The message shows the reupload number, so the first reupload reports 1.
				   retryTotal++;
				   addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationReuploadData",
		    			new String[]{ Integer.toString( retryTotal ) }));
	         }
		   }
		}
		while( retry );
      
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
								   		new String[]{stageName}));
   }

   /**
    * Get messageText with its key.
    *
    * @param    key      key.
    * @return   the text which is associated with input key.
    */
   protected String getMessageText(String key)
   {
      return getMessageText(key, null);
   }
	
   /**
    * Get messageText with its key.
    *
    * @param    key      key.
    * @param    parameters parameter.
    * @return   the text which is associated with input key.
    */
   protected String getMessageText(String key, Object[] parameters)
   {
   	String adjustedKey = adjustMessageKey(key);
   	// Both the original and the adjusted key are passed to the translator.
   	return MessageTranslator.getText(getCurrentSkin(), key, adjustedKey, parameters);
   }

	/**
	 * Get region versions of all regions of the device.
	 *
	 * @return   a map of (regionId, versionNumber) values.
	 */
	protected Map getRegionVersions()
	   throws ServiceException
	{
      ISystemService systemService = getSystemService();
      Map regionMap = new TreeMap();
      byte[] regionIds = null;
      try
      {
	      // Apart from an unplugged device at getSystemService, failures here are only logged.
	      // With no ids the result is an empty map.
	      regionIds = systemService.getRegionIds((byte)1);
      }
      catch(Exception e)
      {
	      g_logger.error("Failed to get region ids: ", e);
      }
      
      if( (null != regionIds) && (regionIds.length > 0) )
      {
	      for( int i = 0; i < regionIds.length; i++ )
	      {
		      byte regionId = regionIds[i];
		      String regionVersion = DEFAULT_REGION_VERSION;
		      try
		      {
		         regionVersion = systemService.getRegionVersion(regionId);
		      }
		      catch(Exception e)
		      {
			      g_logger.error("Failed to get version for region " + regionId, e);
		      }
		      finally
		      {
		         // This runs in finally, so a region whose version read failed still gets an entry
		         // of "0.0". The signed byte is widened, so id 0x80 is stored as -128 and sorts
		         // first. A repeated id keeps the last version read.
		         regionMap.put(new Integer(regionId) , regionVersion);      
		      }
	      }
      }

	   return regionMap;
	}
   
   /**
    * This method adjust the message key according to the current device properties.
    * Ex:
    * For a regular device and a key LoginDialog, this will return LoginDialog
    * For an extender device and the same key, this will return LoginDialogExtender.
    * 
    * @param name The message key that is in its original format.
    * @return Returns the same key if adjustment is not possible.
    */
   private String adjustMessageKey(String name)
   {
   	// With no unit, the key is returned unchanged.
   	if( (null != m_unit) && (m_unit.isWirelessExtender()) )
   	{
   		return name + "Extender";
   	}
   	return name;
   }

}
