/*
 * Minimal ZwavePacket carrying only a destination node; getData and getTransmissionOptions fail
 * under assertions and otherwise yield null and 0.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public class SimpleZwavePacket implements ZwavePacket
{
    private ZwaveNodeId m_destinationNodeId;

    public ZwaveNodeId getDestinationNodeId()
    {
        return m_destinationNodeId;
    }

    public byte[] getData()
    {
        assert false;
        return null;
    }

    public int getTransmissionOptions()
    {
        assert false;
        return 0;
    }
}
