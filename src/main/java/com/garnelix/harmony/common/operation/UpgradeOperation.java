/*
 * Runs a firmware upgrade on a connected unit as a fixed sequence of stages: look up the device
 * services, read versions, confirm the firmware is intended for the client version, ask whether
 * the TCP channel must be reopened per region, download any missing firmware files, then write
 * each firmware record to the device. One StageTransitionalInfo object is passed through every
 * stage and carries their shared state: the downloader, the per-update TCP flag, the rebooted
 * flag, the total size and the error stage and exception read when the operation reports its
 * result. Progress runs through nested progress contexts whose limit is raised before each stage,
 * and a root listener forwards each value to the operation listener. The finally block of
 * executeInternal always closes the channel, reports errors, posts completion status for
 * foreground operations, signals idle and removes downloaded temporary files.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.FirmwareDownloadInfo;
import com.garnelix.harmony.common.data.FirmwareRecord;
import com.garnelix.harmony.common.data.FirmwareRecordHolder;
import com.garnelix.harmony.common.data.FirmwareType;
import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.data.IFirmwareUpgrade;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.IProgressListener;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.system.ISystemService;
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

/**
 * Upgrade operation bound to one firmware object given at construction; the device services it
 * uses are fields of the superclass, filled by updateService.
 */
public class UpgradeOperation extends AbstractUpdateOperation {
	private Logger g_logger = Logger.getLogger(UpgradeOperation.class);
	/**
	 * Firmware being installed; its record holders drive the download stage and its firmware
	 * records drive the write stage.
	 */
	private IFirmware m_Firmware;
	
