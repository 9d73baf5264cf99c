/*
 * Runs device operations, each on its own daemon thread, and broadcasts their progress to
 * registered IOperationListener objects. Each running operation is kept as an OperationRecord in a
 * per-GUID list, and shares a per-GUID UnitStatus with the other operations for that unit. Within
 * that UnitStatus, threads wait until the unit is neither busy nor disconnected, and only one at a
 * time marks the unit busy and executes. Connect and disconnect events from fireUnitChanged are
 * relayed to the waiting or running operations. When restart is enabled, a connect event also
 * starts an operation that was saved earlier because no unit was present.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public abstract class AbstractOperationManager
    implements IOperationManager {

    private static final Logger LOGGER = Logger.getLogger(AbstractOperationManager.class);

    /**
     * Holds listeners as (class, listener) pairs, which is why every fire method walks it two
     * slots at a time.
     */
    private EventListenerList mListenerList = new EventListenerList();
    /**
     * Handed to each operation's execute call as its listener, so operations report through this
     * manager.
     */
    private OperationListenerDelegate mDelegate = new OperationListenerDelegate(this);
    /**
     * Set by performOperation when no unit is given; cleared by cancelPendingOperation or once
     * fireUnitChanged starts it on a connect event.
     */
    private IOperation m_PendingOperation = null;
    /**
     * When false, fireUnitChanged only notifies listeners: running operations never hear of unit
     * changes and a pending operation is never started.
     */
    private boolean m_EnabledRestartOperation = false;

    /**
     * Both maps are keyed by unit GUID. The record list is read and written only under
     * m_DeviceLock, and the UnitStatus map is written only under its own monitor.
     */
    private Map m_GUIDOperationRecordMap = new HashMap(); // <GUID,
    // List<OperationRecord>>
    private Map m_GUIDUnitStatusMap = new HashMap(); // <GUID,
    // UnitStatus>

    private Object m_DeviceLock = new Object();

    public AbstractOperationManager(boolean enabledRestartOperation) {
        m_EnabledRestartOperation = enabledRestartOperation;
    }

    protected IOperationListener getOperationListenerDelegate() {
        return mDelegate;
    }

    @Override
    public void addOperationListener(IOperationListener listener) {
        mListenerList.add(IOperationListener.class, listener);
    }

    @Override
    public void removeOperationListener(IOperationListener listener) {
        mListenerList.remove(IOperationListener.class, listener);
    }

    /**
     * Creates the list for a GUID lazily on first use. Adding the same record twice stores it
     * twice.
     */
    private void addOperationRecord(GUID guid, OperationRecord record) {
        List list = null;
        synchronized (m_DeviceLock) {
            list = (List) m_GUIDOperationRecordMap.get(guid);
            if (list == null) {
                list = new ArrayList();
                m_GUIDOperationRecordMap.put(guid, list);
            }
            list.add(record);
        }
    }

    /**
     * Does nothing when the GUID has no list. An emptied list stays in the map.
     */
    private void removeOperationRecord(GUID guid, OperationRecord record) {
        List list = null;
        synchronized (m_DeviceLock) {
            list = (List) m_GUIDOperationRecordMap.get(guid);
            if (list == null) {
                return;
            }
            list.remove(record);
        }
    }

    /**
     * Takes no lock itself, so callers must already hold m_DeviceLock, as fireUnitChanged and
     * getTypeOfPendingOperation do.
     */
    private List getOperationRecord(GUID guid) {
        List list = (List) m_GUIDOperationRecordMap.get(guid);

        return list;
    }

    /**
     * Every fire method follows this same pattern. It holds the EventListenerList monitor, which
     * its synchronized add and remove also use, so listeners cannot register or unregister during
     * a dispatch. A new event is built for each listener.
     */
    protected void fireOperationStarted(Unit unit, IOperation operation) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            // Walks pairs from the end, so the most recently added listener hears first. With the
            // array [class, A, class, B], i is 2 (B) and then 0 (A).
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation);
                    ((IOperationListener) listeners[i + 1]).operationStarted(fooEvent);
                }
            }
        }
    }

    protected void fireOperationError(Unit unit, IOperation operation, String message) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
                    ((IOperationListener) listeners[i + 1]).operationError(fooEvent);
                }
            }
        }
    }

    protected void fireOperationOnProgress(Unit unit, IOperation operation, double progress) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, progress);
                    ((IOperationListener) listeners[i + 1]).operationOnProgress(fooEvent);
                }
            }
        }
    }

    protected void fireOperationEvent(Unit unit, IOperation operation, String text) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, text);
                    ((IOperationListener) listeners[i + 1]).operationEvent(fooEvent);
                }
            }
        }
    }

    protected void fireOperationOnUnexpectedDisconnect(Unit unit, IOperation operation) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation);
                    ((IOperationListener) listeners[i + 1]).operationOnUnexpectedDisconnect(fooEvent);
                }
            }
        }
    }

    protected void fireLogInformation(Unit unit, IOperation operation, String text) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, text);
                    ((IOperationListener) listeners[i + 1]).operationOnLogInformation(fooEvent);
                }
            }
        }
    }

    protected void fireOnSetInstruction(Unit unit, IOperation operation, String text) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, text);
                    ((IOperationListener) listeners[i + 1]).operationOnSetInstruction(fooEvent);
                }
            }
        }
    }

    protected void fireOperationOnFinish(Unit unit, IOperation operation, String message) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
                    ((IOperationListener) listeners[i + 1]).operationOnFinish(fooEvent);
                }
            }
        }
    }

    protected void fireOperationIdle(Unit unit, IOperation operation) {
        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, operation);
                    ((IOperationListener) listeners[i + 1]).operationIdle(fooEvent);
                }
            }
        }
    }

    /**
     * Listeners are told first. After that, if restart is enabled, the event is routed to the
     * operations recorded for this unit, and any saved pending operation is started.
     */
    protected void fireUnitChanged(Unit unit, boolean isConnected) {
        // If the GUID lookup fails, the record lookup below uses INVALID_GUID and normally finds
        // no operations to notify.
        GUID guid = GUID.INVALID_GUID;
        try {
            guid = unit.getGUID();

        } catch (ServiceException e) {
            LOGGER.error("Can not get guid of the unit", e);
        }

        synchronized (mListenerList) {
            Object[] listeners = mListenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == IOperationListener.class) {
                    OperationEvent fooEvent = new OperationEvent(this, unit, isConnected);
                    ((IOperationListener) listeners[i + 1]).operationUnitChanged(fooEvent);
                }
            }
        }

        if (this.m_EnabledRestartOperation) {
            // Before the pending operation is started, operations already running on the unit are
            // set to background, and any running LEARNIR threads are interrupted.
            if (isConnected && m_PendingOperation != null) {
                checkForPendingOperations(unit, m_PendingOperation);
                try {
                    // Short pause before the records are notified. An interrupt during the pause
                    // is ignored.
                    Thread.sleep(10);

                } catch (InterruptedException e) {
                }
            }

            // Each recorded runnable updates the shared UnitStatus and wakes threads blocked in
            // waitForUnitReconnect.
            List list = null;
            synchronized (m_DeviceLock) {
                list = getOperationRecord(guid);
                if (list != null) {
                    for (Iterator it = list.iterator(); it.hasNext();) {
                        OperationRecord record = (OperationRecord) it.next();
                        AbstractOperationManager.OperationRunnable r = record.getOperationRunnable();
                        r.unitChanged(unit, isConnected);
                    }
                }
            }

            // The pending operation is started only on a connect event, and then only once,
            // because the field is cleared right after.
            if (isConnected && m_PendingOperation != null) {
                startOperation(unit, m_PendingOperation);
                m_PendingOperation = null;
            }
        }
    }

    /**
     * Any exception other than ServiceException escapes to the caller. A ServiceException only
     * logs, and the new operation still starts afterwards.
     */
    private void checkForPendingOperations(Unit unit, IOperation operation) {
        GUID guid = GUID.INVALID_GUID;
        try {
            guid = unit.getGUID();
            // Passing true has a side effect: it backgrounds running operations and interrupts
            // LEARNIR threads, as in getTypeOfPendingOperation.
            OperationType lastOperationType = getTypeOfPendingOperation(guid, true);
            if (lastOperationType != null) {
                LOGGER.info("Pending Operation");
                String message = MessageTranslator
                    .getText(operation.getCurrentSkin(), "ErrorProcessRunning");

                // For a new LEARNIR operation, the busy warning is shown as an instruction; for
                // any other type, it is sent as log information.
                if (OperationType.LEARNIR.equals(operation.getOperationType())) {
                    fireOnSetInstruction(unit, operation, message);

                } else {
                    fireLogInformation(unit, operation, message);
                }
            }

        } catch (ServiceException e) {
            LOGGER.error("Can not get guid of the unit", e);
            return;
        }
    }

    /**
     * The thread name is built from the operation type, for example "Operation " + type + "
     * Thread". As a daemon thread, it does not keep the JVM alive on exit.
     */
    private void startOperation(Unit unit, IOperation operation) {
        Thread thread = new Thread(new OperationRunnable(unit, operation),
            new StringBuffer().append("Operation ").append(operation.getOperationType()).append(
                " Thread").toString());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void cancelPendingOperation() {
        m_PendingOperation = null;
    }

    /**
     * Returns true as soon as any unit from getUnits has a running non-LEARNIR operation. A unit
     * whose GUID cannot be read is logged and skipped.
     */
    @Override
    public boolean hasPendingOperation() {
        List units = this.getUnits();
        for (Iterator it = units.iterator(); it.hasNext();) {
            Unit unit = (Unit) it.next();
            GUID guid = GUID.INVALID_GUID;
            try {
                guid = unit.getGUID();
                OperationType operationType = getTypeOfPendingOperation(guid, false);
                if (operationType == null) {
                    continue;
                }
                return true;

            } catch (ServiceException e) {
                LOGGER.error("Can not get guid of the unit", e);
            }
        }
        return false;
    }

    /**
     * Returns the type of the first recorded operation that is not LEARNIR, or null if there is
     * none, including when the GUID has no list. With setAsBackground true, each record visited up
     * to that point is set to background and its LEARNIR threads are interrupted. Records after
     * the returned one are left untouched. For the list [LEARNIR, X, Y], the LEARNIR record is
     * backgrounded and interrupted, X is backgrounded and its type returned, and Y is not touched.
     */
    protected OperationType getTypeOfPendingOperation(GUID guid, boolean setAsBackground) {
        List list = null;
        synchronized (m_DeviceLock) {
            list = getOperationRecord(guid);
            if (list != null) {
                for (Iterator it = list.iterator(); it.hasNext();) {
                    OperationRecord record = (OperationRecord) it.next();
                    AbstractOperationManager.OperationRunnable r = record.getOperationRunnable();
                    if (setAsBackground) {
                        record.getOperationRunnable().setAsBackground();
                    }

                    if (!OperationType.LEARNIR.equals(r.getOperationType())) {
                        return r.getOperationType();
                    } else if (setAsBackground) {
                        // Interrupting a LEARNIR thread that is still waiting in
                        // waitForUnitReconnect makes its run end without executing and without
                        // firing an error.
                        record.getThread().interrupt();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null unit does not start anything: the operation is kept as pending, and the
     * InstructionNoHarmony text is sent as an instruction with a null unit in the event.
     */
    protected void performOperation(Unit unit, IOperation operation) {
        if (unit == null) {
            // Save as pending Operation
            m_PendingOperation = operation;

            fireOnSetInstruction(unit, operation, MessageTranslator.getText(operation
                .getCurrentSkin(), "InstructionNoHarmony"));
            return;
        }

        // The check comes before the start, so the new operation's own record is not yet in the
        // list and cannot be reported as already running.
        checkForPendingOperations(unit, operation);

        startOperation(unit, operation);
    }

    /**
     * A runnable is used once per thread. It registers itself under its unit's GUID, waits for the
     * unit, executes the operation, then unregisters in finally, even when interrupted or failing.
     */
    protected class OperationRunnable
        implements Runnable {

        private Unit mUnit;
        private GUID m_GUID;
        private IOperation mOperation;
        /**
         * True only between winning the unit and leaving run. unitChanged reads it to mark a
         * reconnected unit busy again for this runnable.
         */
        private boolean m_Working;

        public OperationRunnable(Unit unit, IOperation operation) {
            mUnit = unit;
            mOperation = operation;
        }

        public OperationType getOperationType() {
            return mOperation.getOperationType();
        }

        public void setAsBackground() {
            mOperation.setAsBackground();
        }

        /**
         * Must be called while holding the UnitStatus monitor. The unit is read once at the start,
         * and the loop then waits while that same unit reports busy.
         */
        private void waitForUnitFree(UnitStatus unitStatus) throws InterruptedException {
            Unit unit = unitStatus.getUnit();
            // A null unit means it was cleared by a disconnect, so there is nothing to wait for
            // here; waitForUnitReconnect handles the disconnected state.
            if (unit == null) {
                return;
            }

            synchronized (unitStatus) {
                while (unit != null && unit.isBusy()) {
                    LOGGER.info("Waiting for unit be not busy");
                    unitStatus.wait();
                }
                LOGGER.info(new StringBuffer().append("Unit is not busy : ").append(
                    (unit != null && unit.isBusy())).toString());
            }
        }

        /**
         * The caller must hold the UnitStatus monitor, because wait is called on it here without
         * re-locking.
         */
        private void waitForUnitReconnect(UnitStatus unitStatus) throws InterruptedException {
            waitForUnitFree(unitStatus);

            while (unitStatus.isDisconnected()) {
                LOGGER.info("Waiting for unit is reconnected");
                unitStatus.wait();

                // After a reconnect, another runnable may already have made the new unit busy, so
                // the method recurses to wait for the unit to be free again.
                if (!unitStatus.isDisconnected()) {
                    waitForUnitReconnect(unitStatus);
                }
            }
            LOGGER.info(new StringBuffer().append("Unit is reconnected : ").append(
                !unitStatus.isDisconnected()).toString());
        }

        /**
         * The first stage registers the record and takes a reference on the shared UnitStatus. The
         * second stage waits and executes. The finally block undoes both.
         */
        public void run() {
            LOGGER.info("State: Pending Operation");
            m_GUID = GUID.INVALID_GUID;

            UnitStatus unitStatus;

            try {
                m_GUID = mUnit.getGUID();
                // The record is added before the GUID lookup can fail, so the finally block below
                // is the only place it is removed.
                addOperationRecord(m_GUID, new OperationRecord(this));

                // The first runnable for a GUID creates the UnitStatus. Later ones reuse it, and
                // each adds one reference, so with two runnables the count is 2.
                synchronized (m_GUIDUnitStatusMap) {
                    unitStatus = (UnitStatus) m_GUIDUnitStatusMap.get(m_GUID);
                    if (unitStatus == null) {
                        unitStatus = new UnitStatus(mUnit, true);

                        m_GUIDUnitStatusMap.put(m_GUID, unitStatus);
                    }
                    unitStatus.addRefCount();
                }

            } catch (ServiceException e) {
                LOGGER.error("OperationRunnable", e);
                fireOperationError(mUnit, mOperation, e.getMessage());
                return;
            }

            try {
                // Read without the map lock: the reference taken above keeps the entry in the map
                // until this runnable's own finally block releases it.
                unitStatus = (UnitStatus) m_GUIDUnitStatusMap.get(m_GUID);
                synchronized (unitStatus) {
                    // Marking the unit busy while still holding the monitor makes other runnables
                    // for the same GUID keep waiting in waitForUnitFree. notifyAll lets them
                    // re-check.
                    waitForUnitReconnect(unitStatus);

                    LOGGER.info("State: Start Operation");
                    m_Working = true;
                    unitStatus.getUnit().setBusy(true);
                    unitStatus.notifyAll();
                }
                // Runs outside the UnitStatus lock, so unitChanged can still update the status
                // while the operation executes.
                mOperation.execute(mUnit, getOperationListenerDelegate());

            } catch (InterruptedException e) {
                LOGGER.error("OperationRunnable InterruptedException", e);

            } catch (Exception e) {
                LOGGER.error("OperationRunnable run", e);
                fireOperationError(mUnit, mOperation, e.getMessage());

            } finally {
                LOGGER.info("State: End Operation");
                boolean wasWorking = m_Working;
                m_Working = false;
                // A fresh record wrapping this runnable is passed, so the match depends on how
                // OperationRecord defines equality.
                removeOperationRecord(m_GUID, new OperationRecord(this));

                unitStatus = (UnitStatus) m_GUIDUnitStatusMap.get(m_GUID);
                synchronized (unitStatus) {
                    // Only a runnable that actually set busy clears it. The unit may be null after
                    // a disconnect, and in that case the unit's busy flag was already cleared
                    // there.
                    if (wasWorking && unitStatus.getUnit() != null) {
                        unitStatus.getUnit().setBusy(false);
                    }
                    unitStatus.notifyAll();
                }

                // When the last reference is released, the status entry is dropped; the next
                // operation for this GUID then creates a new UnitStatus.
                synchronized (m_GUIDUnitStatusMap) {
                    unitStatus.removeRefCount();
                    if (unitStatus.getRefCount() <= 0) {
                        m_GUIDUnitStatusMap.remove(m_GUID);
                    }
                }
            }
        }

        /**
         * On disconnect, the status is marked disconnected and the unit is cleared, so waiters
         * block until a reconnect. On connect, the new unit is stored and waiters are woken. The
         * operation is told in both cases, even when no status exists.
         */
        public void unitChanged(Unit unit, boolean isConnected) {
            LOGGER.info(new StringBuffer().append("isConnected? ").append(
                String.valueOf(isConnected)).toString());

            UnitStatus unitStatus;

            if (!isConnected) {
                unitStatus = (UnitStatus) m_GUIDUnitStatusMap.get(m_GUID);
                if (unitStatus != null) {
                    synchronized (unitStatus) {
                        unitStatus.setDisconnected(true);
                        Unit statusUnit = unitStatus.getUnit();
                        if (statusUnit != null) {
                            // The old unit's busy flag is cleared before the unit is dropped, so
                            // the unit object does not stay marked busy.
                            statusUnit.setBusy(false);
                        }
                        unitStatus.setUnit(null);
                        unitStatus.notifyAll();

                        // mUnit becomes null here, so an operation that starts after a disconnect
                        // executes with whatever unit a later reconnect stored.
                        mUnit = unitStatus.getUnit();
                    }
                }

            } else {
                unitStatus = (UnitStatus) m_GUIDUnitStatusMap.get(m_GUID);
                if (unitStatus != null) {
                    synchronized (unitStatus) {
                        unitStatus.setUnit(unit);
                        // Restores the busy mark on the newly connected unit object, so runnables
                        // that are still waiting keep deferring to the working one.
                        if (m_Working) {
                            unit.setBusy(true);
                        }
                        unitStatus.setDisconnected(false);
                        unitStatus.notifyAll();

                        mUnit = unitStatus.getUnit();
                    }
                }
            }

            mOperation.unitChanged(unit, isConnected);
        }
    }
}
