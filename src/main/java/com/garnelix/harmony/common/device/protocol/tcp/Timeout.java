/*
 * Holds a fixed deadline taken from the clock at construction; isTimedOut compares against it and
 * getRemainingMillis clamps to 0 once it has passed.
 */
package com.garnelix.harmony.common.device.protocol.tcp;

public class Timeout
{
    private final long m_timeoutMillis;

    public Timeout(long i_durationMillis)
    {
        m_timeoutMillis = System.currentTimeMillis() + i_durationMillis;
    }

    public boolean isTimedOut()
    {
        if (System.currentTimeMillis() >= m_timeoutMillis)
        {
            return true;
        }

        return false;
    }

    public long getRemainingMillis()
    {
        long remainingMillis = m_timeoutMillis - System.currentTimeMillis();
        if (remainingMillis >= 0)
        {
            return remainingMillis;
        }

        return 0;
    }
}
