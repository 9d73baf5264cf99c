/*
 * Places no limit on sending: sends are always allowed but never required. Proprietary SET is used
 * with acknowledgement. Both notifications are ignored, so the base timestamps stay at zero.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

public class StaticControllerStrategy extends AbstractStrategy
{
    public boolean useProprietaryGet()
    {
        return false;
    }

    public boolean useProprietarySet()
    {
        return true;
    }

    public boolean useProprietaryReport()
    {
        return false;
    }

    @Override
    public int getTransmissionOptions()
    {
       return IZwaveModuleSender.TRANSMIT_OPTION_ACK;
    }
    
    public boolean mustAttemptToSendPacket()
    {
        return false;
    }

    public void notifyAttemptingToSendPacket()
    {
        
    }
        
    public boolean canAttemptToSendPacket()
    {
        return true;
    }

    public void notifyReceivedPacket()
    {
        
    }

    @Override
    public Object clone()
    {
        // Nothing is reset beyond the base stamps, since the class adds no state of its own.
        final StaticControllerStrategy strategy = (StaticControllerStrategy) super.clone();
        
        return strategy;
    }
}
