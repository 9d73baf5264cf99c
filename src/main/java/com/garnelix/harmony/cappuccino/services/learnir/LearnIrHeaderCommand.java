/*
 * Reads the fixed fields of a received learn-IR header packet through Packet.getParam: the IR
 * type, the initial on time, the initial envelope time and the clock count. It then reads the
 * envelope/interval pairs that follow them. The first interval belongs to the initial envelope.
 * From offset 11 on, each further index has a two-byte envelope followed by a two-byte interval.
 * Index 0's envelope is therefore the initial envelope field rather than a slot in that run.
 */
package com.garnelix.harmony.cappuccino.services.learnir;

import com.garnelix.harmony.cappuccino.services.commands.Packet;

public class LearnIrHeaderCommand extends Packet
{
    private static final int PARAMS_IRTYPE_OFFSET                           = 2;
    private static final int PARAMS_IRTYPE_SIZE                             = 1;

    private static final int PARAMS_INITIAL_ON_TIME_OFFSET                  = 3;
    private static final int PARAMS_INITIAL_ON_TIME_SIZE                    = 2;

    private static final int PARAMS_INITIAL_ENVELOPE_TIME_OFFSET            = 5;
    private static final int PARAMS_INITIAL_ENVELOPE_TIME_SIZE              = 2;

    private static final int PARAMS_NUM_CLOCKS_IN_INITIAL_ENVELOPE_OFFSET   = 7;
    private static final int PARAMS_NUM_CLOCKS_IN_INITIAL_ENVELOPE_SIZE     = 2;

    /**
     * Interval 0 directly follows the clock count and pairs with the initial envelope at offset 5.
     */
    private static final int PARAMS_INTERVAL_0_OFFSET                       = 9;
    private static final int PARAMS_INTERVAL_SIZE                           = 2;

    /**
     * Envelope 1 starts the repeating run of four-byte pairs, so envelope k (k >= 1) is at 11 + (k
     * - 1) * 4.
     */
    private static final int PARAMS_ENVELOPE_1_OFFSET                       = 11;
    private static final int PARAMS_ENVELOPE_SIZE                           = 2;
    

    public LearnIrHeaderCommand(byte[] i_data)
    {
        super(i_data);
    }

    public int getIrType()
    {
        return getParam(PARAMS_IRTYPE_OFFSET, PARAMS_IRTYPE_SIZE);
    }

    public int getInitialOnTime()
    {
        return getParam(PARAMS_INITIAL_ON_TIME_OFFSET, PARAMS_INITIAL_ON_TIME_SIZE);
    }

    public int getInitialEnvelopeTime()
    {
        return getParam(PARAMS_INITIAL_ENVELOPE_TIME_OFFSET, PARAMS_INITIAL_ENVELOPE_TIME_SIZE);
    }

    public int getNumClocksInInitialEnvelope()
    {
        return getParam(PARAMS_NUM_CLOCKS_IN_INITIAL_ENVELOPE_OFFSET, PARAMS_NUM_CLOCKS_IN_INITIAL_ENVELOPE_SIZE);
    }

    public int getInterval0()
    {
        return getParam(PARAMS_INTERVAL_0_OFFSET, PARAMS_INTERVAL_SIZE);
    }

    /**
     * Checks that the last byte of the given interval lies inside m_size. Index 0 ends at offset
     * 10. Any other index takes the start of its pair and adds 3.
     */
    public boolean hasInterval(int index)
    {
        int intervalEndOffset = 0;
        
        if (0 == index)
        {
            intervalEndOffset = (PARAMS_INTERVAL_0_OFFSET + PARAMS_INTERVAL_SIZE - 1);
        }
        else
        {
            // This is the envelope start of the pair, not the interval start. For index 2 it is
            // 15, so the interval ends at 18 and m_size must be at least 19.
            int intervalStartOffset = PARAMS_ENVELOPE_1_OFFSET + ((index-1) * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE));
            intervalEndOffset = (intervalStartOffset + PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE - 1);
        }

        return intervalEndOffset < m_size;
    }

    public int getInterval(int index)
    {
        // Interval k sits at 9 + 4k. For example, index 1 gives 13, which is two bytes past
        // envelope 1 at 11.
        int intervalStartOffset = PARAMS_INTERVAL_0_OFFSET + ((index) * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE));
        return getParam(intervalStartOffset, PARAMS_INTERVAL_SIZE);
    }

    public int getEnvelope(int index)
    {
        // Index 0 has no slot in the run and reuses the initial envelope time field.
        if (0 == index)
        {
            return getParam(PARAMS_INITIAL_ENVELOPE_TIME_OFFSET, PARAMS_INITIAL_ENVELOPE_TIME_SIZE);
        }

        int envelopeStartOffset = PARAMS_ENVELOPE_1_OFFSET + ((index-1) * (PARAMS_ENVELOPE_SIZE + PARAMS_INTERVAL_SIZE));
        return getParam(envelopeStartOffset, PARAMS_ENVELOPE_SIZE);
    }


}
