/*
 * Runs a firmware update on a connected unit, using either one EZHex image or a HarmonyConfigFile
 * that holds several binary files. executeInternal drives a fixed chain of stages: look up
 * services, fetch and check versions, ping, read state variables, upload unit data to the web,
 * send RF pairing, write the regions from last to first, verify them, then close the channel,
 * restore the state variables and set the unit's clock. The stages share one
 * StageTransitionalInfo, which carries the version helper, the saved state variables, the TCP flag
 * and the error fields. Most stages retry through handleDisconnect. updateService must run first,
 * because it fills the service fields that the other stages read.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.IProgressListener;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitData;
import com.garnelix.harmony.common.device.services.architecture.UnitEvent;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.statevariable.IStateVariableService;
import com.garnelix.harmony.common.device.services.statevariable.StateVariable;
import com.garnelix.harmony.common.device.services.statevariable.StateVariables;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The data source is fixed at construction: one constructor sets m_ezHex and the other sets
 * m_ConfigFile, and the other field stays null. The private helpers choose between the two by
 * testing m_ezHex != null.
 */
public class UpdateOperation extends AbstractUpdateOperation {

    private static final Logger LOGGER = Logger.getLogger(UpdateOperation.class);
    
    /**
     * Single-image source. When it is non-null, every file index resolves to this image's full
     * binary and the same region id.
     */
    private EZHex m_ezHex = null;
    /**
     * Multi-file source. Each binary file name in it becomes one region write and one verify pass.
     */
    private HarmonyConfigFile m_ConfigFile = null;
    /**
     * Config XML taken from whichever source was supplied. Several stages test it for null before
     * use and then skip work or fall back to the connectivity-only branch.
     */
    private HarmonyConfigXml mConfigXml = null;
    /**
     * Number of write and verify passes. The loops count the index down from m_NumberOfFiles - 1
     * to 0, so a value of 3 processes indices 2, 1 and 0 in that order.
     */
    private int m_NumberOfFiles = 0;

    /**
     * The four optional service fields are filled by updateService. The getters below check for an
     * unplugged device before returning them, and a field may still be null when the unit lacks
     * that service.
     */
    private IStateVariableService m_StateVariableService;
    private IArchitectureService m_ArchitectureService;
    private ITimeService m_TimeService;
    private IZwaveSerialService m_ZwaveService;

    /**
     * EZHex constructor. It fixes the pass count at 1, so the write and verify stages each make
     * exactly one pass over the image.
     */
    public UpdateOperation(String i_ClientSoftwareVersion,
                           String i_ClientSoftwareType,
                           String i_UserAgent,
                           Skin i_Skin,
                           EZHex ezHex) {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        m_ezHex = ezHex;
        m_NumberOfFiles = 1;
        // ezHex must be non-null here, because it is dereferenced at once to get the config XML.
        mConfigXml = m_ezHex.getConfigXml();
    }

    /**
     * Config-file constructor. file must be non-null, and its binary file name list sets how many
     * regions are written.
     */
    public UpdateOperation(String i_ClientSoftwareVersion,
                           String i_ClientSoftwareType,
                           String i_UserAgent,
                           Skin i_Skin,
                           HarmonyConfigFile file) {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        m_ConfigFile = file;
        mConfigXml = m_ConfigFile.getConfigXml();
        // For example, a config file listing two binary names gives two passes, index 1 first and
        // then index 0.
        m_NumberOfFiles = m_ConfigFile.getBinaryFileNames().size();
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.UPDATE;
    }
    
    /**
     * For an EZHex source this returns the constant 4 whatever the index. Otherwise
     * HarmonyConfigFile.getRegionNumber derives the region from the binary file name at index,
     * which must lie in 0..m_NumberOfFiles-1.
     */
    private int getRegionId(int index) {
        if (m_ezHex != null) {
            return 4;
        } else {
            return HarmonyConfigFile.getRegionNumber((String) m_ConfigFile.getBinaryFileNames().get(index));
        }
    }

    /**
     * An EZHex source returns the whole image for any index. A config file reads the bytes of the
     * named entry. An IOException is rewrapped as a ServiceException naming the index and the
     * file, so the stage retry and error paths can handle it like a device error.
     */
    private byte[] getData(int index) throws ServiceException {
        if (m_ezHex != null) {
            return m_ezHex.getBinaryData();
        } else {
            try {
                return m_ConfigFile.getBytes((String) m_ConfigFile.getBinaryFileNames().get(index));
            } catch (IOException e) {
                throw new ServiceException("Invalid data of index (" + index + ") in file " + m_ConfigFile.getName() + " : " + e.getMessage());
            }
        }
    }

    /**
     * Deletes whichever source backs this operation. The EZHex image is checked first, and nothing
     * happens when neither source is set.
     */
    public void deleteFile() {
        if (m_ezHex != null) {
            m_ezHex.delete();
        } else if (m_ConfigFile != null) {
            m_ConfigFile.delete();
        }
    }

