/*
 * Moves TCP packets between callers and a USB device channel. Callers queue whole packets with
 * sendTcpPacket or sendTcpPackets. Each updateWriteBuffer call takes the oldest packet, opens the
 * channel if it is closed, starts the read thread and writes the packet. Each updateReadBuffer
 * call reads one byte and passes it to the ITcpReceiver. The packet list is both the queue and the
 * wait/notify monitor between senders and the writer, while m_Lock guards the receiver reference.
 * A SocketException on either path finishes communication on the channel.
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

/**
 * Description:<br>
 * This class handles the TCP communication with the HUBS over the USB channel.
 * Outgoing packets are queued and written by the write thread;
 * incoming bytes are passed on to the ITcpReceiver.
 */
public class TcpDeviceCommunicationChannel extends AbstractDataTransferer implements ITcpSender
{
    private static final Logger g_logger = Logger.getLogger(TcpDeviceCommunicationChannel.class);
    private ITcpReceiver m_TcpReceiver;
    /**
     * Guards m_TcpReceiver so that setTcpReceiver cannot replace it while updateReadBuffer is
     * handing it a byte.
     */
    private Object m_Lock = new Object();
    /**
     * FIFO of outgoing byte[] packets, stored by reference, so callers must not change an array
     * after queuing it. The isEmpty/get/remove sequence is done while holding the list's own
     * monitor, which is also what wait and notify use.
     */
    private final List m_pendingUdpPackets = Collections.synchronizedList(new ArrayList());

    public TcpDeviceCommunicationChannel( IUsbDeviceCommunicationChannel i_Channel )
    {
        super( i_Channel );
        // Until setTcpReceiver is called, updateWriteBuffer sends nothing because it returns at
        // once when no receiver is set; packets queued before then stay in the list.
        startWriteThread();
    }

    public void sendTcpPackets( byte[][] i_TcpPackets )
    {
        // All packets are added under one lock so they stay contiguous and in array order, and the
        // waiting writer is woken once; a null array throws on length.
        synchronized (m_pendingUdpPackets )
        {
            for( int i = 0; i < i_TcpPackets.length; i++ )
            {
                    m_pendingUdpPackets.add( i_TcpPackets[i] );
            }
            m_pendingUdpPackets.notify();
        }
    }
    

    public void sendTcpPacket( byte[] i_TcpPacket )
    {
        synchronized (m_pendingUdpPackets )
        {
            m_pendingUdpPackets.add( i_TcpPacket );
            m_pendingUdpPackets.notify();
        }
    }

    @Override
    public void clearBuffer()
    {
    }


    public void setTcpReceiver( ITcpReceiver i_TcpReceiver )
    {
        // A null receiver is accepted: reads then log each byte as an error and writes stop.
        synchronized (m_Lock )
        {
            m_TcpReceiver = i_TcpReceiver;
        }
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer#updateWriteBuffer()
     */
    @Override
    public void updateWriteBuffer()
    {
        // Sends at most one packet per call. The head is taken under the list lock, but the
        // blocking write happens outside it, so senders are not held up by a slow channel.
        try
        {
            IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
            if( m_TcpReceiver != null )
            {
                byte[] workingData = null;
                // Get packet from list
                synchronized (m_pendingUdpPackets )
                {
                    // Re-checks after every wakeup and every 1-second timeout, so the wait ends
                    // soon after the channel becomes invalid even if nobody calls notify.
                    while( channel.isValid() && m_pendingUdpPackets.isEmpty() )
                    {
                        // Wait up to 1 second
                        m_pendingUdpPackets.wait( 1000 );
                    }
                    // If the channel went invalid, the packet stays queued and workingData stays
                    // null, so nothing is written.
                    if( channel.isValid() )
                    {
                        workingData = (byte[])m_pendingUdpPackets.get( 0 );
                        if( g_logger.isDebugEnabled() )
                        {
                            g_logger.debug( new StringBuffer().append( "Write : " ).append( ByteUtil.getHexStringFromByteArray( workingData, 0, workingData.length ) ).toString() );
                        }
                        m_pendingUdpPackets.remove( 0 );
                    }
                }
                if( workingData != null && isValid() )
                {
                    if( !channel.isOpen() )
                    {
                        try
                        {
                            // If open throws, only a stack trace is printed; the packet has
                            // already left the queue and, with the channel still closed, is not
                            // written.
                            channel.open();
                            Thread.sleep( 100 );
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                    if( channel.isOpen() && isValid() )
                    {
                        startReadThread();
                        // Write packet to channel
                        channel.getOutputStream().write( workingData, 0, workingData.length ); // blocks
                    }
                }
            }
        }
        catch( SocketException e )
        {
            // SocketException ends the channel's communication; other IOExceptions and
            // interruptions only print a trace, and the taken packet is not put back.
            getUsbDeviceCommunicationChannel().finishCommunication();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer#updateReadBuffer()
     */
    @Override
    public void updateReadBuffer()
    {
        IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
        try
        {
            if( isValid() )
            {
                // Reads a single byte and may block; the receiver gets bytes one at a time and
                // this class does no framing.
                int byteRead = channel.getInputStream().read();
                if( byteRead >= 0 )
                {
                    // Checked again because the object may have become invalid while the read
                    // blocked; the byte is then dropped.
                    if( isValid() )
                    {
                        synchronized (m_Lock )
                        {
                            if( m_TcpReceiver != null )
                            {
                                // Notify receiver that tcp data received
                                m_TcpReceiver.onTcpPacket( (byte)byteRead );
                            }
                            else
                            {
                                g_logger.error(new StringBuffer().append( "No receiver for data : " ).append( ByteUtil.hex8( (byte)byteRead ) ).toString() );
                            }
                        }
                    }
                }
                if( byteRead == -1 )
                {
                    // End of stream reached: finish the communication
                    getUsbDeviceCommunicationChannel().finishCommunication();
                }
            }
        }
        catch( SocketException e )
        {
            getUsbDeviceCommunicationChannel().finishCommunication();
        }
        catch( IOException e )
        {
            // No data pending.
            // We do not have a way to test for 0 size data buffer.
            g_logger.info( "No data found" );
        }
    }
    
    public void notifyReceiverHasPendingTcpPackets()
    {
        if(m_TcpReceiver != null)
        {
            // Locks the receiver object itself rather than m_Lock, since notify needs that
            // object's monitor; does nothing when no receiver is set.
            synchronized (m_TcpReceiver ) 
            {
                m_TcpReceiver.notify();
            }
        }
    }
    
    public void notifyWriteThread()
    {
        // Wakes a writer waiting on the list so it re-checks channel validity before the 1-second
        // timeout.
        synchronized( m_pendingUdpPackets )
        {
            m_pendingUdpPackets.notify();
        }
    }
}
