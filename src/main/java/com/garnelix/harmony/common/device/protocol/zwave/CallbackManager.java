/*
 * Tracks pending Z-Wave module callbacks in numbered slots with ids 1 to 255, and reuses slots
 * once they are freed. registerCallback picks the next free slot in round-robin order, stores the
 * listener and its Timeout there, adds the slot to the allocated set and returns the id. A later
 * handleCallback, simulateFailedCallback or invalidateCallback looks the id up, runs or drops the
 * listener, and then frees the slot. The timeout queries scan only the allocated set, which must
 * therefore always match the slots that are in use.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manages callbacks from the ZwaveModule
 * The ZwaveModule will callback with the callbackid.
 * Callbacks are kept in an array indexed by their callbackid.
 */
public class CallbackManager {

    /**
     * The logger name includes the instance name, so log lines from several managers can be told
     * apart.
     */
    private final Logger g_logger;

    /**
     * Next id to try. It cycles through 1..255 and goes back to 1 after 255, whether or not the
     * previous search succeeded.
     */
    private int m_nextId = FIRST_CALLBACK;

    public CallbackManager(String i_name) {
        g_logger = Logger.getLogger(CallbackManager.class.getName() + "(" + i_name + ")");
    }

    /**
     * One slot with a fixed id. It counts as allocated while m_timeout is set. It holds at most
     * one listener of either kind, and that listener is cleared once it has been called or
     * invalidated.
     */
    public static class Callback {
        public Callback(int i_callbackId) {
            m_callbackId = i_callbackId;
        }

        /**
         * The slot must be empty. A null i_timeout would leave the slot reading as unallocated,
         * because isAllocated tests only m_timeout.
         */
        public void allocate(IZwaveModuleSender.IZwaveModuleCallback i_callback, Timeout i_timeout) {
            assert (i_callback != null);
            assert (m_callback == null);
            assert (m_sendDataCallback == null);
            assert (m_timeout == null);
            m_callback = i_callback;
            m_timeout = i_timeout;
        }

        public void allocate(IZwaveModuleSendDataCallback i_sendDataCallback, Timeout i_timeout) {
            assert (i_sendDataCallback != null);
            assert (m_callback == null);
            assert (m_sendDataCallback == null);
            assert (m_timeout == null);
            m_sendDataCallback = i_sendDataCallback;
            m_timeout = i_timeout;
        }

        public boolean isAllocated() {
            // Allocation is marked by the timeout, not by the listener, so the slot stays
            // allocated after its listener has run, until free() is called.
            boolean returnValue = (m_timeout != null);
            return returnValue;
        }

        public int getCallbackId() {
            return m_callbackId;
        }

        /**
         * Passes the data of a callback from the module to the registered callback.
         *
         * @param i_commandId
         * @param i_callbackId
         * @param i_data
         * @throws IZwaveModuleSender.ZwaveModuleException
         */
        public synchronized void handleCallback(int i_commandId, int i_callbackId, byte[] i_data)
                throws IZwaveModuleSender.ZwaveModuleException {
            assert (isAllocated());
            assert (i_callbackId == m_callbackId);
            // For sendData, CommandParser reads the transmit status byte and reports true or false
            // to onSendPacket. Clearing the listener afterwards is what free()'s assertions
            // require.
            if (m_sendDataCallback != null) {
                // We've got a sendData callback
                assert (i_commandId == CommandParser.ZWAVE_SERIAL_COMMAND_SEND_DATA);
                CommandParser.handleSendDataCallback(m_sendDataCallback, i_data);
                m_sendDataCallback = null;
            } else if (m_callback != null) {
                m_callback.onCallback(i_data);
                m_callback = null;
            }
        }

        /**
         * Reports failure instead of data: onSendPacket(false, 0) for sendData listeners, or
         * onCallback(null) for the others, so those listeners must accept null.
         */
        public synchronized void simulateFailedCallback(int i_callbackId) {
            assert (isAllocated());
            assert (i_callbackId == m_callbackId);
            if (m_sendDataCallback != null) {
                m_sendDataCallback.onSendPacket(false, 0);
                m_sendDataCallback = null;
            }
            if (m_callback != null) {
                m_callback.onCallback(null);
                m_callback = null;
            }
        }

        /**
         * Invalidate the callback so that it is dropped without being called.
         */
        public synchronized void invalidate() {
            // Only the listeners are cleared. The timeout stays set, so the slot remains allocated
            // until free() runs.
            assert (m_timeout != null);
            m_callback = null;
            m_sendDataCallback = null;
        }

