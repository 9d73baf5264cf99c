/*
 * Always wants to send but may only do so in answer to received packets. notifyReceivedPacket
 * records the receipt time, sets a flag and calls notifyCanSendPacket, and canAttemptToSendPacket
 * consumes the flag. Messages use proprietary REPORT without acknowledgement.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

import org.apache.log4j.Logger;

/**
 * Uses proprietary REPORT messages; a packet may be sent only after one has been received.
 */
public class WhiskyStrategy extends AbstractStrategy
{
    private final static Logger g_logger = Logger.getLogger(WhiskyStrategy.class);

    public WhiskyStrategy()
    {
    }
    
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
        return true;
    }

    public boolean canAttemptToSendPacket()
    {
        // Because the flag is consumed, repeated checks after one receipt allow a single send.
        if (m_hasReceivedPacket)
        {
            m_hasReceivedPacket = false;
            return true;
        }

        return false;
    }

    @Override
    public void notifyReceivedPacket()
    {
        super.notifyReceivedPacket();
        g_logger.debug("notifyReceivedPacket");
        m_hasReceivedPacket = true;
        // setInformation must have been called first, since m_information starts as null.
        m_information.notifyCanSendPacket();
    }

    private boolean m_hasReceivedPacket = false;
    
    @Override
    public Object clone()
    {
        final WhiskyStrategy strategy = (WhiskyStrategy) super.clone();
        strategy.m_hasReceivedPacket = false;
        
        return strategy;
    }
}
