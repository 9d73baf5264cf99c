/*
 * Exposes a node identifier as the plain int that the sender call takes.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public interface ZwaveNodeId
{
    int getZwaveNodeIdAsInt();
}