	public UpgradeOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin, IFirmware i_Firmware) {
		super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
		m_Firmware = i_Firmware;
		// Copied from the firmware once at construction, so the recapture choice stays fixed for
		// the life of this operation.
		m_ShouldRecapture = m_Firmware.shouldRecapture();
		g_logger = Logger.getLogger(UpgradeOperation.class);
	}
	
	public OperationType getOperationType() {
		return OperationType.UPGRADE;
	}
	
	/**
	 * Deletes through the firmware object itself; nothing in this class calls it.
	 */
	public void deleteFile() {
		m_Firmware.delete();
	}
	
	/**
	 * Compares the client software version with the firmware's intended-version element using the
	 * version helper held in stageInfo, which executeInternal prepares by calling stageGetVersion
	 * first. On a mismatch the exception is stored in stageInfo and thrown, which stops every
	 * later stage; the message key is "MessageNoIntended" followed by the operation type name.
	 */
	private void  stageCheckFileVersion( StageTransitionalInfo stageInfo ) throws ServiceException
	{
		String stageName = MessageTranslator.getText( getCurrentSkin() , "InformationStageCheckVersionInformation" );
	  	
		//output Information 
		addInformation( stageName );
	  	
		Element intendedVersion = m_Firmware.getIntendedVersion();
	  	
		boolean modelOk = stageInfo.versionHelper.matchVersion( this.getClientSoftwareVersion() , intendedVersion );
		if( modelOk == false ) {
	  		
			//not intended for this operation
			ServiceException e = new ServiceException( MessageTranslator.getText( this.getCurrentSkin() ,
																				  "MessageNoIntended" + this.getOperationType().getName() ) );

			//set the exception
			setStageException( stageInfo , stageName , e );

			throw e;
		}

		 		
		//just information the stage is successfully
		addInformation( MessageTranslator.getText( getCurrentSkin() , "InformationStageSuccessful" , 
												   new String[] {stageName} ) );
	}
	
	/**
	 * Asks the update service whether the TCP channel must be opened and closed around each region
	 * write and stores the answer in stageInfo. On a ServiceException it logs the stack trace and
	 * lets handleDisconnect decide whether to try again; the loop has no count of its own, so it
	 * repeats until the call succeeds or handleDisconnect returns false, when the exception is
	 * stored and rethrown.
	 */
	private void stageIsRequiredToCloseTcpChannelForEachUpdate( StageTransitionalInfo stageInfo ) throws ServiceException
	{
		this.g_logger.debug("stageIsRequiredToCloseTcpChannelForEachUpdate starts");
		
		String stageName = MessageTranslator.getText( getCurrentSkin() ,
													  "InformationStageCheckTCPRequirements" );
		 		
		//output information
		addInformation( stageName );
		
		boolean retry = false;

		do
		{
			try
			{
				//reset to false
				retry = false;

				stageInfo.isRequiredToCloseTcpChannelForEachUpdate = this.getUpdateService().isRequiredToCloseTcpChannelForEachUpdate();
			} catch ( ServiceException e ) {
				//print stacks occur
				java.io.ByteArrayOutputStream outstream  = new java.io.ByteArrayOutputStream();
				// The stack trace is printed into an in-memory buffer so it goes into the same log
				// entry as the message.
				java.io.PrintStream printStream = new java.io.PrintStream( outstream );

				e.printStackTrace( printStream );

				this.g_logger.error( "ServiceException: " + e.getMessage() + "\n" + outstream.toString() );

				// A true result sends the loop round again; false ends the stage with the stored
				// exception.
				retry = handleDisconnect( 0 , 0 );
				if( retry == false )
				{
					//log debug
					this.g_logger.debug( "handleDisconnect function returns not to retry, re-throw the exception" );

					//store the exception and throw it again
					setStageException( stageInfo , stageName , e );

					throw e;
				}
				else
				{
					//output the information, retry
					addInformation( MessageTranslator.getText( getCurrentSkin() , 
															   "InformationStageRetry" , 
																new String[] {stageName} ) );
				}
			}
		} while( retry == true );
 			

		//just information the stage is successfull
		addInformation( MessageTranslator.getText( getCurrentSkin() , 
												   "InformationStageSuccessful" , 
													new String[]{ stageName } ) );
	}
	
	/**
	 * Downloads only happen for smart-type firmware; for any other type the stage just completes
	 * its progress context. Each record holder gets an equal share of the stage's progress,
	 * holders that need no download are skipped, and a download is retried up to the downloader's
	 * maximum before the stage fails.
	 */
	private void stageDownloadFirmwareFiles( IProgressContext parentContext , StageTransitionalInfo stageInfo ) throws ServiceException
	{
		String stageName = MessageTranslator.getText( getCurrentSkin() , "InformationStageDownloadFirmwareFiles" );

		//output information
		addInformation( stageName );
		
		// Kept in stageInfo so the finally block of executeInternal can clean the downloader's
		// temporary folder, even if no file was downloaded.
		stageInfo.downloader = new HttpDownloader( getCurrentSkin().getSkinName() );

		// Bounds the attempts per file; the catch below throws once retry reaches this value minus
		// one.
		int maxDownloadRetry = stageInfo.downloader.getMaximumDownloadRetry();
  		
		//make sure to download the file before upload Firmware
		IProgressContext totalDownloadProgress = parentContext.pushContext();

		if( m_Firmware.isSmartType() )
		{
			IFirmwareUpgrade firmwareUpgrade = (IFirmwareUpgrade) m_Firmware;
  			
			int numberOfHexFile = firmwareUpgrade.getFirmwareRecordHolders().size();
  			
			int numDownloaded =0;
  			
			for( Iterator it = firmwareUpgrade.getFirmwareRecordHolders().iterator();it.hasNext(); )
			{
				FirmwareRecordHolder record = (FirmwareRecordHolder)it.next();
  				 				
				// The limit grows by one share per holder, e.g. with 3 holders it is set to 1/3,
				// 2/3 and then 1 as each one starts.
				totalDownloadProgress.setLimitAsFraction( (double)(numDownloaded+1 ) / numberOfHexFile );

				IProgressContext downloadProgress = totalDownloadProgress.pushContext();

				if( record.isNeedDownload() )
				{
					FirmwareDownloadInfo downloadInfo = record.getDownloadInfo();

					// Counts failed attempts for this file and is also passed to downloadTempFile.
					int retry = 0;

					boolean downloadSuccess = false;

					// With a maximum of 3, attempts run with retry 0, 1 and 2, and a failure at
					// retry 2 meets retry >= 2 and throws; with a maximum of 1 or less the first
					// failure throws, and the do-while still makes one attempt.
					do
					{
						try
						{
							//OUTPUT
							String infomationName = MessageTranslator.getText( getCurrentSkin() , "InformationDownloadFirmware" , 
																			   new String[] {record.getName() , Long.toString( downloadInfo.getSize() )} );
  				
							addInformation( infomationName );
  							
		  					// A malformed URL raises an exception that the generic catch below
		  					// handles like any failed download, so it is retried too.
		  					URL url = new URL( downloadInfo.getURL() );
		  					
		  					File downloadedFile = stageInfo.downloader.downloadTempFile( downloadProgress , retry , url , downloadInfo.getName() , 
				  																		 downloadInfo.getChecksum() , (int)downloadInfo.getSize() , getCurrentSkin() );
				  			
		  					// A null result is turned into an exception so it follows the same
		  					// retry path as a network failure.
		  					if( downloadedFile == null )
		  					{
		  						infomationName = MessageTranslator.getText( getCurrentSkin() , "ErrorNotDownloaded" );
		  						
		  						throw new Exception( infomationName );
		  					}

							//check whether it is corrupt EZHex File or not
							boolean verifySuccess = Md5Checksum.isChecksumCorrect( downloadedFile , downloadInfo.getChecksum() );

							// A checksum mismatch throws, so a corrupt file is downloaded again
							// instead of being used.
							if( verifySuccess == false )
							{
								infomationName = MessageTranslator.getText( getCurrentSkin() , "ErrorFileCorrupt" );
							
								throw new Exception( infomationName );
							}

				  			
				  			//DISPLAY
				  			infomationName = MessageTranslator.getText( getCurrentSkin() , "InformationDownloadSuccess" );
  				
				  			this.m_listener.operationOnLogInformation( new OperationEvent( this , m_unit , this , infomationName ) );
				  			
				  			// The file is attached to the holder only after it has passed the
				  			// checksum.
				  			record.setFile( downloadedFile );
  				
							downloadSuccess = true;
						} catch ( Exception e ) {
							String infomationName = MessageTranslator.getText( getCurrentSkin() , 
																			   "ErrorDownload" , new String[] {e.getMessage()} );

							//check whether need to throw exception or not
							if( retry >= maxDownloadRetry - 1 )
							{
								//throw exception
								ServiceException sce = new ServiceException( infomationName );

								//set stage exception
								setStageException( stageInfo , stageName , sce );

								throw sce;
							}
							else
							{
								// Incremented before the message is built, so after the first
								// failure the message shows 1.
								retry ++;

								infomationName = MessageTranslator.getText( getCurrentSkin() , "ErrorRetryDownload" ,
																			new String[] {downloadInfo.getName() , Integer.toString( retry ) } );
							
								//log information
								this.g_logger.info( infomationName );
							
								//send information to listener
								this.m_listener.operationOnLogInformation( new OperationEvent( this , m_unit , this , infomationName ) );
							}
		            	}
					//should not retry if the file correctly downloaded 
		            } while( downloadSuccess == false && retry < maxDownloadRetry );
		            
				}
					
				// Completed whether the holder was downloaded or skipped, so progress advances
				// once for every holder.
				downloadProgress.setProgressAsPercentage( 100 );
	            
				numDownloaded++;
		   }
		}
		// Also reached for non-smart firmware, where nothing was downloaded.
		totalDownloadProgress.setProgressAsPercentage( 100 );

		//just information the stage is successfully
		addInformation( MessageTranslator.getText( getCurrentSkin() , "InformationStageSuccessful" , 
												   new String[] {stageName} ) );
	}
	
	/**
	 * Writes one region's bytes. Progress is split at 15% for opening the channel, 70% for the
	 * write, 80% for closing and 100% for the reset. When the channel is opened per region it is
	 * opened first and closed in finally even if the write fails, and the update is finalized only
	 * when writing the last region record with no error recorded.
	 */
	private void stageWriteRegionFile( IProgressContext parentContext , StageTransitionalInfo stageInfo ,
			FirmwareRecord record , FirmwareType firmwareType , byte[] regionData , int regionId , boolean isLastRegion ) throws ServiceException
	{
		String stageName = MessageTranslator.getText( getCurrentSkin() , "InformationStageStartRegion" , 
													  new String[] {record.getName()} );

		//output Information
		addInformation( stageName );
		
		IProgressContext localContext = parentContext.pushContext();

		addInformation( MessageTranslator.getText( getCurrentSkin() , "InformationFileSize" ,
												   new String[]{Integer.toString( regionData.length )} ) );
		
		// Only the catch clears this, so the finally block can tell whether the write threw before
		// deciding to reset.
		boolean updateSuccessful = true;
		
		try{
			
			localContext.setLimitAsPercentage( 15 );
			
			if( stageInfo.isRequiredToCloseTcpChannelForEachUpdate )
			{
				stageInitiateTCPChannel( stageInfo );
			}

			//writing the firmware region
			localContext.setLimitAsPercentage( 70 );
			
			// Progress for the write is reported inside localContext, up to the 70% limit just
			// set.
			stageUpdateRegion( localContext , stageInfo , 0 , regionId , regionData );
			
			// isLastRegion comes from the scan in stageWriteFirmwareFiles, so
			// finalizeUpdateOperation runs at most once per operation.
			if( !stageInfo.hasError && isLastRegion )
			{
				//finalize update region
				m_UpdateService.finalizeUpdateOperation( m_unit );
			}
		}catch (ServiceException e ) {
			//get and remember the exception
			this.g_logger.error( "ServiceException" , e );
			
			//remember the firmware record has not successfully updated
			updateSuccessful = false;
			
			//throw it again
			throw e;
		} finally {
			// Runs on success and on failure; the region length is passed as the size when closing
			// the channel.
			localContext.setLimitAsPercentage( 80 );
			
			if( stageInfo.isRequiredToCloseTcpChannelForEachUpdate )
			{
				stageCloseTCPChannel( stageInfo , regionData.length , shouldRecapture() );
			}
			
			localContext.setLimitAsPercentage( 100 );				

			//need to reboot the remote
			if( record.isResetRequired() && updateSuccessful == true )
			{
				// Skipped when the write threw, because updateSuccessful is then false.
				stageResetRemote( stageInfo , regionData.length , shouldRecapture() );
			}
			
			localContext.setProgressAsPercentage( 100 );
		}
	}
	
	/**
	 * Handles records with a negative region id: the single-memory types write the record's one
	 * value at its address to EEPROM, flash or program memory, CONFIG_ADDRESS writes the whole
	 * byte array through the diagnostic service, and any other type only reports that the record
	 * has no data. A ServiceException goes through the same handleDisconnect retry loop as the TCP
	 * requirement stage.
	 */
	private void stageHandleSpecialRegions( IProgressContext parentContext , StageTransitionalInfo stageInfo ,
			FirmwareRecord record , FirmwareType firmwareType , byte []firmware) throws ServiceException
	{
		this.g_logger.debug("stageHandleSpecialRegions starts");
		
		String stageName = MessageTranslator.getText( getCurrentSkin(), 
													  "InformationStageStartRegion", 
														new String[] {record.getName()} );

		//output Information
		addInformation( stageName );
		  
		boolean retry = false;

		do 
		{
			try
			{
				retry = false;
  		
				int address = record.getAddress();
				// A fresh context is pushed on each attempt, from the context the caller passes
				// in.
				IProgressContext updateProgress = parentContext.pushContext();
				updateProgress.setLimitAsPercentage( 0 );
				updateProgress.setLimitAsPercentage( 100 );
						
				//read the value
				int value = record.getValue();
						
				if( FirmwareType.SINGLE_EEPROM.equals( firmwareType ) )
				{
					this.g_logger.debug( "Firmware type: SINGLE_EEPROM" );
			  						
					this.getUpdateService().writeSingleMemory( updateProgress , address , value , MemoryType.EEPROM_MEMORY );
				}
				else if( FirmwareType.SINGLE_FLASH.equals( firmwareType ) )
				{
					this.g_logger.debug( "Firmware type: SINGLE_EEPROM" );
			  						
					this.getUpdateService().writeSingleMemory( updateProgress , address , value , MemoryType.FLASH_MEMORY );
				}
				else if( FirmwareType.SINGLE_PROGRAM.equals( firmwareType ) )
				{
					this.g_logger.debug( "Firmware type: SINGLE_EEPROM" );
						
					this.getUpdateService().writeSingleMemory( updateProgress ,  address , value , MemoryType.PROGRAM_MEMORY );
				}
				else if( FirmwareType.CONFIG_ADDRESS.equals( firmwareType ) )
				{
					this.g_logger.debug( "Firmware type: SINGLE_EEPROM" );
  					
					// The firmware array must be non-null for this type, since its length is read
					// here.
					this.getDiagnosticService().writeMemory( updateProgress , address , firmware.length , firmware );
				}
				else
				{
					this.g_logger.debug( "Firmware type: No Firmware Type Data" );
  					
					addInformation( MessageTranslator.getText( getCurrentSkin(), "ErrorFirmwareNoData" , 
																new String[] {record.getName()} ) );
				}
  				
				updateProgress.setProgressAsPercentage( 100 );
			} catch( ServiceException e ) {
				//print stacks occur
				java.io.ByteArrayOutputStream outstream  = new java.io.ByteArrayOutputStream();
				java.io.PrintStream printStream = new java.io.PrintStream( outstream );
  	
				e.printStackTrace( printStream );
  	
				this.g_logger.error( "ServiceException: " + e.getMessage() + "\n" + outstream.toString() );
  	
				retry = handleDisconnect( 0 , 0 );
				if( retry == false )
				{
					//log debug
					this.g_logger.debug( "handleDisconnect function returns not to retry, re-throw the exception" );
  	
					//store the exception and throw it again
					setStageException( stageInfo , stageName , e );
  	
					throw e;
				}
				else
				{
					//output the information, retry
					addInformation( MessageTranslator.getText( getCurrentSkin(), 
																"InformationStageRetry", 
																new String[] {stageName} ) );			  					
				}
			}
		} while( retry == true );

		//just information the stage is successful
		addInformation( MessageTranslator.getText( getCurrentSkin() , "InformationStageSuccessful" , new String[] {stageName} ) );
	}
	
	/**
	 * Scans the records once to find the index of the last one written as a region (not RESET,
	 * region id of zero or more, data present), then walks them again, since only that record may
	 * finalize the update. For example, records [region A, region B, RESET] give lastRegionPass 1,
	 * so only B finalizes. getFirmwareRecords is called twice, so it must return a fresh iterator
	 * each time.
	 */
	private void stageWriteFirmwareFiles( IProgressContext parentContext , StageTransitionalInfo stageInfo ) throws ServiceException
	{
		this.g_logger.debug("stageWriteFirmwareFiles starts");
  		
		IProgressContext overallContext = parentContext.pushContext();
  	
		//Firmware
		int pass =0;
		
		int numberOfHexFile = this.m_Firmware.getNumOfFirmwareRecords();
		
		//find the last record that is written as a region
		int lastRegionPass = -1;
		int scanIndex = 0;
		for( Iterator scan = this.m_Firmware.getFirmwareRecords(); scan.hasNext(); scanIndex++ )
		{
			FirmwareRecord scanned = (FirmwareRecord)scan.next();
			FirmwareType scannedType = scanned.getFirmwareType();
			if( !FirmwareType.RESET.equals( scannedType ) && scannedType.getRegionId() >= 0 && scanned.getData() != null )
			{
				lastRegionPass = scanIndex;
			}
		}
		
		for( Iterator it =this.m_Firmware.getFirmwareRecords();it.hasNext();)
		{
			//clear rebooted information
			stageInfo.rebooted = false;
			
			// Each record is validated before use; the rebooted flag has just been cleared, so
			// only the record being processed can set it.
			FirmwareRecord record = (FirmwareRecord)it.next();
			
			//examine the record whether valid or not
			record.validate();

			//push Context
			overallContext.setLimitAsFraction( (double)( pass +1 ) / numberOfHexFile );
			
			// The limit set just above is (pass + 1) / numberOfHexFile, e.g. with 4 records it is
			// 0.25, 0.5, 0.75 and 1.
			IProgressContext currentProgressContext = overallContext.pushContext();
			
			FirmwareType firmwareType = record.getFirmwareType();
			
			int firmwareRegionId = -1;
  	
			byte[] firmware = null;
  	
			currentProgressContext.setLimitAsPercentage( 10 );
  	
			this.g_logger.debug( "firmware type: " + firmwareType.toString() + ", region_id: " + firmwareType.getRegionId() );
  	
			//handle reset
			if( FirmwareType.RESET.equals( firmwareType ) )
			{
				this.g_logger.debug( "reset the remote" );
  	
				currentProgressContext.setLimitAsPercentage( 100 );
  	
				// A RESET record resets with size 0 and recapture true, whatever the operation's
				// own recapture setting.
				stageResetRemote( stageInfo ,  0 , true );

				currentProgressContext.setProgressAsPercentage( 100 );
			}
			else
			{
				//check whether the record is special or not
				firmwareRegionId = record.getFirmwareType().getRegionId();

				//get the firmware data
				firmware = record.getData();

				//special region
				if( firmwareRegionId < 0  )
				{
					// Tested before the null-data check, so a special record reaches
					// stageHandleSpecialRegions even with no data.
					this.g_logger.debug( "special region" );

					currentProgressContext.setLimitAsPercentage( 100 );

					stageHandleSpecialRegions( parentContext , stageInfo , record , firmwareType , firmware );

					currentProgressContext.setProgressAsPercentage( 100 );
				}
				else if (firmware == null )
				{
					// A region record with no data is reported and skipped without failing the
					// operation.
					this.g_logger.debug( "empty firmware file" );

					currentProgressContext.setLimitAsPercentage( 100 );

					addInformation( MessageTranslator.getText( this.getCurrentSkin(), 
															   "ErrorFirmwareNoData", 
																new String[] {record.getName()} ) );

					currentProgressContext.setProgressAsPercentage( 100 );
				}
				else
				{
					currentProgressContext.setLimitAsPercentage( 100 );

					//write flash, eeprom, program, filename, version, and so forth
					stageWriteRegionFile( currentProgressContext , stageInfo , record , 
										  firmwareType , firmware , firmwareRegionId , pass == lastRegionPass );

					currentProgressContext.setProgressAsPercentage( 100 );
					
				}
			}
  	
			// Counts every record, including RESET and special ones, so it lines up with scanIndex
			// from the first loop.
			pass ++;
		}

	}
	
	
	/**
	 * Runs the stages in the order their state requires: services must be looked up before
	 * versions are read, the version helper before the intended-version check, and the TCP
	 * requirement before deciding whether to open the channel once here or once per region. An
	 * invalid firmware file ends the operation before it starts. Any exception is recorded in
	 * stageInfo and the method returns, but the finally block still closes the channel, reports
	 * the result and cleans up.
	 */
	protected void executeInternal() {

		IProgressContext rootProgress = new ProgressContext();
		
		rootProgress.addProgressListener( new IProgressListener()
        {   
            public void progressChanged( double progress )
            {
                    // Progress is divided by 100 before being passed to the listener.
                    m_listener.operationOnProgress( new OperationEvent( UpgradeOperation.this , m_unit , UpgradeOperation.this , progress / 100 ) );
            }
        } );
		
		IProgressContext progressContext = rootProgress.pushContext();

		boolean fileOK = this.m_Firmware.isValid();
		
		// Returns before stageInfo exists, so none of the finally cleanup applies to this path.
		if(!fileOK) {
			addError(MessageTranslator.getText(getCurrentSkin(), "ErrorBadEZHex"));
			m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
			return;
		}

		//create stage information	
		StageTransitionalInfo stageInfo = new StageTransitionalInfo();
												
  		try
		{		
			m_listener.operationStarted(new OperationEvent(this, m_unit, this));
			
			// check service
			progressContext.setLimitAsPercentage( 2 );
			setProgressInfo( "GetRemoteServices" );
			// On failure updateService has already sent error and idle events; the throw also
			// records the failure through the catch below.
			if(!updateService(m_unit, m_listener)) {
				throw new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices"));
			}

			// get version, check version of firmware file
			progressContext.setLimitAsPercentage( 5 );
			setProgressInfo( "CollectVersionInfo" );
			stageGetVersion( stageInfo );
  			
			progressContext.setLimitAsPercentage( 7 );
			setProgressInfo( "VerifyIntendedVersion" );
			stageCheckFileVersion( stageInfo );
  			
			progressContext.setLimitAsPercentage( 8 );
			setProgressInfo( "CloseChannel" );
			stageIsRequiredToCloseTcpChannelForEachUpdate( stageInfo );
  			
			// init tcp channel
			progressContext.setLimitAsPercentage( 10 );
			// When the channel is opened per region, stageWriteRegionFile opens and closes it
			// instead.
			if( stageInfo.isRequiredToCloseTcpChannelForEachUpdate == false )
			{
				stageInitiateTCPChannel( stageInfo );
			}

			//download hex file
			progressContext.setLimitAsPercentage( 30 );
			setProgressInfo( "DownloadFirmware" );
			stageDownloadFirmwareFiles( progressContext , stageInfo );
			
			// update all firmwares
			progressContext.setLimitAsPercentage( 90 );
			setProgressInfo( "WriteFirmware" );
			stageWriteFirmwareFiles( progressContext , stageInfo );
		} catch( ServiceException e ) {
			// remember exception
			this.g_logger.error( getProgressInfo() , e );

			setStageException(stageInfo, getProgressInfo(), e );
			// The return still runs the finally block first.
			return;
		} catch( Exception e ) {
			this.g_logger.error( getProgressInfo() , e );

			// remember exception
			setStageException( stageInfo , getProgressInfo() ,  new ServiceException( e ) );
			// Other exceptions are wrapped in a ServiceException so they are recorded the same
			// way.
			return;
		} finally
		{
			// close tcp, normal stage
			progressContext.setLimitAsPercentage( 95 );
			try
			{
				// rebooted is cleared at the start of each record in stageWriteFirmwareFiles, so
				// this reflects only the last record processed.
				if( stageInfo.rebooted == false )
				{
					stageCloseTCPChannel( stageInfo , stageInfo.totalSize , shouldRecapture() );
				}
			} catch ( ServiceException e ) {
				// A close failure is recorded rather than thrown, so the rest of the finally block
				// still runs.
				setStageException( stageInfo , MessageTranslator.getText( getCurrentSkin() , "InformationStageCloseTCPChannel" )  , e );
			}

			progressContext.setLimitAsPercentage( 100 );	
				
			// remember whether any error occurred
			if( stageInfo.hasError )
			{
				// give a hint
				addError( MessageTranslator.getText( this.getCurrentSkin() ,  "ErrorOperationError" , 
														new String[] { stageInfo.errorStage , stageInfo.exceptionOccured.getMessage() } ) );
			}

			// Stays empty when no exception was recorded, and is sent as the error text in the
			// completion status.
			String errorMessage = "";
  			
			if( stageInfo.exceptionOccured != null )
			{
				errorMessage = stageInfo.exceptionOccured.getMessage();
			}

			// Completion status is posted only for foreground operations and only when the unit
			// offers the upload service.
			if( !isBackgoundOperation() ) 
			{
				//upload update complete information
				IUploadUpdateXMLService uploadService = this.getUploadUpdateXMLService();

				if( uploadService != null )
				{
					Element postOptions = this.m_Firmware.getCompletePostOptions();

					String target = this.m_WebHostService.getUpdateCompleteUrl();

 					// The success flag is true only when no stage recorded an error.
 					Map parameters = uploadService.getStatusTransferMap( stageInfo.hasError ? false : true , errorMessage, true );
 					
 					try
 					{
 						// A ServiceException from the upload is caught and dropped, so it cannot
 						// change the operation's outcome.
 						uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), parameters, target, postOptions, "COMPLETEPOSTOPTIONS" );
 					}
 					catch( ServiceException e )
 					{
 					}
 				}
			}
	
			//output finish
			addInformation( MessageTranslator.getText( getCurrentSkin() , "InformationFinished" ) );
			progressContext.setProgressAsPercentage( 100 );
			
			// A one-second pause happens only when no recapture is wanted, before idle is
			// signalled.
			if( shouldRecapture() == false )
			{
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException e )
				{
					// ignore we get out of sleep anyway
				}
			}
		
			m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
			
			//clean up temporary folder
			if( stageInfo.downloader != null )
			{
				// Done last, after idle is signalled.
				stageInfo.downloader.cleanTempFolder();
			}
		}
	}

	/**
	 * Looks up the update, diagnostic and system services on the unit; if any is missing it sends
	 * error and idle events to the listener, when there is one, and returns false. The XML upload
	 * service is optional and only gets the XML information when present. The service fields are
	 * assigned only after every required service is found, so a failed lookup leaves them
	 * unchanged.
	 */
	protected boolean updateService(Unit unit, IOperationListener listener)
	{
		if(listener != null) {
			listener.operationOnSetInstruction(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InstructionCommunicating")));
		}
		IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
		if(upgradeProxy == null) {
			g_logger.info("Could not get upgrade service from unit!!");

			if(listener != null) {
				listener.operationError(new OperationEvent(this, unit, this, 
					MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
			}

			return false;
		}

		IDiagnosticService diagnosticService = (IDiagnosticService) unit.getService(IDiagnosticService.class);
		if( diagnosticService == null )
		{
			g_logger.info("Device has not implemented the diagnostics service - operation aborted");
			
			if(listener != null) {
				listener.operationError(new OperationEvent(this, unit, this, 
						MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementDiagnosticsService")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
			}

			return false;
		}
					
		ISystemService systemService = (ISystemService) unit.getService(ISystemService.class);
		if(systemService == null) {
			g_logger.info("Device has not implemented the system Service - operation aborted");
			
			if(listener != null) {
				listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
			}

			return false;
		}

		IUploadUpdateXMLService uploadUpdateXMLService = ( IUploadUpdateXMLService )unit.getService( IUploadUpdateXMLService.class );
		if( uploadUpdateXMLService != null )
		{
			// Gives the upload service the XML information before the operation later posts
			// completion status through it.
			uploadUpdateXMLService.setXMLInformation( this.getXMLInformation() );
		}
		
		m_DiagnosticService = diagnosticService;
		m_UpdateService = upgradeProxy;
		m_SystemService = systemService;
		m_UploadUpdateXMLService = uploadUpdateXMLService;
		
		return true;
	}
}
