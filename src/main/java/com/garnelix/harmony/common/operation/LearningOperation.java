/*
 * Teaches a device a list of infrared commands one at a time and uploads each captured signal to a
 * website. executeInternal walks the tutor commands; for each one, acquire starts learning on the
 * unit's learn-IR service and blocks in getIRSignal until a callback, a skip or exit request, a
 * disconnect or a five-minute timeout wakes it through notifyIrDetected. The receiver callbacks
 * build a CarrierRecorder, which acquire checks for length and executeInternal uploads; the
 * server's reply can ask for the same command again. m_Skip, m_Cancel, m_IrNotified,
 * m_carrierRecorder and m_LastInfraredHint are shared between the waiting thread and the callback
 * and control paths, and updateService must bind the services before anything else runs.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.services.learnir.CarrierRecorder;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceCarrierReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceSender;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.TutorCommand;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.DomUtil;
import com.garnelix.harmony.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class LearningOperation extends AbstractOperation implements ILearningOperation, ILearnIrServiceReceiver, ILearnIrServiceCarrierReceiver {
    
    /**
     * Bounds in microseconds: a finished capture shorter than MIN or longer than MAX is rejected
     * in acquire, and a gap longer than MAX ends learning early in onCarrierIrDuration.
     */
    private final int MIN_CARRIER_LENGTH = 10000;
    private final int MAX_CARRIER_LENGTH = 1000000;
    /**
     * Hint codes record why the last attempt failed; the next EVENT_ACQURING picks its instruction
     * text from the current hint.
     */
    private static final int HINT_NONE           = 0;
    private static final int HINT_TOO_LONG       = 1;
    private static final int HINT_TOO_SHORT      = 2;
    private static final int HINT_RETRY          = 3;
    private static final int HINT_BAD_INFRARED   = 4;
    /**
     * Milliseconds to sleep so that a detected-key or aborted message stays visible before the
     * flow moves on.
     */
    private static final int MESSAGE_DURATION = 1500;
    /**
     * Event codes dispatched by onEvent; most of them only set m_LastInfraredHint for the next
     * attempt.
     */
    private static final int EVENT_ACQURING = 0;
    private static final int EVENT_UPLOAD_RETRY = 1;
    private static final int EVENT_IR_TOO_SHORT = 2;
    private static final int EVENT_IR_TOO_LONG = 3;
    private static final int EVENT_IR_LENGTH_OK = 4;
    private static final int EVENT_IR_GOOD = 5;
    private static final int EVENT_BAD_IR_START = 6;
    private static final int EVENT_ERROR_START_LEARNIR = 7;
    private Logger g_logger = Logger.getLogger(LearningOperation.class);;
    
    private EZTut m_ezTut = null;
    private CarrierRecorder m_carrierRecorder = null;
    private TutorCommand m_currentCommand = null;

    private ILearningOperationListener m_LearningListener;
    private ILearnIrServiceSender m_LearnIRServiceSender = null;
    private IUploadUpdateXMLService m_uploadXMLService;
    /**
     * Set by onEvent, reset to HINT_NONE after every getIRSignal attempt in acquire, and read by
     * the following EVENT_ACQURING.
     */
    private int m_LastInfraredHint = HINT_NONE;
    protected List m_InformationEvents = new ArrayList();
    /**
     * Skip abandons the current command only and is cleared for each command; Cancel stays set and
     * makes every remaining command upload an empty capture.
     */
    protected boolean m_Skip = false;
    protected boolean m_Cancel = false;
    /**
     * Set only by notifyIrDetected and cleared under the lock at the start of each getIRSignal, so
     * a callback that fires before wait() still prevents the wait.
     */
    private boolean m_IrNotified = false; // a wake-up that came before the wait

    
    /**
     * Stores the tutor data whose commands are taught and the learning listener that is told when
     * execute starts and ends.
     */
    public LearningOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin, EZTut i_EzTut, ILearningOperationListener i_Listenable) {
        super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
        
        m_ezTut = i_EzTut;
        g_logger = Logger.getLogger(LearningOperation.class);;

        m_LearningListener = i_Listenable;
    }
    
    public OperationType getOperationType() {
        return OperationType.LEARNIR;
    }

    /**
     * Brackets the base class execution with learningStarted and learningEnded, so the listener
     * sees both even when learning stops early.
     */
    public void execute(Unit i_Unit, IOperationListener i_Listener) {
        
        m_LearningListener.learningStarted(this);

        super.execute(i_Unit, i_Listener);
        
        m_LearningListener.learningEnded(this);
    }
    
    public void deleteFile() {
        
        m_ezTut.delete();
    }
    
    /**
     * The inner loop repeats one command while shouldTryAgain is set: the server asked for a
     * retry, or acquire returned no usable recording without skip or cancel. For example, a 5000
     * µs capture is dropped as too short, the hint becomes HINT_TOO_SHORT, and after 500 ms the
     * command is learned again with that instruction.
     */
    protected void executeInternal() {
        
        boolean remoteSucceed = true;
        String infoString = "";
        Skin currentSkin = getCurrentSkin();
        
        // Without a learn-IR service there is nothing to do; updateService has already reported
        // the error and gone idle.
        if (!updateService(m_unit, m_listener)) {
            return;
        }
        
        infoString = MessageTranslator.getText(currentSkin, "InformationStartIR");
        m_listener.operationStarted(new OperationEvent(this, m_unit, this, infoString));
        
        List commands = m_ezTut.getTutorCommands();
        Iterator it = commands.iterator();
        while (it.hasNext()) {
            remoteSucceed = true;
            m_currentCommand = (TutorCommand) it.next();
            // Cleared before each command so a recording from the previous command can never be
            // uploaded for this one.
            m_carrierRecorder = null;
            
            if(!m_Cancel) {
                
                m_Skip = false;
                boolean shouldTryAgain = true;
                while (shouldTryAgain) {
                    
                    shouldTryAgain = false;
                    m_carrierRecorder = null;
                    remoteSucceed = acquire(m_currentCommand);
                    if (remoteSucceed) {
                        if (m_carrierRecorder != null) {
                            // TRUE means the server wants the key learned again, FALSE means it
                            // was accepted, and null means the upload failed.
                            Boolean uploadResult = uploadIrCaptureInfo(m_currentCommand.getName(), m_carrierRecorder);
                            if (uploadResult != null) {
                                if (uploadResult.booleanValue()) {
                                    onEvent(EVENT_UPLOAD_RETRY);
                                    shouldTryAgain = true;
                                }
                            } else {
                                infoString = MessageTranslator.getText(currentSkin, "ErrorUploadFailed");
                                m_listener.operationError(new OperationEvent(this, m_unit, this, infoString));
                            }
                        } else {
                            // An interrupted wait also sets m_Cancel, so this check must come
                            // before the skip/cancel branch to stop without uploading.
                            if (isInterrupted()) {
                                break;
                            } else if (m_Skip || m_Cancel) {
                                // create an empty IR capture info and transfer it
                                if (null == uploadEmptyIrCaptureInfo(m_currentCommand.getName())) {
                                    infoString = MessageTranslator.getText(currentSkin, "ErrorUploadFailed");
                                    m_listener.operationError(new OperationEvent(this, m_unit, this, infoString));
                                }
                            } else {
                                shouldTryAgain = true;
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } else {
                        // acquire returns false only after repeated start failures, so the command
                        // loop is left as well below.
                        break;
                    }
                }
            } else {
                if (null == uploadEmptyIrCaptureInfo(m_currentCommand.getName())) {
                    infoString = MessageTranslator.getText(currentSkin, "ErrorUploadFailed");
                    m_listener.operationError(new OperationEvent(this, m_unit, this, infoString));
                }
            }
            // Leaves the command list on interruption or a failed start; otherwise the server is
            // told this command is complete and the next one follows.
            if (isInterrupted()) {
                break;
            } else if (!remoteSucceed) {
                break;
            } else {
                m_listener.operationOnFinish(new OperationEvent(this, m_unit, this, m_currentCommand.getFriendlyName()));
                
                IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();
                if(uploadService != null) {
                    // A failed completion upload is ignored and does not stop the remaining
                    // commands.
                    try {
                        
                        Map statusTransferMap = uploadService.getStatusTransferMap(true, "", false);
                        Element postOptions = null;
                        String target = "EasyZapper/ProcessModifyLanguage/ModifyLanguage_Receive_Complete.asp";
                        if (m_ezTut != null) {
                            postOptions = m_ezTut.getCompletePostOptions();
                        }
                        uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), statusTransferMap, target, postOptions, "COMPLETEPOSTOPTIONS");
                    } catch (ServiceException e) {
                    }
                }
            }
        }
        
        // No finishing message after an interruption; the idle event is sent only when the list
        // ran to its end or was cancelled.
        if (isInterrupted()) {
            return;
        }
        
        infoString = MessageTranslator.getText(currentSkin, "InformationFinishIR");
        m_listener.operationIdle(new OperationEvent(this, m_unit, this, infoString));
    }
    
    /**
     * Returns false only when starting learning fails a fifth time; otherwise it returns true and
     * leaves m_carrierRecorder holding an accepted capture or null. An exception from getIRSignal
     * counts as an error and is retried while retryCount is at most 3, so four retries are
     * allowed: the fifth exception arrives with retryCount 4, shows the aborted message and
     * returns false.
     */
    private boolean acquire(TutorCommand i_TutorCommand) {
        
        g_logger.info("starting");
        
        boolean done = false;
        int retryCount = 0;
        do {
            addInformation(new StringBuffer().append(MessageTranslator.getText(getCurrentSkin(), "InformationTeachingCommand"))
                    .append(": ")
                    .append(m_currentCommand.getFriendlyName()).toString());

            onEvent(EVENT_ACQURING);
            
            boolean wasError;
            try {
                // True means the device disconnected and the wait ran out, so the attempt is
                // repeated.
                wasError = getIRSignal();
            } catch (LearnIRException e) {
                if (retryCount <= 3) {
                    wasError = true;
                    ++retryCount;
                } else {
                    onEvent(EVENT_ERROR_START_LEARNIR);
                    try {
                        Thread.sleep(MESSAGE_DURATION);
                    } catch (InterruptedException ex) {
                    }
                    return false;
                }
            }
            
            // The hint has already shaped this attempt's instruction, so it is cleared and only
            // the checks below or the caller can set a new one.
            m_LastInfraredHint = HINT_NONE;
            
            if (wasError) {
                done = false;
            } else {
                done = true;
            }

        } while (!done);

        // A skip or cancel during the wait discards any partial recording, so executeInternal
        // uploads an empty capture instead.
        if (m_Skip || m_Cancel) {
            m_carrierRecorder = null;
        } else {
            if (m_carrierRecorder != null) {
                assert m_carrierRecorder.isFinished();
                int infraredLength = m_carrierRecorder.getLengthInMicroseconds();
                g_logger.info(new StringBuffer().append("Length: ").append(Integer.toString(infraredLength)).toString());
                // For example, a length of 2,000,000 µs is above MAX, sets HINT_TOO_LONG and drops
                // the recording, so executeInternal asks for the key again.
                if (infraredLength < MIN_CARRIER_LENGTH) {
                    onEvent(EVENT_IR_TOO_SHORT);
                    m_carrierRecorder = null;
                } else if (infraredLength > MAX_CARRIER_LENGTH) {
                    onEvent(EVENT_IR_TOO_LONG);
                    m_carrierRecorder = null;
                } else {
                    onEvent(EVENT_IR_GOOD);
                }
            } else {
                // No recorder means the callbacks saw no usable initial envelope, so the next
                // instruction reports bad infrared.
                onEvent(EVENT_BAD_IR_START);
            }
        }
        
        return true;
    }
    
    /**
     * Returns true only when the device disconnected and neither skip nor cancel was requested,
     * which makes acquire try again. A false return from startLearningIr throws LearnIRException,
     * while a ServiceException from the sender sets m_Cancel and returns false.
     */
    private boolean getIRSignal() throws LearnIRException {
        
        Timeout timeout = null;
        boolean wasError = false;
        try {
            // set a max of 5 minutes for listening for the remote to emit anything.
            timeout = new Timeout(5 * 60 * 1000);
            // The flag is cleared before learning starts, so a callback that arrives between the
            // start and the wait is kept rather than lost.
            synchronized(this) {
                m_IrNotified = false;
            }
            if(!getLearnIRServiceSender().startLearningIr(0))
                throw new LearnIRException();
            g_logger.info("started");
            if (timeout != null) {
                synchronized(this) {
                    try {
                        // wait for the remote to send an IR signal
                        if (!(m_IrNotified || m_Skip || m_Cancel)) {
                            this.wait(timeout.getRemainingMillis());
                        }
                    } catch (InterruptedException e) {
                        this.setInterrupted(true);
                        m_Cancel = true;
                    }
                }
            }
            
            // In the normal case this blocks until the device reports that learning has stopped,
            // before the recording is examined.
            if (!isUnexceptlyDisconnected()) {
                g_logger.info("stopping");
                getLearnIRServiceSender().waitForLearningIrStop();
            } else {
                if (!isInterrupted()){
                    synchronized(this) {
                        try {
                            // wait out the remaining time before retrying after the disconnect
                            if (!(m_Skip || m_Cancel)) {
                                // At least 1 ms is passed because wait(0) would block with no time
                                // limit; the rest of the five minutes is spent before retrying
                                // after the disconnect.
                                this.wait(Math.max(1L, timeout.getRemainingMillis()));
                            }
                        } catch (InterruptedException e) {
                            this.setInterrupted(true);
                            m_Cancel = true;
                        }
                    }
                    if(!(m_Cancel || m_Skip)) {
                        wasError = true;
                    }
                }
            }
        } catch (ServiceException e) {
            m_Cancel = true;
        }

        return wasError;
    }
    
    /**
     * Only EVENT_IR_GOOD sleeps afterwards; EVENT_ACQURING also sends an instruction and
     * information text, and the other events only set the hint or send one message.
     */
    private void onEvent(int i_Event) {
        
        boolean bWait = false;
        
        switch (i_Event) {
            case EVENT_ACQURING: {
                
                g_logger.info("OnEvent: Acquiring");
                String instructionText = null;
                switch (m_LastInfraredHint) {
                    case HINT_BAD_INFRARED:
                        instructionText = MessageTranslator.getText(getCurrentSkin(), "MessageBadIrDetected");
                        break;
                    case HINT_NONE:
                        instructionText = MessageTranslator.getText(getCurrentSkin(), "InstructionAcquiringGeneral");
                        break;
    
                    case HINT_RETRY:
                        instructionText = MessageTranslator.getText(getCurrentSkin(), "InstructionRetry");
                        break;
                        
                    case HINT_TOO_LONG:
                        instructionText = MessageTranslator.getText(getCurrentSkin(), "InstructionInfraredTooLong");
                        break;
    
                    case HINT_TOO_SHORT:
                        instructionText = MessageTranslator.getText(getCurrentSkin(), "InstructionInfraredTooShort");
                        break;
                        
                    default:
                        assert false;
                        break;
                }
                
                assert (instructionText != null);
                
                // Replaces %KEYNAME% in the translated text with the command's friendly name.
                instructionText = substituteInString(instructionText, "KEYNAME", m_currentCommand.getFriendlyName());
                
                m_listener.operationOnSetInstruction(new OperationEvent(this, m_unit, this, instructionText));
                addInformation(instructionText);
                
                String statusText = MessageTranslator.getText(getCurrentSkin(), "MessagePressKeyGeneral");
                statusText = substituteInString(statusText, "KEYNAME", m_currentCommand.getFriendlyName());
                addInformation(statusText);
                
            }
            break;
            
            case EVENT_UPLOAD_RETRY: {
                m_LastInfraredHint = HINT_RETRY;
            }
            break;

            case EVENT_IR_TOO_SHORT: {
                m_LastInfraredHint = HINT_TOO_SHORT;
            }
            break;

            case EVENT_IR_TOO_LONG: {
                m_LastInfraredHint = HINT_TOO_LONG;
            }
            break;

            case EVENT_IR_LENGTH_OK: {
                m_LastInfraredHint = HINT_NONE;
            }
            break;

            case EVENT_IR_GOOD: {
                m_listener.operationOnSetInstruction(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "MessageKeyDetected")));
                bWait = true;
            }
            break;

            case EVENT_BAD_IR_START: {
                m_LastInfraredHint = HINT_BAD_INFRARED;
            }
            break;
            
            case EVENT_ERROR_START_LEARNIR: {
                m_listener.operationOnSetInstruction(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "ErrorAborted")));
            }
            break;
            
        }    
        
        if (bWait) {
            try {
                Thread.sleep(MESSAGE_DURATION);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * This callback and onLearnFinished wake the waiting thread; no capture data comes with
     * either.
     */
    public void onUnsupportedSignalType()
    {
        notifyIrDetected();
    }
    
    /// <summary>
    /// Notification for finished learning.
    /// </summary>
    
    public void onLearnFinished(boolean i_wasError)
    {
        notifyIrDetected();
    }
    
    /**
     * The sender calls these receiver methods once updateService registers this object. A zero
     * envelope time or clock count leaves no recorder and wakes the waiter, which acquire then
     * reports as a bad start.
     */
    public void onCarrierIrDetected(int i_initialOnTimeInMicroseconds, int i_initialEnvelopeTimeInMicroseconds, int i_numClocksInInitialEnvelope) {
        
        assert m_carrierRecorder == null;
        if (i_initialEnvelopeTimeInMicroseconds == 0 || i_numClocksInInitialEnvelope == 0){
            g_logger.info("terminating - did not get initial envelope time");
            notifyIrDetected();
        } else {
            m_carrierRecorder = new CarrierRecorder();
            m_carrierRecorder.onCarrierIrDetected(i_initialOnTimeInMicroseconds, i_initialEnvelopeTimeInMicroseconds, i_numClocksInInitialEnvelope);
        }
    }
    
    /**
     * Forwards each carrier or gap duration to the recorder. A gap longer than MAX_CARRIER_LENGTH,
     * or any duration with no recorder after a rejected start, asks the device to stop learning
     * early; a failure to stop is ignored.
     */
    public void onCarrierIrDuration(boolean i_isCarrier, int i_timeInMicroseconds) {
        
        if (m_carrierRecorder != null) {
            m_carrierRecorder.onCarrierIrDuration(i_isCarrier, i_timeInMicroseconds);
            
            CarrierRecorder.Interval LastInverval = m_carrierRecorder.getLastInterval();
            if ((LastInverval != null) && !LastInverval.isCarrier() && LastInverval.getTimeInMicroseconds() > MAX_CARRIER_LENGTH) {
                g_logger.info("terminating");
                try {
                    getLearnIRServiceSender().terminateLearningIrEarly();
                } catch (ServiceException e) {
                    // unable to terminate
                }
            }
        } else {
            g_logger.info("terminating becauase the carrier is removed by bad infrared signal");
            try {
                
                getLearnIRServiceSender().terminateLearningIrEarly();
            } catch (ServiceException e) {
                // unable to terminate
            }
        }
    }

    /// <summary>
    /// Notification for finished carrier learning.
    /// </summary>
    public void onCarrierIrFinished(boolean i_wasError)
    {
        g_logger.info("onCarrierIrFinished");
        if (m_carrierRecorder != null) {
            m_carrierRecorder.onCarrierIrFinished(i_wasError);
        }
        notifyIrDetected();
    }
    
    /**
     * Sets the flag and notifies while holding the lock, so getIRSignal either sees the flag
     * before waiting or is woken from the wait.
     */
    private void notifyIrDetected() {
        
        synchronized(this) {
            
            // notify the waiting thread that IR has been detected.
            m_IrNotified = true;
            notify();
        }
    }
    
    /**
     * Wraps the key in percent signs, so key KEYNAME replaces each %KEYNAME% with the value.
     */
    private String substituteInString(String i_Text, String i_Key, String i_Value) {
        return StringUtil.replace(i_Text, new StringBuffer().append("%").append(i_Key).append("%").toString(), i_Value);
    }
    /**
     * Any successful reply becomes FALSE, so a server request to retry is ignored for an empty
     * capture; null still reports a failed upload.
     */
    private Boolean uploadEmptyIrCaptureInfo(String i_Command) {
        
        // a failed acquisition is uploaded without any capture data
        Boolean returnValue = uploadIrCaptureInfo(i_Command, null);
        
        if (returnValue != null) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }
    /**
     * Sends the command name and the recorder's string form, or no sequence when captureInfo is
     * null. Returns null when there is no upload service or a ServiceException occurs.
     */
    private Boolean uploadIrCaptureInfo(String command, CarrierRecorder captureInfo) {
        
        Unit unit = m_unit;
        m_listener.operationEvent(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationUploadingConfig")));
        
        IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();
        if(uploadService != null) {
            Element pResponse;
            String irSequence = null;
            if (captureInfo != null) {
                irSequence = captureInfo.getAsString();
            }
            Map learningTransferMap = uploadService.getLearningTransferMap(command, irSequence);
            try {
                
                boolean tryAgain = false;
                Element postOptions = null;
                String target = "EasyZapper/DeviceTutor.asp";
                if (m_ezTut != null) {
                    postOptions = m_ezTut.getPostOptions();  
                }
                pResponse = uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), learningTransferMap, target, postOptions, "POSTOPTIONS");
                // A missing TRYAGAIN value counts as False; a retry is requested only when the
                // value is exactly True.
                if(DomUtil.getXmlValue(pResponse, "TRYAGAIN", "False").equals("True")) {
                    tryAgain = true;
                }
                // When processUserMessages returns false, the retry request is dropped and the
                // command counts as done.
                if (!this.processUserMessages(unit, DomUtil.getSingleChild(pResponse,"USERMESSAGES"))) {
                    tryAgain = false;
                }
                return Boolean.valueOf(tryAgain);
            } catch (ServiceException e) {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * attemptToSkip and attemptToExit set their flag before waking the waiter, so getIRSignal sees
     * it at once, then try to stop the device; a failure to stop is ignored.
     */
    public void attemptToSkip() {
        m_Skip = true;
        notifyIrDetected();
        try {
            getLearnIRServiceSender().terminateLearningIrEarly();
        } catch (ServiceException e1) {
        }
    }
    
    public void attemptToExit() {
        m_Cancel = true;
        notifyIrDetected();
        try {
            getLearnIRServiceSender().terminateLearningIrEarly();
        } catch (ServiceException e1) {
        }
    }
    
    /**
     * Detaches the previous sender from this receiver before looking up a new one, so callbacks
     * come only from the current unit. On failure it sends the error and idle events itself and
     * returns false.
     */
    protected boolean updateService(Unit unit, IOperationListener listener) {
        
        ILearnIrServiceSender sender;
        if (m_LearnIRServiceSender != null) {
            m_LearnIRServiceSender.setReceiver(null);
        }
        
        m_LearnIRServiceSender = null;
        
        sender = (ILearnIrServiceSender)unit.getService(ILearnIrServiceSender.class);
        
        if(sender == null) {
            g_logger.info("Could not get learn ir service from unit!!");
            if(listener != null) {
                String infoString = MessageTranslator.getText(getCurrentSkin(), "ErrorInvalidUnit");
                listener.operationError(new OperationEvent(this, unit, this, infoString));
                infoString = MessageTranslator.getText(getCurrentSkin(), "InformationFinished");
                listener.operationIdle(new OperationEvent(this, unit, this, infoString));
            }
            return false;
        } else {
            sender.setReceiver(this);
            m_LearnIRServiceSender = sender;
        }
        
        IUploadUpdateXMLService uploadService = (IUploadUpdateXMLService)m_unit.getService(IUploadUpdateXMLService.class);        
        uploadService.setXMLInformation(getXMLInformation());
        m_uploadXMLService = uploadService;
        
        // Clears the disconnect state for this run; the override below also wakes any waiter.
        setUnexceptlyDisconnected(false);
        
        return true;
    }
    
    /**
     * checkIfDeviceUnplugged can throw a ServiceException before the sender is returned, which
     * getIRSignal turns into a cancel.
     */
    private ILearnIrServiceSender getLearnIRServiceSender() throws ServiceException {
        checkIfDeviceUnplugged();
        return m_LearnIRServiceSender;
    }
    
    /**
     * Wakes the thread waiting in getIRSignal whenever the disconnect state changes, so a
     * disconnect does not leave it waiting for the full timeout.
     */
    protected void setUnexceptlyDisconnected(boolean isUnexceptlyDisconnected) {
        super.setUnexceptlyDisconnected(isUnexceptlyDisconnected);
        notifyIrDetected();
    }
    private IUploadUpdateXMLService getUploadUpdateXMLService() {
        return m_uploadXMLService;
    }
    /**
     * Thrown when the device refuses to start learning; acquire counts these to limit retries.
     */
    private class LearnIRException extends Exception {

		private static final long serialVersionUID = 1L;
    }

}
