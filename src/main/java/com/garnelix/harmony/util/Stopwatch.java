/*
 * Times one interval in wall-clock milliseconds; start and stop must alternate, and calling either
 * out of turn throws IllegalStateException.
 */
package com.garnelix.harmony.util;

public class Stopwatch
{
    private boolean running = false;
    private long startTime;

    public void start()
    {
        if (running)
        {
            throw new IllegalStateException("Stopwatch already started.");
        }
        running = true;
        startTime = System.currentTimeMillis();
    }

    public long stop()
    {
        if (!running)
        {
            throw new IllegalStateException("Stopwatch not started");
        }
        running = false;
        // This is wall-clock time, so a change to the system clock during the interval skews the
        // difference.
        return System.currentTimeMillis() - startTime;
    }

    public boolean isRunning()
    {
        return running;
    }
}
