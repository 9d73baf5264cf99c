/*
 * Allows one send per interval using a daemon Timer. setInformation starts a repeating task that,
 * after each interval, sets the send flag and calls notifyCanSendPacket. canAttemptToSendPacket
 * consumes the flag, so at most one attempt passes between ticks, and the first attempt is allowed
 * before any tick. It always wants to send, uses proprietary GET and asks for acknowledgement.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Uses proprietary GET messages; a timer allows one packet to be sent per interval.
 */
public class IntervalStrategy extends AbstractStrategy
{
    private final static Logger g_logger = Logger.getLogger(IntervalStrategy.class);

    private final long m_intervalMillis;

    /**
     * The daemon timer does not keep the JVM alive.
     */
    private final Timer m_timer = new Timer(true);

    private TimerTask m_waitIntervalTask = createWaitIntervalTask();

    private TimerTask createWaitIntervalTask()
    {
        return new TimerTask()
    {
        @Override
        public void run()
        {
            g_logger.debug("run");
            m_canSendPacket = true;
            m_information.notifyCanSendPacket();
        }        
    };
    
    }

    public IntervalStrategy(final long i_intervalMillis)
    {
        m_intervalMillis = i_intervalMillis;
    }

    @Override
    public void setInformation(final IUdpTcpZwaveStrategyInformation i_information)
    {
        super.setInformation(i_information);
        // The first run comes after one interval and then repeats every interval; 500 ms gives
        // runs at about 500, 1000 and 1500 ms after this call.
        m_timer.schedule(m_waitIntervalTask, m_intervalMillis, m_intervalMillis);        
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
        if (m_canSendPacket) {
            m_canSendPacket = false;
            return true;
        } else {
            return false;
        }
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

    private boolean m_canSendPacket = true;

    
    @Override
    public Object clone()
    {
        final IntervalStrategy strategy = (IntervalStrategy) super.clone();
        strategy.m_canSendPacket = true;
        // The original task is bound to the original object, and a TimerTask may be scheduled only
        // once, so the copy gets a fresh task for its own setInformation to schedule.
        strategy.m_waitIntervalTask = strategy.createWaitIntervalTask();
        
        return strategy;
    }
}
