/*
 * Sends queued HID packets to a USB device and delivers incoming reports to a registered receiver.
 * Senders append packets to a shared list and notify it; the write thread waits on that list,
 * takes the oldest packet and zero-pads it into a buffer of output-report size. It then opens the
 * channel if needed, starts the read thread, and writes the whole buffer. Each pass of the read
 * thread reads one input report and hands a copy to the receiver under m_Lock.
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

public class HIDUsbDeviceCommunicationChannel extends AbstractDataTransferer implements IHIDSender 
{
	private static final Logger g_logger = Logger.getLogger(HIDUsbDeviceCommunicationChannel.class);
	private IHIDReceiver m_HIDReceiver;
	/**
	 * Guards m_HIDReceiver so setHIDReceiver cannot swap it while a report is being delivered.
	 */
	private Object m_Lock = new Object();
	private byte[] m_WriteBuffer;
	/**
	 * Acts as both the FIFO packet queue and the monitor the write thread waits on.
	 */
	private final List m_pendingUdpPackets = Collections.synchronizedList(new ArrayList());
	
	public HIDUsbDeviceCommunicationChannel(IUsbDeviceCommunicationChannel i_Channel)
	{
		super(i_Channel);
		// Sized before the write thread starts; the size is 0 if the channel is not HID.
		m_WriteBuffer = new byte[getMaxOutputPayloadSize()];
		startWriteThread();
	}
	
	public void sendHIDPackets(byte[][] i_HIDPackets)
	{
		synchronized (m_pendingUdpPackets)
		{
			for (int i = 0; i < i_HIDPackets.length; i++)
				m_pendingUdpPackets.add(i_HIDPackets[i]);
			
			// A single notify after adding the whole batch wakes the waiting writer once.
			m_pendingUdpPackets.notify();
		}
	}
	
	public void sendHIDPacket(byte[] i_Pack)
	{
		synchronized (m_pendingUdpPackets)
		{
			m_pendingUdpPackets.add(i_Pack);			
			m_pendingUdpPackets.notify();	
		}
	}
	
	public void setHIDReceiver(IHIDReceiver i_UdpReceiver)
	{
		synchronized (m_Lock)
		{
			m_HIDReceiver = i_UdpReceiver;			
		}
	}

	public void updateWriteBuffer()
	{
		try
		{
			IUsbDeviceCommunicationChannel l_ComChannel = getUsbDeviceCommunicationChannel();
			// With no receiver set, packets stay queued and nothing is written.
			if (m_HIDReceiver != null)// if not - cannot receive data. do not need to send
			{
				byte[] l_WorkingData = null;
				synchronized (m_pendingUdpPackets)
				{
					// Waits in 1 s steps so a channel that becomes invalid is noticed even without
					// a notify.
					while (l_ComChannel.isValid() && (m_pendingUdpPackets.isEmpty()))
					{
						// wait until a packet is queued or the channel becomes invalid
						m_pendingUdpPackets.wait(1000);
					}
					if (l_ComChannel.isValid())//test again since after the wait thread could wake up for objects or because it was invalid. 
					{
						l_WorkingData = (byte[])m_pendingUdpPackets.get(0);
						m_pendingUdpPackets.remove(0);
					}
				}
				if (l_WorkingData != null)
				{
					// Clears the buffer so a short packet is padded: a 10-byte packet in a 64-byte
					// buffer goes out as 10 data bytes plus 54 zeros.
					for (int i = 0; i < m_WriteBuffer.length; i++)
					{
						m_WriteBuffer[i] = 0;
					}
					if (l_WorkingData.length > m_WriteBuffer.length)
						g_logger.error( "The data to be send is greater than the write buffer.");
					System.arraycopy(l_WorkingData, 0, m_WriteBuffer, 0, Math.min(l_WorkingData.length, m_WriteBuffer.length));
	
					//Write to the device the hid data received from client.
					if (isValid())
					{
						if (!l_ComChannel.isOpen())
						{
							try
							{
								l_ComChannel.open();
								// Pauses after opening before the first write.
								Thread.sleep(100);
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						if (l_ComChannel.isOpen() && isValid())
						{
							// Reading begins only once the channel is open; the call does nothing
							// if a read thread is already alive.
							this.startReadThread();
							// Always writes the full report length, not the packet's own length.
							l_ComChannel.getOutputStream().write(m_WriteBuffer,  0, m_WriteBuffer.length);						            						
						}					
					}
				}
			}			
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void updateReadBuffer()
	{
		IUsbDeviceCommunicationChannel l_ComChannel = getUsbDeviceCommunicationChannel();
		int l_MaxInputPayloadSize = getMaxInputPayloadSize();
		byte[] l_RawDataBytes = new byte[l_MaxInputPayloadSize];
		try
		{
			if (isValid())
			{
				// Reads at most one report's worth of bytes into a fresh array.
				int l_BytesRead = l_ComChannel.getInputStream().read(l_RawDataBytes);

				if (l_BytesRead > 0 && isValid())
				{
					byte[] l_UdpDataBytes = new byte[l_MaxInputPayloadSize];
					System.arraycopy(l_RawDataBytes, 0, l_UdpDataBytes, 0, l_MaxInputPayloadSize);
					synchronized (m_Lock)
					{
						if (m_HIDReceiver != null)
							m_HIDReceiver.onHIDPacket(l_UdpDataBytes);
						else
						{
							g_logger.error("No receiver for data : " + ByteUtil.getStringFromBytes(l_UdpDataBytes, 0, l_UdpDataBytes.length));				
						}		
					}	
				}
			}
		} catch (IOException e)
		{
			// An IOException is only logged; the read loop tries again on its next pass.
			g_logger.info( "No data found");
		}
	}

	@Override
	public void stopCommunication()
	{
		// Same effect as finishCommunication.
		finishCommunication();
	}

	@Override
	public void notifyReceiverHasPendingHIDPackets()
	{
		if (m_HIDReceiver != null)
		{
			// Wakes any thread waiting on the receiver object's own monitor.
			synchronized (m_HIDReceiver)
			{
				m_HIDReceiver.notify();
			}
		}
	}

	@Override
	public void notifyWriteThread()
	{
		// Wakes the writer from its wait so it rechecks the channel and the exit flag.
		synchronized (m_pendingUdpPackets)
		{
			m_pendingUdpPackets.notify();
		}		
	}

}
