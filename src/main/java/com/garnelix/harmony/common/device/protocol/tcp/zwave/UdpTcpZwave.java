package com.garnelix.harmony.common.device.protocol.tcp.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.IUdpTcpMultiplexedReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpTcpMultiplexedSender;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy.IUdpTcpZwaveStrategy;
import com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy.IUdpTcpZwaveStrategyInformation;
import com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy.StaticControllerPortableControllerResponseStrategy;
import com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy.StaticControllerStrategy;
import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleReceiver;
import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;
import com.garnelix.harmony.common.device.protocol.zwave.ZwaveNodeId;
import com.garnelix.harmony.common.device.protocol.zwave.ZwavePacket;
import com.garnelix.harmony.common.device.protocol.zwave.commandclass.Global;
import com.garnelix.harmony.common.device.protocol.zwave.commandclass.Proprietary;
import com.garnelix.harmony.util.ByteUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Carries udp-tcp packets inside zwave proprietary command class messages through one module. Each
 * remote node gets one reusable callback that holds at most one outgoing packet at a time.
 */
public class UdpTcpZwave implements IZwaveModuleReceiver, IUdpTcpMultiplexedSender
{
    private final Logger g_logger;

    // this is the max size of the packet that can be sent to the interface card
    private final static int MAX_PACKET_SIZE = 56;

    /**
     * Byte offsets in the working buffer: the receiver writes the payload length at 0, the packet
     * type at 4 and the payload from 5 on.
     */
    private final static int OFFSET_LENGTH = 0;
    private final static int OFFSET_PACKET_TYPE = 4;
    private final static int OFFSET_DATA = 5;
    private final static int MANUFACTURER_ID_LOGITECH_HI = 0x00;
    private final static int MANUFACTURER_ID_LOGITECH_LO = 0x7F;
    private final IZwaveModuleSender m_zwaveModuleSender;
    private final TransmissionQueue m_transmissionQueue;
    /**
     * Maps each UdpTcpNode to its QueuePacketCallback. Entries are added but never removed.
     */
    private final Map m_reusableQueuePacketCallbacks = new HashMap();
    private final ZwaveUdpTcpNode m_node;
    private IUdpTcpMultiplexedReceiver m_udpTcpMultiplexedReceiver = null;
    private final IUdpTcpZwaveStrategy m_strategyTemplate;

    /**
     * Constructs a new UdpTcpZwave (which will appear to be a device connected to a single node).
     * 
     * @param i_zwaveModuleSender
     *            : The sender that can transmit zwave packets.
     * 
     * @throws ZwaveModuleException --
     *             Thrown if we are unable to communicate with the zwave module when requesting its node id.
     */
    public UdpTcpZwave(IZwaveModuleSender i_zwaveModuleSender) throws IZwaveModuleSender.ZwaveModuleException
    {
        this(i_zwaveModuleSender, new StaticControllerStrategy());
    }

    /**
     * Constructs a new UdpTcpZwave (which will appear to be a device connected to a single node).
     * 
     * @param i_zwaveModuleSender
     *            : The sender that can transmit zwave packets.
     * @param i_strategy
     *            : The strategy that should be used when sending zwave packets.
     * 
     * @throws ZwaveModuleException --
     *             Thrown if we are unable to communicate with the zwave module when requesting its node id.
     */
    public UdpTcpZwave(IZwaveModuleSender i_zwaveModuleSender, IUdpTcpZwaveStrategy i_strategy) throws IZwaveModuleSender.ZwaveModuleException
    {
        g_logger = Logger.getLogger(UdpTcpZwave.class.getName() + "(" + i_zwaveModuleSender.getName() + ")");

        m_zwaveModuleSender = i_zwaveModuleSender;
        m_zwaveModuleSender.setZwaveModuleReceiver(this);
        m_transmissionQueue = new TransmissionQueue(m_zwaveModuleSender, i_zwaveModuleSender.getName());
        m_strategyTemplate = i_strategy;

        // this call talks to the interface card; if it fails (e.g. a timeout), reset the module and retry once.
        IZwaveModuleSender.IdInformation information = null;
        try
        {
            // If the retry after the reset also fails, the exception leaves the constructor and no
            // object is built.
            information = m_zwaveModuleSender.memoryGetId();
        }
        catch (IZwaveModuleSender.ZwaveModuleException i_exception)
        {
            // most likely we timed out. information should still be null.
            assert information == null;

            // try to reset the zwave module
            g_logger.warn("About to retry for information");
            m_zwaveModuleSender.reset();

            // and try again
            information = m_zwaveModuleSender.memoryGetId();
        }

        m_node = new ZwaveUdpTcpNode(information.getNodeId());
    }