        /**
         * Free the callback after it was executed or invalidated.
         */
        public void free() {
            // The listener must already have been called or invalidated. Clearing the timeout
            // makes the slot reusable by findNextFreeCallback.
            assert (m_timeout != null);
            assert (m_callback == null);
            assert (m_sendDataCallback == null);
            m_timeout = null;
        }

        /**
         * True in the window between the listener running or being invalidated and free() being
         * called.
         */
        public boolean hasCalledBack() {
            assert (isAllocated());
            return ((m_callback == null) && (m_sendDataCallback == null));
        }

        public long getRemainingMillis() {
            // Valid only while the slot is allocated, because free() sets m_timeout to null.
            return m_timeout.getRemainingMillis();
        }

        public boolean isTimedOut() {
            return m_timeout.isTimedOut();
        }

        public boolean isSendDataCallback() {
            assert (m_timeout != null);
            return (m_sendDataCallback != null);
        }

        private final int m_callbackId;
        private IZwaveModuleSendDataCallback m_sendDataCallback = null;
        private IZwaveModuleSender.IZwaveModuleCallback m_callback = null;
        private Timeout m_timeout = null;
    }

    /**
     * Synchronized with the other registration method, so two callers cannot claim the same free
     * slot.
     */
    public synchronized int registerCallback(IZwaveModuleSender.IZwaveModuleCallback i_callback, Timeout i_timeout) {
        Callback callback = findNextFreeCallback();
        assert (!callback.isAllocated());
        callback.allocate(i_callback, i_timeout);
        assert (!m_allocatedCallbacks.contains(callback));
        m_allocatedCallbacks.add(callback);
        int callbackId = callback.getCallbackId();
        return callbackId;
    }

    public synchronized int registerCallback(IZwaveModuleSendDataCallback i_callback, Timeout i_timeout) {
        Callback callback = findNextFreeCallback();
        assert (!callback.isAllocated());
        callback.allocate(i_callback, i_timeout);
        assert (!m_allocatedCallbacks.contains(callback));
        m_allocatedCallbacks.add(callback);
        int callbackId = callback.getCallbackId();
        return callbackId;
    }

    /**
     * Tries at most 255 consecutive ids, starting at m_nextId, and creates Callback objects on
     * first use. For example, with m_nextId at 255 and slot 255 free, it returns slot 255 and
     * m_nextId wraps to 1. When all 255 slots are allocated it returns null.
     */
    private Callback findNextFreeCallback()
    {
        // Index 0 is never filled, because ids start at 1.
        assert(m_callbacks[0] == null);
        for (int i = 0; i < MAX_CALLBACKS; i++) {
            int currentId = m_nextId;
            ++m_nextId;
            if (m_nextId > LAST_CALLBACK) {
                m_nextId = FIRST_CALLBACK;
            }
            Callback callback = m_callbacks[currentId];
            if (callback == null) {
                callback = new Callback(currentId);
                m_callbacks[currentId] = callback;
                return callback;
            } else {
                assert(callback.getCallbackId() == currentId);
                if (!callback.isAllocated()) {
                    return callback;
                }
            }
        }

        assert (false);
        return null;
    }

    /**
     * Returns false, after a warning, when the id has no allocated slot, for example when the slot
     * was already freed by invalidateCallback. Returns true after the listener has run.
     */
    public boolean handleCallback(int i_commandId, int i_callbackId, byte[] i_data)
            throws IZwaveModuleSender.ZwaveModuleException {
        assert (i_callbackId > 0);
        g_logger.info("handleCallback " + i_callbackId);
        Callback callback = getAllocatedCallback(i_callbackId);
        if (callback == null) 
        {
            g_logger.warn("callback not present" + i_callbackId);
            return false;
        }
        assert (callback.isAllocated());
        callback.handleCallback(i_commandId, i_callbackId, i_data);
        // Freeing the slot here makes the id available again to the next registration.
        freeCallback(callback);
        return true;
    }

    public void simulateFailedCallback(int i_callbackId) {
        assert (i_callbackId > 0);
        g_logger.info("simulateFailedCallback " + i_callbackId);
        Callback callback = getAllocatedCallback(i_callbackId);
        if (callback == null) 
        {
            g_logger.warn("callback not present" + i_callbackId);
            return;
        }
        assert (callback.isAllocated());
        callback.simulateFailedCallback(i_callbackId);
        freeCallback(callback);
    }

