/*
 * Adapts a device channel into a queued HID packet sender and a callback-driven receiver. Callers
 * enqueue byte arrays with sendHIDPacket or sendHIDPackets; the write thread started in the
 * constructor takes them one at a time, copies each into a zero-padded buffer of the output report
 * size, opens the channel on demand and writes the whole buffer. A write that reaches an open
 * channel also starts the read thread, which reads input-report-sized blocks and hands a copy of
 * each to the registered receiver under m_Lock. The pending list's monitor is shared by the
 * senders, notifyWriteThread and the write loop.
 */
package com.garnelix.harmony.common.device.protocol.hid;

import com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The new UDP client. The HId device sends data using HID API.
 */
public class HIDUsbDeviceCommunicationChannel extends AbstractDataTransferer implements IHIDSender {
	
    private static final Logger g_logger = Logger.getLogger(HIDUsbDeviceCommunicationChannel.class);

    private IHIDReceiver m_HIDReceiver;

    /**
     * Guards m_HIDReceiver so that replacing it cannot interleave with a delivery; a delivery in
     * progress finishes with the old receiver.
     */
    private Object m_Lock = new Object();

    /**
     * Sized once in the constructor to the output report size and reused for every write.
     */
    private byte[] m_WriteBuffer;
    
	/**
	 * Packets awaiting the write thread, in arrival order; the callers' arrays are stored as they
	 * are, so changing an array after sending changes what is written.
	 */
	private final List m_pendingUdpPackets = Collections.synchronizedList(new ArrayList());


	public HIDUsbDeviceCommunicationChannel(final IUsbDeviceCommunicationChannel i_Channel) 
	{
	    super(i_Channel);

	    // Must be allocated before startWriteThread, because the write loop uses this buffer; for
	    // a non-HID channel the size is zero and every non-empty packet is rejected as too large.
	    m_WriteBuffer = new byte[getMaxOutputPayloadSize()];

		startWriteThread();
	}

	/*
     * Send multiple UDP packets at once
     * 
     * @param data
     */
    public void sendHIDPackets(byte[][] data) {
        // Holding the monitor for the whole loop keeps the batch contiguous in the queue, and one
        // notify wakes the waiting writer.
        synchronized (m_pendingUdpPackets) {
            for (int i = 0; i < data.length; ++i) {
                m_pendingUdpPackets.add(data[i]);
            }
            m_pendingUdpPackets.notify();
        }
    }

    /*
     * Send one UDP packet at a time
     * 
     * @param data byte[]
     */
    public void sendHIDPacket(byte[] data) {
        synchronized (m_pendingUdpPackets) {
            m_pendingUdpPackets.add(data);
            m_pendingUdpPackets.notify();
        }
    }

	public void setHIDReceiver(IHIDReceiver i_HIDReceiver) {
		synchronized( m_Lock ) {
		    m_HIDReceiver = i_HIDReceiver;
		}
	}

