/*
 * Reads a learned IR data packet as pairs of 2-byte values, an envelope followed by an interval,
 * placed after the type and command bytes. Pair i starts at byte 2 + 4i.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class LearnIrDataCommand extends Packet
{
    private static final int PARAMS_ENVELOPE_0_OFFSET = 2; // past the type and command bytes
    private static final int PARAMS_ENVELOPE_SIZE = 2;
    private static final int PARAMS_INTERVAL_SIZE = 2;

    public LearnIrDataCommand(byte[] i_data)
    {
        super(i_data);
    }

    public boolean hasInterval(int index)
    {
        // For index 1 the test is 8 < m_size, and for index 2 it is 12 < m_size.
        return (index + 1) * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE) < m_size;
    }

    public int getEnvelope(int index)
    {
        // Index 1 gives 2 + 1 * 4 = 6.
        int envelopeStartOffset = PARAMS_ENVELOPE_0_OFFSET + index * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE);
        return getParam(envelopeStartOffset, PARAMS_ENVELOPE_SIZE);
    }

    public int getInterval(int index)
    {
        // Index 1 gives 6 + 2 = 8, the two bytes right after that pair's envelope.
        int intervalStartOffset = PARAMS_ENVELOPE_0_OFFSET + index * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE) + PARAMS_ENVELOPE_SIZE;
        return getParam(intervalStartOffset, PARAMS_INTERVAL_SIZE);
    }


}