    private synchronized void freeCallback(Callback i_callback) {
        g_logger.info("freeCallback " + i_callback.getCallbackId());
        assert (i_callback.isAllocated());
        assert (m_allocatedCallbacks.contains(i_callback));
        i_callback.free();
        m_allocatedCallbacks.remove(i_callback);
    }

    private Callback getAllocatedCallback(int i_callbackId) {
        // The id is used directly as the array index. A null entry means that id has never been
        // used.
        Callback callback = m_callbacks[i_callbackId];
        if (callback != null && callback.isAllocated()) {
            return callback;
        } else {
            return null;
        }
    }

    /**
     * The id is expected to be allocated. Without that, callback is null on the next line.
     */
    public void invalidateCallback(int i_callbackId) {
        g_logger.info("invalidateCallback " + i_callbackId);
        assert (hasCallback(i_callbackId));
        Callback callback = getAllocatedCallback(i_callbackId);
        callback.invalidate();
        freeCallback(callback);
    }
    
    private boolean hasCallback(int i_callbackId) {
        Callback callback = getAllocatedCallback(i_callbackId);
        return (callback != null);
    }

    /**
     * Only logs the ids that are still pending. It does not free them or call their listeners.
     */
    public synchronized void finish() {
        g_logger.debug("Dumping callbacks");
        for (Iterator it = m_allocatedCallbacks.iterator(); it.hasNext(); ) {
            Callback callback = (Callback) it.next();
            assert (callback.isAllocated());
            g_logger.debug("CallbackID still present " + callback.getCallbackId());
        }
    }

    /**
     * Returns the smallest remaining time over all pending slots, or 100 when nothing is pending.
     * For example, with slots at 40 ms and 900 ms remaining, it returns 40.
     */
    public synchronized long getTimeUntilNextCallbackExpires() {
        if (m_allocatedCallbacks.isEmpty()) {
            return 100;
        }
        Iterator it = m_allocatedCallbacks.iterator();
        Callback callback = (Callback) it.next();
        long lowestRemaningMillis = callback.getRemainingMillis();
        while (it.hasNext()) {
            callback = (Callback) it.next();
            long remainingMillis = callback.getRemainingMillis();
            if (remainingMillis < lowestRemaningMillis) {
                lowestRemaningMillis = remainingMillis;
            }
        }
        return lowestRemaningMillis;
    }

    /**
     * Only logs the expired slots. They stay allocated and their listeners are not called.
     */
    public synchronized void checkForExpiredCallbacks() {
        for (Iterator it = m_allocatedCallbacks.iterator(); it.hasNext(); ) {
            Callback callback = (Callback) it.next();
            assert(callback.isAllocated());
            if (callback.isTimedOut()) {
                g_logger.warn("Callback expired");
            }
        }
    }

    /**
     * Returns a new set of the timed-out slots, or the shared immutable Collections.EMPTY_SET,
     * which callers must not modify. The slots stay allocated, so the caller still has to fail or
     * invalidate each one.
     */
    public synchronized Set getExpiredCallbacks() {
        if (m_allocatedCallbacks.isEmpty()) {
            return Collections.EMPTY_SET;
        }

        Set returnValue = null;
        for (Iterator it = m_allocatedCallbacks.iterator(); it.hasNext(); ) {
            Callback callback = (Callback) it.next();
            assert(callback.isAllocated());
            if (callback.isTimedOut()) {
                if (returnValue == null) {
                    returnValue = new HashSet();
                }
                returnValue.add(callback);
            }
        }

        if (returnValue == null) {
            return Collections.EMPTY_SET;
        } else {
            assert(!returnValue.isEmpty());
            return returnValue;
        }
    }

    /**
     * Length 256, so ids 1..255 index the array directly.
     */
    private final Callback[] m_callbacks = new Callback[MAX_CALLBACKS + 1];
    /**
     * The slots that are currently allocated, kept in step with the array by the register and free
     * methods.
     */
    private final Set m_allocatedCallbacks = new HashSet();
    private static final int FIRST_CALLBACK = 1;
    private static final int LAST_CALLBACK = 255;
    /**
     * 255 - 1 + 1 = 255 usable ids.
     */
    private static final int MAX_CALLBACKS = LAST_CALLBACK - FIRST_CALLBACK + 1;
}
