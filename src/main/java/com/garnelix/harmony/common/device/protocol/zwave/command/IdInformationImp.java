/*
 * Immutable pair of a home id and a node id; the home id can also be rendered as hex through
 * ByteUtil.getHexStringFromInt, called with an argument of 8.
 */
package com.garnelix.harmony.common.device.protocol.zwave.command;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;
import com.garnelix.harmony.util.ByteUtil;

public class IdInformationImp implements IZwaveModuleSender.IdInformation
{
    private final int m_homeId;
    private final int m_nodeId;

    public IdInformationImp( int i_homeId, int i_nodeId )
    {
        m_homeId = i_homeId;
        m_nodeId = i_nodeId;
    }

    public String getHomeIdAsHexString()
    {
        return( ByteUtil.getHexStringFromInt( m_homeId, 8 ) );
    }

    public int getHomeId()
    {
        return m_homeId;
    }

    public int getNodeId()
    {
        return m_nodeId;
    }
}
