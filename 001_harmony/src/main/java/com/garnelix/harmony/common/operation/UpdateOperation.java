/*
 * Runs a firmware/configuration update on a connected unit and reports each step to an operation
 * listener. It gets the unit's services and checks the unit's version against the intended
 * version. It then posts an XML snapshot of the unit (data and event lists, times, version, state
 * variables, read regions) to a web service, writes and checksums each image region over a TCP
 * channel, and optionally verifies the regions. After that it closes the channel, waits for the
 * reboot, restores state variables and the clock, and posts a completion status. The image source
 * is either a single EZHex, always written to region 4, or the several entries of a
 * HarmonyConfigFile, depending on the constructor used. The service fields must be filled by
 * updateService before any getter is used, and executeInternal does this first.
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
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class UpdateOperation extends AbstractOperation {

    private static final Logger LOGGER = Logger.getLogger(UpdateOperation.class);

    /**
     * Non-null only in single-image mode; getRegionId, getData and deleteFile test it first, so it
     * takes precedence over m_ConfigFile.
     */
    private EZHex m_ezHex = null;

    /**
     * Set only by the config-file constructor; in that mode each image is looked up by file name
     * from this container.
     */
    private HarmonyConfigFile m_ConfigFile = null;

    /**
     * Taken from whichever source was given and tested for null at each use; when null no images
     * are written and the write branch falls through to the time-only path.
     */
    private HarmonyConfigXml mConfigXml = null;

    /**
     * Number of images to write: 1 for an EZHex, otherwise the size of the file name list. It also
     * becomes maxRetry, the reupload budget shared by all files together.
     */
    private int m_NumberOfFiles = 0;

    /**
     * Filled only by updateService, which rejects the unit when this service or the diagnostic
     * service is missing.
     */
    private IUpdateService m_UpdateService;

    private IDiagnosticService m_DiagnosticService;

    /**
     * May stay null because the unit need not offer it; every use checks for null after the unplug
     * check in the getter.
     */
    private IStateVariableService m_StateVariableService;

    private IArchitectureService m_ArchitectureService;

    private ITimeService m_TimeService;

    /**
     * Unlike the other service fields, its getter skips the unplug check, so reading it never
     * throws.
     */
    private IUploadUpdateXMLService m_UploadUpdateXMLService;

    /**
     * Single-image mode: the file count is fixed at 1, and getConfigXml is called on i_EZHex
     * straight away, so a null image fails here with a NullPointerException.
     */
    public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin,
            EZHex i_EZHex) {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        m_ezHex = i_EZHex;
        g_logger = Logger.getLogger(UpdateOperation.class);
        m_NumberOfFiles = 1;
        mConfigXml = m_ezHex.getConfigXml();

    }

    /**
     * Config-file mode: the file name list is read once here, so the indexes later passed to
     * getData and getRegionId run from 0 to its size minus one.
     */
    public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin,
            HarmonyConfigFile i_ConfigFile) {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        m_ConfigFile = i_ConfigFile;
        mConfigXml = m_ConfigFile.getConfigXml();
        m_NumberOfFiles = m_ConfigFile.getEzHexFileNames().size();
        g_logger = Logger.getLogger(UpdateOperation.class);
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.UPDATE;
    }

    /**
     * In config-file mode the region number is parsed from the i_Index-th file name by
     * HarmonyConfigFile.getRegionNumber; the index must be inside the name list.
     */
    private int getRegionId(int i_Index) {
        if (m_ezHex != null) {
            // single file updates always go to region 4
            return 4;
        }
        List files = m_ConfigFile.getEzHexFileNames();
        String fileName = (String) files.get(i_Index);
        int regionId = HarmonyConfigFile.getRegionNumber(fileName);
        return regionId;
    }

    /**
     * Returns the whole EZHex image, or the bytes of the i_Index-th named entry. A read
     * IOException becomes a ServiceException naming the entry and the container, so it travels
     * through the same handlers as device errors.
     */
    private byte[] getData(int i_Index) throws ServiceException {
        if (m_ezHex != null) {
            return m_ezHex.getBinaryData();
        }

        List files = m_ConfigFile.getEzHexFileNames();
        String fileName = (String) files.get(i_Index);

        try {
            return m_ConfigFile.getBytes(fileName);
        } catch (IOException e) {
            throw new ServiceException("Invalid data of " + fileName + " in file " + m_ConfigFile.getName() + " : " + e.getMessage());
        }
    }

    /**
     * Deletes whichever source backs this operation, with the EZHex taking priority.
     */
    public void deleteFile() {
        if (m_ezHex != null) {
            m_ezHex.delete();
        } else if (m_ConfigFile != null) {
            m_ConfigFile.delete();
        }
    }

    /**
     * Drives the full update. Early failures (services, version helper, model) return before the
     * main try block, so no completion post is made for them. After that point every exit,
     * including returns, goes through the final block that closes any open TCP channel, posts the
     * status and reports idle. hasError and exceptionOccured make the first recorded failure win
     * over later ones.
     */
    @Override
    protected void executeInternal() {

        // The listener receives completion rates as percentages and forwards fractions, for
        // example 45 becomes 0.45 in the OperationEvent.
        IProgressContext progressContext = new ProgressContext();
        progressContext.addProgressListener(new IProgressListener() {

            @Override
            public void progressChanged(double i_CompletionRate) {
                m_listener.operationOnProgress(new OperationEvent(UpdateOperation.this, m_unit, UpdateOperation.this, i_CompletionRate / 100.0));
            }

        });
        // All later progress goes through this child context; the rising setLimitAsPercentage
        // values set how much of the overall bar each step gets.
        IProgressContext pc = progressContext.pushContext();

        g_logger.info("Update Operation : unit " + m_unit);
        m_listener.operationStarted(new OperationEvent(this, m_unit, this));

        pc.setLimitAsPercentage(3);
        // updateService stores the service fields that every later getter returns; nothing below
        // may run without them.
        if (!updateService(m_unit, m_listener)) {
            m_listener.operationError(new OperationEvent(this, m_unit, this, "Device missing required services - operation aborted!"));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Update"));
            return;
        }
        pc.setLimitAsPercentage(6);

        String stage = "Get Unit Information";

        // Built from the client version/type and the unit's version XML; a failure aborts with the
        // stage text as prefix before any device I/O.
        VersionHelper versionHelper = null;
        try {
            versionHelper = new VersionHelper(getClientSoftwareVersion(), getClientSoftwareType(), m_unit.getVersionXml());
        } catch (ServiceException e) {
            m_listener.operationError(new OperationEvent(this, m_unit, this, stage + " - " + e.getMessage() + " - operation aborted!"));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Update"));
            return;
        }

        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationSwVer") + ": " + versionHelper.getClientSoftwareVersion());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationHwVer") + ": " + versionHelper.getFriendlyHardwareRevision());
        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFwVer") + ": " + versionHelper.getFriendlyFirmwareRevision());

        pc.setLimitAsPercentage(7);
        // Uses the first intended-version form and falls back to the second; with no config XML,
        // matchVersion receives null.
        Element version = null;
        if (mConfigXml != null) {
            version = mConfigXml.getIntendedVersion();
            if (version == null) {
                version = mConfigXml.getIntendedVersion2();
            }
        }

        boolean modelOk = versionHelper.matchVersion(getClientSoftwareVersion(), version);

        if (!modelOk) {
            g_logger.info("Bad model - operation aborted");
            // The message key is the concatenation of "MessageNoIntended" and the operation type
            // name, looked up as one key in the skin.
            m_listener.operationError(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "MessageNoIntended"
                    + getOperationType().getName())));
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Update"));
            return;
        }
        pc.setLimitAsPercentage(8);
        // hasError marks that exceptionOccured already holds the failure to report. processVaild
        // is the success flag posted at the end. initializedTcp records an open channel for the
        // final block to close. hasServerError suppresses the completion post. reuploaded counts
        // restarts across all files.
        int totalSize = 0;
        boolean hasError = false;
        Exception exceptionOccured = null;
        boolean processVaild = true;
        boolean initializedTcp = false;
        boolean hasServerError = false;
        int reuploaded = 0;
        try {
            // A failed UDP ping is recorded and rethrown to the outer handler, which reports it
            // under the "Get Unit Information" stage.
            g_logger.debug("Ping the UDP");
            try {
                getDiagnosticService().pingUDP(1);
            } catch (ServiceException e) {
                hasError = true;
                exceptionOccured = e;
                throw e;
            }

            pc.setLimitAsPercentage(9);
            g_logger.debug("Get State Variables");
            // Snapshot taken before anything is written, so the same values can be restored after
            // the reboot; it stays null without a state variable service.
            StateVariables oldStateVariables = null;
            if (getStateVariableService() != null) {
                oldStateVariables = getStateVariableService().getStateVariables();
            }

            pc.setLimitAsPercentage(10);
            // Fixed three-second pause before gathering unit data; an interruption is only printed
            // and the update carries on.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            stage = "Get Unit Information";
            try {

                try {

                    Element data = DomUtil.newXmlDocument("EASYZAPPERDATA");

                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationInit"));
                    // Fills the EASYZAPPERDATA document; the result is true when reading regions
                    // already opened the TCP channel, so the write phase reuses it and the final
                    // block closes it.
                    initializedTcp = updateXMLForUnitData(pc, data, m_unit, versionHelper, oldStateVariables);

                    // Background runs skip the post. Otherwise a null reply or a RESULT other than
                    // "Success" aborts. The return still runs the final block, where
                    // hasServerError prevents the completion post.
                    if (!isBackgoundOperation()) {
                        Element results = sendUnitDataToServer(m_unit, data, "EasyZapper/New/ProcUpdate/Receive_Zaps.asp");

                        if (results == null || !"Success".equals(DomUtil.getXmlValue(results, "RESULT", ""))) {
                            hasServerError = true;
                            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
                            m_listener.operationError(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(),
                                    "ErrorAborted")));
                            return;
                        }
                    }
                } catch (ServiceException e) {
                    String errorMessage = e.getMessage();

                    // These two messages count as server failures: the run aborts without setting
                    // hasError or exceptionOccured, so the final block reports no error text. Any
                    // other ServiceException goes on to the handler below.
                    if ("Service Failed".equals(errorMessage)) {
                        hasServerError = true;
                        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
                        m_listener.operationError(new OperationEvent(this, m_unit, this, MessageTranslator
                                .getText(getCurrentSkin(), "ErrorAborted")));
                        return;
                    } else if ("Service Abort".equals(errorMessage)) {
                        hasServerError = true;
                        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
                        m_listener.operationError(new OperationEvent(this, m_unit, this, MessageTranslator
                                .getText(getCurrentSkin(), "ErrorAborted")));
                        return;
                    } else {
                        throw e;
                    }
                }
            } catch (ServiceException e) {
                hasError = true;
                exceptionOccured = e;
                throw e;
            }

            g_logger.debug("Uploaded data to website!");

            pc.setLimitAsPercentage(10);
            // The write phase runs only with a config XML that is not zaps-only; the else branch
            // only syncs the clock.
            if (mConfigXml != null && !mConfigXml.shouldGetZapsOnly()) {
                addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationUploadingConfig"));

                stage = "INITIATE TCP CHANNEL";
                // Opens the channel only when readRegions did not; the flag makes the final block
                // close it on any later failure.
                if (!initializedTcp) {
                    getUpdateService().initiateUpdateTCPChannel();
                    initializedTcp = true;
                }

                int pass = 0;
                // The budget covers all files together: with 3 files, three restarts in total are
                // allowed, not three per file.
                int maxRetry = m_NumberOfFiles;
                pc.setLimitAsPercentage(80);
                IProgressContext uploadingPC = pc.pushContext();
                // Files are written from the last index to the first, while pass counts upward to
                // place each file's slice of the progress bar; with 2 files, index 1 gets 0 to 0.5
                // and index 0 gets 0.5 to 1.
                for (int i = m_NumberOfFiles - 1; i >= 0; i--) {
                    // The two calls bracket this file's slice; for pass 1 of 4 they set 0.25 and
                    // then 0.5.
                    uploadingPC.setLimitAsFraction((double) pass / m_NumberOfFiles);
                    uploadingPC.setLimitAsFraction((double) (pass + 1) / m_NumberOfFiles);

                    IProgressContext gdPC = uploadingPC.pushContext();

                    // Get the data for this config file
                    byte[] data = getData(i);
                    boolean success = false;

                    int regionId = getRegionId(i);

                    try {
                        // The minute estimate uses integer division with a floor of one: 100000
                        // bytes at a constant of 40000 gives 2, while 30000 bytes gives 0, which
                        // is raised to 1.
                        int size = data.length;
                        int timeConstant = getUpdateService().getCommunicationConstant(size);
                        int minutes = 0;
                        minutes = size / timeConstant;
                        if (minutes <= 0) {
                            minutes = 1;
                        }
                        String uploadVerifyMessage = MessageTranslator.getText(getCurrentSkin(), "InformationUploadVerifyEstimate") + ": "
                                + Integer.toString(minutes);
                        addInformation(uploadVerifyMessage);

                    } catch (ServiceException e) {
                        hasError = true;
                        exceptionOccured = e;
                        throw e;
                    }

                    boolean reupload = false;
                    // Each attempt runs start, write, checksum and finish for the same bytes; any
                    // step may set reupload and continue, and in a do-while that jumps to the
                    // condition, which starts a new attempt.
                    do {
                        reupload = false;
                        try {
                            // Move the file into the Harmony
                            String logMessage = "File size : " + data.length + " bytes";
                            g_logger.info(logMessage);
                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, logMessage));

                            long start = System.currentTimeMillis();
                            stage = "START CONFIGURATION UPDATE";
                            try {
                                gdPC.setProgressAsPercentage(5);
                                // Failure here requests a reupload while reuploaded is below
                                // maxRetry; once the budget is spent it is rethrown to the catch
                                // below, which records it.
                                getUpdateService().startUpdate(0, regionId);
                            } catch (ServiceException e) {
                                reupload = (reuploaded < maxRetry);
                                if (!reupload) {
                                    throw e;
                                }
                            }
                            if (reupload) {
                                reuploaded++;
                                m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + reuploaded));
                                // This continue leaves the try block, so the finally block still
                                // calls finishUpdate with success false. Seeing reupload still
                                // set, it counts and logs a second reupload before the loop
                                // restarts.
                                continue;
                            }

                            stage = "WRITE CONFIGURATION";
                            // Counted before the write, so a write that is retried adds its bytes
                            // again; the total feeds getRebootDelay when the channel is closed.
                            totalSize += data.length;

                            gdPC.setProgressAsPercentage(7);
                            gdPC.setLimitAsPercentage(7);
                            gdPC.setLimitAsPercentage(80);

                            try {
                                // writeUpdate reports its own progress into gdPC, inside the share
                                // that ends at 80 percent.
                                getUpdateService().writeUpdate(data, data.length, regionId, gdPC);
                            } catch (ServiceException e) {
                                reupload = (reuploaded < maxRetry);
                                if (!reupload) {
                                    throw e;
                                }
                            }
                            if (reupload) {
                                reuploaded++;
                                m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + reuploaded));
                                continue;
                            }

                            gdPC.setLimitAsPercentage(90);
                            m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Write Time - "
                                    + (System.currentTimeMillis() - start) + " ms"));

                            // The local word checksum (seed 0xFFFF) is compared with the unit's
                            // value for the same bytes and region. Only exceptions use the second
                            // of the two tries; a completed comparison breaks out at once. A
                            // mismatch requests a reupload while the budget remains.
                            if (getUpdateService().isChecksumRequired()) {
                                stage = "CALCULATE CONFIG CHECKSUM";
                                int seed = 0xFFFF;
                                int myChecksum = ByteUtil.calculateWordChecksum(data, seed);
                                int dataChecksum = 0;
                                ServiceException ex = null;

                                int retry = 2;

                                for (int j = 0; j < retry; j++) {
                                    try {
                                        ex = null;
                                        dataChecksum = getUpdateService().calculateUpdateChecksum(data, seed, regionId);
                                        success = (dataChecksum == myChecksum);
                                        if (!success && reuploaded < maxRetry) {
                                            reupload = true;
                                        }
                                        break;
                                    } catch (ServiceException e) {
                                        ex = e;
                                        m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Retry Checksum"));
                                        g_logger.info("Retry to calculate checksum ");
                                    }
                                }
                                // ex holds the last exception only when both tries threw; it then
                                // asks for a reupload or, once the budget is spent, is rethrown.
                                if (ex != null) {
                                    reupload = (reuploaded < maxRetry);
                                    if (!reupload) {
                                        throw ex;
                                    }
                                }
                                if (reupload) {
                                    reuploaded++;
                                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + reuploaded));
                                    continue;
                                }

                                gdPC.setProgressAsPercentage(100);
                                // Getting here with success false means a mismatch after the
                                // budget ran out: an error is reported without an exception, and
                                // the finish step below receives false.
                                if (success) {
                                    g_logger.info("Got good config checksum from unit - " + myChecksum);
                                } else {
                                    g_logger.info("Checksum error!!!  my checksum = " + myChecksum + "  Unit checksum = " + dataChecksum);
                                    m_listener.operationError(new OperationEvent(this, m_unit, this, "Checksum error!!! my checksum = "
                                            + myChecksum + "  Unit checksum = " + dataChecksum));
                                }
                            } else {
                                // When the unit needs no checksum, a completed write counts as
                                // success.
                                success = true;
                                gdPC.setProgressAsPercentage(100);
                            }
                        } catch (ServiceException e) {
                            hasError = true;
                            // getServiceException may replace the error with the unplug error; the
                            // replacement is stored and rethrown after the finally block runs.
                            ServiceException exOccured = getServiceException(e);
                            exceptionOccured = exOccured;
                            throw exOccured;
                        } finally {
                            gdPC.setLimitAsPercentage(100);
                            try {
                                // The stage changes only while no error is recorded, so an error
                                // report keeps the name of the step that failed.
                                if (!hasError) {
                                    stage = "FINISH CONFIG UPDATE";
                                }
                                try {
                                    getUpdateService().finishUpdate(success, regionId);
                                    gdPC.setProgressAsPercentage(100);
                                } catch (ServiceException e) {
                                    // A failed finish asks for another attempt while the budget
                                    // remains, and otherwise goes to the catch below.
                                    if (reuploaded >= maxRetry) {
                                        throw e;
                                    }
                                    reupload = true;
                                }
                                if (reupload) {
                                    reuploaded++;
                                    m_listener.operationOnLogInformation(new OperationEvent(this, m_unit, this, "Reupload Data : " + reuploaded));
                                    // retry the upload, dropping any pending exception
                                    continue;
                                }
                                if (success) {
                                    g_logger.info("Upgrade successful!!!");
                                } else {
                                    // An unsuccessful finish (checksum mismatch) clears
                                    // processVaild, so the completion post reports failure.
                                    processVaild = false;
                                    g_logger.info("Upgrade FAILED!!!");
                                }
                            } catch (ServiceException e) {
                                // A finish error propagates only when no earlier error is
                                // recorded; otherwise it is dropped and the earlier exception
                                // keeps propagating.
                                if (!hasError) {
                                    hasError = true;
                                    ServiceException exOccured = getServiceException(e);
                                    exceptionOccured = exOccured;
                                    throw exOccured;
                                }
                            }
                        }
                    } while (reupload);
                    pass++;
                }
                pc.setLimitAsPercentage(90);
                boolean verifySuccessful = true;
                pass = 0;
                // Verification runs only when the config XML asks for it. Each region gets a
                // repeat verify after a first mismatch. A second mismatch reports an error and
                // marks the run failed, but the remaining files are still verified.
                if (mConfigXml != null && mConfigXml.shouldVerify()) {
                    uploadingPC = pc.pushContext();
                    for (int i = m_NumberOfFiles - 1; i >= 0; i--) {

                        // Only the upper end of the slice is set here; for pass 0 of 2 it is 0.5.
                        uploadingPC.setLimitAsFraction((double) (pass + 1) / m_NumberOfFiles);
                        IProgressContext verifyPC = uploadingPC.pushContext();

                        verifyPC.setLimitAsPercentage(100);

                        // Get the data for this config file
                        byte[] data = getData(i);

                        int regionId = getRegionId(i);

                        LOGGER.debug("About to perform verify");
                        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationVerifying"));

                        InvalidDataSection invalidDataSection = getUpdateService().verifyUpdate(verifyPC, data, regionId);
                        if (invalidDataSection != null) {
                            // Logs the first mismatch before the repeat, so the log shows both
                            // reads when the retry also fails.
                            logInvalidDataSection(data, invalidDataSection);

                            // verify once more before treating the region as failed
                            LOGGER.debug("About to perform repeat verify");
                            invalidDataSection = getUpdateService().verifyUpdate(verifyPC, data, regionId);
                            if (invalidDataSection != null) {
                                logInvalidDataSection(data, invalidDataSection);
                                verifySuccessful = false;
                                processVaild = false;
                                m_listener.operationError(new OperationEvent(this, m_unit, this, "Verify failed for region " + regionId
                                        + " - operation aborted!"));
                            }
                        }
                        pass++;
                    }
                } else {
                    LOGGER.debug("Skipping verify step as instructed");
                }

                // post update
                pc.setLimitAsPercentage(95);
                // After a failed verify, this block is skipped: the channel stays open for the
                // final block to close, and there is no reboot wait or restore.
                if (verifySuccessful) {
                    // if we opened the TCP channel, close it now
                    int rebootDelay = 0;
                    if (initializedTcp) {
                        // The reboot delay grows with totalSize, the bytes written including
                        // retries; clearing the flag keeps the final block from closing the
                        // channel again.
                        rebootDelay = getUpdateService().getRebootDelay(totalSize);

                        getUpdateService().closeTcpChannel(rebootDelay);
                        // prevent finally section from trying to close again
                        initializedTcp = false;
                    }

                    // set the appropriate reboot delay
                    if (getUpdateService().isRequiredHardReset()) {
                        // A hard reset replaces the size-based delay with getRebootDelay(0); a
                        // failed reset request is ignored and the wait still follows.
                        rebootDelay = getUpdateService().getRebootDelay(0);
                        try {
                            getDiagnosticService().reset();
                        } catch (ServiceException e) {
                            // do nothing...
                        }
                    }
                    // With no TCP channel and no hard reset the delay stays 0. State variables and
                    // the clock are restored only if the unit is captured again.
                    boolean success = waitAndRecapture(rebootDelay);

                    if (success) {
                        // attempt to restore the state variables
                        if (getStateVariableService() != null) {
                            try {
                                // A failed restore is only printed; the "updated" message is added
                                // whether or not the restore worked.
                                getStateVariableService().updateStateVariables(oldStateVariables);
                            } catch (ServiceException e) {
                                e.printStackTrace();
                            }
                            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationUpdatedStateVars"));
                        }

                        // The unit clock is set from the computer time with milliseconds cleared.
                        updateUnitTime(m_unit, getCurrentComputerTime());
                    }
                    pc.setProgressAsPercentage(100);
                }
            } else {
                pc.setLimitAsPercentage(95);
                // On the time-only path the clock is set only when no channel was opened by
                // readRegions; otherwise the final block closes that channel without a time
                // update.
                if (!initializedTcp) {
                    updateUnitTime(m_unit, getCurrentComputerTime());
                }
                pc.setProgressAsPercentage(100);
            }
        } catch (ServiceException e) {
            // Errors not recorded by an inner handler are recorded here. The report has the form
            // stage + message, for example "WRITE CONFIGURATION - <message> - operation aborted!".
            if (!hasError) {
                hasError = true;
                exceptionOccured = getServiceException(e);
            }
            m_listener.operationError(new OperationEvent(this, m_unit, this, stage + " - " + exceptionOccured.getMessage()
                    + " - operation aborted!"));
        } finally {
            // Runs for every exit from the main try block, including the early returns after a
            // server reply error.
            pc.setLimitAsPercentage(98);
            try {
                if (initializedTcp) {
                    // The channel is closed with a delay based on the bytes written; a failure
                    // here is reported only if nothing earlier was.
                    int rebootDelay = getUpdateService().getRebootDelay(totalSize);
                    getUpdateService().closeTcpChannel(rebootDelay);
                    initializedTcp = false;
                }

            } catch (ServiceException e) {
                if (!hasError) {
                    hasError = true;
                    exceptionOccured = getServiceException(e);
                    m_listener.operationError(new OperationEvent(this, m_unit, this, stage + " - " + exceptionOccured.getMessage()
                            + " - operation aborted!"));
                }
            }

            // Stays empty when the run failed without an exception, such as a checksum or verify
            // failure, so the post then carries processVaild false with no text.
            String errorMessage = "";
            if (exceptionOccured != null) {
                errorMessage = exceptionOccured.getMessage();
            }

            pc.setLimitAsPercentage(100);
            // The completion status goes only to foreground runs with a unit and no server reply
            // error; its post failures are only printed.
            if (m_unit != null && !isBackgoundOperation() && !hasServerError) {
                IUploadUpdateXMLService service = getUploadUpdateXMLService();
                if (service != null) {
                    Element postOptions = null;
                    String target = "EasyZapper/New/ProcUpdate/Receive_Complete.asp";
                    if (mConfigXml != null) {
                        postOptions = mConfigXml.getCompletePostOptions();
                    }
                    try {
                        Map parameters = service.getStatusTransferMap(processVaild, errorMessage, true);
                        service.uploadDataToWebsite(getUserAgent(), parameters, target, postOptions);
                    } catch (ServiceException e) {
                        e.printStackTrace();
                    }
                }
            }
            pc.setProgressAsPercentage(100);

            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));
            // Idle is reported on every path through this block, after the "finished" information
            // line.
            m_listener.operationIdle(new OperationEvent(this, m_unit, this, "Finished Update"));
        }
    }

    /**
     * Returns e unchanged unless the unplug check throws, in which case that exception is returned
     * instead.
     */
    private ServiceException getServiceException(ServiceException e) {
        ServiceException exceptionOccured = e;
        try {
            // replace whatever exception we're caught up with if the unit became disconnected
            checkIfDeviceUnplugged();
        } catch (ServiceException e1) {
            exceptionOccured = e1;
        }
        return exceptionOccured;
    }

    /**
     * Logs the failing offset and the local image bytes at that offset, taking as many bytes as
     * the unit returned. It then logs the unit's bytes, or the blank message when every returned
     * byte equals 255.
     */
    private void logInvalidDataSection(byte[] binaryData, InvalidDataSection invalidDataSection) {
        int offset = invalidDataSection.getOffset();
        byte[] data = invalidDataSection.getData();
        LOGGER.error(MessageTranslator.getText(getCurrentSkin(), "InformationFailedAt") + ": " + Integer.toString(offset));
        LOGGER.error(ByteUtil.getHexStringFromByteArray(binaryData, invalidDataSection.getOffset(), data.length));
        if (ByteUtil.isMemoryFilled(data, 255)) {
            LOGGER.error(MessageTranslator.getText(getCurrentSkin(), "InformationBlank"));
        } else {
            LOGGER.error(ByteUtil.getHexStringFromBytes(data));
        }
    }

    /**
     * The data document is serialized into the transfer map and posted to i_DefaultTarget with the
     * config's post options. The result is null when the unit has no upload service, and
     * executeInternal treats null as a server failure.
     */
    private Element sendUnitDataToServer(Unit i_Unit, Element i_Data, String i_DefaultTarget) throws ServiceException {
        Element element = null;
        IUploadUpdateXMLService service = getUploadUpdateXMLService();
        if (service != null) {
            String target = i_DefaultTarget;
            Element postOptions = null;
            if (mConfigXml != null) {
                postOptions = mConfigXml.getPostOptions();
            }
            Map parameters = getUploadUpdateXMLService().getStatusTransferMap(DomUtil.getXml(i_Data));
            element = getUploadUpdateXMLService().uploadDataToWebsite(getUserAgent(), parameters, target, postOptions);
        }
        return element;
    }

    /**
     * Appends the sections in a fixed order, each with its own progress milestone, and returns
     * whether readRegions opened the TCP channel. Any ServiceException stops the build and
     * propagates to executeInternal.
     */
    private boolean updateXMLForUnitData(IProgressContext i_ProgressContext, Element i_Data, Unit i_Unit,
            VersionHelper i_VersionHelper, StateVariables i_OldStateVariables) throws ServiceException {

        IProgressContext pc = i_ProgressContext.pushContext();
        pc.setLimitAsPercentage(10);
        addDataEnumeration(i_Unit, i_Data);

        pc.setLimitAsPercentage(20);
        addEventEnumeration(i_Unit, i_Data);

        pc.setLimitAsPercentage(30);
        addTimeInformation(i_Unit, i_Data);

        pc.setLimitAsPercentage(40);
        Element pVersion = addVersionInformation(i_Data, i_VersionHelper);

        pc.setLimitAsPercentage(50);
        addStateInformation(i_Unit, i_Data, i_OldStateVariables);

        pc.setLimitAsPercentage(100);
        // The VERSION element is passed on, so REGIONS is nested inside VERSION rather than
        // directly under the root.
        return readRegions(pc, pVersion);
    }

    /**
     * Returns null when there is no time service or the read fails; the getter can still throw
     * when the unit is unplugged.
     */
    private Calendar getUnitTime(Unit i_Unit) throws ServiceException {
        Calendar calendar = null;
        ITimeService timeService = getTimeService();
        if (timeService != null) {
            try {
                calendar = timeService.getCurrentTime();
            } catch (ServiceException e) {
            }

        }
        return calendar;
    }

    /**
     * A failed time write is only printed; the getter's unplug check can still throw to the
     * caller.
     */
    private void updateUnitTime(Unit i_Unit, Calendar calendar) throws ServiceException {
        if (getTimeService() == null) {
            g_logger.info("Could not get time service from unit!!");
            return;
        }
        try {
            getTimeService().updateTime(calendar);
        } catch (ServiceException e) {
            e.printStackTrace();

        }
    }

    private Calendar getCurrentComputerTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns "Unknown" for a null calendar. Unit times use the weekday format when the product
     * type is 8 or more; computer times, and cases where system info cannot be read, use the plain
     * format.
     */
    private String convertCalendarToString(Unit i_Unit, Calendar calendar, boolean isUnitTime) {
        String returnValue = "Unknown";
        if (calendar != null) {
            Date date = new Date(calendar.getTimeInMillis());
            SystemInfo systemInfo = null;
            try {
                systemInfo = i_Unit.getSystemInfo();
            } catch (ServiceException e) {
                e.printStackTrace();
            }

            if (isUnitTime && systemInfo != null && systemInfo.getProductType() >= 8) {
                returnValue = DateUtil.getFormattedDateWeekdayTime(date);
            } else {
                returnValue = DateUtil.getFormattedDateTime(date);
            }
        }
        return returnValue;
    }

    /**
     * The EVENTS element is always appended, even without an architecture service. Each event
     * gives TYPE, VALUE (its index) and DATE, and the enumeration stops at the first null entry.
     */
    private void addEventEnumeration(Unit i_Unit, Element i_Data) throws ServiceException {

        Element pList = DomUtil.appendXmlChild(i_Data, "EVENTS");

        IArchitectureService architectureService = getArchitectureService();
        if (architectureService == null) {
            return;
        }
        Iterator iter = architectureService.getEventIterator();
        if (iter != null) {
            while (iter.hasNext()) {
                UnitEvent unitEvent = (UnitEvent) iter.next();
                if (unitEvent == null) {
                    return;
                }
                Element pItem = DomUtil.appendXmlChild(pList, "EVENT");
                DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitEvent.getType()));
                DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitEvent.getIndex()));
                DomUtil.setXmlValue(pItem, "DATE", DateUtil.getFormattedDateTime(new Date(unitEvent.getDate().getTimeInMillis())));
                g_logger.info("AddEventEnum: (TYPE) " + unitEvent.getType() + " (VALUE) " + unitEvent.getIndex() + " (DATE) " + unitEvent.getDate());
            }
        }
    }

    /**
     * Same pattern as the event list: DATAVALUES is always appended, each entry gives TYPE, VALUE
     * (its index) and TEXT, and a null entry ends the list.
     */
    private void addDataEnumeration(Unit i_Unit, Element i_Data) throws ServiceException {

        Element pList = DomUtil.appendXmlChild(i_Data, "DATAVALUES");

        IArchitectureService architectureService = getArchitectureService();
        if (architectureService == null) {
            return;
        }
        Iterator iter = architectureService.getDataIterator();
        if (iter != null) {
            while (iter.hasNext()) {
                UnitData unitData = (UnitData) iter.next();
                if (unitData == null) {
                    return;
                }
                Element pItem = DomUtil.appendXmlChild(pList, "DATAVALUE");
                DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitData.getType()));
                DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitData.getIndex()));
                DomUtil.setXmlValue(pItem, "TEXT", unitData.getText());
                g_logger.info("AddEventEnum: (TYPE) " + unitData.getType() + " (VALUE) " + unitData.getIndex() + " (TEXT) " + unitData.getText());
            }
        }
    }

    /**
     * Brackets a GetTime request with computer and unit timestamps taken before and after it. The
     * finally block writes all four times even when the request throws. "Service Abort" and
     * "Service Failed" still propagate after it; other errors leave pElement null and add the
     * time-not-available message.
     */
    private void addTimeInformation(Unit i_Unit, Element i_Data) throws ServiceException {

        // Don't need time information for a background update
        if (isBackgoundOperation()) {
            return;
        }

        // Check hardware capabilities
        if (getTimeService() == null) {
            return;
        }

        Element pElement = null;
        // Appended only when a time service exists; without an upload service the element stays
        // empty.
        Element pTimeInformation = DomUtil.appendXmlChild(i_Data, "TIMEINFORMATION");
        Calendar startComputer = getCurrentComputerTime();
        Calendar startUnit = getUnitTime(i_Unit);
        Map parameters = new HashMap();
        if (getUploadUpdateXMLService() != null) {
            Element timePostOptions = null;
            String target = "EasyZapper/GetTime.asp";
            if (mConfigXml != null) {
                timePostOptions = mConfigXml.getTimePostOptions();
            }
            try {
                pElement = getUploadUpdateXMLService().uploadDataToWebsite(getUserAgent(), parameters, target, timePostOptions);
            } catch (ServiceException e1) {

                String errorMessage = e1.getMessage();

                if ("Service Abort".equals(errorMessage)) {
                    throw e1;
                }
                if ("Service Failed".equals(errorMessage)) {
                    throw e1;
                }

            } finally {
                Calendar finishComputer = getCurrentComputerTime();
                Calendar finishUnit = getUnitTime(i_Unit);
                DomUtil.setXmlValue(pTimeInformation, "STARTCOMPUTER", convertCalendarToString(i_Unit, startComputer, false));
                DomUtil.setXmlValue(pTimeInformation, "FINISHCOMPUTER", convertCalendarToString(i_Unit, finishComputer, false));
                DomUtil.setXmlValue(pTimeInformation, "STARTHARMONY", convertCalendarToString(i_Unit, startUnit, true));
                DomUtil.setXmlValue(pTimeInformation, "FINISHHARMONY", convertCalendarToString(i_Unit, finishUnit, true));

                if (pElement != null) {
                    // A non-empty RESULT from the time request is stored as WEB; an empty one is
                    // reported as time not available.
                    String webResult = DomUtil.getXmlValue(pElement, "RESULT", "");
                    if (webResult.length() > 0) {
                        DomUtil.setXmlValue(pTimeInformation, "WEB", webResult);
                    } else {
                        addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationTimeNotAvail"));
                    }
                } else {
                    addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationTimeNotAvail"));
                }
            }
        }
    }

    /**
     * Returns the VERSION element, which becomes the parent of REGIONS.
     */
    private Element addVersionInformation(Element i_Data, VersionHelper i_VersionHelper) {
        Element pVersionInfo = DomUtil.appendXmlChild(i_Data, "VERSIONINFORMATION");

        Element pVersion = DomUtil.appendXmlChild(pVersionInfo, "VERSION");
        i_VersionHelper.addToXml(pVersion);
        return pVersion;
    }

    private void addStateInformation(Unit i_Unit, Element i_Data, StateVariables i_StateVariables) {
        // STATEVALUES is written only when the snapshot exists and says it needs uploading; each
        // state gives NAME and its integer VALUE.
        if (i_StateVariables != null && i_StateVariables.isRequiredUpload()) {
            Element allStatesXML = DomUtil.appendXmlChild(i_Data, "STATEVALUES");
            for (Iterator iter = i_StateVariables.iterator(); iter.hasNext();) {
                StateVariable state = (StateVariable) iter.next();

                Element stateXML = DomUtil.appendXmlChild(allStatesXML, "STATE");
                DomUtil.setXmlValue(stateXML, "NAME", state.getName());
                DomUtil.setXmlValue(stateXML, "VALUE", Integer.toString(state.getValue()));
            }
        }
    }

    /**
     * Opens the TCP channel only when at least one read region is listed, and returns whether it
     * did. Non-numeric region names are skipped silently and read failures are only logged. Only
     * regions that were read get a REGION entry with NamE and the hex of the bytes.
     */
    private boolean readRegions(IProgressContext i_ProgressContext, Element i_Data) throws ServiceException {
        boolean initializedTcp = false;
        if (mConfigXml != null) {

            IUpdateService updateService = getUpdateService();
            if (updateService == null) {
                String message = "Could not get update service from Unit!";
                g_logger.info(message);
                m_listener.operationError(new OperationEvent(this, m_unit, this, message));
                return initializedTcp;
            }

            List regions = mConfigXml.getReadRegions();

            Element pRegions = DomUtil.appendXmlChild(i_Data, "REGIONS");
            if (regions.size() > 0) {

                updateService.initiateUpdateTCPChannel();
                initializedTcp = true;

                for (int i = 0; i < regions.size(); i++) {
                    String region = (String) regions.get(i);
                    byte[] regionData = null;
                    try {
                        regionData = updateService.readRegion(i_ProgressContext, Integer.valueOf(region));
                    } catch (NumberFormatException e) {

                    } catch (ServiceException e) {
                        g_logger.error("problem reading region " + region + "!!!");
                    }
                    if (regionData != null) {
                        Element pRegion = DomUtil.appendXmlChild(pRegions, "REGION");

                        DomUtil.appendXmlValue(pRegion, "NamE", region);
                        DomUtil.appendXmlValue(pRegion, "VALUE", ByteUtil.getHexStringFromByteArray(regionData, 0, regionData.length));
                    }
                }
            }
        } else {
            g_logger.info("Can't get config xml from Harmony Config file!!!");
        }
        return initializedTcp;
    }

    /**
     * Requires the update and diagnostic services and returns false, after reporting to the
     * listener, when either is missing. The fields are set only once both are present. The other
     * services are optional and may be stored as null.
     */
    protected boolean updateService(Unit u, IOperationListener listener) {

        if (listener != null) {
            listener.operationOnSetInstruction(new OperationEvent(this, u, this, MessageTranslator
                    .getText(getCurrentSkin(), "InstructionCommunicating")));
        }

        IUpdateService upgradeProxy = (IUpdateService) u.getService(IUpdateService.class);
        if (upgradeProxy == null) {
            g_logger.info("Could not get upgrade service from unit!!");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, u, this, "Could not get upgrade service from Unit!"));
                listener.operationIdle(new OperationEvent(this, u, this, "Finished upgrade"));
            }
            return false;
        }

        IDiagnosticService diagnosticService = (IDiagnosticService) u.getService(IDiagnosticService.class);
        if (diagnosticService == null) {
            g_logger.info("Device has not implemented the Diagnostic Service - operation aborted");
            if (listener != null) {
                listener.operationError(new OperationEvent(this, u, this, "Device has not implemented the System Information Service"));
                listener.operationIdle(new OperationEvent(this, u, this, "Finished Upgrade"));
            }
            return false;
        }

        m_UpdateService = upgradeProxy;
        m_DiagnosticService = diagnosticService;

        // "Optional" service - may not be available on all units
        IStateVariableService stateVariableService = (IStateVariableService) u.getService(IStateVariableService.class);
        m_StateVariableService = stateVariableService;

        IArchitectureService architectureService = (IArchitectureService) u.getService(IArchitectureService.class);
        m_ArchitectureService = architectureService;

        ITimeService timeService = (ITimeService) u.getService(ITimeService.class);
        m_TimeService = timeService;

        IUploadUpdateXMLService uploadUpdateXMLService = (IUploadUpdateXMLService) u.getService(IUploadUpdateXMLService.class);
        if (uploadUpdateXMLService != null) {
            // The upload service receives the operation's XML information before it is stored, so
            // later posts carry it.
            uploadUpdateXMLService.setXMLInformation(getXMLInformation());
        }
        m_UploadUpdateXMLService = uploadUpdateXMLService;

        return true;
    }

    /**
     * Each guarded getter first calls checkIfDeviceUnplugged, so any access can throw once the
     * unit is gone.
     */
    private IUpdateService getUpdateService() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_UpdateService;
    }

    private IDiagnosticService getDiagnosticService() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_DiagnosticService;
    }

    private IStateVariableService getStateVariableService() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_StateVariableService;
    }

    private ITimeService getTimeService() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_TimeService;
    }

    /**
     * Skips the unplug check, so the completion post in executeInternal's final block can run even
     * after the unit disconnects.
     */
    private IUploadUpdateXMLService getUploadUpdateXMLService() {
        return m_UploadUpdateXMLService;
    }

    private IArchitectureService getArchitectureService() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_ArchitectureService;
    }

}
