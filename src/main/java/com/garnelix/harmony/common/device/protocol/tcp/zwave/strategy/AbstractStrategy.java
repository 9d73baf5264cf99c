/*
 * Shared base for the strategies. It holds the information callback given to setInformation and
 * stamps the time of each send attempt and each received packet. By default it asks for no
 * acknowledgement. Subclasses supply the get/set/report choices and the send gating, and may
 * override the notify methods. clone resets both stamps so a copy starts without history while
 * keeping the same information reference.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave.strategy;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

import org.apache.log4j.Logger;

abstract public class AbstractStrategy implements IUdpTcpZwaveStrategy, Cloneable
{
    private final static Logger g_logger = Logger.getLogger(AbstractStrategy.class);

    protected long m_lastAttemptToSendMillis = 0;
    protected long m_lastReceiveMillis = 0;
    protected IUdpTcpZwaveStrategyInformation m_information = null;
    
    public void setInformation(IUdpTcpZwaveStrategyInformation i_information)
    {
        // Only one information object is accepted per instance, and this is checked only when
        // assertions are enabled.
        assert(m_information == null);
        m_information = i_information;
    }        
    
    public void notifyAttemptingToSendPacket()
    {
        m_lastAttemptToSendMillis = System.currentTimeMillis();
        g_logger.debug("notifyAttemptingToSendPacket" + m_lastAttemptToSendMillis);
    }
    
    public void notifyReceivedPacket()
    {
        g_logger.debug("notifyReceivedPacket");
        m_lastReceiveMillis = System.currentTimeMillis();
    }
    
    //Not always used by derived; so providing a default implementation
    public int getTransmissionOptions()
    {
       return IZwaveModuleSender.TRANSMIT_OPTION_NO_ACK;
    }
    
    public Object clone()
    {
    	try
        {
            final AbstractStrategy strategy = (AbstractStrategy) super.clone();
            strategy.m_lastAttemptToSendMillis = 0;
            strategy.m_lastReceiveMillis = 0;
            
            return strategy;
        } 
        catch (final CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }
}