	public void updateWriteBuffer() {
        try {
            IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
            byte[] workingData = null;

            synchronized (m_pendingUdpPackets) {
                // wait for pendingPackets
                while (channel.isValid() && m_pendingUdpPackets.isEmpty()) {
        			g_logger.debug("Write wait - No data...");
                    // The one-second timeout makes the loop re-check channel validity even without
                    // a notify, so a disconnect ends the wait.
                    m_pendingUdpPackets.wait(1000);
                }
                // If the channel went invalid, workingData stays null and the outer else branch
                // logs and pauses.
                if (channel.isValid()) {
                    // remove pendingPackets
                    workingData = (byte[]) m_pendingUdpPackets.get(0);
                    m_pendingUdpPackets.remove(0);
                }
            }

            if (workingData != null) {

                // Set the buffer to zero
                for (int i = 0; i < m_WriteBuffer.length; i++) {
                    // Clearing first pads short packets with zeros; with a 64-byte report, a
                    // 5-byte packet leaves bytes 5 to 63 zero.
                    m_WriteBuffer[i] = 0;
                }
                
                if (workingData.length > m_WriteBuffer.length) {
        			g_logger.error("The data to be send is greater than the write buffer.");
        			// The oversized packet has already been dequeued, so it is dropped rather than
        			// retried.
        			return;
                }

                System.arraycopy(workingData, 0, m_WriteBuffer, 0, workingData.length);

                if (isValid()) {
                    // Open the communication channel if it was not open.
                    if (!channel.isOpen()) {
                        try {
                            channel.open();
                            threadSleep();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every write sends the full report length, whatever the packet's own length.
                    if (channel.isOpen() && isValid()) {
                        
                        // The reader starts only once the channel is open; later calls do nothing
                        // while it is alive.
                        startReadThread();
                        
                        // write the UDP data to the channel.
                        channel.getOutputStream().write(m_WriteBuffer, 0, m_WriteBuffer.length);
                    }
                } else {
        			g_logger.error("Communication channel is NOT VALID...");
                	threadSleep();
                }
            } else {
    			g_logger.error("Data to write is NULL...");
            	// Reached when the channel was invalid at dequeue time; the pause keeps the write
            	// loop from spinning.
            	threadSleep();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void updateReadBuffer() {
    	IUsbDeviceCommunicationChannel channel = getUsbDeviceCommunicationChannel();
        int inputPacketSize = getMaxInputPayloadSize();
        // A fresh zeroed buffer each call, sized to the input report.
        byte[] rawDataBytes = new byte[inputPacketSize];
    	
        try {
            if (isValid()) 
            {
                int byteRead = channel.getInputStream().read(rawDataBytes);
                g_logger.debug(new StringBuffer("Read: ").append(byteRead).append(" bytes").toString());

                if( byteRead > 0 && isValid() ) 
                {
                	byte[] udpDataBytes = new byte[inputPacketSize];
                    // Copies the whole report length, not just byteRead, so after a short read the
                    // trailing bytes reach the receiver as zeros.
                    System.arraycopy(rawDataBytes, 0, udpDataBytes, 0, inputPacketSize);

                    synchronized (m_Lock) {
                        if (m_HIDReceiver != null) {
    	                    // The callback runs on the read thread while m_Lock is held, so a slow
    	                    // receiver delays further reads and any setHIDReceiver call.
    	                    m_HIDReceiver.onHIDPacket(udpDataBytes);
                            if (g_logger.isDebugEnabled())
                    			g_logger.debug(
                                        new StringBuffer("Read : ")
                                        .append( ByteUtil.getHexStringFromByteArray(udpDataBytes, 0, udpDataBytes.length) )
                                        .toString());
                        } else {
    		                g_logger.error(new StringBuffer("No receiver for data : ")
    		                        		.append(ByteUtil.getStringFromBytes(udpDataBytes, 0, udpDataBytes.length)).toString());
                        }
                    }
                }
            } else {
			    g_logger.debug("Invalid communication channel");
                threadSleep();
            }
        } catch (IOException e) {
    		// Read failures are treated as no data: the thread pauses and reads again on the next
    		// loop pass.
    		g_logger.debug("Read wait - No data...");
            threadSleep();
        }
	}

    /**
     * Stops the communication for this channel.
     */
    public void stopCommunication() {
        finishCommunication();
    }
    
    public void notifyReceiverHasPendingHIDPackets()
    {
		// Wakes one thread waiting on the receiver object's own monitor; does nothing when no
		// receiver is set.
		if( m_HIDReceiver != null ) {
			synchronized( m_HIDReceiver ) {
				m_HIDReceiver.notify();
			}
		}
    }

    /**
     * Wakes the write thread from its timed wait for packets, as used by finishCommunication and
     * by disconnect detection in the base loop.
     */
    public void notifyWriteThread()
    {
		synchronized( m_pendingUdpPackets ) {
			m_pendingUdpPackets.notify();
		}
    }

}
