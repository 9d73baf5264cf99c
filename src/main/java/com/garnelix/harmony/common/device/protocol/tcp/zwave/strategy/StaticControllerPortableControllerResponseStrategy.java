/*
 * Replies only to incoming traffic. Each received packet sets a flag that canAttemptToSendPacket
 * consumes, and several receipts before a check still allow only one send. It uses proprietary
 * REPORT without acknowledgement. It never demands a send, and neither notify method touches the
 * base timestamps or the information callback.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

public class StaticControllerPortableControllerResponseStrategy extends AbstractStrategy
{
    public boolean useProprietaryGet()
    {
        return false;
    }

    public boolean useProprietarySet()
    {
        return false;
    }

    public boolean useProprietaryReport()
    {
        return true;
    }

    @Override
    public int getTransmissionOptions()
    {
       return IZwaveModuleSender.TRANSMIT_OPTION_NO_ACK;
    }
    
    public boolean mustAttemptToSendPacket()
    {
        return  false;
    }

    public boolean canAttemptToSendPacket()
    {
        // Two packets received followed by two checks: the first check returns true and the second
        // false.
        if (m_hasReceivedPacket)
        {
            m_hasReceivedPacket = false;
            return true;
        }

        return false;
    }

    public void notifyAttemptingToSendPacket()
    {
        
    }
    
    public void notifyReceivedPacket()
    {
        m_hasReceivedPacket = true;
    }

    private boolean m_hasReceivedPacket = false;
    
    @Override
    public Object clone()
    {
        final StaticControllerPortableControllerResponseStrategy strategy = (StaticControllerPortableControllerResponseStrategy) super.clone();
        strategy.m_hasReceivedPacket = false;
        
        return strategy;
    }
}
