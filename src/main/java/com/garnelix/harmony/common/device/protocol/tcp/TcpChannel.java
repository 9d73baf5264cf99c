/*
 * Runs a small TCP-like reliable channel to one source node over a UDP-TCP transport, with 8-bit
 * wrapping sequence numbers, a two-byte header (our sequence, then our acknowledgement) and SYN,
 * ACK and FIN flags carried in the packet type. Outgoing data is queued with sendTcpPacket and
 * stays queued until acknowledged. The transport polls hasUdpTcpPacketToSend, which rebuilds a
 * packet from the first queued item each time, so unacknowledged data goes out again. Incoming
 * packets go through onUdpTcpPacket, which runs ack, SYN, data and FIN handling in that order,
 * each step moving a local copy of the source's sequence past what it consumed. The
 * ITcpChannelStrategy is told the outcome of each received part and decides when a packet is
 * built.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import com.garnelix.harmony.common.device.protocol.tcp.strategy.ITcpChannelStrategy;
import com.garnelix.harmony.common.device.protocol.tcp.strategy.ITcpChannelStrategyInformation;
import com.garnelix.harmony.common.device.protocol.tcp.strategy.TimingStrategy;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class TcpChannel implements
        ITcpChannelSender, IUdpTcpReceiver, ITcpChannelStrategyInformation
{
    /**
     * Log category for general channel events; g_packetLogger uses the same name with a Packet
     * suffix so packet traces can be switched on separately.
     */
    private final Logger g_logger = Logger.getLogger(TcpChannel.class.getName()); //$NON-NLS-1$
    private final Logger g_packetLogger = Logger.getLogger(TcpChannel.class
            .getName()
            + "Packet"); //$NON-NLS-1$

    /**
     * Flag bits travel in the UDP-TCP packet type, not in the two-byte header; TCP_MASK lets
     * isTcpPacketType recognise any of them.
     */
    private static final int TCP_SYN = 0x80;
    private static final int TCP_ACK = 0x40;
    private static final int TCP_FIN = 0x20;
    private static final int TCP_MASK = TCP_SYN | TCP_ACK | TCP_FIN;

    private static final int TCP_INTERVAL = 1000; // milliseconds

    /**
     * The constructor overwrites the sequence with a random start, so TCP_SEQUENCE_START does not
     * survive construction; TCP_SEQUENCE_INVALID marks the acknowledgement before any SYN has
     * arrived.
     */
    private static final int TCP_SEQUENCE_START = 0xf0;
    private static final int TCP_SEQUENCE_INVALID = 0xff;

    /**
     * Only the first queued packet is ever put on the wire, so a second queued packet waits until
     * the first is acknowledged.
     */
    private static final int MAX_PENDING_SEND_PACKETS = 2;

    /**
     * Our sequence number for the oldest unacknowledged item: the SYN while m_isSynPending, then
     * the first queued packet, then the FIN; it only advances in handleAck.
     */
    private int m_sequence = TCP_SEQUENCE_START;
    /**
     * Next sequence number expected from the source, written into every outgoing header; it stays
     * 0xff until the first SYN sets it.
     */
    private int m_acknowledgement = TCP_SEQUENCE_INVALID;

    /**
     * m_isSynPending stays true until our SYN is acknowledged; m_wasSynReceived turns true on the
     * source's first SYN and enables the ACK flag and data and FIN handling.
     */
    private boolean m_isSynPending = true;
    private boolean m_wasSynReceived = false;

    /**
     * m_isFinPending is set by stopSending and cleared when our FIN is acknowledged;
     * m_wasFinAckReceivedBySource is set once the source is seen past its own FIN; m_isClosing
     * makes stopSending a one-time call.
     */
    private boolean m_isFinPending = false;
    private boolean m_wasFinReceived = false;
    private boolean m_wasFinAckReceivedBySource = false;
    private boolean m_isClosing = false;

    private final UdpTcpNode m_source;
    private final IUdpTcpSender m_udpTcpSender;

    private ITcpChannelReceiver m_tcpChannelReceiver;
    /**
     * Queued outgoing payloads, oldest first; each is removed only when an acknowledgement covers
     * all of its bytes.
     */
    private final PacketFifo m_pendingSendPackets = new PacketFifo();

    /**
     * Two bytes of each UDP-TCP payload go to the header, so e.g. a 64-byte transport payload
     * leaves 62 bytes of data.
     */
    private final int m_maxTcpPayloadSize;

    private final ITcpChannelStrategy m_strategy;

    public TcpChannel(UdpTcpNode i_source, IUdpTcpSender i_udpTcpSender)
    {
        this(i_source, i_udpTcpSender, new TimingStrategy(TCP_INTERVAL));
    }

    public TcpChannel(
            UdpTcpNode i_source,
            IUdpTcpSender i_udpTcpSender,
            ITcpChannelStrategy i_strategy)
    {
        m_source = i_source;
        m_udpTcpSender = i_udpTcpSender;
        m_maxTcpPayloadSize = m_udpTcpSender.getMaxUdpTcpPayloadSize() - 2;
        m_strategy = i_strategy;
        // The strategy gets this channel as its information source before any traffic is handled.
        m_strategy.setInformation(this);

        // start from a random multiple of 10 (0-90) as sequence number
        int random = (int)(Math.random() * 10);
        m_sequence = random * 10;
    }

    /**
     * The receiver may be replaced or cleared at any time; handleData reads this field once per
     * delivery.
     */
    public void setTcpChannelReceiver(ITcpChannelReceiver i_tcpChannelReceiver)
    {
        m_tcpChannelReceiver = i_tcpChannelReceiver;
    }

    public void onUdpTcpPacket(UdpTcpNode i_source, int i_udpTcpPacketType, byte [] i_data)
    {
        if (i_data.length >= 2)
        {
            g_packetLogger.info("Receive: " + formatTcpPacket(i_udpTcpPacketType, i_data, 0, i_data.length)); //$NON-NLS-1$
            g_logger.info("Receive: " + formatTcpPacket(i_udpTcpPacketType, i_data, 0, i_data.length)); //$NON-NLS-1$
        }
        g_logger.info("Current State : " + formatState()); //$NON-NLS-1$

        // Packets from another node or shorter than the header are ignored entirely, with no
        // strategy calls and no send notification.
        if (m_source.equals(i_source) && i_data.length >= 2)
        {
            int flags = i_udpTcpPacketType;
            int sequence = ByteUtil.getIntFromByte(i_data[0]);
            int acknowledgement = ByteUtil.getIntFromByte(i_data[1]);

            int dataLength = i_data.length - 2;

            boolean isAck = (flags & TCP_ACK) == TCP_ACK;
            boolean isSyn = (flags & TCP_SYN) == TCP_SYN;
            boolean isFin = (flags & TCP_FIN) == TCP_FIN;

            // startPacket and finishPacket bracket the notify calls the handlers below make for
            // this packet.
            m_strategy.startPacket();

            // Acks run first so m_sequence already reflects what the source acknowledged when
            // handleData compares against it.
            if (isAck)
            {
                // get acks only if we are syn'ed
                if (isSyn || m_wasSynReceived)
                {
                    handleAck(acknowledgement);
                }
                else
                {
                    g_logger.warn("discarding packet from old session"); //$NON-NLS-1$
                }
            }

            if (isSyn)
            {
                // sequence now points past the SYN, where the source's first data byte sits.
                sequence = handleSyn(sequence);
            }

            // Data and FIN are ignored until the source's SYN has set m_acknowledgement.
            if (m_wasSynReceived)
            {
                // this is for the case when all acks are acked and
                // only the fin is still waiting for an ack, we will
                // be receiving a duplicate fin because the
                // other end does not know we already got the ack
                if (m_wasFinReceived && sequence == m_acknowledgement)
                {
                    assert(dataLength == 0);
                    // After the source's FIN, m_acknowledgement points one past it; a header
                    // sequence equal to that means the source's sequence has moved past its FIN,
                    // which this class takes as the source having received our ACK to it.
                    if (!m_wasFinAckReceivedBySource)
                    {
                        g_logger.info("Source has stopped sending");
                        m_wasFinAckReceivedBySource = true;
                    }
                }

                // Each handler returns sequence moved past what it consumed, so the FIN is checked
                // at the number after the data, e.g. sequence 20 with 5 data bytes puts the FIN at
                // 25.
                sequence = handleData(i_data, dataLength, sequence, acknowledgement);

                if (isFin)
                {
                    sequence = handleFin(sequence);
                }
            }

            m_strategy.finishPacket();

            // Wakes the transport to poll hasUdpTcpPacketToSend, so the updated acknowledgement
            // can go back to the source.
            m_udpTcpSender.notifyReceiverHasPendingUdpTcpPackets(m_source);
        }
    }

    /**
     * Consumes the acknowledged span in send order: one number for our SYN, then whole queued
     * packets, then one number for our FIN, moving m_sequence for each. The byte cast makes the
     * difference signed 8-bit so wraparound works: m_sequence 250 and ack 4 give 4 - 250 = -246,
     * which becomes 10. e.g. m_sequence 40, SYN pending and a 5-byte packet queued, ack 46 gives
     * 6: the SYN takes 1 (sequence 41), the packet 5 (sequence 46). A difference of 0 is a
     * repeated ack and changes nothing.
     */
    private void handleAck(int i_acknowledgement)
    {
        g_logger.debug("Received ack " + i_acknowledgement + " vs our sequence " + m_sequence); //$NON-NLS-1$//$NON-NLS-2$
        byte deltaAck = (byte)(i_acknowledgement - m_sequence);

        if (deltaAck > 0)
        {
            if (m_isSynPending)
            {
                g_logger.debug("SYN acked"); //$NON-NLS-1$
                m_isSynPending = false;
                m_sequence = advanceSequence(m_sequence, 1);
                deltaAck--;
            }

            assert(deltaAck >= 0);

            while (deltaAck > 0)
            {
                byte[] firstPendingSendPacket = m_pendingSendPackets.peekFirstPacket();
                if (firstPendingSendPacket == null)
                {
                    // With the queue empty, one leftover number is expected only for a pending
                    // FIN; either way the FIN block below takes what remains.
                    if (deltaAck != 1 || !m_isFinPending)
                    {
                        g_logger.warn("Acknowledgment received for unsent packet"); //$NON-NLS-1$
                    }
                    break;
                }

                assert(firstPendingSendPacket != null);

                // Only whole packets are acknowledged; a partial ack stops the loop and leaves the
                // packet queued to be sent again.
                if (deltaAck < firstPendingSendPacket.length)
                {
                    g_logger.warn("Invalid acknowledgement length" + deltaAck); //$NON-NLS-1$
                    break;
                }

                g_logger.debug("Acknowledged packet"); //$NON-NLS-1$
                m_pendingSendPackets.removeFirstPacket();

                deltaAck -= firstPendingSendPacket.length;

                m_sequence = advanceSequence(m_sequence, firstPendingSendPacket.length);
            }

            // Whatever remains after the queued packets can only cover the FIN, which occupies
            // exactly one sequence number.
            if (m_isFinPending && deltaAck > 0)
            {
                assert(deltaAck == 1);
                m_isFinPending = false;

                if (m_wasFinReceived)
                {
                    if (m_wasFinAckReceivedBySource)
                    {
                        assert(!isOpen());
                        g_logger.debug("FIN acked - now closed"); //$NON-NLS-1$
                    }
                    else
                    {
                        assert(isOpen());
                        g_logger.debug("FIN acked - now closed (but other end may not have received ACK to its FIN"); //$NON-NLS-1$
                    }
                }
                else
                {
                    assert(isOpen());
                    g_logger.debug("FIN acked - waiting for FIN from other end"); //$NON-NLS-1$
                }

                --deltaAck;
                m_sequence = advanceSequence(m_sequence, 1);
            }
        }
        else if (deltaAck < 0)
        {
            g_logger.warn("Invalid tcp window packet " + deltaAck + " - was expecting " + m_sequence + " but received " + i_acknowledgement); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        }
    }

    /**
     * Returns the source's sequence moved past its SYN. Only the first SYN sets m_acknowledgement,
     * e.g. a SYN at 30 makes us expect data at 31; later SYNs only give the strategy a neutral
     * notice.
     */
    private int handleSyn(int sequence)
    {
        g_logger.info("isSyn");
        // SYN and FIN take up one sequence number
        sequence = advancePacket(sequence, 1);

        if (!m_wasSynReceived)
        {
            g_logger.debug("Got SYN"); //$NON-NLS-1$
            m_wasSynReceived = true;
            assert(m_acknowledgement == TCP_SEQUENCE_INVALID);
            m_acknowledgement = sequence;
            m_strategy.notifyPositiveReceiveData();
        }
        else
        {
            m_strategy.notifyNeutralReceiveData();
        }

        return sequence;
    }

    /**
     * Accepts data only when it starts exactly at m_acknowledgement, so gaps and repeats are
     * dropped; the copy skips the two header bytes so the receiver gets just the payload. For
     * dropped data, a source ack still ahead of m_sequence after handleAck is reported as
     * negative, otherwise neutral. Delivered or not, the returned sequence moves past the data so
     * a following FIN is checked at the right number.
     */
    private int handleData(byte[] i_data, int dataLength, int sequence, int acknowledgement)
    {
        if (dataLength > 0)
        {
            g_logger.info("isData");
            if (m_acknowledgement == sequence)
            {
                g_logger.debug("got packet " + dataLength);
                m_strategy.notifyPositiveReceiveData();
                m_acknowledgement = advanceAcknowledgement(m_acknowledgement, dataLength);

                byte[] tcpData = new byte[dataLength];
                System.arraycopy(i_data, 2, tcpData, 0, dataLength);
                // Read once so the null check and the call see the same receiver even if
                // setTcpChannelReceiver changes the field meanwhile.
                ITcpChannelReceiver cachedTcpChannelReceiver = m_tcpChannelReceiver;
                if (cachedTcpChannelReceiver != null)
                {
                    cachedTcpChannelReceiver.onTcpPacket(tcpData);
                }
                else
                {
                    g_logger.warn("Dropping data for receiver");
                }
            }
            else
            {
                int deltaAck = (byte)(acknowledgement - m_sequence);
                if (deltaAck > 0)
                {
                    m_strategy.notifyNegativeReceiveData();
                    g_logger.warn("invalid sequence for data " + m_acknowledgement + " vs " + sequence);
                }
                else
                {
                    m_strategy.notifyNeutralReceiveData();
                }
            }

            sequence = advancePacket(sequence, dataLength);
        }

        return sequence;
    }

    /**
     * The first FIN is accepted only at m_acknowledgement, i.e. after all data arrived in order;
     * it consumes one number and tells the receiver the source stopped. A FIN at any other number
     * is not recorded. The returned sequence always moves past the FIN.
     */
    private int handleFin(int sequence)
    {
        g_logger.info("isFin");
        if (!m_wasFinReceived)
        {
            if (m_acknowledgement == sequence)
            {
                g_logger.debug("got FIN");
                m_wasFinReceived = true;
                m_acknowledgement = advanceAcknowledgement(m_acknowledgement, 1);
                if (m_tcpChannelReceiver != null)
                {
                    m_tcpChannelReceiver.onSourceStoppedSending();
                }
                m_strategy.notifyPositiveReceiveData();
            }
            else
            {
                m_strategy.notifyNegativeReceiveData();
                g_logger.warn("invalid sequence for fin");
            }
        }
        else
        {
            m_strategy.notifyNeutralReceiveData();
        }

        return advancePacket(sequence, 1);
    }

    /**
     * advanceSequence, advanceAcknowledgement and advancePacket all just call advanceNumber; the
     * names mark which counter is moved.
     */
    private static int advanceSequence(int i_sequence, int i_increment)
    {
        int newSequence = advanceNumber(i_sequence, i_increment);
        return newSequence;
    }

    private static int advanceAcknowledgement(int i_sequence, int i_increment)
    {
        int newSequence = advanceNumber(i_sequence, i_increment);
        return newSequence;
    }

    private static int advancePacket(int i_sequence, int i_increment)
    {
        int newSequence = advanceNumber(i_sequence, i_increment);
        return newSequence;
    }

    /**
     * Wraps with a single subtraction of 256, so it assumes i_sequence is within 0-255 and
     * i_increment at most 256, e.g. 250 + 10 = 260 becomes 4.
     */
    private static int advanceNumber(int i_sequence, int i_increment)
    {
        // wrap the sequence number between 0-255
        int newSequence = i_sequence + i_increment;
        if (newSequence > 0xff)
        {
            newSequence -= 0x100;
        }

        return newSequence;
    }

    /**
     * Largest payload that fits one packet beside the two header bytes.
     */
    public int getMaxTcpPacketSize()
    {
        return m_maxTcpPayloadSize;
    }

    /**
     * sendTcpPacket asserts this, so callers must check it first.
     */
    public boolean canSendTcpPacket()
    {
        if (m_pendingSendPackets.getSize() < MAX_PENDING_SEND_PACKETS)
        {
            return true;
        }

        return false;
    }

    /**
     * Must not be called after stopSending. The transport is notified only when the queue goes
     * from empty to one packet; with more queued, a packet is already waiting to go out.
     */
    public void sendTcpPacket(byte[] i_data)
    {
        assert(!m_isFinPending);
        assert(canSendTcpPacket());
        m_pendingSendPackets.pushPacket(i_data);
        if (m_pendingSendPackets.getSize() == 1)
        {
            g_logger.debug("notify receiever has pending udp tcp packet"); //$NON-NLS-1$
            m_udpTcpSender.notifyReceiverHasPendingUdpTcpPackets(m_source);
        }
    }

    /**
     * Marks a FIN to follow the queued data. hasUdpTcpPacketToSend attaches it once at most one
     * packet is queued, and handleAck clears it when acknowledged.
     */
    public void stopSending()
    {
        g_logger.info("close");
        assert(!m_isClosing);
        assert(!m_isFinPending);
        m_isClosing = true;
        m_isFinPending = true;

        m_udpTcpSender.notifyReceiverHasPendingUdpTcpPackets(m_source);
    }

    /**
     * Writes the next outgoing packet into io_data at the given offsets if the strategy allows:
     * header of m_sequence and m_acknowledgement, then the first queued packet, which stays queued
     * so its bytes are sent again until acknowledged. e.g. m_sequence 41, acknowledgement 31 and a
     * 5-byte packet give header bytes 41 and 31 and a length byte of 7.
     */
    public boolean hasUdpTcpPacketToSend(
            boolean i_mustReturnPacket,
            byte[] io_data,
            int i_udpTcpPacketTypeOffset,
            int i_udpTcpDataLengthOffset,
            int i_udpTcpDataOffset)
    {
        g_logger.debug("hasUdpTcpPacketToSend");

        if (!m_strategy.shouldCreatePacket(i_mustReturnPacket))
        {
            return false;
        }

        byte[] packetData = m_pendingSendPackets.peekFirstPacket();

        int flags = 0;
        if (m_isSynPending)
        {
            flags |= TCP_SYN;
        }

        if (m_wasSynReceived)
        {
            flags |= TCP_ACK;
        }
        else
        {
            assert(m_acknowledgement == TCP_SEQUENCE_INVALID);
        }

        if (m_isFinPending)
        {
            // With two packets queued the FIN's number would follow the second packet, which is
            // not being sent, so the FIN waits; with one, it follows that packet's data.
            if (m_pendingSendPackets.getSize() <= 1)
            {
                flags |= TCP_FIN;
            }
        }

        // A flag always holds here: our SYN is only acked when the source's SYN came in the same
        // packet or earlier, so once SYN is no longer pending ACK is set.
        assert(flags != 0);

        int udpTcpDataLength = 2;

        io_data[i_udpTcpDataOffset + 0] = ByteUtil.getByteFromInt(m_sequence);
        io_data[i_udpTcpDataOffset + 1] = ByteUtil.getByteFromInt(m_acknowledgement);

        // With nothing queued, a header-only packet of length 2 carries just the flags and
        // numbers.
        if (packetData != null)
        {
            udpTcpDataLength += packetData.length;
            System.arraycopy(
                    packetData,
                    0,
                    io_data,
                    i_udpTcpDataOffset + 2,
                    packetData.length);
        }

        io_data[i_udpTcpDataLengthOffset] = ByteUtil.getByteFromInt(udpTcpDataLength);
        io_data[i_udpTcpPacketTypeOffset] = ByteUtil.getByteFromInt(flags);

        g_logger.debug("Send: " + formatTcpPacket(flags, io_data, i_udpTcpDataOffset, udpTcpDataLength)); //$NON-NLS-1$
        g_packetLogger.debug("Send: " + formatTcpPacket(flags, io_data, i_udpTcpDataOffset, udpTcpDataLength)); //$NON-NLS-1$
        return true;
    }

    /**
     * Renders a packet for logs as its flags, then sequence with the ack only if ACK is set, then
     * data length and hex data, e.g. SYN ACK (41,31) 0.
     */
    private static String formatTcpPacket(
            int i_udpTcpPacketType,
            byte[] i_data,
            int i_udpTcpDataOffset,
            int i_udpTcpDataLength)
    {
        StringBuffer buffer = new StringBuffer();

        int flags = i_udpTcpPacketType;
        assert(flags != 0);
        int sequence = ByteUtil.getIntFromByte(i_data[i_udpTcpDataOffset + 0]);
        int acknowledgement = ByteUtil.getIntFromByte(i_data[i_udpTcpDataOffset + 1]);

        int dataLength = i_udpTcpDataLength - 2;

        boolean isAck = (flags & TCP_ACK) == TCP_ACK;
        boolean isSyn = (flags & TCP_SYN) == TCP_SYN;
        boolean isFin = (flags & TCP_FIN) == TCP_FIN;

        buffer.append(""); //$NON-NLS-1$
        if (isSyn)
        {
            buffer.append("SYN "); //$NON-NLS-1$
        }

        if (isAck)
        {
            buffer.append("ACK "); //$NON-NLS-1$
        }

        if (isFin)
        {
            buffer.append("FIN "); //$NON-NLS-1$
        }

        buffer.append("("); //$NON-NLS-1$
        buffer.append(sequence);
        if (isAck)
        {
            buffer.append(","); //$NON-NLS-1$
            buffer.append(acknowledgement);
        }
        buffer.append(") "); //$NON-NLS-1$
        buffer.append(dataLength);

        if (dataLength > 0)
        {
            buffer.append(", "); //$NON-NLS-1$
            buffer.append(ByteUtil.getHexStringFromByteArray(i_data, i_udpTcpDataOffset + 2, dataLength));
        }

        return buffer.toString();
    }

    /**
     * S is m_sequence, A m_acknowledgement, P the pending SYN and FIN flags, R the received SYN
     * and FIN flags.
     */
    private String formatState()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("S(" + m_sequence + ")"); //$NON-NLS-1$//$NON-NLS-2$
        buffer.append("A(" + m_acknowledgement + ")"); //$NON-NLS-1$//$NON-NLS-2$
        buffer.append("P(" + m_isSynPending + "," + m_isFinPending + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        buffer.append("R(" + m_wasSynReceived + "," + m_wasFinReceived + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        return buffer.toString();
    }

    /**
     * The channel counts as closed only once our FIN is acknowledged and the source's FIN
     * received.
     */
    public boolean isOpen()
    {
        if (isStillSending() || isSourceStillSending())
        {
            return true;
        }

        return false;
    }

    public boolean isSourceStillSending()
    {
        if (m_wasFinReceived)
        {
            return false;
        }
        return true;
    }

    /**
     * Stays true until stopSending has been called and its FIN acknowledged.
     */
    public boolean isStillSending()
    {
        if (!m_isClosing)
        {
            return true;
        }

        if (m_isFinPending)
        {
            return true;
        }

        return false;
    }

    /**
     * False only once the source is judged to have received our ACK to its FIN.
     */
    private boolean doesSourceHaveUnacknowledgedData()
    {
        if (m_wasFinAckReceivedBySource)
        {
            assert(m_wasFinReceived);
            return false;
        }
        return true;
    }

    /**
     * Returns the transport's node, not m_source.
     */
    public UdpTcpNode getNode()
    {
        return m_udpTcpSender.getNode();
    }

    /**
     * Reports closure to the current receiver as an error, reading the field once as handleData
     * does.
     */
    public void connectionClosed()
    {
        ITcpChannelReceiver cachedTcpChannelReceiver = m_tcpChannelReceiver;
        if (cachedTcpChannelReceiver != null)
        {
            cachedTcpChannelReceiver.onError("Connection Closed");
        }
    }

    /**
     * True if any SYN, ACK or FIN bit is set, e.g. 0x40 or 0xA0.
     */
    public static boolean isTcpPacketType(int i_udpTcpPacketType)
    {
        if ((i_udpTcpPacketType & TCP_MASK) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * True while anything still awaits acknowledgement: our SYN, queued data or our FIN.
     */
    public boolean isSendDataPending()
    {
        if (m_isSynPending)
        {
            return true;
        }
        if (!m_pendingSendPackets.isEmpty())
        {
            return true;
        }
        if (m_isFinPending)
        {
            return true;
        }

        return false;
    }
}
