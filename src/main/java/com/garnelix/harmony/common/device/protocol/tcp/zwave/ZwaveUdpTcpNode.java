/*
 * Wraps a Z-Wave node id as a UdpTcp node: the id goes to the base class constructor, and
 * getZwaveNodeIdAsInt reads it back through getId.
 */
package com.garnelix.harmony.common.device.protocol.tcp.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.AbstractUdpTcpNode;
import com.garnelix.harmony.common.device.protocol.zwave.ZwaveNodeId;

import org.apache.log4j.Logger;

public class ZwaveUdpTcpNode extends AbstractUdpTcpNode implements ZwaveNodeId
{
    private static Logger g_logger = Logger.getLogger(ZwaveUdpTcpNode.class);

    public ZwaveUdpTcpNode(int i_zwaveNodeId)
    {
        super(i_zwaveNodeId);
        
        g_logger.info("zwave Node Id : " + i_zwaveNodeId);
        // Only ids 1 to 254 pass these checks, and only when assertions are enabled; the id is
        // logged before them.
        assert i_zwaveNodeId > 0;
        assert i_zwaveNodeId < 0xFF;
    }

    // implementing ZwaveNodeId
    public int getZwaveNodeIdAsInt()
    {
        return getId();
    }

}