    // TODO - stop using this API so we only have the ZwaveUdpTcpNode constructor
    public static UdpTcpNode getUdpTcpNodeFromZwaveNodeId(final int i_zwaveNodeId)
    {
        // Builds a new node object on every call, so map lookups with it only work if nodes with
        // equal ids are equal keys.
        return new ZwaveUdpTcpNode(i_zwaveNodeId);
    }

    public void finishCommunication()
    {
        g_logger.debug("finishCommunication");
        // wait for all packets we've sent to be acknowledged
        if (!m_transmissionQueue.waitForTransmissionsToComplete(new Timeout(1000L)))
        {
            g_logger.info("All callbacks not yet received");
        }

        m_zwaveModuleSender.finishTalkingToModule();
    }

    public void setUdpTcpMultiplexedReceiver(IUdpTcpMultiplexedReceiver i_udpTcpMultiplexedReceiver)
    {
        assert i_udpTcpMultiplexedReceiver != null;
        m_udpTcpMultiplexedReceiver = i_udpTcpMultiplexedReceiver;
    }

    // from IZwaveModuleReceiver
    public void onApplicationCommandPacket(IZwaveModuleSender.ApplicationCommand i_applicationCommand)
    {
        final byte[] zwaveData = i_applicationCommand.getData();

        g_logger.debug("Got zwave application command packet ");

        // we've overloaded the proprietary command to be what we need
        if (zwaveData.length >= OFFSET_DATA)
        {
            // The length check above guarantees that the packet type byte at offset 4 exists. A
            // message of exactly 5 bytes carries an empty payload.
            if (zwaveData[Global.OFFSET_COMMAND_CLASS] == Proprietary.COMMAND_CLASS_PROPRIETARY)
            {
                final UdpTcpNode sourceNode = getUdpTcpNodeFromZwaveNodeId(i_applicationCommand.getSourceNodeId());
                boolean isValidPacket = false;
                boolean isSourcePortableController = false;

                if (zwaveData[Global.OFFSET_COMMAND] == Proprietary.PROPRIETARY_SET)
                {
                    isValidPacket = true;
                }
                else if (zwaveData[Global.OFFSET_COMMAND] == Proprietary.PROPRIETARY_REPORT)
                {
                    assert m_strategyTemplate.useProprietaryGet(); // if this assert is failing, it's probably because
                                                                   // the strategy we're using is not set up properly.
                    isValidPacket = true;
                }
                else if (zwaveData[Global.OFFSET_COMMAND] == Proprietary.PROPRIETARY_GET)
                {
                    // A proprietary GET marks the source as a portable controller, which switches
                    // a StaticControllerStrategy callback over to sending reports.
                    isSourcePortableController = true;
                    isValidPacket = true;
                }

                if (isValidPacket)
                {
                    // A matching command is still rejected unless both manufacturer id bytes match
                    // the constants.
                    if ((zwaveData[Proprietary.OFFSET_MANUFACTURER_ID_HI] == MANUFACTURER_ID_LOGITECH_HI) && (zwaveData[Proprietary.OFFSET_MANUFACTURER_ID_LO] == MANUFACTURER_ID_LOGITECH_LO))
                    {
                        isValidPacket = true;
                    }
                    else
                    {
                        g_logger.warn("invalid signature");
                        isValidPacket = false;
                    }
                }

                if (isValidPacket)
                {
                    g_logger.info("Got udptcp packet from node " + i_applicationCommand.getSourceNodeId());
                    final int udpTcpPacketType = zwaveData[OFFSET_PACKET_TYPE];
                    final byte[] udpTcpData = ByteUtil.getByteArraySubset(zwaveData, OFFSET_DATA, zwaveData.length - OFFSET_DATA);

                    if (m_udpTcpMultiplexedReceiver != null)
                    {
                        m_udpTcpMultiplexedReceiver.onUdpTcpPacket(sourceNode, udpTcpPacketType, udpTcpData);
                    }
                    else
                    {
                        g_logger.warn("Dropping udpTcp packet");
                    }

                    // Null when no packet was ever requested for this node, so there is no
                    // strategy to tell.
                    final QueuePacketCallback sourceCallback = findCallback(sourceNode);
                    if (sourceCallback != null)
                    {
                        // now the packet was actually received, we know the strategy isn't blocking us anymore
                        sourceCallback.notifyPacketReceived(isSourcePortableController);
                    }
                }
                else
                {
                    g_logger.warn("Invalid proprietary packet type");
                }
            }
        }
    }

