/*
 * Turns the channel's callbacks into a blocking read: read installs itself as the channel's
 * receiver, waits through the inherited waitForTimeoutOrPackets, then uninstalls itself and
 * reports whether the PacketBuffer got everything it needed. Each callback calls notifyTimeout so
 * the wait can end early; data arriving outside a read is dropped.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

public class TcpChannelReader extends BaseReader implements ITcpChannelReceiver
{
    private final ITcpChannelSender m_tcpChannel;

    public TcpChannelReader(ITcpChannelSender i_tcpChannelSender)
    {
        m_tcpChannel = i_tcpChannelSender;
    }

    public boolean read(PacketBuffer i_desiredPackets, Timeout i_timeout)
    {
        assert(m_currentDesiredPackets == null);
        m_currentDesiredPackets = i_desiredPackets;
        m_currentTimeout = i_timeout;
        m_tcpChannel.setTcpChannelReceiver(this);

        waitForTimeoutOrPackets();

        assert(m_currentDesiredPackets != null);

        m_currentDesiredPackets = null;
        m_currentTimeout = null;
        m_tcpChannel.setTcpChannelReceiver(null);

        if (!i_desiredPackets.needsAnotherPacket())
        {
            return true;
        }

        return false;
    }

    public void onTcpPacket(byte [] i_data)
    {
        if (m_currentDesiredPackets != null)
        {
            m_currentDesiredPackets.addPacket(i_data);
            notifyTimeout();
        }
    }

    public void onSourceStoppedSending()
    {
        notifyTimeout();
    }

    public void onError(Object i_error)
    {
        notifyTimeout();
    }
}
