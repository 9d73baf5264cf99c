/*
 * Runs background read and write loops over a USB communication channel and leaves the buffer work
 * to subclasses. Each loop thread calls updateReadBuffer or updateWriteBuffer over and over. It
 * stops when finishCommunication sets the shared exit flag, or when the channel, once seen valid,
 * turns invalid. Before stopping on a disconnect, the thread calls notifyWriteThread, as
 * finishCommunication also does.
 */
package com.garnelix.harmony.common.device.protocol.common;

import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;

import org.apache.log4j.Logger;

public abstract class AbstractDataTransferer {
	
    private static final Logger g_logger = Logger.getLogger(AbstractDataTransferer.class);
	
    /**
     * This is a sleep in milliseconds <code>long</code>.
     */
    private static final long DEFAULT_SLEEP_IN_MILLIS = 100L;

    private final IUsbDeviceCommunicationChannel m_Channel;

    private int m_InputPacketSize;

    private int m_OutputPacketSize;


    /**
     * Volatile so both loop threads see the flag set by finishCommunication.
     */
    private volatile boolean m_Exit = false;

    private ReadThread m_ReadThread;
    
    public AbstractDataTransferer(final IUsbDeviceCommunicationChannel i_Channel) {
        this.m_Channel = i_Channel;
        // Packet sizes are set only for HID channels; otherwise both stay 0, and so do the getMax
        // results.
        if (i_Channel.isHidInterface()) {
        	this.m_InputPacketSize = i_Channel.getHidInputReportSize();
        	this.m_OutputPacketSize = i_Channel.getHidOutputReportSize();
        }
    }

    /**
     * Each call starts a new daemon thread, with no check for one already running.
     */
    protected void startWriteThread() {
    	g_logger.debug("Starting WriteThread...");
    	WriteThread writeThread = new WriteThread();
		writeThread.setDaemon(true);
        writeThread.start();
    }
    
    public void startReadThread() {
    	// Starts a new thread only if none exists or the last one has ended, so repeated calls do
    	// not stack readers.
    	if (m_ReadThread == null || !m_ReadThread.isAlive()) {
			g_logger.debug("Starting ReadThread...");
			m_ReadThread = new ReadThread();
			m_ReadThread.setDaemon(true);
			m_ReadThread.start();
			// Pauses 100 ms after the start before returning to the caller.
			threadSleep();
    	}
    }
    
    /**
     * @return the {@link IUsbDeviceCommunicationChannel} that is associated with this {@link AbstractDataTransferer}.
     */
    protected IUsbDeviceCommunicationChannel getUsbDeviceCommunicationChannel() {
        return m_Channel;
    }

    public int getMaxOutputPayloadSize() {
        return this.m_OutputPacketSize;
    }

    public int getMaxInputPayloadSize() {
        return this.m_InputPacketSize;
    }
   
    public void finishCommunication()
    {
        g_logger.debug("End communication channel...");
        // The flag is set before notifyWriteThread, so a loop woken by that notification sees it
        // and leaves.
        m_Exit = true;
        m_Channel.finishCommunication();
    	notifyWriteThread();
    }

    public boolean isValid() {
        return this.m_Channel.isValid();
    }

    /**
     * Sleep a while.
     */
    protected final void threadSleep() {
        try {
            // On interruption this returns early and rethrows nothing.
            Thread.sleep(DEFAULT_SLEEP_IN_MILLIS);
        } catch (final InterruptedException e) {
            // nothing to do
        }
    }

    public abstract void updateWriteBuffer();
    
    public abstract void updateReadBuffer();
    
    public abstract void notifyWriteThread();
    
    public abstract class AbstractReadWriteThread extends Thread
    {
    	private boolean m_wasValid = false; // each thread sees the connection come and go for itself

    	public AbstractReadWriteThread(final String i_Name)
    	{
    		super(i_Name);
    	}

    	public abstract void update();
    	
        public void run() {
            assert (!m_wasValid);
            while (!m_Exit) {
            	// Disconnect is detected only after a connection was seen, so a thread started
            	// before the device is present keeps waiting.
            	if (m_wasValid) {
            		if( !m_Channel.isValid() ) {
	    				g_logger.info("usb device disconnected");
            			notifyWriteThread();
	    				break;
            		}
            	} else {
            		if( m_Channel.isValid() ) {
	    				g_logger.info("usb device connected");
	    				m_wasValid = true;
            		}
            	}

            	// Called on every pass, including before the channel first becomes valid.
            	update();
            }
			g_logger.debug("Thread exit...");
        }
    }

    
    public class WriteThread extends AbstractReadWriteThread
    {
    	public WriteThread()
    	{
    		super("WriteThread");
    	}

		public void update() {
			updateWriteBuffer();
		}
    }
    
    public class ReadThread extends AbstractReadWriteThread
    {
    	public ReadThread()
    	{
    		super("ReadThread");
    	}

		public void update() {
			updateReadBuffer();
		}
    }
}
