/*
 * Time-paced base with a fixed 2000 ms interval. Sends are always allowed and become due 2000 ms
 * after the last attempt. Proprietary GET is used, and received packets are ignored.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

public abstract class PortableControllerStrategy extends AbstractIntervalStrategy
 {
     public PortableControllerStrategy()
     {
         super(2000);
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
        return true;
    }

    public void notifyReceivedPacket()
    {
        //Nothing
    }
 }