    /**
     * Local check with no device I/O, so it has no retry loop. It relies on
     * stageInfo.versionHelper having been filled by stageGetVersion. It compares the client
     * software version against the intended version element. On a mismatch it raises a message
     * whose key is "MessageNoIntended" followed by the operation type name, records it as the
     * stage exception, and stops the operation.
     */
    private void stageCheckFileVersion(StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStageCheckVersionInformation");
        addInformation(stageName);

        Element version = null;
        if(mConfigXml != null) {
            version = mConfigXml.getIntendedVersion();
            // Falls back to the second form of the intended version element when the first one is
            // absent.
            if (version == null) {
                version = mConfigXml.getIntendedVersion2();
            }
        }
        // first determine model
        boolean modelOk = stageInfo.versionHelper.matchVersion(getClientSoftwareVersion(), version);
        if (!modelOk) {
            ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "MessageNoIntended" + getOperationType().getName()));
            setStageException(stageInfo, stageName, e);
            throw e;
        }
        
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }
    
    /**
     * Sends one UDP ping through the diagnostic service to confirm the unit answers before any
     * data work starts. It uses the shared retry loop, so a failed ping repeats only while
     * handleDisconnect(0, 0) returns true.
     */
    private void stagePingUnit(StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStagePingUnit");
        addInformation(stageName);
        boolean retry = false;
        // Shared retry pattern. retry is reset at the top of each pass so that a successful
        // attempt leaves the loop. A ServiceException loops again only when handleDisconnect
        // returns true, which also logs a retry notice. Otherwise the failure is recorded against
        // this stage and rethrown.
        do {
            try {
                retry = false;
                getDiagnosticService().pingUDP(1);
            } catch (ServiceException e) {
                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);
       
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }
    
    /**
     * Saves the unit's state variables into stageInfo.oldStateVariables. They are later sent to
     * the web by the upload stage and written back by stageUpdateStateVariables after a verified
     * update. If the unit has no state-variable service, the field is left unchanged.
     */
    public void stageGetStateVariables(StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStageGetStateVariables");
        addInformation(stageName);
        boolean retry = false;
        do {
            try {
                retry = false;
                // getStateVariableService itself throws when the device is unplugged, so that case
                // also goes through the retry path.
                if (getStateVariableService() != null) {
                    stageInfo.oldStateVariables = getStateVariableService().getStateVariables();
                }
            } catch (ServiceException e) {
                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);
      
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }
    
    /**
     * Writes back the state variables saved by stageGetStateVariables. executeInternal calls it
     * only after the written regions were verified, so a failed update never restores them.
     */
    public void stageUpdateStateVariables(StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationUpdatedStateVars");
        addInformation(stageName);
        boolean retry = false;
        do {
            try {
                retry = false;
                if (getStateVariableService() != null) {
                    getStateVariableService().updateStateVariables(stageInfo.oldStateVariables);
                }
            } catch (ServiceException e) {
                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);
      
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }

    /**
     * Builds an EASYZAPPERDATA document through updateXMLForUnitData. That call may open the
     * update TCP channel, and whether it did is stored in stageInfo.initializedTcp so the finally
     * block in executeInternal can close it. In a foreground operation the document is posted to
     * the server, and the reply's RESULT must equal "Success".
     */
    private void stageUploadUnitDataToWeb(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStageUploadToWeb");
        addInformation(stageName);
        
        boolean retry = false;
        do {
            try {
                retry = false;
                Element data = DomUtil.newXmlDocument("EASYZAPPERDATA");
                String stageInit = getMessageText("InformationInit");
                addInformation(stageInit);
                stageInfo.initializedTcp = updateXMLForUnitData(pc, data, m_unit, stageInfo.versionHelper, stageInfo.oldStateVariables);
                // Background operations build the document, which may also read regions and open
                // the channel, but never post it.
                if (!isBackgoundOperation()) {
                    Element results = sendUnitDataToServer(m_unit, data, "EasyZapper/New/ProcUpdate/Receive_Zaps.asp");
                    // A missing reply, or any RESULT other than "Success" (an absent RESULT reads
                    // as ""), becomes a "Service Abort" failure.
                    if ((results == null) || !"Success".equals(DomUtil.getXmlValue(results, "RESULT", ""))) {
                        throw new ServiceException("Service Abort");
                    }
                }
            } catch (ServiceException e) {
                // "Service Failed" and "Service Abort" are treated as server-side failures. They
                // set hasServerError, which suppresses the final completion upload, report the
                // abort and rethrow without retrying and without setStageException. Any other
                // message falls through to the disconnect retry.
                String errorMessage = e.getMessage();
                if ("Service Failed".equals(errorMessage)) {
                    stageInfo.hasServerError = true;
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
                    addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
                    throw e;
                } else if ("Service Abort".equals(errorMessage)) {
                    stageInfo.hasServerError = true;
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
                    addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
                    throw e;
                }

                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);

        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));

    }

    /**
     * Reports an estimated write time in minutes: length divided by the update service's
     * communication constant for that length, using integer division. For example, 250000 bytes
     * with a constant of 100000 gives 2. A result below 1, such as 50000 / 100000 = 0, is reported
     * as 1.
     */
    private void stageEstimateWriteTime(StageTransitionalInfo stageInfo, int length) throws ServiceException {
        String stageName = getMessageText("InformationStageTimeEstimate");
        addInformation(stageName);
        boolean retry = false;
        do {
            try {
                retry = false;
                final int timeConstant = getUpdateService().getCommunicationConstant(length);
                int numMinutes = 0;
                numMinutes = length / timeConstant;
                if (numMinutes <= 0) { // handle rounding
                    numMinutes = 1;
                }
                String uploadVerifyMessage = getMessageText("InformationStageTimeEstimateResult", new String[]{ Integer.toString(numMinutes) });
                addInformation(uploadVerifyMessage);
            } catch (ServiceException e) {
                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);
       
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }
    
    /**
     * Writes each file's data to its region, from the highest index down to 0. Every pass reads
     * the data, resolves the region id, reports a time estimate and then calls stageUpdateRegion.
     * Failures from getData or the write propagate and end the chain.
     */
    private void stageWriteFiles(IProgressContext pc, StageTransitionalInfo stageInfo)
            throws ServiceException {
        int pass = 0;
        IProgressContext overallProgress = pc.pushContext();
        // files are written from the last one to the first one
        for (int index = m_NumberOfFiles - 1; index >= 0; index--) {
            // Progress slice for this pass: pass p of n files spans p/n to (p+1)/n. With n = 2,
            // pass 0 gives 0.0 and then 0.5.
            overallProgress.setLimitAsFraction((0.0d + pass) / m_NumberOfFiles);
            overallProgress.setLimitAsFraction((pass + 1.0d) / m_NumberOfFiles);
            byte [] regionData = getData(index);
            
            int configRegionId = getRegionId(index);
            // The estimate runs per region, so each write gets its own estimate based on that
            // region's byte length.
            stageEstimateWriteTime(stageInfo, regionData.length);
            stageUpdateRegion(pc, stageInfo, 0, configRegionId, regionData);
            pass++;
        }
    }
    
    /**
     * When the config XML carries remote settings, this parses RFHOMEID and RFNODEID and sends
     * them to the Z-Wave service as a temporary home and node id. Each failure has its own code:
     * RF5100/RF5102 for a missing "0x" prefix, RF5101/RF5103 for unparseable hex, RF5105 when the
     * unit has no Z-Wave service. A command failure is rethrown as is. There is no retry loop
     * here.
     */
    private void stageWriteRFRemoteSettings(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException {
        Element rfRemoteSettings = mConfigXml.getRemoteSettings();
        if (rfRemoteSettings != null) {
            String stageName = getMessageText("InformationStageUpdateRegion") + " RF";
            addInformation(stageName);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Writing the RF pairing information in the extender.");
            }
            
            // Both child elements are read unconditionally once the settings element exists.
            String rfHomeID = rfRemoteSettings.selectSingleNode("RFHOMEID").getStringValue();
            String rfNodeID = rfRemoteSettings.selectSingleNode("RFNODEID").getStringValue();
            int rfHomeIdValue = -1;
            byte rfNodeIdValue = -1;
            
           // We need to see if the string has a 0x at the beginning. 
           // If it doesn't we assume that it's not hexadecimal and bail out.
           if (!rfHomeID.startsWith("0x")) {
               LOGGER.error("Invalid RF Home Id format was sent by the web. The value [" + rfHomeID + "] is not marked as hexadecimal.");
               ServiceException e = new ServiceException("RF5100");
               setStageException(stageInfo, stageName, e);
               throw e;
           }
           
           // For example, "0x1A2B" becomes "1A2B" and parses to 6699. Because Integer.parseInt
           // with radix 16 rejects values above 7FFFFFFF, "0xFFFFFFFF" fails and is reported as
           // RF5101.
           String rfHomeIDHex = rfHomeID.substring(2); // remove first two digits (0x)
           try {
              rfHomeIdValue = Integer.parseInt(rfHomeIDHex, 16);            
           } catch (NumberFormatException nfe) {
               LOGGER.error("Invalid RF Home Id format was sent by the web. Couldn't convert value [" + rfHomeIDHex + "] to integer.",
                       nfe);
               ServiceException e = new ServiceException("RF5101");
               setStageException(stageInfo, stageName, e);
               throw e;
           }
           
           if (!rfNodeID.startsWith("0x")) {
               LOGGER.error("Invalid RF Node Id format was sent by the web. The value [" + rfNodeID + "[ is not marked as hexadecimal.");
               ServiceException e = new ServiceException("RF5102");
               setStageException(stageInfo, stageName, e);
               throw e;
           }
           String rfNodeIDHex = rfNodeID.substring(2); // remove first two digits (0x)
           try {
              // The node id is parsed into a single byte by ByteUtil. Only a NumberFormatException
              // is mapped to RF5103.
              rfNodeIdValue = ByteUtil.getByteFromHexString(rfNodeIDHex);
           } catch (NumberFormatException nfe) {
               LOGGER.error("Invalid RF Node Id format was sent by the web. Couldn't convert value [" + rfNodeIDHex + "] to integer.",
                       nfe);
               ServiceException e = new ServiceException("RF5103");
               setStageException(stageInfo, stageName, e);
               throw e;
           }
           
           // The Z-Wave service is optional in updateService, so its absence becomes an error only
           // when pairing data is actually present.
           if (m_ZwaveService == null) {
               LOGGER.error("Z-Wave service is not available in this unit.");
               ServiceException e = new ServiceException("RF5105");
               setStageException(stageInfo, stageName, e);
               throw e;
           }
           
           try {
               m_ZwaveService.setTempHomeNodeIdCommand(rfHomeIdValue, rfNodeIdValue);
           } catch (ServiceException se) {
               LOGGER.error("Client and firmware: Error when trying to set the temporary Home Id and Node Id.",
                       se);
               setStageException(stageInfo, stageName, se);
               throw se;
           }
        } else {
            // Without remote settings the stage is skipped silently: no stage name or success line
            // is added.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No information about RF pairing was sent by the web!");
            }
        }

    }
    
    /**
     * Verifies each written region, from the last file to the first, but only when the config XML
     * asks for it. Otherwise it returns true at once. A mismatch is logged and verified a second
     * time. A second mismatch marks the result false and records the failing offset, but it does
     * not throw, so the remaining files are still checked. Device errors use the retry loop.
     */
    private boolean stageVerifyUpdate(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStageVerifyChecksum");
        addInformation(stageName);
        
        int pass = 0;
        boolean wasVerified = true;
        
        if ((mConfigXml != null) && mConfigXml.shouldVerify()) {
            IProgressContext overallProgress = pc.pushContext();
   
            for (int index = m_NumberOfFiles - 1; index >= 0; index--) {
                boolean retry = false;
                do {
                    try {
                        retry = false;
                        overallProgress.setLimitAsFraction((0.0d + pass) / m_NumberOfFiles);
                        overallProgress.setLimitAsFraction((pass + 1.0d) / m_NumberOfFiles);
                        // A nested context fixed at 100 percent lets verifyUpdate report its own
                        // progress inside this file's slice.
                        IProgressContext currentProgressContext = overallProgress.pushContext();
                        currentProgressContext.setLimitAsPercentage(100);
                        
                        byte [] regionData = getData(index);
                        int configRegionId = getRegionId(index);

                        InvalidDataSection invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext, regionData, configRegionId);
                        if (invalidDataSection == null) {
                            // verify succeeded
                        } else {
                            logInvalidDataSection(regionData, invalidDataSection);
                            LOGGER.debug("About to perform repeat verify");
                            // The same data is verified once more. Only if this second call also
                            // returns an invalid section is the region treated as failed.
                            invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext, regionData, configRegionId);
                            if (invalidDataSection == null) {
                                // verify succeeded
                            } else {
                                logInvalidDataSection(regionData, invalidDataSection);
                                wasVerified = false;
                                // The exception is recorded without being thrown, so the loop
                                // continues. The false return then makes executeInternal skip the
                                // finishing stages.
                                setStageException(stageInfo, stageName, new ServiceException(MessageTranslator.getText(
                                        getCurrentSkin(), "InformationFailedAt") + ": " + invalidDataSection.getOffset()));
                            }
                        }
                    } catch (ServiceException e) {
                        retry = handleDisconnect(0, 0);
                        if (!retry) {
                            setStageException(stageInfo, stageName, e);
                            throw e;
                        } else {
                            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                        }
                    }
                } while (retry);

                pass++;
            }
        } else {
            LOGGER.debug("Skipping verify step as instructed");
        }
       
        // The success line is added only when every file passed or verification was skipped.
        if (wasVerified) {
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
        }
        
        return wasVerified;
    }

    /**
     * Sends the host clock, with milliseconds zeroed, to the unit. updateUnitTime swallows
     * failures from the time service's own update, so in practice only the unplugged check in
     * getTimeService reaches this retry loop.
     */
    private void stageUpdateUnitTime(StageTransitionalInfo stageInfo) throws ServiceException {
        String stageName = getMessageText("InformationStageUpdateTime");
        addInformation(stageName);
        boolean retry = false;
        do {
            try {
                retry = false;
                updateUnitTime(m_unit, getCurrentComputerTime());
            } catch (ServiceException e) {
                retry = handleDisconnect(0, 0);
                if (!retry) {
                    setStageException(stageInfo, stageName, e);
                    throw e;
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
                }
            }
        } while (retry);
        
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
    }

    @Override
    protected void executeInternal() {
        IProgressContext rootProgress = new ProgressContext();
        // The root listener converts percent progress into the 0..1 fraction carried by
        // OperationEvent, so 45 percent is reported as 0.45.
        rootProgress.addProgressListener(new IProgressListener() {

            @Override
            public void progressChanged(double progress) {
                m_listener.operationOnProgress(new OperationEvent(UpdateOperation.this, m_unit, UpdateOperation.this,
                        progress / 100.0));
            }

        });
        // Stages set their limits on this child context. Nested stages push their own contexts
        // beneath it.
        IProgressContext pc = rootProgress.pushContext();

        LOGGER.info("Update Operation : unit " + m_unit);
        m_listener.operationStarted(new OperationEvent(this, m_unit, this));
        
        pc.setLimitAsPercentage(3);
        StageTransitionalInfo stageInfo = new StageTransitionalInfo();
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing all the services from the unit to the member variables. ");
            }
           
            String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationInitializeServices");
            addInformation(stageName);
            // updateService must come first, because it assigns every service field the later
            // stages use. When it returns false it has already sent an error and an idle event to
            // the listener. The failure is still recorded here so the finally block reports it.
            if (!updateService(m_unit, m_listener)) {
                // operation failed during service update, reported by the operation listener. therefore exit!
                ServiceException noService = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices"));
                setStageException(stageInfo, stageName, noService);
                throw noService;
            }
           
            pc.setLimitAsPercentage(6);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 6%. Getting the versioning information. ");
            }
            // stageGetVersion fills stageInfo.versionHelper, which is then used by the version
            // check and by the web upload.
            stageGetVersion(stageInfo);
            
            pc.setLimitAsPercentage(7);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 7%. Checking the versioning information. ");
            }
            stageCheckFileVersion(stageInfo);
            
            pc.setLimitAsPercentage(8);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 8%. The unit might be in sleep mode. Ping the device to wake it up. ");
            }
            stagePingUnit(stageInfo);

            pc.setLimitAsPercentage(9);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 9%. Getting the state variables. ");
            }
            stageGetStateVariables(stageInfo);
            
            pc.setLimitAsPercentage(10);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 10%. Sleeping for 3 seconds as the member web site might not handle the request right away. ");
            }
            // sleep for approximately 3 seconds so the member web site can handle the next request
            try {
                // A pause of about three seconds before the next web request. An interruption is
                // printed, and the operation continues.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // The full update runs only when a config XML exists and does not ask for zaps only. A
            // null config XML therefore takes the connectivity-only branch as well.
            if ((mConfigXml != null) && !mConfigXml.shouldGetZapsOnly()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("The main operation");
                    LOGGER.debug("Progress at 10%. Uploading unit data to web.");
                }
                stageUploadUnitDataToWeb(pc, stageInfo);
                pc.setLimitAsPercentage(12);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress at 12%. InformationUploadingConfig.");
                }
                // mConfigXml is non-null in this branch, and stageWriteRFRemoteSettings
                // dereferences it without a check. RF pairing is sent before the TCP channel for
                // the region writes is initiated.
                stageWriteRFRemoteSettings(pc, stageInfo);
                addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationUploadingConfig"));
                stageInitiateTCPChannel(stageInfo);
                pc.setLimitAsPercentage(80);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress at 80%. Handling the config files. Writing the config files to the remote.");
                }
                stageWriteFiles(pc, stageInfo);
                
                pc.setLimitAsPercentage(90);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress at 90%. Handling the config files. Verifying the written data.");
                }
                // A false result leaves the channel to the finally block and skips the state
                // restore and the time update.
                boolean wasVerified = stageVerifyUpdate(pc, stageInfo);

                pc.setLimitAsPercentage(95);
                if (wasVerified) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Progress at 95%. Data was verified. Data is correct. Finishing... ");
                    }
                    // On a verified update the channel is closed here. A hard reset follows only
                    // when the update service requires one, and it runs before the state variables
                    // are written back and the clock is set.
                    stageCloseTCPChannel(stageInfo, stageInfo.totalSize);
                    if (getUpdateService().isRequiredHardReset()) {
                        stageResetRemote(stageInfo, stageInfo.totalSize);
                    }
                    stageUpdateStateVariables(stageInfo);
                    stageUpdateUnitTime(stageInfo);
                    pc.setProgressAsPercentage(100);
                }               
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Connectivity check only.");
                    LOGGER.debug("Progress at 10%. Uploading unit data to web.");
                }
                // Connectivity-only path: it just uploads unit data, then jumps progress to
                // completion.
                stageUploadUnitDataToWeb(pc, stageInfo);
                pc.setLimitAsPercentage(95);
                pc.setProgressAsPercentage(100);
            }
        } catch (ServiceException e) {
            // A ServiceException is recorded with no stage name. Any other exception is wrapped
            // first, so nothing escapes executeInternal.
            setStageException(stageInfo, null, e);
        } catch (Exception e) {
            setStageException(stageInfo, null, new ServiceException(e));
        } finally {
            pc.setLimitAsPercentage(98);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Progress at 98%. Cleaninig up operations.");
            }
            
            try {
                // initializedTcp is set when readRegions opened the channel during the web upload.
                // A close failure is recorded against the close stage but not rethrown, so
                // reporting still completes.
                if (stageInfo.initializedTcp) {
                    stageCloseTCPChannel(stageInfo, stageInfo.totalSize);
                }
            } catch (ServiceException e) {
                setStageException(stageInfo,
                                  MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel"), e);
            }

            // When stageInfo.hasError is set, one error line is added that combines the failing
            // stage name and the exception message.
            if (stageInfo.hasError) {
                addError(MessageTranslator.getText(getCurrentSkin(), "ErrorOperationError", 
                                    new String[] {stageInfo.errorStage, stageInfo.exceptionOccured.getMessage()}));
            }

            // The message stays empty when no exception was recorded. It is sent as the error text
            // of the completion upload.
            String errorMessage = "";
            if (stageInfo.exceptionOccured != null) {
                errorMessage = stageInfo.exceptionOccured.getMessage();
            }

            pc.setLimitAsPercentage(100);
            // The completion status goes to the website only for foreground runs with a unit and
            // no earlier server-side failure. It sends stageInfo.verified and the error text,
            // using the config's complete-post options when available. An upload failure is only
            // logged.
            if (m_unit != null && !isBackgoundOperation() && !stageInfo.hasServerError) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Progress at 100%. Uploading to the website about the results for the legacy mode.");
                }
                
                IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();
                if (uploadService != null) {
                    Element postOptions = null;
                    String target = "EasyZapper/New/ProcUpdate/Receive_Complete.asp";
                    if (mConfigXml != null) {
                        postOptions = mConfigXml.getCompletePostOptions();
                    }
                    try {
                        Map parameters = uploadService.getStatusTransferMap(stageInfo.verified, errorMessage, true);
                        uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), parameters, target, postOptions, "COMPLETEPOSTOPTIONS");
                    } catch (ServiceException e) {
                        LOGGER.error("Error trying to upload data to website " + target, e);
                    }
                }
            }
            // Progress always ends at 100 and the listener always gets an idle event, whether the
            // operation succeeded or failed.
            pc.setProgressAsPercentage(100);
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(),
                    "InformationFinishedUpdate")));
        }
    }

    /**
     * Logs a verify mismatch: the failing offset, the expected bytes taken from regionData at that
     * offset for the length of the returned data, and then the returned data. The returned data is
     * logged as "Blank" when ByteUtil.isMemoryFilled reports it filled with 255.
     */
    private void logInvalidDataSection(byte [] regionData, InvalidDataSection invalidDataSection) {
        int offset = invalidDataSection.getOffset();
        byte[] data = invalidDataSection.getData();
        
        LOGGER.error(MessageTranslator.getText(getCurrentSkin(), "InformationFailedAt") + ": " + Integer.toString(offset));
        LOGGER.error(ByteUtil.getHexStringFromByteArray(regionData, invalidDataSection.getOffset(), data.length));
        if (ByteUtil.isMemoryFilled(data, 255)) {
            LOGGER.error("Blank");
        } else {
            LOGGER.error(ByteUtil.getHexStringFromBytes(data));
        }
    }
    
    /**
     * Serializes the document into the upload service's transfer map and posts it to
     * defaultTarget, with the config's POSTOPTIONS element when a config XML exists. It returns
     * null when the unit has no upload service, which the caller treats as "Service Abort".
     */
    private Element sendUnitDataToServer(Unit unit, Element data, String defaultTarget) throws ServiceException {
        if (getUploadUpdateXMLService() != null) {
            String target = defaultTarget;
            Element postOptions = null;
            if (mConfigXml != null) {
                postOptions = mConfigXml.getPostOptions();
            }
            Map parameters = getUploadUpdateXMLService().getStatusTransferMap(DomUtil.getXml(data));
            return getUploadUpdateXMLService().uploadDataToWebsite(getCurrentSkin(), getUserAgent(), parameters, target, postOptions, "POSTOPTIONS");
        }
        
        return null;
    }

    /**
     * Appends the document sections in a fixed order, advancing the child progress from 10 to 100
     * percent. The version element it creates is the parent for both the firmware and region
     * sections. It returns whether readRegions opened the update TCP channel, which the caller
     * stores for cleanup.
     */
    private boolean updateXMLForUnitData(IProgressContext context, 
                                      Element data,
                                      Unit unit,
                                 VersionHelper versionHelper,
                                 StateVariables stateVariables) throws ServiceException {
        IProgressContext childProgress = context.pushContext();
        childProgress.setLimitAsPercentage(10);
        addDataEnumeration(unit, data);
        childProgress.setLimitAsPercentage(20);
        addEventEnumeration(unit, data);
        childProgress.setLimitAsPercentage(30);
        Element pVersion = addVersionInformation(data, versionHelper);
        childProgress.setLimitAsPercentage(50);
        addRegionInformation(versionHelper, pVersion);
        childProgress.setLimitAsPercentage(60);
        addStateInformation(unit, data, stateVariables);
        childProgress.setLimitAsPercentage(100);
        
        return readRegions(childProgress, pVersion);
    }
    
    /**
     * Does nothing when the unit has no time service. A ServiceException from updateTime is
     * printed and swallowed, so a failed clock update never fails the stage.
     */
    private void updateUnitTime(Unit i_Unit, Calendar calendar) throws ServiceException {
        if (getTimeService() == null) {
            LOGGER.info("Could not get time service from unit!!");
            return;
        }
        
        try {
            getTimeService().updateTime(calendar);
        } catch (ServiceException e) {
            e.printStackTrace();
        }        
    }

    /**
     * Current host time with milliseconds dropped, so the unit gets a whole-second timestamp.
     */
    private Calendar getCurrentComputerTime() {
        Calendar calendar = Calendar.getInstance();
        // drop the milliseconds
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }


    /**
     * Without an architecture service, nothing is added, not even the logging flag. A null event
     * iterator writes EVENT_LOGGING_ENABLED FALSE. Otherwise it writes TRUE and an EVENTS list of
     * every non-empty event. Raw events serialize themselves straight into the list, and the
     * others each get their own EVENT child.
     */
    private void addEventEnumeration(Unit i_Unit, Element i_Data) throws ServiceException {
        IArchitectureService architectureService = getArchitectureService();

        if (architectureService != null) {
            Iterator eventIterator = architectureService.getEventIterator();
            if (eventIterator != null) {
                DomUtil.appendXmlValue(i_Data, "EVENT_LOGGING_ENABLED", "TRUE");
                Element pList = DomUtil.appendXmlChild(i_Data, "EVENTS");
    
                while (eventIterator.hasNext()) {
                    UnitEvent unitEvent = (UnitEvent) eventIterator.next();
                    if (!unitEvent.isEmpty()) {
                        if (unitEvent.isRawEvent()) {
                            unitEvent.toXml(pList);
                        } else {
                            unitEvent.toXml(DomUtil.appendXmlChild(pList, "EVENT"));
                        }
                        
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(unitEvent.toString());
                        }
                    }
                }
            } else {
                DomUtil.appendXmlValue(i_Data, "EVENT_LOGGING_ENABLED", "FALSE");
            }
        }
    }

    /**
     * DATAVALUES is appended even when no architecture service exists, so the document always has
     * the element. Each item becomes a DATAVALUE with TYPE, VALUE (the item's index) and TEXT. A
     * null item stops the enumeration, keeping the items already added.
     */
    private void addDataEnumeration(Unit i_Unit, Element i_Data) throws ServiceException {
        Element pList = DomUtil.appendXmlChild(i_Data, "DATAVALUES");
        
        IArchitectureService architectureService = getArchitectureService();
        if (architectureService == null) {
            return;
        }
            
        Iterator dataIterator = architectureService.getDataIterator();
        if (dataIterator != null) {
            while (dataIterator.hasNext()) {
                UnitData unitData = (UnitData) dataIterator.next();
                if (unitData == null) {
                    return;
                }
        
                Element pItem = DomUtil.appendXmlChild(pList, "DATAVALUE");
        
                DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitData.getType()));
                DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitData.getIndex()));
                DomUtil.setXmlValue(pItem, "TEXT", unitData.getText());
        
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("AddEventEnum: (TYPE) " + unitData.getType() 
                                                         + " (VALUE) " + unitData.getIndex()
                                                         + " (TEXT) " + unitData.getText());
                }
            }
        }
    }



    /**
     * Creates VERSIONINFORMATION/VERSION, lets the version helper write into it, and returns the
     * VERSION element for the later sections.
     */
    private Element addVersionInformation(Element data, VersionHelper versionHelper) {
        Element pVersionInfo = DomUtil.appendXmlChild(data, "VERSIONINFORMATION");
        Element pVersion = DomUtil.appendXmlChild(pVersionInfo, "VERSION");
        versionHelper.addToXml(pVersion);
        return pVersion;
    }

    /**
     * Uses the version helper's region map and queries the unit only when that map is null. Each
     * entry becomes a REGION under FIRMWARE, with the key as its ID attribute and the version
     * string as its text, in the map's key iteration order. A null or empty map adds nothing.
     */
    private void addRegionInformation(VersionHelper versionHelper, Element i_Data) throws ServiceException {

        // first get internally
        Map regionMap = versionHelper.getRegionVersionMap();
        if (regionMap == null) {
            // otherwise query the unit
            regionMap = getRegionVersions();
        }

        if (regionMap != null && regionMap.size() > 0) {
            Element firmwareTag = DomUtil.appendXmlChild(i_Data, "FIRMWARE");

            Integer regionId = null;
            Iterator it = regionMap.keySet().iterator();
            while (it.hasNext()) {
                regionId = (Integer) it.next();
                Element regionTag = DomUtil.appendXmlChild(firmwareTag, "REGION");
                DomUtil.addElementAttribute(regionTag, "ID", regionId.toString());
                DomUtil.setText(regionTag, (String) regionMap.get(regionId));
            }
        }
    }

    /**
     * Writes STATEVALUES only when state variables were read and they report that an upload is
     * required. Each variable becomes a STATE with NAME and an integer VALUE.
     */
    private void addStateInformation(Unit i_Unit, Element data, StateVariables stateVariables) {
        if ((stateVariables != null) && stateVariables.isRequiredUpload()) {
            Element allStatesXML = DomUtil.appendXmlChild(data, "STATEVALUES");
            Iterator it = stateVariables.iterator();
    
            //enumerate over all states variables
            while (it.hasNext()) {
                // Convert to XML
                StateVariable state = (StateVariable) it.next();
                Element stateXML = DomUtil.appendXmlChild(allStatesXML, "STATE");
                DomUtil.setXmlValue(stateXML, "NAME", state.getName());
                DomUtil.setXmlValue(stateXML, "VALUE", Integer.toString(state.getValue()));
            }
        }
    }
   
    /**
     * Reads the regions listed in the config XML and appends them as hex under REGIONS. A missing
     * update service is reported to the listener and returns false without throwing. The channel
     * is opened once when the list is non-empty, and true is returned even if every read fails.
     * For example, with ["1", "x", "3"] where region 3 fails, only region 1 is added.
     */
    private boolean readRegions(IProgressContext progressContext, Element postData) throws ServiceException {
        boolean initializeTcp = false;
        if (mConfigXml != null) {
            IUpdateService updateProxy = getUpdateService();
            if (updateProxy == null) {
                String message = MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService");
                LOGGER.info(message);
                m_listener.operationError(new OperationEvent(this, m_unit, this, message));
                return initializeTcp;
            }
    
            List regionNumbers = mConfigXml.getReadRegions();
            Element regions = DomUtil.appendXmlChild(postData, "REGIONS");
            if (regionNumbers.size() > 0) {
                updateProxy.initiateUpdateTCPChannel();
                initializeTcp = true;
                for (int index = 0; index < regionNumbers.size(); index++) {
                    String regionNumber =  (String) regionNumbers.get(index);
                    byte [] regionData = null;
                    try {
                        regionData = updateProxy.readRegion(progressContext, Integer.valueOf(regionNumber));
                    } catch (NumberFormatException e) {
                        // non-numeric region numbers are skipped
                    } catch (ServiceException e) {
                        LOGGER.error("problem reading region " + regionNumber + "!!!");
                        // continue doing other regions...
                        // fall thru - we write whatever we have...
                    }
                    
                    if (regionData != null) {
                        Element region = DomUtil.appendXmlChild(regions, "REGION");
                        DomUtil.appendXmlValue(region, "NamE", regionNumber);
                        DomUtil.appendXmlValue(region, "VALUE", ByteUtil.getHexStringFromByteArray(regionData, 0, regionData.length));
                    }
                }
            }
        } else {
            LOGGER.info("Can't get config xml from Harmony Config file!!!");
        }
        return initializeTcp;
    }

    /**
     * Update the services. Report failure on this stage directly to the listener.
     * 
     * @param unit
     *            the unit to take the services from
     * @param listener
     *            the listener
     * @return true if successful
     */
    protected boolean updateService(Unit unit, IOperationListener listener) {
        // The three required services are checked in order: update, diagnostic, system. A missing
        // one sends an error and then an idle event, and returns false before any field is
        // assigned, so earlier values remain.
        if (listener != null) {
            listener.operationOnSetInstruction(new OperationEvent(this,
                    unit, this, MessageTranslator.getText(getCurrentSkin(), "InstructionCommunicating")));
        }
        
        IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
        if (upgradeProxy == null) {
            LOGGER.info("Could not get upgrade service from unit!!");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), 
                                                        "ErrorDeviceNotImplementUpgradeService")));
                listener.operationIdle(new OperationEvent(this,
                        unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
            }
            return false;
        }

        IDiagnosticService diagnosticService = (IDiagnosticService) unit.getService(IDiagnosticService.class);
        if (diagnosticService == null) {
            LOGGER.info("Device has not implemented the Diagnostic Service - operation aborted");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), 
                                                        "ErrorDeviceNotImplementDiagnosticsService")));
                listener.operationIdle(new OperationEvent(this,
                        unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
            }
            return false;
        }
        
        ISystemService systemService = (ISystemService) unit.getService(ISystemService.class);
        if (systemService == null) {
            LOGGER.info("Device has not implemented the system Service - operation aborted");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), 
                                                        "ErrorMissingRequiredServices")));
                listener.operationIdle(new OperationEvent(this,
                        unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade")));
            }
            return false;
        }

        // Z-Wave service is not required for all the units.
        m_ZwaveService = (IZwaveSerialService) unit.getService(IZwaveSerialService.class);

        m_UpdateService = upgradeProxy;
        m_DiagnosticService = diagnosticService;
        m_SystemService = systemService;

        IStateVariableService stateVariableService = (IStateVariableService) unit
                .getService(IStateVariableService.class);
        m_StateVariableService = stateVariableService;

        IArchitectureService architectureService = (IArchitectureService) unit
                .getService(IArchitectureService.class);
        m_ArchitectureService = architectureService;

        ITimeService timeService = (ITimeService) unit.getService(ITimeService.class);
        m_TimeService = timeService;

        IUploadUpdateXMLService uploadUpdateXMLService;
        uploadUpdateXMLService = (IUploadUpdateXMLService) unit.getService(IUploadUpdateXMLService.class);
        if (uploadUpdateXMLService != null) {
            // The upload service receives the XML information before it is stored, so every later
            // post through it carries that information.
            uploadUpdateXMLService.setXMLInformation(getXMLInformation());
        }
        m_UploadUpdateXMLService = uploadUpdateXMLService;
        
        return true;
    }

    /**
     * checkIfDeviceUnplugged throws a ServiceException when the device is gone, which sends
     * callers into their disconnect retry loops. The returned service may still be null.
     */
    private IStateVariableService getStateVariableService() throws ServiceException {
        // fails if the device was unplugged
        checkIfDeviceUnplugged();
        
        return m_StateVariableService;
    }

    /**
     * Same unplugged check as the state-variable getter. It may return null when the unit has no
     * time service.
     */
    private ITimeService getTimeService() throws ServiceException {
        // fails if the device was unplugged
        checkIfDeviceUnplugged();
        
        return m_TimeService;
    }

    /**
     * Same unplugged check. It may return null, and the enumeration methods then skip their
     * architecture data.
     */
    private IArchitectureService getArchitectureService() throws ServiceException {
        // fails if the device was unplugged
        checkIfDeviceUnplugged();

        return m_ArchitectureService;
    }
    
}
