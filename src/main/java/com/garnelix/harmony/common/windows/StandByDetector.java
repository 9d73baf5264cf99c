package com.garnelix.harmony.common.windows;

/**
 * Listens for requests from the host PC to go to standby.
 * Always call destroy() when no longer needed.
 * 
 */
public class StandByDetector {
    static {
        System.loadLibrary("StandByDetector");
    }

    private IStandByRequestListener listener;
    private boolean m_Allow = true;

    public StandByDetector(IStandByRequestListener listener) {
        this.listener = listener;
        init();
    }

    private native boolean init();

    public native void destroy();

    /**
     * Called from native code when the PC wants to go to standby.
     */
    public void fireStandByRequested() {
        // The listener hears only requests that are being blocked; while standby is allowed,
        // requests pass without a callback. A null listener fails here.
        if (!m_Allow) {// only if we don't want to allow it
            listener.standByRequested();
        }
    }

    private native void setAllowStandby(boolean allow);

    /**
     * Allow the PC to go to standby or not. (Need to implement your own call to
     * sleep or hibernate).
     * 
     * @param allow true to allow the PC to go to standby, otherwise it won't go
     *            to standby and the callback will fire if it wants to go to
     *            standby.
     */
    public void allowStandBy(boolean allow) {
        // The field is set before the native call, so a callback arriving meanwhile sees the new
        // setting.
        m_Allow = allow;
        setAllowStandby(m_Allow);
    }
}
