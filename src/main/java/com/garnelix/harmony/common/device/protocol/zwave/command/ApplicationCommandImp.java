/*
 * Wraps a raw received command buffer, reading the source node from byte 2, the declared payload
 * length from byte 3 and the payload from byte 4 onward.
 */
package com.garnelix.harmony.common.device.protocol.zwave.command;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

public class ApplicationCommandImp implements IZwaveModuleSender.ApplicationCommand
{
    private final byte[] m_data;

    public ApplicationCommandImp(byte[] i_data)
    {
        m_data = i_data;
    }

    public int getSourceNodeId() { return m_data[2] & 0xFF; }
    public byte[] getData()
    {
        // Clamps the length to the bytes actually present: a declared length of 10 in a 9-byte
        // array copies 5 bytes, and a declared byte above 127 reads as negative and gives an empty
        // array.
        int length = Math.max( 0, Math.min( getDataLength(), m_data.length - 4 ) );
        final byte[] newData = new byte[length];
        System.arraycopy(m_data, 4, newData, 0, length);
        return(newData);
    }
    public int getDataLength() { return m_data[3]; }
}
