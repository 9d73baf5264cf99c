/*
 * Describes an outgoing message: its destination node, payload bytes and transmission options
 * value.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public interface ZwavePacket
{
    ZwaveNodeId getDestinationNodeId();

    byte[] getData();

    int getTransmissionOptions();
}
