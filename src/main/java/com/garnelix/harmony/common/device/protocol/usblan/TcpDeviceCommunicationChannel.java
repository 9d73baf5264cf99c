/*
 * Sends queued byte arrays to a USB device channel and passes every byte read from it to a TCP
 * receiver. sendTcpPacket and sendTcpPackets append to a synchronized list in order and notify it.
 * The write thread, started in the constructor, takes the head of that list, opens the channel
 * when needed, starts the read thread and writes the whole array. The read thread delivers input
 * one byte at a time under m_Lock. End of stream or a SocketException ends the channel's
 * communication.
 */
package com.garnelix.harmony.common.device.protocol.usblan;

import com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class TcpDeviceCommunicationChannel extends AbstractDataTransferer implements ITcpSender
{
    private static final Logger g_logger                    = Logger.getLogger(TcpDeviceCommunicationChannel.class);

    private ITcpReceiver        m_TcpReceiver;
    private Object              m_Lock                      = new Object();
    /**
     * FIFO of outgoing byte arrays; the write thread waits on its monitor, and senders notify that
     * same monitor.
     */
    private final List          m_pendingUdpPackets         = Collections.synchronizedList(new ArrayList());

    public TcpDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel)
    {
        super(i_Channel);
        startWriteThread();
    }

    public void sendTcpPackets(byte[][] i_data)
    {
        // Adding every array under one lock keeps them together and in order with respect to other
        // senders.
        synchronized (m_pendingUdpPackets)
        {
            for (int i = 0; i < i_data.length; i++)
            {
                m_pendingUdpPackets.add(i_data[i]);
            }
            m_pendingUdpPackets.notify();
        }
    }

    public void sendTcpPacket(byte[] i_data)
    {
        synchronized (m_pendingUdpPackets)
        {
            m_pendingUdpPackets.add(i_data);
            m_pendingUdpPackets.notify();
        }
    }

    public void clearBuffer()
    {
    }

    public void setTcpReceiver(ITcpReceiver i_TcpReceiver)
    {
        synchronized (m_Lock)
        {
            this.m_TcpReceiver = i_TcpReceiver;
        }
    }

    public void updateWriteBuffer()
    {
        try
        {
            IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
            // Nothing is taken from the queue until a receiver is set, so earlier packets stay
            // queued.
            if (m_TcpReceiver != null)
            {
                byte[] workingData = null;
                synchronized (m_pendingUdpPackets)
                {
                    // Waits in one-second steps while the queue is empty; if the channel becomes
                    // invalid, the queue is left as it is and nothing is written.
                    while (channel.isValid() && m_pendingUdpPackets.isEmpty())
                    {
                        m_pendingUdpPackets.wait(1000);
                    }
                    if (channel.isValid())
                    {
                        workingData = (byte[])m_pendingUdpPackets.get(0);
                        m_pendingUdpPackets.remove(0);
                    }
                }
                if ((workingData != null) && isValid())
                {
                    if (!channel.isOpen())
                    {
                        try
                        {
                            channel.open();
                            // Gives the newly opened channel 100 ms; a failed open is printed, and
                            // the isOpen check below skips the write.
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
                        channel.getOutputStream().write(workingData, 0, workingData.length);
                    }
                }
            }
        }
        catch (SocketException e)
        {
            // SocketException has to be caught before IOException because it is a subclass of it;
            // here it ends the channel's communication.
            getUsbDeviceCommunicationChannel().finishCommunication();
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
        try
        {
            if (isValid())
            {
                // Blocking single-byte read, giving 0 to 255 for data or -1 at end of stream.
                int byteRead = channel.getInputStream().read();
                if ((byteRead >= 0) && isValid())
                {
                    // m_Lock keeps setTcpReceiver from swapping the receiver during a delivery.
                    synchronized (m_Lock)
                    {
                        if (m_TcpReceiver != null)
                        {
                            m_TcpReceiver.onTcpPacket((byte)byteRead);
                        }
                        else
                        {
                            g_logger.error(new StringBuffer().append("No receiver for data : ").append(ByteUtil.hex8((byte)byteRead)).toString());
                        }
                    }
                }
                if (byteRead == -1)
                {
                    // End of stream: the connection is gone
                    getUsbDeviceCommunicationChannel().finishCommunication();
                }
            }
        }
        catch (SocketException e)
        {
            getUsbDeviceCommunicationChannel().finishCommunication();
        }
        catch (IOException e)
        {
            // Other read failures are only logged and do not end communication.
            g_logger.info("No data found");
        }
    }

    public void notifyReceiverHasPendingTcpPackets()
    {
        if (m_TcpReceiver != null)
        {
            // Wakes a thread waiting on the receiver object itself, not this channel's write
            // thread.
            synchronized (m_TcpReceiver)
            {
                m_TcpReceiver.notify();
            }
        }
    }

    public void notifyWriteThread()
    {
        // Wakes the write thread from its wait on the queue so it rechecks channel validity
        // without waiting the full second.
        synchronized (m_pendingUdpPackets)
        {
            m_pendingUdpPackets.notify();
        }
    }
}
