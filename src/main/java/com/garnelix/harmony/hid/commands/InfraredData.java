/*
 * Reads an infrared capture reply in which byte 1 is a sequence number and 16-bit big-endian words
 * follow from byte 2.
 */
package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class InfraredData extends CommonPacket
{
	public InfraredData(byte[] data)
	{
		super(data);
	}
    public int getSequence()
	{
		assert(m_buffer != null);
		
		return ByteUtil.getIntFromByte(m_buffer[1]);
	}
	public int getNumInfraredWords()
	{
        assert(getNumBytes() == 0);     // large packets signaled by zero size
        // -2 for size byte and for command code
        int NumInfraredBytes = m_buffer[m_buffer.length - 1] - 2;
        assert(NumInfraredBytes%2 == 0);
        return NumInfraredBytes/2;
	}
    public int getInfraredWord(int i_Index)
	{
    	assert(i_Index >=0);
        assert(i_Index <= getNumInfraredWords());
        assert(m_buffer != null);
        // Word i starts at byte 2i+2, so word 0 occupies bytes 2 and 3.
        int tempIndex = i_Index*2 + 2;
        return ByteUtil.getIntFromByteArray(m_buffer, tempIndex, 2, ByteOrder.BIG_ENDIAN);
	}
};
