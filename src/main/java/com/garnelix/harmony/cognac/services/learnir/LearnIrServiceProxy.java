/*
 * Runs one infrared-learning session over a TCP packet link and turns the learned carrier timing
 * into mark and space durations for a receiver. startLearningIr sends the learn command and blocks
 * until attemptToHandlePacket sees its response. From then on, each response from the device is
 * answered with the next request: header, data, done or stop. CarrierProcessor turns header and
 * data values into durations. The shared StateHolder and the three boolean flags decide which
 * request follows. terminateLearningIrEarly only sets a flag, so the stop command goes out in
 * place of the next request, and waitForLearningIrStop then blocks until the session is idle.
 */
package com.garnelix.harmony.cognac.services.learnir;

import com.garnelix.harmony.cognac.commands.LearnIrCommand;
import com.garnelix.harmony.cognac.commands.LearnIrDataCommand;
import com.garnelix.harmony.cognac.commands.LearnIrDoneCommand;
import com.garnelix.harmony.cognac.commands.LearnIrHeaderCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.StopLearningCommand;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceCarrierReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceSender;
import com.garnelix.harmony.common.device.services.learnir.StateHolder;

import org.apache.log4j.Logger;

/**
 * Acts as the sender side of the learn-IR service and consumes the matching client-family
 * responses passed to attemptToHandlePacket; one session runs at a time, from IDLE back to IDLE.
 */
