/*
 * Moves data over a USB device channel on daemon threads until told to stop. Subclasses do the
 * real reading and writing in updateReadBuffer and updateWriteBuffer, which the read and write
 * threads call in a loop until finishCommunication sets the shared exit flag. Each thread logs
 * when the channel becomes valid and stops once it turns invalid again. Packet sizes come from the
 * HID report sizes only for HID channels; otherwise they stay zero.
 */
package com.garnelix.harmony.common.device.protocol.common;

import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;

import org.apache.log4j.Logger;

public abstract class AbstractDataTransferer 
{
	private static final Logger g_logger = Logger.getLogger(AbstractDataTransferer.class);

	private final IUsbDeviceCommunicationChannel m_Channel;
	private int m_InputPacketSize;
	private int m_OutputPacketSize;

	/**
	 * Volatile so both worker threads see the stop request that finishCommunication sets.
	 */
	private volatile boolean m_Exit = false;
	private ReadThread m_ReadThread;
	
	public AbstractDataTransferer(IUsbDeviceCommunicationChannel i_Channel)
	{
		m_Channel = i_Channel;
		if (m_Channel.isHidInterface())
		{
			m_InputPacketSize = m_Channel.getHidInputReportSize();
			m_OutputPacketSize = m_Channel.getHidOutputReportSize();
		}		
	}
	
	protected void startWriteThread()
	{
		WriteThread l_WrThread = new WriteThread();
		l_WrThread.setDaemon(true);
		l_WrThread.start();
	}
	
	public void startReadThread()
	{
		// Starts a new reader only if none exists or the last one has ended, so repeated calls
		// never run two readers at once.
		if (m_ReadThread == null || !m_ReadThread.isAlive())
		{
			try
			{
				m_ReadThread = new ReadThread();
				m_ReadThread.setDaemon(true);
				m_ReadThread.start();
				// Gives the new thread 100 ms to start before returning.
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	protected IUsbDeviceCommunicationChannel getUsbDeviceCommunicationChannel()
	{
		return m_Channel;
	}
	
	public abstract void updateWriteBuffer();
	public abstract void updateReadBuffer();
	
	public int getMaxOutputPayloadSize()
	{
		return m_OutputPacketSize;
	}
	public int getMaxInputPayloadSize()
	{
		return m_InputPacketSize;
	}
	
	/**
	 * Finish the current communication.
	 */
	public void finishCommunication()
	{
		m_Exit = true;
		m_Channel.finishCommunication();
		// Wakes the write thread so that, if it is waiting, it can see the exit flag and leave its
		// loop.
		notifyWriteThread();
	}
	
	public boolean isValid()
	{
		return m_Channel.isValid();
	}
	
	public abstract void notifyWriteThread();


	public class ReadThread extends AbstractReadWriteThread
	{
		public ReadThread()
		{
			super("ReadThread");
		}

		public void update()
		{
			updateReadBuffer();			
		}
	}
	
	
	public class WriteThread extends AbstractReadWriteThread
	{
		public WriteThread()
		{
			super("WriteThread");
		}

		public void update()
		{
			updateWriteBuffer();			
		}
	}
	
	public abstract class AbstractReadWriteThread extends Thread
	{
		private boolean m_wasValid = false; // each thread sees the connection come and go for itself

		public AbstractReadWriteThread(String name)
		{
			super(name);
		}
		
		public void run()
		{
			assert !m_wasValid;//should not be valid since this can be executed only after open
			while (!m_Exit)
			{
				if (m_wasValid)
				{
					if (!m_Channel.isValid())
					{
						g_logger.info( "usb device disconnected");
						notifyWriteThread();
						break;
					}
				}
				else if (m_Channel.isValid())
				{
					g_logger.info( "usb device connected");
					m_wasValid = true;
				}

				// Runs even before the channel first becomes valid, so subclasses must cope with
				// that state.
				update();
			}
		}

		public abstract void update();
	}
	
}
