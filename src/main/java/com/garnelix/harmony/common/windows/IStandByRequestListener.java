package com.garnelix.harmony.common.windows;

/**
 * Notified when the host PC wants to go to standby.
 *
 */
public interface IStandByRequestListener {
    /**
     * Callback when the PC wants to go to standby. Note: it may not go to
     * standby; we must request the operating system to hibernate or sleep
     * explicitly.
     */
    void standByRequested();
}
