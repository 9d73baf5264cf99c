/*
 * Decides from elapsed time alone whether a send is due. The time of the last attempt is kept,
 * mustAttemptToSendPacket turns true once more than the interval has passed since then, and
 * notifyAttemptingToSendPacket restarts the interval.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

public abstract class AbstractIntervalStrategy implements IUdpTcpZwaveStrategy, Cloneable
{
    private final long m_intervalMillis;

    public AbstractIntervalStrategy(final long i_intervalMillis)
    {
        m_intervalMillis = i_intervalMillis;
        // Backdating by one interval makes a send due as soon as any time passes: interval 2000
        // built at 10000 stores 8000, so the check is true from 10001.
        m_lastAttemptToSend = System.currentTimeMillis()-m_intervalMillis;
    }
    
    public boolean mustAttemptToSendPacket()
    {
        if (System.currentTimeMillis() > m_lastAttemptToSend+m_intervalMillis)
        {
            return true;
        }
        
        return false;
    }

    public void notifyAttemptingToSendPacket()
    {
        m_lastAttemptToSend = System.currentTimeMillis();
    }
    
    public int getTransmissionOptions()
    {
       return IZwaveModuleSender.TRANSMIT_OPTION_ACK;
    }

    
    private long m_lastAttemptToSend;
    
    public Object clone()
    {
        try 
        {
            final AbstractIntervalStrategy strategy = (AbstractIntervalStrategy) super.clone();
            // A zero stamp makes the copy's first send due at once.
            strategy.m_lastAttemptToSend = 0;
            
            return strategy;
        } 
        catch (final CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }
}
