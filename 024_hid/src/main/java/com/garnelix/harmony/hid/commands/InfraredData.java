package com.garnelix.harmony.hid.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

/**  Wrapper for the response to the Infrared Command  */
public class InfraredData extends CommonPacket
{
    public InfraredData(byte[] i_Buffer)
    {
        super(i_Buffer);
    }

    /**
     *
     * @return int Gets the sequence number for this packet. This is the second byte in the packet.
     * Multiple infrared captures in a row take the sequence number to make sure that the responses are handled correctly.
     */
    public int getSequence()
    {
        assert(m_buffer != null);

        // it will be 0 - 255 and so fit into 1 byte of an int
        return ByteUtil.getIntFromByte(m_buffer[1]);
    }

    /**
     *
     * @return int This gets the number of infrared words in the packet. This is always in multiples of 2 bytes. Two bytes per word.
     */
    public int getNumInfraredWords()
    {
        assert(getNumBytes() == 0);

        // The length nibble is zero for these packets, so the byte total is read from the last
        // byte of the buffer instead.
        int numInfraredBytes = (m_buffer[m_buffer.length - 1]);

        // 2 bytes for the header and 2 bytes per word.
        numInfraredBytes -= 2;

        assert(numInfraredBytes % 2 == 0);

        return numInfraredBytes / 2;
    }

    /**
     * Gets a specific infrared word from the packet.
     * @param i_Index Index for the infrared word to get.
     * @return int Returns the infrared data for the index.
     */
    public int getInfraredWord(int i_Index)
    {
        assert(i_Index >= 0);
        assert(i_Index <= this.getNumInfraredWords());
        assert(m_buffer != null);

        // advance past the header.
        int tempIndex = (i_Index * 2) + 2;
        // Word i occupies bytes 2i+2 and 2i+3, most significant first. For example, index 1 reads
        // bytes 4 and 5.
        return ByteUtil.getIntFromByteArray(m_buffer, tempIndex, 2, ByteOrder.BIG_ENDIAN);
    }
}
