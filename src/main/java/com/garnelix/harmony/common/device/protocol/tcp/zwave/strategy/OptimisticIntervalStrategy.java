/*
 * Lets a send through after each interval or as soon as a packet arrives, whichever comes first.
 * Giving setInformation a non-null object starts a thread that waits on this object's monitor for
 * up to the interval, then sets the send flag and calls notifyCanSendPacket. notifyReceivedPacket
 * wakes that wait early. Unlike the timer-based interval strategy, the flag stays set until
 * notifyAttemptingToSendPacket clears it. The thread's loop runs while m_waitThread is non-null.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

import org.apache.log4j.Logger;

/**
 * Uses proprietary GET messages; a background thread allows sending again after each interval
 * or as soon as a packet is received.
 */
public class OptimisticIntervalStrategy extends AbstractStrategy
{
    private final static Logger g_logger = Logger.getLogger(OptimisticIntervalStrategy.class);
    
    private final long m_intervalMillis;

    private Thread m_waitThread = null;

    public OptimisticIntervalStrategy(final long i_intervalMillis)
    {
        m_intervalMillis = i_intervalMillis;
    }

    private void runWaitThread()
    {
        while(m_waitThread != null)
        {
            // Returns after m_intervalMillis or earlier when notifyReceivedPacket calls notify,
            // and either way a send is then allowed; with interval 3000 and a packet at 1200 ms,
            // the flag is set at about 1200 rather than 3000.
            waitForIntervalOrPacketToBeReceived();
            
            g_logger.info("Notifying can send");
            m_canSendPacket = true;
            m_information.notifyCanSendPacket();
        }
    }    

    @Override
    public void setInformation(final IUdpTcpZwaveStrategyInformation i_information)
    {
        super.setInformation(i_information);
        if (m_information != null)
        {
            //Start the thread
            assert(m_waitThread == null);
            m_waitThread = new Thread(new Runnable(){
                public void run()
                {
                    runWaitThread();                    
                }
            }
            );
            
            m_waitThread.start();
        }
        else
        {
            //Stop the thread
            m_waitThread = null;
            // notify requires holding this object's monitor, the same one the wait uses.
            synchronized(this)
            {
                notify();
            }
        }
    }

    public boolean useProprietaryGet()
    {
        return true;
    }

    public boolean useProprietarySet()
    {
        return false;
    }

    public boolean useProprietaryReport()
    {
        return false;
    }

    public boolean canAttemptToSendPacket()
    {
        if (m_canSendPacket)
        {
            return true;
        }

        return false;
    }

    @Override
    public int getTransmissionOptions()
    {
       return IZwaveModuleSender.TRANSMIT_OPTION_ACK;
    }
    
    public boolean mustAttemptToSendPacket()
    {
        return true;
    }

    @Override
    public void notifyReceivedPacket()
    {
        super.notifyReceivedPacket();
        g_logger.debug("notifyReceivedPacket");
        synchronized(this)
        {
            //This will cause the thread to wake up
            notify();
        }
    }

    public void notifyAttemptingToSendPacket()
    {
        // Clearing the flag here closes the gate; canAttemptToSendPacket only reads it.
        m_canSendPacket = false;
    }

    private boolean m_canSendPacket = true;

    
    @Override
    public Object clone()
    {
        final OptimisticIntervalStrategy strategy = (OptimisticIntervalStrategy) super.clone();
        // Without this, the copy would hold the original's thread reference; the copy starts its
        // own thread when it is given information.
        strategy.m_waitThread = null;
        strategy.m_canSendPacket = true;
        
        return strategy;
    }

//    Use monitor to wait for a packet to be received OR for thread to be stopped
    private synchronized void waitForIntervalOrPacketToBeReceived()
    {
        try
        {
            // wait releases the monitor while waiting, so the synchronized block in
            // notifyReceivedPacket can enter; a spurious wakeup just allows a send early.
            wait(m_intervalMillis);
        } 
        catch (final InterruptedException e)
        {
            //Don't permit this
            assert(false);   
        }
    }
}
