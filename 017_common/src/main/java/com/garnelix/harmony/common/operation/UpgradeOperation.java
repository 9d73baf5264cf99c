/*
 * Runs a firmware upgrade on a unit. It validates the firmware and looks up the device services.
 * It then checks that the client software version is one the firmware is meant for, downloads each
 * firmware record over HTTP with MD5 checks and retries, and writes each record to the device as a
 * region, a single-address write or a remote reset. executeInternal calls the stages in a fixed
 * order, and they share one StageTransitionalInfo that carries the TCP-channel policy, reboot
 * flag, downloader and recorded error. Progress flows through nested progress contexts whose
 * limits are raised before each stage. Whatever the outcome, the finally block closes the TCP
 * channel unless the device rebooted, reports errors, may post a completion status to a website
 * and cleans temporary downloads.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.FirmwareDownloadInfo;
import com.garnelix.harmony.common.data.FirmwareRecord;
import com.garnelix.harmony.common.data.FirmwareType;
import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.IProgressListener;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.web.transfer.HttpDownloader;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.Md5Checksum;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class UpgradeOperation extends AbstractUpdateOperation
{
	private Logger g_logger = Logger.getLogger(UpgradeOperation.class);
	/**
	 * Firmware package given at construction; its records are read for download, updated with the
	 * downloaded files and then written to the device.
	 */
	private IFirmware m_Firmware;
	/**
	 * The three service fields are assigned only by updateService once both required services are
	 * found; until then they stay null.
	 */
	private IUpdateService m_UpgradeService;
	private IDiagnosticService m_DiagnosticService;
	private IUploadUpdateXMLService m_UploadUpdateXMLService;
	
	@SuppressWarnings("unchecked")
	public UpgradeOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, 
							String i_UserAgent, Skin i_Skin, IFirmware i_Firmware)
	{
		super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin); 
		m_Firmware = i_Firmware;
	}

	public OperationType getOperationType()
	{
		return OperationType.UPGRADE;
	}

	
	/**
	 * Delegates removal to the firmware object; nothing in this class calls it during the upgrade.
	 */
	public void deleteFile()
	{
		m_Firmware.delete();
    }
	
	/**
	 * Matches the client software version against the firmware's intended-version element using
	 * stageInfo.versionHelper, which executeInternal prepares by calling stageGetVersion first; on
	 * mismatch the stage error is recorded and the exception stops the upgrade.
	 */
	@SuppressWarnings("unchecked")
	private void stageCheckFileVersion(StageTransitionalInfo stageInfo) throws ServiceException
	{
		final String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageCheckVersionInformation"); 
		addInformation(stageName);
		boolean modelOK = false;

		Element intendedVersion = m_Firmware.getIntendedVersion();
		modelOK = stageInfo.versionHelper.matchVersion(getClientSoftwareVersion(), intendedVersion); 
		
		if ( !modelOK)
		{
			// The message key is the fixed prefix plus the operation type name, so each operation
			// type can have its own wording.
			ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "MessageNoIntended" + getOperationType().getName()));
			setStageException(stageInfo, stageName, e); 
			throw e;
		}
		else
		{
			addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName }));
		}
	}
	
	/**
	 * Asks the update service whether the TCP channel must be opened and closed around each region
	 * write, storing the answer for stageWriteRegionFile and executeInternal; a ServiceException
	 * is retried for as long as handleDisconnect returns true.
	 */
	private void stageIsRequiredToCloseTcpChannelForEachUpdate(StageTransitionalInfo stageInfo) throws ServiceException
	{
		final String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageCheckTCPRequirements");
		addInformation(stageName);
		boolean retry = false;
		do
		{
			try
			{
				// Cleared at the start of each pass so that a successful call ends the loop even
				// after an earlier retry.
				retry = false;
				stageInfo.isRequiredToCloseTcpChannelForEachUpdate = getUpdateService().isRequiredToCloseTcpChannelForEachUpdate();
			} 
			catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				else
				{
					addInformation(MessageTranslator.getText(getCurrentSkin(),
							"InformationStageRetry", new String[] { stageName }));
				}
			}
		}
		while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(),
				"InformationStageSuccessful", new String[] { stageName }));
	}

	/**
	 * Downloads every record that needs it, checks each file's MD5 and hands the file to the
	 * firmware object; a file that still fails after the allowed attempts aborts the stage with a
	 * ServiceException.
	 */
	private void stageDownloadFirmwareFiles(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException
	{
		final String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageDownloadFirmwareFiles");
		addInformation(stageName);
		stageInfo.downloader = new HttpDownloader(getCurrentSkin().getSkinName() );	
		// Total attempts allowed per file: the catch rethrows once retry reaches maxDownloadRetry
		// - 1, so with 3 the attempts use retry 0, 1 and 2 and the third failure is final.
		int maxDownloadRetry = stageInfo.downloader.getMaximumDownloadRetry();
		int numberOfHexFile = m_Firmware.getNumOfFirmwareRecords();
		int numDownloaded = 0;
		IProgressContext totalDownloadProgress = pc.pushContext();
		for (Iterator<FirmwareRecord> it = m_Firmware.getFirmwareRecords(); it.hasNext();)
		{
			FirmwareRecord record = (FirmwareRecord)it.next();
			// Each record gets an equal share of this stage's span: with 4 records the limit rises
			// to 0.25, 0.5, 0.75 and 1.0; with no records the loop never runs, so the division is
			// never reached.
			totalDownloadProgress.setLimitAsFraction(((double)(numDownloaded + 1))/numberOfHexFile);
			
			IProgressContext downloadProgress	= totalDownloadProgress.pushContext();
			// Records that need no download skip straight to marking their share complete.
			if ( record.isDownloadRequired() )
			{
				FirmwareDownloadInfo downloadInfo = record.getDownloadInfo();
				int retry=0;
				boolean downloadSuccess = false;
				do
				{
					try
					{	                
	                	 String infoString = MessageTranslator.getText(getCurrentSkin(),
			                        "InformationDownloadFirmware", new String[] {record.getName(), Long.toString(downloadInfo.getSize())});
	                	 addInformation(infoString);
	                	 URL url = new URL(downloadInfo.getURL());
	                	 // The current retry count is passed along with the expected name,
	                	 // checksum and size.
	                	 File downloadedFile = stageInfo.downloader.downloadTempFile(downloadProgress,
	                			retry, url, downloadInfo.getName(),downloadInfo.getChecksum(), 
	                			(int) downloadInfo.getSize(),getCurrentSkin() );
	                	 // Both a missing file and a checksum mismatch are thrown as plain
	                	 // exceptions so they go through the same retry path as network errors.
	                	 if( downloadedFile == null)
	                	 {
	                		 infoString = MessageTranslator.getText(getCurrentSkin(),
		                                "ErrorNotDownloaded");
	                		 throw new Exception(infoString);
	                	 }
	                	 if(!Md5Checksum.isChecksumCorrect(downloadedFile, downloadInfo.getChecksum() ) )
	                	 {
	 	                	infoString = MessageTranslator.getText(getCurrentSkin(),
			                                "ErrorFileCorrupt");
	 	                	throw new Exception(infoString);
	                	 }
	                	 infoString = MessageTranslator.getText(getCurrentSkin(),
		                                "InformationDownloadSuccess");
	                	 m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, infoString));
	                	 // The record takes the downloaded file before success is set, so a
	                	 // failure here still counts as a failed attempt.
	                	 m_Firmware.updateRecordData(record, downloadedFile);
	                	 downloadSuccess = true;
	 				}
					catch (Exception e) 
					{
						String infoString = MessageTranslator.getText(getCurrentSkin(),
								"ErrorDownload", new String[] { e.getMessage() });
						if ( retry >= maxDownloadRetry - 1)
						{
							ServiceException ex = new ServiceException(infoString);
							setStageException(stageInfo, stageName, ex);
							throw ex;
						}
						else
						{
							retry++;
							infoString = MessageTranslator.getText(getCurrentSkin(),
									"ErrorRetryDownload",
									new String[] { downloadInfo.getName(), Integer.toString(retry) });
							g_logger.info(infoString);
							m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, infoString));
						}
					} 
				} while(!downloadSuccess && retry < maxDownloadRetry);
			}
			
			// Completes the record's share whether or not it was downloaded, keeping the overall
			// progress steady.
			downloadProgress.setProgressAsPercentage(100);
			numDownloaded++;
		}
		
		totalDownloadProgress.setProgressAsPercentage(100);
		addInformation(MessageTranslator.getText(getCurrentSkin(),
				"InformationStageSuccessful", new String[] { stageName }));
	}
	
	/**
	 * Writes one region's bytes: opens the TCP channel first when the per-update policy is set,
	 * writes the region, then in finally closes the channel under that policy and resets the
	 * remote only if the write succeeded and the record asks for a reset.
	 */
	@SuppressWarnings("unchecked")
	private void stageWriteRegionFile(IProgressContext pc, StageTransitionalInfo stageInfo,FirmwareRecord record,
			FirmwareType firmwareType, byte[]	regionData, int regionId) throws ServiceException 
	{
		final String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageStartRegion", new String[] { record.getName() });
		addInformation(stageName);
		IProgressContext localContext = pc.pushContext();
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFileSize", new String[] { Integer.toString(regionData.length) }));
		
		boolean updateSuccessful = true;
		
		try 
		{
			// Sub-step limits within this region's span: channel open up to 15%, region write up
			// to 70%, channel close up to 80%, reset up to 100%.
			localContext.setLimitAsPercentage(15.0);
			if (stageInfo.isRequiredToCloseTcpChannelForEachUpdate)
			{
		    	stageInitiateTCPChannel(stageInfo);
			}
	    	
			localContext.setLimitAsPercentage(70.0);
	    	stageUpdateRegion(localContext, stageInfo, 0, 
	  			  regionId, regionData);
		}
		catch (ServiceException e)
		{
			// Read by the finally block so the reset is skipped after a failed write while the
			// exception still reaches the caller.
			updateSuccessful = false;
			throw e;        
		}
		finally
		{
	    	localContext.setLimitAsPercentage(80.0);
	    	if (stageInfo.isRequiredToCloseTcpChannelForEachUpdate)
	    	{
	    		stageCloseTCPChannel(stageInfo, regionData.length);
	    	}
			localContext.setLimitAsPercentage(100.0);
	    	if (record.isResetRequired() && (updateSuccessful) )
	    	{
	    		 stageResetRemote(stageInfo, regionData.length);
	    	}
		
			localContext.setProgressAsPercentage(100.0);
		}
	}
	
	/**
	 * Handles records with no region id: single-value writes to EEPROM, flash or program memory at
	 * the record's address, or a block write of the record data through the diagnostic service for
	 * CONFIG_ADDRESS; any other type only logs a no-data message.
	 */
	@SuppressWarnings("unchecked")
	private void stageHandleSpecialRegions(IProgressContext pc, StageTransitionalInfo stageInfo,FirmwareRecord record,
			FirmwareType firmwareType, byte[] firmware) throws ServiceException
	{
		final String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationStageStartRegion", new String[] { record.getName() });
		addInformation(stageName);
		// A ServiceException, including one from the unplugged check in the service getters, is
		// retried while handleDisconnect returns true; otherwise the stage error is recorded and
		// rethrown.
		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				int address = record.getAddress();

				// A new child context is pushed on every pass, including retries.
				IProgressContext updateProgress = pc.pushContext();
				updateProgress.setLimitAsPercentage(0.0);
				updateProgress.setLimitAsPercentage(100.0);
				int value = record.getValue();
				if(FirmwareType.SINGLE_EEPROM.equals(firmwareType))
					getUpdateService().writeSingleMemory(updateProgress, address, value, MemoryType.EEPROM_MEMORY);
					else if( FirmwareType.SINGLE_FLASH.equals( firmwareType) )	  
						getUpdateService().writeSingleMemory(updateProgress, address, value, MemoryType.FLASH_MEMORY);
					else if ( FirmwareType.SINGLE_PROGRAM.equals( firmwareType ) )
						getUpdateService().writeSingleMemory(updateProgress, address, value, MemoryType.PROGRAM_MEMORY); 
					else if ( FirmwareType.CONFIG_ADDRESS.equals( firmwareType ) )
						getDiagnosticService().writeMemory(updateProgress, address, firmware.length, firmware);
					else addInformation(MessageTranslator.getText(getCurrentSkin(), "ErrorFirmwareNoData", new String[] { record.getName() }));

				updateProgress.setProgressAsPercentage(100.0);
			} 
			catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				else
				{
					addInformation(MessageTranslator.getText(getCurrentSkin(),
							"InformationStageRetry", new String[] { stageName }));
				}
			}
		}
		while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(),
				"InformationStageSuccessful", new String[] { stageName }));
	}

	/**
	 * Walks the firmware records in order and gives each an equal share of the span, then chooses
	 * by type: RESET resets the remote, a negative region id goes to stageHandleSpecialRegions,
	 * missing data is only logged, and anything else is written as a region.
	 */
	private void stageWriteFirmwareFiles(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException 
	{
		IProgressContext overallContext = pc.pushContext();
		int numberOfHexFile = m_Firmware.getNumOfFirmwareRecords();
		int pass = 0;

		for ( Iterator it = m_Firmware.getFirmwareRecords(); it.hasNext(); )
		{
			// Cleared before each record, so the flag executeInternal checks after this stage is
			// the one left by the last record's handling.
			stageInfo.rebooted = false;
			FirmwareRecord record = (FirmwareRecord) it.next();

			overallContext.setLimitAsFraction(((double) (pass + 1)) / numberOfHexFile);
			IProgressContext currentProgressContext = overallContext.pushContext();

	    	FirmwareType firmwareType = record.getFirmwareType();
	    	
	    	//set defaults
	    	int firmwareRegionId = -1;
	    	byte[] firmware = null;
	
			currentProgressContext.setLimitAsPercentage(10.0);
			if ( FirmwareType.RESET.equals( firmwareType ) )
			{
				currentProgressContext.setLimitAsPercentage(100.0);
				stageResetRemote(stageInfo, 0);
				currentProgressContext.setProgressAsPercentage(100.0);
			}
			else
			{
				firmwareRegionId = record.getFirmwareType().getRegionId();
				firmware = record.getData();
				
				// A negative region id marks a special record, for example a single-address write,
				// which carries a value instead of a region.
				if( firmwareRegionId < 0 )
				{
					currentProgressContext.setLimitAsPercentage(100.0);
					stageHandleSpecialRegions(pc, stageInfo, record, firmwareType, firmware);
					currentProgressContext.setProgressAsPercentage(100.0);
				}
				else if (firmware == null)
				{
					currentProgressContext.setLimitAsPercentage(100.0);
					addInformation(MessageTranslator.getText(getCurrentSkin(), "ErrorFirmwareNoData", new String[] { record.getName() }));
					currentProgressContext.setProgressAsPercentage(100.0);
				}
				else
				{
					currentProgressContext.setLimitAsPercentage(100.0);
					stageWriteRegionFile(currentProgressContext, stageInfo, record, firmwareType, firmware, firmwareRegionId);
					currentProgressContext.setProgressAsPercentage(100.0);
				}
			}
			pass++;
		}
	}
	
	/**
	 * Drives the whole upgrade; stage failures are recorded in stageInfo instead of being thrown,
	 * so the finally block always runs its cleanup and reporting and the listener is told the
	 * operation is idle.
	 */
	@SuppressWarnings("unchecked")
	protected void executeInternal()
	{
		// Root progress is forwarded to the listener divided by 100, so a context reading 45
		// reaches the listener as 0.45.
		IProgressContext rootProgress =  new ProgressContext();
		rootProgress.addProgressListener
		( 
			new IProgressListener() 
			{
				public void progressChanged(double progress) 
				{
					m_listener.operationOnProgress(new OperationEvent(UpgradeOperation.this, m_unit, UpgradeOperation.this, progress/100.0));
				}
			} 
		);

		IProgressContext progressContext = rootProgress.pushContext();

		// An invalid firmware file ends the operation at once with an error and an idle event,
		// without a started event or any stage.
		boolean fileOK = m_Firmware.isValid();
		if ( !fileOK )
		{
			addError(MessageTranslator.getText(getCurrentSkin(), "ErrorBadEZHex"));
			m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
		}
		else
		{
			StageTransitionalInfo stageInfo = new StageTransitionalInfo();
			
			try
			{
				m_listener.operationStarted(new OperationEvent(UpgradeOperation.this, m_unit, UpgradeOperation.this));

				//limit: 2.0%
				progressContext.setLimitAsPercentage(2.0);
				// Must succeed before any stage, because the service getters return the fields
				// that only updateService assigns.
				if (updateService(m_unit, m_listener)) 
				{
					//limit: 5.0%
					progressContext.setLimitAsPercentage(5.0);
					stageGetVersion(stageInfo);

					//limit: 7.0%
					progressContext.setLimitAsPercentage(7.0);
					stageCheckFileVersion(stageInfo);
				  
					//limit: 8.0%
					progressContext.setLimitAsPercentage(8.0);
					stageIsRequiredToCloseTcpChannelForEachUpdate(stageInfo);
				  
					//limit: 10.0%
					progressContext.setLimitAsPercentage(10.0);
					// Without the per-update policy the channel is opened once here and kept for
					// all region writes, to be closed in the finally block.
					if (!stageInfo.isRequiredToCloseTcpChannelForEachUpdate)
			    	{
						stageInitiateTCPChannel(stageInfo);
			    	}
				  
					//limit: 30.0%
					progressContext.setLimitAsPercentage(30.0);
					stageDownloadFirmwareFiles(progressContext, stageInfo);
					
					//limit: 90.0%
					progressContext.setLimitAsPercentage(90.0);
					stageWriteFirmwareFiles(progressContext, stageInfo);
				}
				else
				{
					throw new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices"));
				}
			}
			catch (ServiceException e)
			{
				// No stage name is passed here; stages that failed have already recorded their own
				// stage name before rethrowing.
				setStageException(stageInfo, null, e);
			}
			catch (Exception e)
			{
				// Any other exception is wrapped so stageInfo always holds a ServiceException.
				setStageException(stageInfo, null, new ServiceException(e));		
			}
			finally
			{ 
		    	//if error happened or not, close TCP
				//limit: 95.0%
				progressContext.setLimitAsPercentage(95.0);
				try
				{
					// The channel is not closed after a reboot.
					if (!stageInfo.rebooted)
					{
						stageCloseTCPChannel(stageInfo, stageInfo.totalSize);				
					}
				}
				catch (ServiceException e) 
				{
					setStageException(stageInfo, MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel"), e);
				}
				
				//limit: 100%
				progressContext.setLimitAsPercentage(100.0);
				if ( stageInfo.hasError )
				{
					addError(MessageTranslator.getText(getCurrentSkin(), "ErrorOperationError", new String[] { stageInfo.errorStage, stageInfo.exceptionOccured.getMessage() }));
				}

				// Stays empty when nothing failed, so the status upload carries an empty error
				// message.
				String errorMessage="";
				
				if (stageInfo.exceptionOccured != null)
				{
					errorMessage=stageInfo.exceptionOccured.getMessage();
				}
				//only upload if not bakground OP
				if (!isBackgoundOperation())
				{
					IUploadUpdateXMLService uploadUpdateXMLService = getUploadUpdateXMLService();
					if (uploadUpdateXMLService != null)
					{
						Element postoptions = m_Firmware.getCompletePostOptions();
						String filename= "EasyZapper/New/ProcUpdate/Receive_Complete.asp";
						// The status map is built from the verified flag and the error message.
						Map params = uploadUpdateXMLService.getStatusTransferMap(stageInfo.verified, errorMessage, true);
						try 
						{
							uploadUpdateXMLService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), params, filename, postoptions, "COMPLETEPOSTOPTIONS");
						}
						catch (ServiceException e)
						{
							//upload failures are ignored
						}
					}
				}	
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));
				progressContext.setProgressAsPercentage(100.0);
				m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
				// Temporary downloads are removed only if the download stage got far enough to
				// create the downloader.
				if(stageInfo.downloader != null ) stageInfo.downloader.cleanTempFolder();
			}
		}

	}
	
	/**
	 * Looks up the update, diagnostic and optional upload services on the unit. Missing either
	 * required service logs it, sends the listener an error and an idle event, and returns false
	 * without touching the fields; on success the upload service, if present, gets the XML
	 * information and all three fields are stored.
	 */
	@SuppressWarnings("unchecked")
	protected boolean updateService(Unit unit, IOperationListener listener)
	{
		if (listener != null)
			listener.operationOnSetInstruction(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
			"InstructionCommunicating")));

		IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
	
		if (upgradeProxy == null)
		{
		    g_logger.info("Could not get upgrade service from unit!!");
		    if (listener != null)
		    {
		    	listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
		    			"ErrorDeviceNotImplementUpgradeService")));
		    	listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
		    			"InformationFinishedUpgrade")));
		    }
		    return false;
		}
		
		IDiagnosticService diagnosticService = (IDiagnosticService) unit.getService(IDiagnosticService.class);
		if (diagnosticService == null)
        {
            g_logger.info("Device has not implemented the diagnostics service - operation aborted");
            if (listener != null)
            {
                listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
                        "ErrorDeviceNotImplementDiagnosticsService")));
                listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
                        "InformationFinishedUpgrade")));
            }
			return false;
        }
		
		IUploadUpdateXMLService uploadUpdateXMLService =  (IUploadUpdateXMLService)
			  unit.getService(IUploadUpdateXMLService.class);
		// the upload service is optional
		if (uploadUpdateXMLService != null)
			uploadUpdateXMLService.setXMLInformation(getXMLInformation());
		m_DiagnosticService = diagnosticService;    
		m_UpgradeService = upgradeProxy;
		m_UploadUpdateXMLService = uploadUpdateXMLService;

		return true;
	}
	
	/**
	 * Each access first runs the unplugged check, so a stage call on a removed device fails with a
	 * ServiceException that the stage's retry handling can catch.
	 */
	protected IUpdateService getUpdateService()throws ServiceException
	{
		checkIfDeviceUnplugged();
		return m_UpgradeService;
	}
	
	protected IDiagnosticService getDiagnosticService()throws ServiceException
	{
	    checkIfDeviceUnplugged();
	    return m_DiagnosticService;
	}
	
	/**
	 * Unlike the other getters it runs no unplugged check, and it returns null when the unit has
	 * no upload service.
	 */
	private IUploadUpdateXMLService getUploadUpdateXMLService()
	{
		return m_UploadUpdateXMLService;
	}
}