    private QueuePacketCallback findCallback(final UdpTcpNode i_node)
    {
        return (QueuePacketCallback) m_reusableQueuePacketCallbacks.get(i_node);
    }

    public IZwaveModuleSender getZwaveModuleSender()
    {
        return m_zwaveModuleSender;
    }

    // from IUdpTcpMultiplexedSender
    public UdpTcpNode getNode()
    {
        return m_node;
    }

    public int getNumPendingUdpTcpPackets()
    {
        // TODO - consider returning a sane value
        return 0;
    }

    /**
     * Example: 56 - 5 = 51 payload bytes.
     */
    public int getMaxUdpTcpPayloadSize()
    {
        // command class, proprietary type, signature and packet type precede the payload
        return (UdpTcpZwave.MAX_PACKET_SIZE - OFFSET_DATA);
    }

    public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node)
    {
        // TODO - determine if the i_node needs to be in our list?
        // right now we do not check the list of nodes but rely on our cached list.

        assert i_node instanceof ZwaveUdpTcpNode;
        // One callback per node, reused for every packet. Its strategy is a clone of the template,
        // so timing state is kept per node.
        QueuePacketCallback callback = (QueuePacketCallback) m_reusableQueuePacketCallbacks.get(i_node);
        if (callback != null)
        {
            // While a packet is in flight, onSendPacket looks for the next one when it completes,
            // so this request is not lost.
            if (callback.isAllocated())
            {
                // there's a packet we're still waiting to send out for this node; nothing more to do
                return;
            }
        }
        else
        {
            // TODO - in the future consider reaping callbacks if no packets have been sent recently
            callback = new QueuePacketCallback((ZwaveUdpTcpNode) i_node, (IUdpTcpZwaveStrategy)m_strategyTemplate.clone());
            m_reusableQueuePacketCallbacks.put(i_node, callback);
        }

        assert !callback.isAllocated();
        callback.checkUdpTcpReceiverForNewUdpTcpPacket();
    }

    /**
     * This object is also the outgoing packet and its destination id, so each node has at most one
     * packet queued. A working length above zero marks it as in flight.
     */
    private class QueuePacketCallback implements TransmissionQueue.IQueuePacketCallback, ZwavePacket, ZwaveNodeId, IUdpTcpZwaveStrategyInformation
    {
        private final ZwaveUdpTcpNode m_udpTcpNode;
        // leave four bytes at beginning to place zwave packet information in later
        private final byte m_workingPacketData[] = new byte[MAX_PACKET_SIZE + 4];
        private int m_workingPacketLength = 0; // bigger than zero if the packet is being sent
        private IUdpTcpZwaveStrategy m_strategy;

        public QueuePacketCallback(ZwaveUdpTcpNode i_node, IUdpTcpZwaveStrategy i_strategy)
        {
            m_udpTcpNode = i_node;
            m_strategy = i_strategy;
            // Gives the strategy a way back to call notifyCanSendPacket when its gate opens.
            m_strategy.setInformation(this);
        }

        public synchronized void notifyPacketReceived(boolean i_isPortableController)
        {
            // The old strategy is told first, so a replacement starts with no received packet
            // recorded.
            m_strategy.notifyReceivedPacket();

            if (i_isPortableController)
            {
                // if this was the static controller, switch it over to start talking to a portable controller
                if (m_strategy instanceof StaticControllerStrategy)
                {
                    g_logger.info("Switching to sending setReports");
                    // The replacement is not given information; it never calls back through it.
                    m_strategy = new StaticControllerPortableControllerResponseStrategy();
                }
            }
        }

        // from TransmissionQueue.IQueuePacketCallback
        public synchronized void onSendPacket(final ZwavePacket i_packet, final boolean i_wasSuccessful, final int i_status)
        {
            if (i_wasSuccessful)
            {
                g_logger.info("Queued packet was sent");
            }
            else
            {
                g_logger.warn("Queued packet was not sent");
            }

            // the callback returns this object
            assert isAllocated();
            assert m_workingPacketLength > 0;
            assert this == i_packet.getDestinationNodeId();

            // The buffer is freed whether or not the send succeeded. A failed packet is not resent
            // from here.
            m_workingPacketLength = 0;

            // a packet finished sending out, check if there are any more
            checkUdpTcpReceiverForNewUdpTcpPacket();
        }

        /**
         * Precondition: a multiplexed receiver must have been set, as it is called without a null
         * check.
         */
        private synchronized void checkUdpTcpReceiverForNewUdpTcpPacket()
        {
            assert !isAllocated();
            assert m_workingPacketLength == 0;

            // A refusing strategy later calls notifyCanSendPacket, which retries this check.
            if (!m_strategy.canAttemptToSendPacket())
            {
                g_logger.info("Strategy is preventing from sending packet");
                return;
            }

            // the receiver writes the payload length, packet type and payload into the buffer at the given offsets
            if (m_udpTcpMultiplexedReceiver.hasUdpTcpPacketToSend(m_strategy.mustAttemptToSendPacket(), m_udpTcpNode, m_workingPacketData, OFFSET_PACKET_TYPE,
                    OFFSET_LENGTH,
                    OFFSET_DATA))
            {
                assert m_workingPacketData[OFFSET_LENGTH] <= getMaxUdpTcpPayloadSize();
                // The length must be read here, before the header writes below overwrite offset 0.
                // Example: a 10 byte payload gives 5 + 10 = 15 bytes.
                m_workingPacketLength = OFFSET_DATA + m_workingPacketData[OFFSET_LENGTH];

                // the length byte is replaced by the zwave header
                m_workingPacketData[Global.OFFSET_COMMAND_CLASS] = Proprietary.COMMAND_CLASS_PROPRIETARY;
                assert m_strategy != null;
                // SET wins if the strategy reports more than one message kind.
                if (m_strategy.useProprietarySet())
                {
                    m_workingPacketData[Global.OFFSET_COMMAND] = Proprietary.PROPRIETARY_SET;
                }
                else if (m_strategy.useProprietaryGet())
                {
                    m_workingPacketData[Global.OFFSET_COMMAND] = Proprietary.PROPRIETARY_GET;
                }
                else if (m_strategy.useProprietaryReport())
                {
                    m_workingPacketData[Global.OFFSET_COMMAND] = Proprietary.PROPRIETARY_REPORT;
                }
                else
                {
                    assert false;
                }
                
                m_workingPacketData[Proprietary.OFFSET_MANUFACTURER_ID_HI] = MANUFACTURER_ID_LOGITECH_HI;
                m_workingPacketData[Proprietary.OFFSET_MANUFACTURER_ID_LO] = MANUFACTURER_ID_LOGITECH_LO;

                assert isAllocated();
                // Passed twice: as the packet to send and as the object told when sending ends.
                m_transmissionQueue.queuePacket(this, this);

                // might want to do this at notifyPackedSent
                m_strategy.notifyAttemptingToSendPacket();
            }
            else
            {
                g_logger.info("nothing was queued");
            }
        }

        // from ZwavePacket
        public ZwaveNodeId getDestinationNodeId()
        {
            assert isAllocated();
            return this;
        }

        // from ZwavePacket
        public byte[] getData()
        {
            assert isAllocated();

            // Copies only the used bytes, so reusing the buffer later does not change the returned
            // array.
            final byte[] retValue = new byte[m_workingPacketLength];
            System.arraycopy(m_workingPacketData, 0, retValue, 0, m_workingPacketLength);
            return retValue;
        }

        // from ZwavePacket
        public int getTransmissionOptions()
        {
            assert isAllocated();
            return m_strategy.getTransmissionOptions();
        }

        public boolean isAllocated()
        {
            return m_workingPacketLength > 0;
        }

        // implementing ZwaveNodeId
        public int getZwaveNodeIdAsInt()
        {
            return m_udpTcpNode.getZwaveNodeIdAsInt();
        }

        // from IUdpTcpZwaveStrategyInformation
        public synchronized void notifyCanSendPacket()
        {
            g_logger.info("notifyCanSendPacket");
            // Called from a strategy's timer or thread. If a packet is already in flight,
            // onSendPacket does the check instead.
            if (!isAllocated())
            {
                checkUdpTcpReceiverForNewUdpTcpPacket();
            }
        }
    }
}
