/*
 * Carries multiplexed UDP/TCP packets between a receiver object and a USB device channel, framing
 * each one as a length byte, a type byte and then the data. The write thread starts in the
 * constructor. It polls the receiver for the next packet to send, opens the channel when needed
 * and starts the read thread on the first send. The read thread unframes incoming packets, hands
 * them to the receiver and wakes the writer. notifyWriteThread wakes both waits, reports the
 * closed connection and detaches the receiver.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

import com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.apache.log4j.Logger;

public class UdpTcpUsbDeviceCommunicationChannel extends AbstractDataTransferer implements IUdpTcpMultiplexedSender
{
    private static final Logger g_logger                    = Logger.getLogger(UdpTcpUsbDeviceCommunicationChannel.class);

    /**
     * Cleared by notifyConnectionClosed; while null, the writer sends nothing and the reader drops
     * incoming packets.
     */
    private IUdpTcpMultiplexedReceiver  m_udpTcpMultiplexedReceiver      = null;
    /**
     * Signaled after each delivered packet and by notifyLocks, cutting short the 100 ms pause that
     * ends every write pass.
     */
    private Object                      m_Lock                           = new Object();
    private Object                      m_WriteLock                      = new Object();
    private final UdpTcpNode            m_oppositeNode;
    private final UdpTcpNode            m_thisNode;

    private final byte[]                m_workingWriteByteArray;
    public UdpTcpUsbDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel)
    {
        // This node is the IO pipe node, and the opposite node is built from the number of the
        // channel's token.
        this(i_Channel, //
                SimpleUdpTcpNode.UDP_TCP_NODE_IO_PIPE, //
                new SimpleUdpTcpNode(i_Channel.getToken().getNumber()));
    }

    public UdpTcpUsbDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel, // This node
            UdpTcpNode i_thisNode, // Opposite node
            UdpTcpNode i_oppositeNode)
    {
        super(i_Channel);
        m_thisNode = i_thisNode;
        m_oppositeNode = i_oppositeNode;
        m_workingWriteByteArray = new byte[getMaxOutputPayloadSize()];
        // Only the write thread starts here; the read thread starts when the first packet is
        // written.
        startWriteThread();
    }
    
    public void setUdpTcpMultiplexedReceiver(IUdpTcpMultiplexedReceiver i_udpTcpMultiplexedReceiver)
    {
        
        assert i_udpTcpMultiplexedReceiver != null;
        m_udpTcpMultiplexedReceiver = i_udpTcpMultiplexedReceiver;
    }

    public void updateWriteBuffer()
    {
        final int OFFSET_LENGTH = 0;
        final int OFFSET_PACKET_TYPE = OFFSET_LENGTH + 1;
        // The receiver fills byte 0 with a length and byte 1 with the packet type, and the data
        // goes from byte 2 on.
        final int OFFSET_DATA = OFFSET_PACKET_TYPE + 1;
        
        IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
        final byte[] workingData = m_workingWriteByteArray;
        try
        {
            synchronized (m_WriteLock)
            {
                boolean hasPacket = false;
                // Polls the receiver without blocking and waits up to one second between tries.
                // The loop also ends when the receiver is detached or the channel stops being
                // valid, which leaves hasPacket false so nothing is sent.
                while ((m_udpTcpMultiplexedReceiver != null) && //
                        !(hasPacket = m_udpTcpMultiplexedReceiver.hasUdpTcpPacketToSend( /* I_blockingUntilAvailable= */false, //
                                m_oppositeNode, //
                                workingData, //
                                OFFSET_PACKET_TYPE, //
                                OFFSET_LENGTH, //
                                OFFSET_DATA)) //
                                && isValid())
                {
                    m_WriteLock.wait(1000);
                }
                if (hasPacket && isValid())
                {
                    if (!channel.isOpen())
                    {
                        try
                        {
                            channel.open();
                            // Gives the newly opened channel 100 ms before use; a failed open is
                            // only printed, and the isOpen check below then skips the send.
                            Thread.sleep(100);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (channel.isOpen() && isValid())
                    {
                        startReadThread();
                        assert workingData[OFFSET_LENGTH] <= getMaxUdpTcpPayloadSize() : new StringBuffer().append("Failed to write ").append(ByteUtil.getHexStringFromBytes(workingData)).append(" - Data length : ").append(workingData[OFFSET_LENGTH]).append(" - Maximum Packet size ").append(getMaxUdpTcpPayloadSize()).toString();
                        // The length byte is bumped so it also counts the type byte, and the write
                        // covers that plus the length byte itself: a 3-byte payload becomes length
                        // 4, and 5 bytes are written.
                        workingData[OFFSET_LENGTH]++;

                        channel.getOutputStream().write(workingData, 0, workingData[OFFSET_LENGTH] + 1);
                    }
                }
            }
            // Paces the write loop; a delivered packet or notifyLocks ends the wait before the 100
            // ms are up.
            synchronized (m_Lock)
            {
                // Wait until something happens
                m_Lock.wait(100);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void updateReadBuffer()
    {
        IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
        int inputPacketSize = getMaxInputPayloadSize();
        byte[] rawDataBytes = new byte[inputPacketSize];
        try
        {
            if (isValid())
            {
                int byteRead = channel.getInputStream().read(rawDataBytes);
                if ((byteRead > 0) && isValid())
                {
                    // Byte 0 also counts the type byte, so one is subtracted: a frame starting 4,
                    // 7 gives type 7 and three data bytes copied from offset 2.
                    int length = ByteUtil.getIntFromByte(rawDataBytes[0]) - 1;
                    int udpTcpPacketType = ByteUtil.getIntFromByte(rawDataBytes[1]);
                    if (length > 0)
                    {
                        byte[] udpDataBytes = new byte[length];
                        System.arraycopy(rawDataBytes, 2, udpDataBytes, 0, length);

                        if (m_udpTcpMultiplexedReceiver != null)
                        {
                            m_udpTcpMultiplexedReceiver.onUdpTcpPacket(m_oppositeNode, udpTcpPacketType, udpDataBytes);
                            synchronized (m_Lock)
                            {
                                // Lets the writer send a reply without sitting out its full pause.
                                m_Lock.notify();
                            }
                        }
                        else
                        {
                            g_logger.error("m_udpTcpMultiplexedReceiver is not found -- Data dropped.");
                        }
                    }
                    else
                    {
                        g_logger.error("The device can empty data!!!");
                    }
                }
            }
        }
        catch (ClosedChannelException e)
        {
        }
        catch (IOException e)
        {
        }
    }

    public int getMaxUdpTcpPayloadSize()
    {
        // Two bytes of every frame go to the length and type header.
        return getMaxInputPayloadSize() - 2;
    }

    public int getNumPendingUdpTcpPackets()
    {
        assert false;
        return 0;
    }

    public UdpTcpNode getNode()
    {
        return m_thisNode;
    }

    /**
     * Wakes both waits first, then reports the closed connection once and drops the receiver so
     * the write loop stops sending.
     */
    public synchronized void notifyWriteThread()
    {
        notifyLocks();
        notifyConnectionClosed();
    }

    protected synchronized void notifyLocks()
    {
        synchronized (m_WriteLock)
        {
            m_WriteLock.notify();
        }
        synchronized (m_Lock)
        {
            m_Lock.notify();
        }
    }
    
    private synchronized void notifyConnectionClosed()
    {
        if (m_udpTcpMultiplexedReceiver != null)
        {
            m_udpTcpMultiplexedReceiver.connectionClosed();
            m_udpTcpMultiplexedReceiver  = null;
            
        }
    }

    /**
     * The node argument is not used; any pending packet just wakes the writer so it polls at once
     * instead of after its one-second wait.
     */
    public void notifyReceiverHasPendingUdpTcpPackets(UdpTcpNode i_node)
    {
        notifyLocks();
    }
}
