/*
 * Runs one infrared learning session on the device node as a state machine held in m_state.
 * startLearningIr first asks for a TCP channel over UDP, retrying up to three times. It then sends
 * the learn command and waits for its acknowledgement. Header, data and done packets arriving on
 * the channel drive onTcpPacket. Carrier headers and data are turned into on/off durations by
 * CarrierProcessor and passed to the receiver. waitForLearningIrStop is the teardown path: it
 * sends a stop command, waits for the done packet and then closes the channel. The caller's thread
 * and the network callbacks share m_state and m_carrierProcessor, and both synchronize on m_state.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceCarrierReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceSender;
import com.garnelix.harmony.common.device.services.learnir.StateHolder;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class LearnIrServiceProxy extends AbstractTcpService implements ITcpChannelReceiver, ILearnIrServiceSender
{
    private static Logger g_logger                                      = Logger.getLogger(LearnIrServiceProxy.class);
    /**
     * The device that both the UDP request and the TCP channel are opened to.
     */
    private UdpTcpNode m_node                                           = null;
    
    /**
     * Any unexpected or rejected packet moves the session here, which ends whichever wait is
     * running.
     */
    private static final int STATE_ERROR                                = -1;
    private static final int STATE_IDLE                                 = 0;
    private static final int STATE_WAITING_FOR_UDP_RESPONSE             = 1;
    private static final int STATE_RECEIVED_UDP_RESPONSE                = 2;
    private static final int STATE_OPENED_TCP_CHANNEL                   = 3;
    private static final int STATE_WAITING_FOR_TCP_RESPONSE             = 4;
    private static final int STATE_WAITING_FOR_LEARNIR_DATA             = 5;
    private static final int STATE_WAITING_FOR_LEARNIR_DONE             = 6;
    private static final int STATE_WAITING_FOR_TCP_CLOSE                = 7;
    
    /**
     * Bounds both the wait for the done packet and the wait for the channel to close.
     */
    private static final long TCP_CLOSE_TIMEOUT                         = 1000;

    /**
     * Value of byte 2 of a header packet that marks a carrier signal, the only kind
     * CarrierProcessor decodes.
     */
    private static final int SIGNAL_IR_CARRIER                          = 1;
    
    /**
     * Minimum header length accepted by onTcpPacket. It is also the offset where CarrierProcessor
     * starts reading the header's word fields.
     */
    private static final int COMMAND_LEARNIR_HEADER_OVERHEAD            = 4; /* bytes */

    /**
     * Shared between the caller's thread and the packet callbacks. Transitions use
     * attemptTransition so that a change happens only from the expected state.
     */
    private StateHolder m_state                                         = new StateHolder(STATE_IDLE);
    private ILearnIrServiceReceiver m_receiver                          = null;
    
    /**
     * Non-null only between an accepted carrier header and the done packet or stop timeout, which
     * finish it and clear it.
     */
    private CarrierProcessor m_carrierProcessor                         = null;

    public LearnIrServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
    {
        super(i_processor);
        m_node = i_node;
    }

    public int getVersion()
    {
        return 0;
    }

    /**
     * Requires IDLE and no channel. Returns true with the state at OPENED_TCP_CHANNEL and
     * m_tcpChannelSender set, or false with the state at IDLE after three attempts fail.
     */
    private boolean initiateLearnIrTcpChannel()
    {
        assert(m_state.isValue(STATE_IDLE));
        assert(null == m_tcpChannelSender);

        g_logger.debug("Sending initiate learnir udp packet");

        int retry = 0;
        while (retry < 3)
        {
            // The state is set before sending so that a fast reply from attemptToHandleUdpPacket
            // finds WAITING_FOR_UDP_RESPONSE to transition from.
            m_state.setValue(STATE_WAITING_FOR_UDP_RESPONSE);
            sendUdpPacket(m_node,Definition.UDP_PACKET_TYPE_NORMAL,(new InitiateLearnIrTcpChannelCommand()).getRawBytes());

            // Wait 10 seconds for a response
            m_state.waitForStateChangeFromValue(STATE_WAITING_FOR_UDP_RESPONSE, new Timeout(Definition.DEFAULT_UDP_TIMEOUT));

            synchronized(m_state)
            {
                // A timeout, or STATE_ERROR from a rejected reply, both count as no response: the
                // state is reset to IDLE and the request is sent again.
                if (!m_state.isValue(STATE_RECEIVED_UDP_RESPONSE))
                {
                    g_logger.error("Did not receive udp response" + m_state.getValue());
                    m_state.setValue(STATE_IDLE);
                    m_tcpChannelSender = null;                    
                    retry++;
                    continue;
                }

                // The receiver is registered under the lock, before the state changes, so TCP
                // packets arriving afterwards reach onTcpPacket.
                m_tcpChannelSender = openTcpChannel(m_node);
                m_tcpChannelSender.setTcpChannelReceiver(this);
                
                g_logger.debug("Got Response udp packet for TCP init...");
                m_state.setValue(STATE_OPENED_TCP_CHANNEL);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Consumes only a response to the channel request. An OK status moves the waiting state on.
     * Any other status sets STATE_ERROR, which initiateLearnIrTcpChannel then retries.
     */
    @Override
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
    {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

        // We only care about responses
        if (i_data.isResponse())
        {
            switch (i_data.getCommandId())
            {
            case Packet.COMMAND_INITIATE_LEARNIR_TCP_CHANNEL:

                if (i_data.getStatus() == Packet.STATUS_OK)
                {
                    if (m_state.attemptTransition(STATE_WAITING_FOR_UDP_RESPONSE, STATE_RECEIVED_UDP_RESPONSE))
                    {
                        g_logger.debug("Handling udp packet COMMAND_INITIATE_LEARNIR_TCP_CHANNEL");
                    }
                    else
                    {
                        // The reply came outside the wait, for example after a timeout, so the
                        // state is left unchanged.
                        g_logger.warn("State mismatch");
                    }
                }
                else
                {
                    m_state.setValue(STATE_ERROR);
                }

                // We handled this.
                return true;
            }
        }

        // Requests and other commands are reported as not handled here.
        return false;
    }    

    /**
     * Each path that does not return early falls through to the final line and sets STATE_ERROR.
     * This includes wrong lengths, wrong states, unsupported signals, failed decoding and unknown
     * commands. A done packet always returns before that line.
     */
    public void onTcpPacket(byte[] i_data)
    {
        if(g_logger.isInfoEnabled())
            g_logger.info("onTcpPacket " + ByteUtil.getHexStringFromBytes(i_data));
        
        Packet packet = new Packet(i_data);

        if (packet.isResponse())
        {
            switch(packet.getCommandId())
            {
                case Packet.COMMAND_LEARNIR:
                g_logger.info("Packet.COMMAND_LEARNIR");
                // Only an OK acknowledgement that arrives while startLearningIr is waiting moves
                // the session to receive data. Anything else counts as an error.
                if (packet.getStatus() == Packet.STATUS_OK && m_state.attemptTransition(STATE_WAITING_FOR_TCP_RESPONSE, STATE_WAITING_FOR_LEARNIR_DATA))
                {
                    return;
                }

                g_logger.warn("Got response " + packet.getStatus());
                break;
            }
        }
        else if (packet.isRequest())
        {
            switch (packet.getCommandId())
            {
                case Packet.COMMAND_LEARNIR_HEADER:
                // The header must have at least 4 bytes and an even number of bytes after them,
                // since everything past the overhead is read as two-byte words.
                if (packet.getNumBytes() >= COMMAND_LEARNIR_HEADER_OVERHEAD && (packet.getNumBytes() - COMMAND_LEARNIR_HEADER_OVERHEAD) % 2 == 0)
                {
                    int signalType = packet.GetByte(2);
                    
                    switch (signalType)
                    {
                        case SIGNAL_IR_CARRIER:
                        synchronized(m_state)
                        {
                            if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA))
                            {
                                assert(null == m_carrierProcessor);

                                // Carrier signals are decoded only for a receiver that also
                                // implements the carrier interface. Otherwise, or when
                                // processHeader rejects the length, the receiver is told the
                                // signal type is unsupported.
                                if (m_receiver instanceof ILearnIrServiceCarrierReceiver)
                                {
                                    m_carrierProcessor = new CarrierProcessor((ILearnIrServiceCarrierReceiver)m_receiver);

                                    if (m_carrierProcessor.processHeader(packet))
                                    {
                                        return;
                                    }

                                    m_carrierProcessor = null;
                                }

                                m_receiver.onUnsupportedSignalType();
                            }
                            else
                            {
                                g_logger.info("Dropping ircap header");
                            }
                        }

                        break;
                        
                        default:

                        assert(null == m_carrierProcessor);
                        m_receiver.onUnsupportedSignalType();
                        break;
                    }
                }
                break;

                case Packet.COMMAND_LEARNIR_DATA:
                g_logger.info("Packet.COMMAND_LEARNIR_DATA");
                synchronized(m_state)
                {
                    // Data is still accepted after a stop has been requested, so durations already
                    // in flight reach the receiver before the done packet.
                    if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA) || m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE))
                    {
                        if (null != m_carrierProcessor)
                        {
                            if (m_carrierProcessor.processData(packet))
                            {
                                return;
                            }
                        }
                        else
                        {
                            g_logger.info("Unknown data");
                        }
                    }
                    else
                    {
                        g_logger.info("Dropping ircap data");
                    }
                }
                break;

                case Packet.COMMAND_LEARNIR_DONE:
                {
                    g_logger.info("Packet.COMMAND_LEARNIR_DONE");

                    // Any status other than STATUS_OK is reported to the receiver as a failed
                    // learn.
                    boolean wasError = true;

                    if (packet.getStatus() == Packet.STATUS_OK)
                    {
                        wasError = false;
                    }

                    assert(null != m_tcpChannelSender);

                    CarrierProcessor carrierProcessor = null;

                    // The processor is taken and cleared under the lock but finished after it is
                    // released, so the receiver callbacks run without holding m_state. Outside the
                    // two receiving states, the processor is left alone and the state is
                    // unchanged.
                    synchronized(m_state)
                    {
                        if ((m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE) || m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)))
                        {
                            carrierProcessor = m_carrierProcessor;
                            m_carrierProcessor = null;
                            m_state.setValue(STATE_WAITING_FOR_TCP_CLOSE);
                        }
                    }

                    if (null != carrierProcessor)
                    {
                        carrierProcessor.finish();
                    }

                    if (m_receiver != null)
                    {
                        // This is reported even when the state did not match, for example after
                        // the stop wait has already reported a failure.
                        m_receiver.onLearnFinished(wasError);
                    }

                    return;
                }

                default:

                assert(false);
                break;
            }
        }

        m_state.setValue(STATE_ERROR);
    }

    /**
     * Only logged; the session state is not changed here.
     */
    public void onSourceStoppedSending()
    {
        g_logger.debug("Got source stopped sending");
    }

    public void setReceiver(ILearnIrServiceReceiver i_receiver)
    {
        m_receiver = i_receiver;
    }

    /**
     * Returns true once the device has acknowledged the learn command and data is awaited. On any
     * failure it closes whatever channel was opened and returns the session to IDLE.
     */
    public synchronized boolean startLearningIr(int i_options)
    {
        g_logger.debug("start learning ir, options = " + i_options);

        assert(null == m_carrierProcessor);
        assert(null == m_tcpChannelSender);
        assert(m_state.isValue(STATE_IDLE));

        if (initiateLearnIrTcpChannel())
        {
            g_logger.debug("got channel");

            assert(m_state.isValue(STATE_OPENED_TCP_CHANNEL));
            assert(null != m_tcpChannelSender);

            // Moving to WAITING_FOR_TCP_RESPONSE before sending lets onTcpPacket accept the
            // acknowledgement even if it arrives before the wait begins.
            if (m_state.attemptTransition(STATE_OPENED_TCP_CHANNEL, STATE_WAITING_FOR_TCP_RESPONSE) == true)
            {
                m_tcpChannelSender.sendTcpPacket((new LearnIrCommand(i_options)).getRawBytes());
                g_logger.debug("Sent start learn tcp command");

                m_state.waitForStateChangeFromValue(STATE_WAITING_FOR_TCP_RESPONSE, new Timeout(Definition.DEFAULT_TCP_TIMEOUT));
                // A timeout leaves WAITING_FOR_TCP_RESPONSE, and a rejected acknowledgement leaves
                // STATE_ERROR, so both fall through to the error path.
                if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA))
                {
                    return true;
                }
            }
        }

        g_logger.warn("Error starting to learn ir");

        // Also runs when no channel was opened. In that case it only resets the state to IDLE.
        waitForLearnIrTcpChannelClose();
        
        return false;
    }
   
    /**
     * Sends the stop command only while data is being received, moving the session to wait for the
     * done packet. In any other state it only logs.
     */
    public void terminateLearningIrEarly()
    {
        g_logger.info("terminateLearningIrEarly");

        if (null == m_tcpChannelSender)
        {
            g_logger.warn("No tcp channel to terminate");
            return;
        }

        if (m_state.attemptTransition(STATE_WAITING_FOR_LEARNIR_DATA, STATE_WAITING_FOR_LEARNIR_DONE))
        {
            g_logger.debug("Sending stop learn command");

            m_tcpChannelSender.sendTcpPacket(new StopLearningCommand().getRawBytes());
            return;
        }

        g_logger.warn("Invalid state for terminateLearningIrEarly");
    }

    /**
     * If the done packet has not moved the session to WAITING_FOR_TCP_CLOSE within the timeout,
     * the stop is finished locally. Any carrier decoding is closed and the receiver is told the
     * learn failed, so the receiver still gets exactly one onLearnFinished on this path.
     */
    private void waitForLearnIrDone()
    {
        synchronized(m_state)
        {
            g_logger.info("waitForLearnIrDone");
            m_state.waitForStateChangeFromValue(STATE_WAITING_FOR_LEARNIR_DONE, new Timeout(TCP_CLOSE_TIMEOUT));
            
            // The done packet already finished the processor and notified the receiver, so nothing
            // remains to do.
            if (m_state.isValue(STATE_WAITING_FOR_TCP_CLOSE))
            {
                assert(null == m_carrierProcessor);
                return;
            }

            if (m_carrierProcessor != null)
            {
                m_carrierProcessor.finish();
                m_carrierProcessor = null;
            }

            if (null != m_receiver)
            {
                m_receiver.onLearnFinished(true);
            }

            m_state.setValue(STATE_WAITING_FOR_TCP_CLOSE);
        }
    }

    /**
     * Stops the channel and waits up to TCP_CLOSE_TIMEOUT for it to close. The channel is dropped
     * and the session set to IDLE even if the close is not confirmed. Expects no carrier processor
     * to be active.
     */
    private void waitForLearnIrTcpChannelClose()
    {
        synchronized(m_state)
        {
            g_logger.info("waitForTcpChannelClose");

            assert(null == m_carrierProcessor);

            if (null != m_tcpChannelSender)
            {
                assert(m_tcpChannelSender.isStillSending());
                m_tcpChannelSender.stopSending();
                if(!waitForTcpClose(new Timeout(TCP_CLOSE_TIMEOUT)))
                {
                    g_logger.warn("TcpChannel was not closed");
                }

                m_tcpChannelSender = null;
            }

            m_state.setValue(STATE_IDLE);
        }
    }

    /**
     * The order matters: the stop must be sent before waiting for the done packet, and the channel
     * is closed only after the processor has been finished and cleared. Without a channel it does
     * nothing.
     */
    public void waitForLearningIrStop()
    {
        g_logger.info("waitForLearningIrStop");

        if (null != m_tcpChannelSender)
        {
            terminateLearningIrEarly();
            waitForLearnIrDone();
            waitForLearnIrTcpChannelClose();
        }
    }

    /**
     * Decodes one carrier learn into alternating on and off durations for the receiver. It is fed
     * one header and then any number of data packets, and finish ends it.
     */
    private static class CarrierProcessor
    {
        /**
         * The three header words sit at offsets 4, 6 and 8, so the duration words start at offset
         * 10.
         */
        private static final int COMMAND_LEARNIR_CARRIER_HEADER_OVERHEAD    = 10; /* bytes */ 
        private static final int COMMAND_LEARNIR_CARRIER_DATA_OVERHEAD      = 4; /* bytes */

        private ILearnIrServiceCarrierReceiver m_receiver                   = null;
        /**
         * Tracks whether the next word is an envelope (on) or an interval (off). The header's own
         * envelope makes the first following word an interval.
         */
        private boolean m_isNextDataEnvelope                                = true;

        /**
         * Each interval word is reported relative to this value, so it must hold the envelope just
         * before it.
         */
        private int m_lastEnvelopeTimeInMicroseconds                        = 0;

        private boolean m_wasError                                          = false;

        public CarrierProcessor(ILearnIrServiceCarrierReceiver i_receiver)
        {
            m_receiver = i_receiver;
        }

        /**
         * Rejects headers shorter than 10 bytes or with an odd tail. Otherwise it reports the
         * detected carrier and its first on duration, then feeds each remaining two-byte word to
         * processValue in order.
         */
        public boolean processHeader(Packet i_packet)
        {
            g_logger.info("Packet.COMMAND_LEARNIR_HEADER");

            if (i_packet.getNumBytes() >= COMMAND_LEARNIR_CARRIER_HEADER_OVERHEAD && (i_packet.getNumBytes() - COMMAND_LEARNIR_CARRIER_HEADER_OVERHEAD) % 2 == 0)
            {
                assert((i_packet.getNumBytes() - COMMAND_LEARNIR_CARRIER_HEADER_OVERHEAD) % 2 == 0);

                // We know its an IrCAP header
                int signalType = i_packet.GetByte(2);
                assert(signalType == SIGNAL_IR_CARRIER);
                assert(m_isNextDataEnvelope);

                int offset = COMMAND_LEARNIR_HEADER_OVERHEAD;
                int initialOnTimeInMilliseconds = i_packet.GetWordAtByteOffset(offset);
                offset+=2;
                int initialEnvelopeTimeInMicroseconds = i_packet.GetWordAtByteOffset(offset);
                offset+=2;
                int numClocksInInitialEnvelope = i_packet.GetWordAtByteOffset(offset);
                offset+=2;
                
                m_lastEnvelopeTimeInMicroseconds = initialEnvelopeTimeInMicroseconds;
                m_isNextDataEnvelope = false;
                m_receiver.onCarrierIrDetected(initialOnTimeInMilliseconds, initialEnvelopeTimeInMicroseconds, numClocksInInitialEnvelope);
                m_receiver.onCarrierIrDuration(true,initialEnvelopeTimeInMicroseconds);

                // The length check guarantees an even tail, so each read here has a full word.
                while (offset < i_packet.getNumBytes())
                {
                    int value = i_packet.GetWordAtByteOffset(offset);
                    offset+=2;

                    processValue(value);                    
                }

                return true;
            }
            else
            {
                g_logger.info("Invalid packet length");
                return false;
            }
        }

        /**
         * Same word decoding as the header, starting at offset 4. It continues the
         * envelope/interval alternation left by earlier packets.
         */
        public boolean processData(Packet i_packet)
        {
            if (i_packet.getNumBytes() >= COMMAND_LEARNIR_CARRIER_DATA_OVERHEAD && (i_packet.getNumBytes() - COMMAND_LEARNIR_CARRIER_DATA_OVERHEAD) % 2 == 0)
            {
                assert((i_packet.getNumBytes() - COMMAND_LEARNIR_CARRIER_DATA_OVERHEAD) % 2 == 0);

                int offset = COMMAND_LEARNIR_CARRIER_DATA_OVERHEAD;
                while (offset < i_packet.getNumBytes())
                {
                    int value = i_packet.GetWordAtByteOffset(offset);
                    offset+=2;

                    processValue(value);
                }

                return true;
            }
            else
            {
                g_logger.info("Invalid packet length");
                return false;
            }
        }

        /**
         * Example: envelope 500 is reported as on 500. The next word, 1200, is reported as off 700
         * and resets the stored envelope to 0. If a later envelope word is 0, it is not reported
         * and the interval after it is reported at its full value.
         */
        private void processValue(int i_value)
        {
            assert(null != m_receiver);
            if (i_value > 0)
            {
                if (m_isNextDataEnvelope)
                {
                    m_lastEnvelopeTimeInMicroseconds = i_value;
                    m_receiver.onCarrierIrDuration(true,i_value);
                }
                else
                {
                    assert(i_value >= m_lastEnvelopeTimeInMicroseconds);
                    m_receiver.onCarrierIrDuration(false,i_value - m_lastEnvelopeTimeInMicroseconds);
                    m_lastEnvelopeTimeInMicroseconds = 0;
                }
            }

            // A 0 value is not reported but still switches between envelope and interval
            m_isNextDataEnvelope = !m_isNextDataEnvelope;
        }

        /**
         * Reports the end of carrier data with m_wasError and drops the receiver, so processValue
         * and finish must not be called again.
         */
        private void finish()
        {
            assert(null != m_receiver);
            m_receiver.onCarrierIrFinished(m_wasError);
            m_receiver = null;
        }
    }
}