public class LearnIrServiceProxy extends AbstractTcpService implements
        ILearnIrServiceSender {

    /**
     * Static so the nested CarrierProcessor can log through it as well.
     */
    private final static Logger LOGGER = Logger
            .getLogger(LearnIrServiceProxy.class);

    /**
     * Set through setReceiver. Carrier data is only decoded when this object also implements
     * ILearnIrServiceCarrierReceiver; otherwise the signal is reported as unsupported.
     */
    private ILearnIrServiceReceiver m_receiver = null;

    /**
     * Exists only between a valid carrier header and the end of the session; it is read and
     * replaced under the m_state monitor, and learnIRStop detaches it before finishing it.
     */
    private CarrierProcessor m_carrierProcessor = null;

    /**
     * No session is active; learnIRStop returns here.
     */
    private static final int STATE_IDLE = 0;

    /**
     * Set after the learn command is sent, and left only when its response arrives or the wait in
     * startLearningIr times out.
     */
    private static final int STATE_WAITING_FOR_TCP_RESPONSE = 1;

    /**
     * The learn command was acknowledged; headers and data are accepted and answered in this
     * state.
     */
    private static final int STATE_WAITING_FOR_LEARNIR_DATA = 2;

    /**
     * A stop command has been sent and its response is awaited.
     */
    private static final int STATE_WAITING_FOR_LEARNIR_STOP = 3;

    /**
     * The stop was acknowledged while data or a done command was still owed; remaining data is
     * pulled and done is sent before the session returns to idle.
     */
    private static final int STATE_HANDLING_REMAINING_DATA = 4;

    // Signal Type
    private static final int SIGNAL_IR_CARRIER = 1;

    /**
     * Set by terminateLearningIrEarly and cleared by sendLearnIRStop, which then sends stop in
     * place of the request the caller would have sent.
     */
    private boolean m_Finished = false;

    /**
     * True when the last reply indicated more data to fetch; on a stop response this makes the
     * handler request data.
     */
    private boolean m_MoreData = false;

    /**
     * True when the transfer is over and a done command is still owed; checked only when
     * m_MoreData is false.
     */
    private boolean m_MoreDone = false;

    /**
     * Shared between the thread blocked in startLearningIr or waitForLearnIrStop and the thread
     * delivering packets; its monitor also guards m_carrierProcessor.
     */
    private StateHolder m_state = new StateHolder(STATE_IDLE);

    public LearnIrServiceProxy(ITcpSender tcpSender) {
        super(tcpSender);
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Returns true only if the learn response moves the state to WAITING_FOR_LEARNIR_DATA before
     * the timeout; the caller must start from idle, and the flags are reset so no earlier session
     * leaks into this one.
     */
    public synchronized boolean startLearningIr(int i_options) {
        assert (m_state.isValue(STATE_IDLE));
        m_Finished = false;
        m_MoreData = false;
        m_MoreDone = false;

        LOGGER.debug("start learning ir, option = " + i_options);

        // Forces idle so the transition below can succeed even when assertions are off and an
        // earlier session did not return to idle.
        m_state.setValue(STATE_IDLE);

        if (m_state.attemptTransition(STATE_IDLE,
                STATE_WAITING_FOR_TCP_RESPONSE)) {
            LearnIrCommand command = new LearnIrCommand((byte) i_options);

            sendPacket(command);
            LOGGER.debug("now waiting for tcp response");

            // Blocks until the packet thread changes the state away from WAITING_FOR_TCP_RESPONSE,
            // or until the timeout ends the wait.
            m_state.waitForStateChangeFromValue(
                    STATE_WAITING_FOR_TCP_RESPONSE, new Timeout(10000));

            // Only the COMMAND_LEARNIR response in attemptToHandlePacket performs this transition.
            if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)) {
                // m_MoreDone is set so that if a termination was requested during the wait, the
                // stop response leads to a done command before the session goes idle.
                m_MoreData = false;
                m_MoreDone = true;
                // Try to send stop
                // then wait for other request
                if (!sendLearnIRStop(false)) {
                    // Without a pending termination, the first header is requested.
                    LearnIrHeaderCommand cmd = new LearnIrHeaderCommand();
                    sendPacket(cmd);
                }
                return true;
            } else {
                LOGGER.error("cannot get response from learn ir");
            }
        }

        LOGGER.debug("Error: starting to learn ir");
        return false;
    }

    public void setReceiver(ILearnIrServiceReceiver i_receiver) {
        m_receiver = i_receiver;
    }

    /**
     * Requests termination and then waits for the session to reach idle or for the timeout to
     * expire.
     */
    public void waitForLearningIrStop() {
        LOGGER.info("waitForLearningIrStop");

        this.terminateLearningIrEarly();

        this.waitForLearnIrStop(STATE_IDLE);

    }

    /**
     * Sends nothing itself; the flag makes the next reply-driven call to sendLearnIRStop(false)
     * send stop. In idle, or in the remaining-data state, the call has no effect beyond logging.
     */
    public void terminateLearningIrEarly() {

        LOGGER.info("terminateLearningIrEarly");

        if (!m_state.isValue(STATE_IDLE)) {
            if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_STOP)
                    || m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)) {
                m_Finished = true;
            } else if (m_state.isValue(STATE_WAITING_FOR_TCP_RESPONSE)) {
                m_Finished = true;
            } else {
                LOGGER.warn("Invalid state for terminateLearningIrEarly : "
                        + m_state.getValue());
            }
        } else
            LOGGER.info("learn ir already stopped");

    }

    /**
     * Returns true after moving to WAITING_FOR_LEARNIR_STOP and sending stop, either because the
     * caller forces it or because a termination is pending. It returns false otherwise, so the
     * caller sends its usual next request instead.
     */
    private boolean sendLearnIRStop(boolean ignoreFinish) {
        if (ignoreFinish || m_Finished) {
            m_state.setValue(STATE_WAITING_FOR_LEARNIR_STOP);
            LOGGER.debug("Sendng stop learn command");

            m_Finished = false;

            StopLearningCommand cmd = new StopLearningCommand();
            sendPacket(cmd);
            return true;
        } else
            return false;
    }

    /**
     * Skips the wait when already idle; otherwise waits until the state equals the given value or
     * the timeout expires.
     */
    private void waitForLearnIrStop(int state) {
        synchronized (m_state) {
            LOGGER.info("waitForLearnIrDone");
            if (!m_state.isValue(STATE_IDLE)) {
                m_state.waitForStateChangeToValue(state, new Timeout(10000)); // Failsafe
            }
        }
    }

    private void learnIRDone(boolean wasError, Packet i_data) {

    }

    /**
     * Only the three active states end the session here, so a stop response that arrives in idle
     * or in the wait for the TCP response finishes nothing. The processor is detached under the
     * lock and finished outside it, which keeps receiver callbacks out of the monitor.
     */
    private void learnIRStop(boolean wasError, Packet i_data) {
        CarrierProcessor processor = null;
        synchronized (m_state) {
            if (m_state.isValue(STATE_HANDLING_REMAINING_DATA)
                    || m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)
                    || m_state.isValue(STATE_WAITING_FOR_LEARNIR_STOP)) {
                processor = m_carrierProcessor;
                m_carrierProcessor = null;
                m_state.setValue(STATE_IDLE);
            }
        }
        learnIRFinished(wasError, processor);
    }

    /**
     * With no processor, for example after an unsupported signal type, neither the carrier
     * receiver nor onLearnFinished is notified.
     */
    private void learnIRFinished(boolean wasError, CarrierProcessor processor) {
        if (null != processor) {
            processor.finish();
            if (m_receiver != null) {
                m_receiver.onLearnFinished(wasError);
            }
        }
    }

    /**
     * Returns false for packets outside the client service family, for requests and for unknown
     * command ids; every handled response returns true, and most are answered with the next
     * request.
     */
    public boolean attemptToHandlePacket(Packet i_data) {
        LOGGER.debug("Attempting to handle LTCP packet: " + i_data.toString());
        byte serviceId = i_data.getServiceId();
        int commandId = i_data.getCommandId();
        final boolean isRequest = i_data.isRequest();
        // learn IR service
        if (serviceId == Packet.SERVICE_FAMILY_CLIENT) {
            // Any status other than STATUS_OK counts as an error for the finish callbacks.
            boolean wasError = true;
            if (!isRequest) {
                int status = i_data.getStatus();
                if (status == Packet.STATUS_OK)
                    wasError = false;
                switch (commandId) {
                case Packet.COMMAND_LEARNIR: {
                    LOGGER.info("Packet.COMMAND_LEARNIR");
                    // This transition wakes startLearningIr; the response is logged only when the
                    // transition fails, such as a late reply after the timeout.
                    if (m_state.attemptTransition(
                            STATE_WAITING_FOR_TCP_RESPONSE,
                            STATE_WAITING_FOR_LEARNIR_DATA))
                        return true;
                    LOGGER.debug("Got response " + status);
                }
                    return true;
                case Packet.COMMAND_LEARNIR_HEADER: {
                    LOGGER.info("Packet.COMMAND_LEARNIR_HEADER");
                    LearnIrHeaderCommand p = new LearnIrHeaderCommand(i_data
                            .getRawBytes());

                    // The raw bytes are parsed again as a header response; an invalid parse skips
                    // to the data request below.
                    if (p.isValidResponse()) {
                        // A non-OK header status ends the capture: done becomes owed, and the
                        // handler sends stop if termination is pending, else another header
                        // request.
                        if (p.getStatus() == Packet.STATUS_OK) {
                            int irType = p.getIrType();
                            switch (irType) {
                            case SIGNAL_IR_CARRIER:
                                synchronized (m_state) {
                                    // Headers arriving in any other state are dropped, and a data
                                    // request is still sent after the switch.
                                    if (m_state
                                            .isValue(STATE_WAITING_FOR_LEARNIR_DATA)) {

                                        assert (m_carrierProcessor == null);
                                        if (p.getStatus() == Packet.STATUS_OK) {
                                            // Without a carrier-capable receiver, or after a bad
                                            // header, control falls through to
                                            // onUnsupportedSignalType and then to the data request
                                            // after the switch.
                                            if (m_receiver instanceof ILearnIrServiceCarrierReceiver) {
                                                m_carrierProcessor = new CarrierProcessor(
                                                        (ILearnIrServiceCarrierReceiver) m_receiver);

                                                // processHeader already emits the first mark and
                                                // space to the receiver.
                                                if (m_carrierProcessor
                                                        .processHeader(p)) {
                                                    // More data is now expected; a pending termination
                                                    // replaces the first data request with stop.
                                                    m_MoreData = true;
                                                    m_MoreDone = false;
                                                    if (!sendLearnIRStop(false)) {
                                                        LearnIrDataCommand cmd = new LearnIrDataCommand();
                                                        sendPacket(cmd);
                                                    }
                                                    return true;
                                                } else {
                                                    LOGGER
                                                            .debug("Bad Learn IR Header data");
                                                    m_carrierProcessor = null;
                                                }
                                            }
                                            m_receiver
                                                    .onUnsupportedSignalType();
                                        } else
                                        // Learn Fail
                                        {
                                            m_MoreData = false;
                                            m_MoreDone = false;
                                            if (!sendLearnIRStop(false)) {
                                                LearnIrHeaderCommand cmd = new LearnIrHeaderCommand();
                                                sendPacket(cmd);
                                            }
                                            return true;
                                        }
                                    } else {
                                        LOGGER.info("Dropping ircap header");
                                    }
                                }
                                break;
                            default:
                                // Other signal types are reported as unsupported, and a data
                                // request is still sent after the switch.
                                assert (m_carrierProcessor == null);
                                m_receiver.onUnsupportedSignalType();
                                break;
                            }
                        } else {
                            // Over!
                            m_MoreData = false;
                            m_MoreDone = true;

                            if (!sendLearnIRStop(false)) {
                                LearnIrHeaderCommand cmd = new LearnIrHeaderCommand();
                                sendPacket(cmd);
                            }
                            return true;
                        }
                    } else {
                        LOGGER.info("Invalid IR Header Packet Request");
                    }

                    // Reached after an unsupported, dropped or invalid header; data is requested
                    // anyway.
                    LearnIrDataCommand cmd = new LearnIrDataCommand();
                    sendPacket(cmd);
                }

                    return true;
                case Packet.COMMAND_LEARNIR_DATA: {
                    LOGGER.info("Packet.COMMAND_LEARNIR_DATA");
                    LearnIrDataCommand p = new LearnIrDataCommand(i_data
                            .getRawBytes());
                    if (p.isValidResponse()) {
                        synchronized (m_state) {
                            if ((m_state
                                    .isValue(STATE_WAITING_FOR_LEARNIR_DATA) || m_state
                                    .isValue(STATE_HANDLING_REMAINING_DATA))) {

                                // With no processor, nothing is sent back, so no further request
                                // follows this reply.
                                if (m_carrierProcessor != null) {
                                    if (m_carrierProcessor.processData(p)) {
                                        int length = p.getActualLength();
                                        LOGGER.debug("Learn Data Length : "
                                                + length);
                                        // A positive actual length means more data may follow.
                                        // Zero marks the end, so a done command becomes owed
                                        // instead.
                                        if (length > 0) {
                                            m_MoreData = true;
                                            m_MoreDone = false;
                                        } else {
                                            // Over!!
                                            m_MoreData = false;
                                            m_MoreDone = true;
                                        }

                                        // The stop was already acknowledged in this state, so no
                                        // second stop is sent: data or done is requested directly.
                                        if (m_state
                                                .isValue(STATE_HANDLING_REMAINING_DATA)) {
                                            if (m_MoreData) {
                                                LearnIrDataCommand cmd = new LearnIrDataCommand();
                                                sendPacket(cmd);
                                            } else if (m_MoreDone) {
                                                LearnIrDoneCommand cmd = new LearnIrDoneCommand();
                                                sendPacket(cmd);
                                            }
                                        } else {
                                            // Outside the remaining-data state, a pending
                                            // termination sends stop instead of the next data or
                                            // done request.
                                            if (!sendLearnIRStop(false)) {
                                                if (m_MoreData) {
                                                    LearnIrDataCommand cmd = new LearnIrDataCommand();
                                                    sendPacket(cmd);
                                                } else if (m_MoreDone) {
                                                    LearnIrDoneCommand cmd = new LearnIrDoneCommand();
                                                    sendPacket(cmd);
                                                }
                                            }
                                        }
                                        return true;
                                    }

                                } else {
                                    LOGGER.info("Unknown data");
                                }
                            } else {
                                LOGGER.info("Dropping ircap data");
                            }
                        }
                    } else {
                        LOGGER.info("Invalid IR Data Packet Request");
                    }
                }
                    return true;
                case Packet.COMMAND_LEARNIR_DONE: {
                    LOGGER.info("Packet.COMMAND_LEARNIR_DONE");
                    if (status == Packet.STATUS_OK)
                        wasError = false;

                    // Both flags are cleared so the stop response that follows goes straight to
                    // learnIRStop. For a normal run the sequence is learn, header, data with
                    // length 0, done, stop, then idle.
                    m_MoreData = false;
                    m_MoreDone = false;
                    learnIRDone(wasError, i_data);

                    // In the remaining-data state the stop was already acknowledged, so the
                    // session ends here; otherwise stop is forced and the session ends on its
                    // response.
                    if (m_state.isValue(STATE_HANDLING_REMAINING_DATA))
                        learnIRStop(wasError, i_data);
                    else
                        sendLearnIRStop(true);
                }
                    return true;
                case Packet.COMMAND_LEARNIR_STOP: {
                    LOGGER.info("Packet.COMMAND_LEARNIR_STOP");
                    // The transition only happens from WAITING_FOR_LEARNIR_STOP. After it, the
                    // remaining data and the done response are handled, and the session ends at
                    // the done branch.
                    if (m_MoreData) {
                        m_state
                                .attemptTransition(
                                        LearnIrServiceProxy.STATE_WAITING_FOR_LEARNIR_STOP,
                                        LearnIrServiceProxy.STATE_HANDLING_REMAINING_DATA);
                        LearnIrDataCommand cmd = new LearnIrDataCommand();
                        sendPacket(cmd);
                    } else if (m_MoreDone) {
                        m_state
                                .attemptTransition(
                                        LearnIrServiceProxy.STATE_WAITING_FOR_LEARNIR_STOP,
                                        LearnIrServiceProxy.STATE_HANDLING_REMAINING_DATA);

                        LearnIrDoneCommand cmd = new LearnIrDoneCommand();
                        sendPacket(cmd);
                    } else
                        learnIRStop(wasError, i_data);
                }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns cumulative timing values into alternating mark and space durations. Values arrive as
     * envelope, interval, envelope, interval; each envelope is reported as an on-duration, and
     * each interval minus the preceding envelope as an off-duration. For example, envelope 560 and
     * interval 1120 give on 560 and off 560.
     */
    private static class CarrierProcessor {
        private ILearnIrServiceCarrierReceiver m_receiver = null;

        /**
         * Starts true so the first value, the header's envelope, is treated as a mark.
         */
        private boolean m_isNextEnvelope = true;

        /**
         * Holds the latest envelope until its interval arrives, then is reset to 0.
         */
        private int m_lastEnvelopeTimeInMicroseconds = 0;

        private boolean m_wasError = false;

        public CarrierProcessor(ILearnIrServiceCarrierReceiver i_receiver) {
            m_receiver = i_receiver;
        }

        /**
         * Reports the initial carrier timing, then feeds the header's envelope and interval as the
         * first pair; returns false for an invalid response without touching the receiver.
         */
        public boolean processHeader(LearnIrHeaderCommand i_packet) {
            LearnIrServiceProxy.LOGGER
                    .info("Packet.COMMAND_LEARNIR_HEADER");
            assert (m_receiver != null);
            if (i_packet.isValidResponse()) {
                int onTimeInMicroseconds = i_packet.getInitialOnTime();
                int envelopeTimeInMicroseconds = i_packet
                        .getInitialEnvelopeTime();
                int numberOfClocksPerInitialEnvelope = i_packet
                        .getNumClocksInInitialEnvelope();

                m_receiver.onCarrierIrDetected(onTimeInMicroseconds,
                        envelopeTimeInMicroseconds,
                        numberOfClocksPerInitialEnvelope);

                processValue(envelopeTimeInMicroseconds);
                processValue(i_packet.getInterval());

                return true;
            } else
                return false;
        }

        public boolean processData(LearnIrDataCommand i_packet) {
            LearnIrServiceProxy.LOGGER
                    .info("Packet.COMMAND_LEARNIR_DATA_COMMAND");
            if (i_packet.isValidResponse()) {
                // Pairs are read until hasInterval reports none at the index, each adding one mark
                // and one space.
                for (int index = 0; i_packet.hasInterval(index); ++index) {
                    int expectedEnvelopeTimeInMicroseconds = i_packet
                            .getEnvelope(index);
                    int expectedIntervalInMicroseconds = i_packet
                            .getInterval(index);

                    // The logged space is computed the same way processValue computes the
                    // off-duration.
                    LearnIrServiceProxy.LOGGER.info("Excepted Envelope ("
                            + expectedEnvelopeTimeInMicroseconds
                            + ") Interval " + expectedIntervalInMicroseconds
                            + " Space : "
                            + (expectedIntervalInMicroseconds - expectedEnvelopeTimeInMicroseconds));

                    processValue(expectedEnvelopeTimeInMicroseconds);
                    processValue(expectedIntervalInMicroseconds);
                }

                return true;
            } else
                return false;
        }

        /**
         * Values of zero or below report nothing, but they still flip the parity at the end, so
         * the envelope/interval pairing stays aligned.
         */
        private void processValue(int i_value) {
            assert (m_receiver != null);
            // Received envelope times
            if (i_value > 0) {
                if (m_isNextEnvelope) {
                    m_lastEnvelopeTimeInMicroseconds = i_value;
                    m_receiver.onCarrierIrDuration(true,
                            m_lastEnvelopeTimeInMicroseconds);
                } else {
                    // A negative space is only logged and reported nowhere; the stored envelope is
                    // still cleared.
                    assert (i_value >= m_lastEnvelopeTimeInMicroseconds);
                    int space = i_value - m_lastEnvelopeTimeInMicroseconds;

                    if (space >= 0) {
                        m_receiver.onCarrierIrDuration(false, space);
                        m_lastEnvelopeTimeInMicroseconds = 0;
                    } else {
                        LearnIrServiceProxy.LOGGER.error("space is lesser 0 : "
                                + space);
                        m_lastEnvelopeTimeInMicroseconds = 0;
                    }
                }
            }

            // Flips on every call, so the role of each value depends only on its position in the
            // sequence.
            m_isNextEnvelope = !m_isNextEnvelope;
        }

        /**
         * Clears the receiver after the finish callback, so with assertions on, a second finish or
         * a later processValue on the same instance fails its assert.
         */
        private void finish() {
            assert (m_receiver != null);
            m_receiver.onCarrierIrFinished(m_wasError);
            m_receiver = null;
        }
    }

}
