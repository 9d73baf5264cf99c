/*
 * Runs a firmware upgrade on a connected unit. It first checks the firmware file and checks that
 * its intended version matches the unit's version XML. It then binds the unit's update, diagnostic
 * and optional upload services and processes the firmware records in order. Each record is a
 * reset, a single memory write or config write, or a region image that is started, written,
 * optionally checksum-checked and finished. Failed region steps retry from the start of that
 * region, and all regions share one retry budget. Progress goes through nested progress contexts
 * to the listener as a 0–1 fraction, and updateService must fill the service fields before the
 * unplug-checking getters hand them out.
 */
package com.garnelix.harmony.common.operation;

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
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class UpgradeOperation extends AbstractOperation {

    /**
     * Bound by updateService from the unit. It is read through getUpdateService, which checks
     * first that the device is still attached.
     */
    private IUpdateService m_UpgradeService;

    /**
     * Bound by updateService together with the update service, and read through
     * getDiagnosticService with the same unplug check. It is used for resets and config-address
     * writes.
     */
    private IDiagnosticService m_DiagnosticService;

    /**
     * Optional, so this stays null when the unit offers no such service. It is null-checked before
     * the result is posted at the end of executeInternal.
     */
    private IUploadUpdateXMLService m_UploadUpdateXMLService;

	/**
	 * Set once by the constructor. It supplies validity, intended version, records and post
	 * options, and deleteFile removes it.
	 */
	private IFirmware m_Firmware;

    /**
     * Constructor
     * 
     * @param i_ClientSoftwareVersion
     * @param i_ClientSoftwareType
     * @param i_UserAgent
     * @param i_Skin
     * @param i_Firmware
     */
    public UpgradeOperation(final String i_ClientSoftwareVersion, final String i_ClientSoftwareType,
    		final String i_UserAgent, final Skin i_Skin, final IFirmware i_Firmware)
    {
        // g_logger is pointed at a logger for this class, so the base class's messages from this
        // operation are logged under UpgradeOperation.
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        // The firmware is only stored here; validity is checked later, when executeInternal runs.
        m_Firmware = i_Firmware;
        g_logger = Logger.getLogger(UpgradeOperation.class);
    }

    /*
     * @see com.garnelix.harmony.common.operation.AbstractOperation#getOperationType()
     */
    public OperationType getOperationType()
    {
        return OperationType.UPGRADE;
    }

    /**
     * Deletes the firmware through IFirmware.delete. executeInternal never calls it, so any caller
     * that deletes must do so only after the upgrade has finished with the file.
     */
    public void deleteFile()
    {
    	m_Firmware.delete();
    }

    /*
     * @see com.garnelix.harmony.common.operation.AbstractOperation#executeInternal()
     */
    protected void executeInternal()
    {
        // The root context turns every progress change into an onProgress event. It divides by
        // 100, so a reported 45 reaches the listener as 0.45.
        final IProgressContext rootProgress = new ProgressContext();
        rootProgress.addProgressListener(new IProgressListener()
        {
            public void progressChanged(double progress)
            {
                m_listener.operationOnProgress(new OperationEvent(UpgradeOperation.this, m_unit,
                                UpgradeOperation.this, progress / 100D));
            }
        });
        // The percentage limits set on this child context further down (2, 5, 7, 8, 10, 90, 95,
        // 100) move the bar through fixed checkpoints. The record loop fills the 10–90 span.
        IProgressContext progressContext = rootProgress.pushContext();

        g_logger.info("Upgrade Operation : unit " + m_unit);
        // An invalid file aborts before operationStarted, so the listener sees only an error
        // followed by idle.
        boolean fileOK = m_Firmware.isValid();
        if (!fileOK)
        {
            g_logger.info("Bad EZHex - operation aborted");
            m_listener.operationError(new OperationEvent(this, m_unit, this, "Bad EZHex"));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Upgrade"));
            return;
        }

        VersionHelper versionHelper = null;
        try {
        	// The helper combines client software version and type with the unit's version XML. It
        	// is needed both for the information lines and for the model check below, so failing
        	// to build it aborts the operation.
        	versionHelper = new VersionHelper(getClientSoftwareVersion(), getClientSoftwareType(),
        			m_unit.getVersionXml());
        } catch (ServiceException e) {
            m_listener.operationError(new OperationEvent(this, m_unit, this, e.getMessage()
                            + " - operation aborted!"));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Upgrade"));
            return;
        }

        // Started is only announced after the file and the unit's version data have both been read
        // successfully.
        m_listener.operationStarted(new OperationEvent(this, m_unit, this));
        progressContext.setLimitAsPercentage(2D);

        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationSwVer") + ": " + getClientSoftwareVersion());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationHwVer") + ": " + versionHelper.getFriendlyHardwareRevision());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFwVer") + ": " + versionHelper.getFriendlyFirmwareRevision());
        progressContext.setLimitAsPercentage(5D);

        Element intendedVersion = m_Firmware.getIntendedVersion();
        // A mismatch uses a message key formed from "MessageNoIntended" plus the operation type's
        // name, so the text can differ per operation type.
        boolean modelOk = versionHelper.matchVersion(getClientSoftwareVersion(), intendedVersion);
        if (!modelOk)
        {
            g_logger.info("Bad model - operation aborted");
            m_listener.operationError(new OperationEvent(this, m_unit, this, MessageTranslator
                            .getText(getCurrentSkin(),
                                     "MessageNoIntended" + getOperationType().getName())));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Upgrade"));
            return;
        }
        progressContext.setLimitAsPercentage(7D);

        // updateService has already reported error and idle on failure, so a plain return is
        // enough here. Without this step the service getters below would return null fields.
        if (!updateService(m_unit, m_listener))
        {
            return;
        }
        progressContext.setLimitAsPercentage(8D);

        // If the service cannot answer, the default false keeps a single TCP channel for the whole
        // upgrade.
        boolean isRequiredToCloseTcpChannelForEachUpdate = false;
        try 
        {
            isRequiredToCloseTcpChannelForEachUpdate = getUpdateService().isRequiredToCloseTcpChannelForEachUpdate();
        }
        catch (final ServiceException e) 
        {
            // Do nothing
        }
        
        progressContext.setLimitAsPercentage(10D);
        // Holds the name of the step in progress. The catch blocks put it in front of the error
        // text, so a failure reads, for example, "WRITE FIRMWARE - <message>".
        String stage = "";

        // pass counts every record handled, including skipped ones, and drives the per-record
        // progress fraction.
        int pass = 0;
        // Sum of bytes sent to the unit, re-uploads included. It sizes the reboot delay when the
        // shared channel is closed at the end.
        int totalSize = 0;
        // Becomes false only when a region finishes with a failed checksum. Thrown errors are
        // reported through errorMessage instead.
        boolean processVaild = true;
        // A single counter of re-uploads, shared by all records in the file, not reset per record.
        int retryTotal = 0;
        boolean hasError = false;
        ServiceException exceptionOccured = null;
        // Set once a record has reset the unit after its update. The shared channel is then not
        // closed again in the final block.
        boolean rebooted = false;
        
        try 
        {
        	addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationInit"));
        	
            // In shared-channel mode the channel is opened once here, before any record. Otherwise
            // each region image opens its own channel.
            if (!isRequiredToCloseTcpChannelForEachUpdate) 
            {
                stage = "INITIATE TCP CHANNEL";
                getUpdateService().initiateUpdateTCPChannel();
            }
            
            // Calculate how many records the file have, so that
            // the progress bar is accurate.
            progressContext.setLimitAsPercentage(90D);
            
            int numberOfHexFile = m_Firmware.getNumOfFirmwareRecords();
            // The retry budget equals the number of records. With 3 records the whole file gets 3
            // re-uploads in total, however they fall across regions.
            int maxRetry = numberOfHexFile;
            
            IProgressContext overallContext = progressContext.pushContext();

            Iterator it = m_Firmware.getFirmwareRecords();
            while (it.hasNext())
            {
                FirmwareRecord record = (FirmwareRecord) it.next();
                
                // Record number pass+1 of n may fill progress up to (pass+1)/n of the loop's span.
                // With 4 records, the second one (pass 1) runs up to 0.5.
                overallContext.setLimitAsFraction((double) (pass + 1) / (double) numberOfHexFile);
                IProgressContext currentProgressContext = overallContext.pushContext();

                String name = record.getName();
                FirmwareType firmwareType = record.getFirmwareType();
                
                int firmwareRegionId = -1;
                byte[] firmware = null;
                
                // Set some progress so the user knows we're doing something
                currentProgressContext.setProgressAsPercentage(10D);
                
                // A reset record resets the unit and waits for it to come back. The reboot delay
                // is asked for with size 0, since no data was sent.
                if (FirmwareType.RESET.equals(firmwareType))
                {
                    stage = name;
                    
                    String logMessage = MessageTranslator.getText(getCurrentSkin(), "InformationStartPhase") + ": " + name;
                    g_logger.info(logMessage);
                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, logMessage));
                    
                    final int delay = getUpdateService().getRebootDelay(0);
                    
                    getDiagnosticService().reset();
                    
                    // The diagnostic reset is not wrapped here, so a failure ends the whole loop
                    // through the outer catch.
                    waitAndRecapture(delay);
                    currentProgressContext.setProgressAsPercentage(100D);
                }
                else
                {
                	// A negative region id marks a record that is not a region image but a single
                	// write or config write handled below.
                	firmwareRegionId = record.getFirmwareType().getRegionId(); 
                	firmware = record.getData();

                    // Single-value types write the record's value at its address into EEPROM,
                    // flash or program memory. A config address writes the record's data bytes
                    // through the diagnostic service. Any other type is logged as skipped and the
                    // loop goes on.
                    if (firmwareRegionId < 0) 
                    {
                        stage = name;
                        
                        String logMessage = MessageTranslator.getText(getCurrentSkin(), "InformationStartPhase") + ": " + name;
                        g_logger.info(logMessage);
                        m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, logMessage));
                    	
                        final int address = record.getAddress();
                        
                        currentProgressContext.setLimitAsPercentage(10D);
                        
                        currentProgressContext.setLimitAsPercentage(100D);
                        
                        final int value = record.getValue();
                        
                    	if (FirmwareType.SINGLE_EEPROM.equals(firmwareType))
                        {
                            getUpdateService().writeSingleMemory(currentProgressContext, address, value, MemoryType.EEPROM_MEMORY);
                        }
                    	else if (FirmwareType.SINGLE_FLASH.equals(firmwareType))
                        {
                            getUpdateService().writeSingleMemory(currentProgressContext, address, value, MemoryType.FLASH_MEMORY);
                        }
                    	else if (FirmwareType.SINGLE_PROGRAM.equals(firmwareType))
                        {
                            getUpdateService().writeSingleMemory(currentProgressContext, address, value, MemoryType.PROGRAM_MEMORY);
                        }
                    	else if (FirmwareType.CONFIG_ADDRESS.equals(firmwareType))
                        {
                            getDiagnosticService().writeMemory(currentProgressContext, address, firmware.length, firmware);
                        }
                    	else
                    	{
                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Phase " + name + " skipped."));
                    	}
                    } 
                    else if (firmware == null) 
                    {
                    	// A region image without data is only logged. pass still advances below,
                    	// so progress keeps moving.
                    	m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Phase " + name + " has no data, skipped."));
                    } 
                    else 
                    {
                        // Handle case where firmware needs to be programed
                        if (isRequiredToCloseTcpChannelForEachUpdate) 
                        {
                            stage = "INITIATE TCP CHANNEL";
                            getUpdateService().initiateUpdateTCPChannel();
                        }
                        
                        currentProgressContext.setProgressAsPercentage(12D);
                        boolean processRetry = false;
                        
                        String logMessage;
                        
                        // Each pass of this loop is one full attempt at the region: start, write,
                        // optional checksum, finish. A retryable failure sets processRetry,
                        // increments retryTotal and continues, which runs the finally block and
                        // then starts again at startUpdate.
                        do 
                        {
                        	// Cleared on every attempt, so a retry flag from the previous attempt
                        	// cannot cause an extra loop.
                        	processRetry = false;

                            // Stays true when no checksum is required, so finishUpdate is then
                            // told the image is valid.
                            boolean validate = true;
                            long start = 0;
                            
                            logMessage = MessageTranslator.getText(getCurrentSkin(), "InformationStartPhase") + ": " + name;
                            g_logger.info(logMessage);
                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, logMessage));
                            
                            logMessage = "File size : " + firmware.length + " bytes";
                            g_logger.info(logMessage);
                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, logMessage));
                            
                            try 
                            {
                                stage = "START FIRMWARE UPGRADE";
                                final int flags = 0;
                                
                                // Sets the progress
                                currentProgressContext.setProgressAsPercentage(14D);
                                
                                // Starts the firmware update and sends the 
                                // update header bytes to the unit
                                try 
                                {
                                    start = System.currentTimeMillis();
                                    // Sends the update header for this region with flags 0. On
                                    // failure a retry is only possible while retryTotal is below
                                    // maxRetry; after that the exception goes to the catch at the
                                    // end of this try.
                                    getUpdateService().startUpdate(flags, firmwareRegionId);
                                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Header Time - " + (System.currentTimeMillis() - start) + " ms"));
                                } 
                                catch (ServiceException e) 
                                {
                                    if (retryTotal < maxRetry) 
                                    {
                                        processRetry = true;
                                    }
                                    else 
                                    {
                                        throw e;
                                    }
                                }
                                
                                // continue skips the write. Because processRetry is true, the
                                // finally block below also skips finishUpdate for this attempt.
                                if (processRetry) 
                                {
                                	retryTotal++;
                                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + retryTotal));
                                    continue;
                                }

                                start = System.currentTimeMillis();
                                stage = "WRITE FIRMWARE";
                                currentProgressContext.setLimitAsPercentage(15D);
                                
                                // Sets the transfers bytes progress to the specified limit
                                currentProgressContext.setLimitAsPercentage(70D);
                                // Added before the write, so every attempt counts. A 1000-byte
                                // region written twice adds 2000 to totalSize.
                                totalSize += firmware.length;
                                
                                try 
                                {
                                    // The image is passed to the service together with the
                                    // progress context, so the transfer itself moves the bar
                                    // within the 15–70% limits set just before.
                                    getUpdateService().writeUpdate(firmware, firmware.length, firmwareRegionId, currentProgressContext);
                                } 
                                catch (ServiceException e) 
                                {
                                    if (retryTotal < maxRetry)
                                    {
                                        processRetry = true;
                                    }
                                    else 
                                    {
                                        throw e;
                                    }
                                }
                                
                                if (processRetry) 
                                {
                                	retryTotal++;
                                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + retryTotal));
                                    continue;
                                }
                                
                                currentProgressContext.setLimitAsPercentage(75D);
                                m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Write Time : " + (System.currentTimeMillis() - start) + " ms"));
                                
                                // When the unit supports checksums, validate is set to false and
                                // only becomes true if the unit's result matches the local one.
                                if (getUpdateService().isChecksumRequired()) 
                                {
                                    validate = false;
                                    stage = "CALCULATE FIRMWARE CHECKSUM";
                                    
                                    final int checksumSeed = 0xffff;
                                    // The local word checksum over the whole image uses seed
                                    // 0xffff. The unit is asked to compute its own over the same
                                    // bytes with the same seed and region.
                                    final int checksum = ByteUtil.calculateWordChecksum(firmware, checksumSeed);
                                    int resultCheckSum = 0;

                                    ServiceException exceptionForCheckSum = null;
                                    // The checksum call itself gets two attempts that do not use
                                    // retryTotal. An exception records itself and tries again,
                                    // while any answer breaks out, even a mismatch.
                                    int retryTime = 2;
                                    for (int retry = 0; retry < retryTime; retry++)
                                    {
                                        try {
                                        	exceptionForCheckSum = null;
                                            start = System.currentTimeMillis();
                                            resultCheckSum = getUpdateService().calculateUpdateChecksum(firmware, checksumSeed, firmwareRegionId);
                                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Checksum Time : " + (System.currentTimeMillis() - start) + " ms"));
                                            validate = (resultCheckSum == checksum);
                                            // A mismatch with budget left asks for a re-upload.
                                            // Once the budget is used up, validate stays false and
                                            // the code goes on to report it.
                                            if (!validate && retryTotal < maxRetry) {
                                            	processRetry = true;
                                            }
                                        } catch (ServiceException e) {
                                            exceptionForCheckSum = e;
                                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Retry Checksum"));
                                            g_logger.info("Retry to calculate checksum ");
                                            continue;
                                        }
                                        break;
                                    }
                                    
                                    // Both checksum attempts threw. If budget remains the region
                                    // is uploaded again; otherwise the last exception ends the
                                    // region as an error.
                                    if (exceptionForCheckSum != null) 
                                    {
                                        if (retryTotal >= maxRetry) 
                                        {
                                            throw exceptionForCheckSum;
                                        }
                                        processRetry = true;
                                    }
                                    
                                    // A retry here goes back to startUpdate, so the whole image is
                                    // sent again, not just the checksum.
                                    if (processRetry) 
                                    {
                                    	retryTotal++;
                                        m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + retryTotal));
                                        continue;
                                    }
                                    
                                    currentProgressContext.setProgressAsPercentage(50D);
                                    
                                    // validate is false here only once the retry budget is used
                                    // up. The mismatch is reported as an error event, but nothing
                                    // is thrown, so the finish step still runs.
                                    if (validate) 
                                    {
                                        g_logger.info("Got good firmware checksum from unit - " + checksum);
                                    } 
                                    else 
                                    {
                                    	String message = "Checksum error!!! Expected checksum = " + checksum + "  Unit checksum = " + resultCheckSum; 
                                        g_logger.info(message);
                                        
                                        m_listener.operationError(new OperationEvent(this, m_unit, this, message));
                                    }
                                    
                                    currentProgressContext.setProgressAsPercentage(100D);
                                }
                                else
                                {
                                    currentProgressContext.setProgressAsPercentage(100D);
                                }
                            } 
                            catch (ServiceException e) 
                            {
                                // The exception may be swapped for the unplug exception from
                                // getServiceException. It is rethrown after the finally block,
                                // which still finishes the update.
                                hasError = true;
                                exceptionOccured = getServiceException(e);
                                throw exceptionOccured;
                            }
                            finally 
                            {
                                // Skipped only after a retry continue. After success and after a
                                // thrown error alike, finishUpdate is called, with validate false
                                // in the error case.
                                if (!processRetry) 
                                {
                                    try 
                                    {
                                        currentProgressContext.setLimitAsPercentage(80D);
                                        
                                        // When an error is pending, stage keeps the name of the
                                        // failing step, so the outer message points at it rather
                                        // than at the finish step.
                                        if (!hasError)
                                        {
                                            stage = "FINISH FIRMWARE UPGRADE";
                                        }
                                        
                                        try 
                                        {
                                            // A finish failure with budget left restarts the whole
                                            // region, just as a start or write failure does.
                                            getUpdateService().finishUpdate(validate, firmwareRegionId);
                                            currentProgressContext.setProgressAsPercentage(100D);
                                        } 
                                        catch (ServiceException e) 
                                        {
                                            if (retryTotal < maxRetry)
                                            {
                                                processRetry = true;
                                            }
                                            else 
                                            {
                                                throw e;
                                            }
                                        }
                                        
                                        if (processRetry) 
                                        {
                                        	retryTotal++;
                                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + retryTotal));
                                            continue;
                                        }
                                        
                                        // A region finished without a good checksum marks the
                                        // whole upgrade as not valid for the status report. Later
                                        // records are still processed.
                                        if (validate) 
                                        {
                                            g_logger.info("Upgrade successful!!!");
                                        } 
                                        else 
                                        {
                                            processVaild = false;
                                            g_logger.info("Upgrade FAILED!!!");
                                        }
                                        currentProgressContext.setLimitAsPercentage(100D);
                                        
                                        // Reset errors here are ignored, since the unit may drop
                                        // off as it resets. rebooted stops the final block from
                                        // closing the shared channel after the reboot.
                                        if (record.isResetRequired()) 
                                        {
                                        	final int delay = getUpdateService().getRebootDelay(0);
                                        	try
                                        	{
                                        		getDiagnosticService().reset();
                                        	} 
                                        	catch (ServiceException e)
                                        	{
                                                // Do Nothing
                                        	}
                                        	
                                        	waitAndRecapture(delay);
                                            rebooted = true;
                                        }
                                        currentProgressContext.setProgressAsPercentage(100D);
                                    } 
                                    catch (ServiceException e) 
                                    {
                                        // An exception here is only raised when no earlier error
                                        // is pending. Otherwise it is dropped so the first
                                        // exception, already on its way, is the one reported.
                                        if (!hasError) 
                                        {
                                        	hasError = true;
                                            exceptionOccured = getServiceException(e);
                                            throw exceptionOccured;
                                        }
                                    } 
                                    finally 
                                    {
                                        // In per-update mode the channel is closed after every
                                        // region. The wait is sized from this region's byte count.
                                        if (isRequiredToCloseTcpChannelForEachUpdate) 
                                        {
                                            final int delay = getUpdateService().getRebootDelay(firmware.length);
                                            getUpdateService().closeTcpChannel(delay);
                                            waitAndRecapture(delay);
                                        }
                                    }
                                }
                            }
                        } 
                        while (processRetry);
                    }
                }
                
                // This line is reached after every record that did not throw, so the fraction
                // above moves evenly per record.
                pass++;
            }
        } 
        catch (ServiceException e) 
        {
        	// Any exception that escapes a record ends the loop, and the remaining records are not
        	// sent. It is reported with the stage name, and the finally block still closes and
        	// reports.
        	hasError = true;
            exceptionOccured = getServiceException(e);
            m_listener.operationError(new OperationEvent(this, m_unit, this, stage + " - "
                    + exceptionOccured.getMessage() + " - operation aborted!"));
        } 
        finally 
        {
            progressContext.setLimitAsPercentage(95D);
            try {
                // In shared-channel mode the single channel is closed once. The wait is sized from
                // totalSize, unless a record's reset already restarted the unit.
                if (!isRequiredToCloseTcpChannelForEachUpdate && !rebooted) {
                    final int delay = getUpdateService().getRebootDelay(totalSize);
                    getUpdateService().closeTcpChannel(delay);
                    waitAndRecapture(delay);
                }
            } catch (ServiceException e) {
                hasError = true;
                exceptionOccured = getServiceException(e);
                m_listener.operationError(new OperationEvent(this, m_unit, this, stage + " - "
                                + exceptionOccured.getMessage() + " - operation aborted!"));
            }
            progressContext.setLimitAsPercentage(100D);
            // Stays empty when no exception occurred, so the posted status then carries only
            // processVaild.
            String errorMessage = "";
            if (exceptionOccured != null) 
            {
            	errorMessage = exceptionOccured.getMessage();
            }
            // The result is posted only for foreground operations that have an upload service. A
            // failed post is ignored and does not change the result already reported.
            if (!isBackgoundOperation()) 
            {
                IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();
                if (uploadService != null) 
                {
                    Element postOptions = m_Firmware.getCompletePostOptions();
                    String target = "EasyZapper/New/ProcUpdate/Receive_Complete.asp";
                    Map parameters = uploadService.getStatusTransferMap(processVaild, errorMessage, true);
                    try 
                    {
                        uploadService.uploadDataToWebsite(getUserAgent(), parameters, target, postOptions);
                    } 
                    catch (ServiceException e) 
                    {
                        // Do Nothing
                    }
                }
            }
            // These closing events run in the finally block, so the success path and the loop's
            // error path both end with the finished line and operationIdle.
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));
            progressContext.setProgressAsPercentage(100D);
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Upgrade"));
        }
    }

    /**
     * If the device has been unplugged, that exception replaces the original one, so the user sees
     * the disconnect rather than the failure it caused.
     */
    private ServiceException getServiceException(ServiceException e) 
    {
        ServiceException exOccured = e;
        try 
        {
            checkIfDeviceUnplugged();
        } 
        catch (ServiceException e1) 
        {
            exOccured = e1;
        }
        return exOccured;
    }
    
    /**
     * The instruction is sent first, then the update and diagnostic services are looked up. Either
     * one missing aborts with error and idle. The fields are assigned only after both are found,
     * so a failed call leaves earlier bindings in place.
     */
    protected boolean updateService(Unit unit, IOperationListener listener) {
        if (listener != null) {
            listener.operationOnSetInstruction(new OperationEvent(this, unit, this,
                                                                      MessageTranslator
                                                                          .getText(getCurrentSkin(),
                                                                                   "InstructionCommunicating")));
        }
        
        // getService is keyed by interface class, and its result is cast to that interface. A null
        // means the unit does not provide the service.
        IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
        
        if (upgradeProxy == null) {
            g_logger.info("Could not get upgrade service from unit!!");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, unit, this,
                        "Device has not implemented the upgrade service"));
                listener.operationIdle(new OperationEvent(this, unit, this, "Finished upgrade"));
            }
            return false;
        }
        
        IDiagnosticService diagnosticService = (IDiagnosticService)unit.getService(IDiagnosticService.class);
        
        if (diagnosticService == null) {
            g_logger.info("Device has not implemented the diagnostics service - operation aborted");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, unit, this,
                        "Device has not implemented the diagnostics service"));
                listener.operationIdle(new OperationEvent(this, unit, this, "Finished Upgrade"));
            }
            return false;
        }
        
        IUploadUpdateXMLService uploadUpdateXMLService = (IUploadUpdateXMLService)unit.getService(IUploadUpdateXMLService.class);
        
        // The upload service is optional; its absence is handled when reporting the result
        if (uploadUpdateXMLService != null) {
            // The upload service gets this operation's XML information before it is used for the
            // status post at the end of executeInternal.
            uploadUpdateXMLService.setXMLInformation(getXMLInformation());
        }

        m_DiagnosticService = diagnosticService;
        m_UpgradeService = upgradeProxy;
        m_UploadUpdateXMLService = uploadUpdateXMLService;
        
        return true;
    }

    /**
     * The unplug check runs on every access, so each device call in executeInternal fails quickly
     * with a ServiceException once the unit is gone.
     */
    private IUpdateService getUpdateService() throws ServiceException 
    {
        checkIfDeviceUnplugged();
        return m_UpgradeService;
    }
    
    
    private IDiagnosticService getDiagnosticService() throws ServiceException 
    {
        checkIfDeviceUnplugged();
        return m_DiagnosticService;
    }
    
    /**
     * No unplug check is made here. The status post in the final block can then still be attempted
     * after the unit has disconnected.
     */
    private IUploadUpdateXMLService getUploadUpdateXMLService() 
    {
        return m_UploadUpdateXMLService;
    }
}
