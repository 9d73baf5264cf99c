/*
 * Runs device operations on their own daemon threads, one after another on each unit. Each
 * OperationRunnable waits on a UnitStatus shared by every runnable for the same GUID, then marks
 * the unit busy for the length of IOperation.execute. Records of running operations, kept per
 * GUID, let connection changes reach those runnables and let a new request report what is already
 * running. A request made with no unit is held as the pending operation. If restart is enabled,
 * that operation starts from fireUnitChanged on the next connection. The fire methods pass each
 * stage to the registered IOperationListeners.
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

public abstract class AbstractOperationManager implements IOperationManager
{
    /**
     * Runs an operation on a unit, waiting until the unit is connected and
     * no longer busy.
     */
    protected class OperationRunnable implements Runnable
    {
	/**
	 * Replaced by unitChanged: set to null on disconnect and to the new unit on reconnect, so
	 * execute receives whatever unit was current when it started.
	 */
	private Unit mUnit;
	private IOperation mOperation;
	/**
	 * Set only inside run. A unitChanged call that comes before run has read the GUID therefore
	 * looks up INVALID_GUID.
	 */
	private GUID m_GUID;

	/**
	 * True only from the point this runnable marks the unit busy until its finally block. It
	 * decides whether the finally clears busy and whether a reconnected unit is marked busy again.
	 */
	private boolean m_Working;
	
	public OperationRunnable(Unit unit, IOperation operation)
	{
	    mUnit = unit;
	    mOperation = operation;
	}

	public OperationType getOperationType()
	{
	    return mOperation.getOperationType();
	}

	public void setAsBackground()
	{
		mOperation.setAsBackground();
	}

	/**
	 * Waits until the unit of the given status is no longer busy.
	 * 
	 * @throws InterruptedException 
	 */
	private void waitForUnitFree(UnitStatus unitStatus) throws InterruptedException
	{
		// The unit is read once, so the loop tests this same object even if unitChanged swaps the
		// status unit meanwhile. A null unit returns at once.
		Unit unit = unitStatus.getUnit();
		if (unit != null)
		{
			synchronized(unitStatus)
			{
				while (unit != null && unit.isBusy())
				{
					System.err.println("Waiting for unit be not busy");
					// Woken by notifyAll from run's start and finally blocks and from unitChanged,
					// then the busy flag is tested again.
					unitStatus.wait();
				}
				System.err.println("Unit is not busy : " + (unit != null && unit.isBusy()));
			}
		}
	}
	
	/**
	 * The caller must already hold the unitStatus monitor, because wait is called here without
	 * taking it.
	 */
	private void waitForUnitReconnect(UnitStatus unitStatus) throws InterruptedException
	{
		waitForUnitFree(unitStatus);
		while (unitStatus.isDisconnected())
		{
			System.err.println("Waiting for unit is reconnected");
			unitStatus.wait();
			if (!unitStatus.isDisconnected())
			{
				// A reconnected unit may be busy with another runnable. Recursing waits until it
				// is free, and then rechecks the disconnected flag.
				waitForUnitReconnect(unitStatus);
			}
		}
	    System.err.println("Unit is reconnected : " + !unitStatus.isDisconnected());
	}
	
	/**
	 * Calls the execute method in {@link IOperation} once the unit is
	 * connected and free, marking the unit busy while the operation runs.
	 * {@link Runnable#run()}
	 */
	public void run()
	{
		// GUID starts as INVALID_GUID so that the catch and finally have a key even if getGUID
		// throws.
		System.err.println("State: Pending Operation");
	    m_GUID = GUID.INVALID_GUID;
	    try
	    {
	    	m_GUID = mUnit.getGUID();
	    	
	    	// The record is added before any waiting, so a queued operation already counts for
	    	// getTypeOfPendingOperation and receives unitChanged.
	    	addOperationRecord(m_GUID, new OperationRecord(this));
			// Lookup and creation share one lock with the finally's removal, so two runnables for
			// one GUID end up with one UnitStatus. The reference count keeps it in the map while
			// any of them is alive.
			synchronized(m_GUIDUnitStatusMap)
			{
				UnitStatus unitStatus = (UnitStatus)m_GUIDUnitStatusMap.get(m_GUID);
				if (unitStatus == null)
				{
					unitStatus = new UnitStatus(mUnit, true);
					m_GUIDUnitStatusMap.put(m_GUID, unitStatus);
				}
				unitStatus.addRefCount();
			}
	    }
	    catch(ServiceException e)
	    {
		    LOGGER.error("OperationRunnable",e); //$NON-NLS-1$
		    fireOperationError(mUnit, mOperation,e.getMessage());
		    // Returning here skips the finally. No record or reference count was added on this
		    // path, except when addOperationRecord itself throws.
		    return;
	    }
	    try
	    {
	    	UnitStatus unitStatus = (UnitStatus)m_GUIDUnitStatusMap.get(m_GUID);
	    	synchronized(unitStatus)
	    	{
		        // Checking and setting busy happen under one lock, so only one of several woken
		        // runnables can claim a free unit.
		        waitForUnitReconnect(unitStatus);
		        System.err.print("State: Start Operation");
				m_Working = true;
				unitStatus.getUnit().setBusy(true);
			    // Wakes other waiters so they see the unit is busy again and keep waiting.
			    unitStatus.notifyAll();
	    	}
	        // Called outside the monitor, so unitChanged and other runnables can take the status
	        // lock while the operation runs.
	        mOperation.execute(mUnit, getOperationListenerDelegate());
	    }
	    catch(InterruptedException e)
	    {
		    LOGGER.error("OperationRunnable InterruptedException",e); //$NON-NLS-1$
	    }
	    catch(Exception e)
	    {
		    LOGGER.error("OperationRunnable run",e); //$NON-NLS-1$
		    fireOperationError(mUnit, mOperation,e.getMessage());
	    }
	    finally
	    {
	    	System.err.print("State: End Operation");
	    	// Captured before clearing. An interrupted wait never set m_Working, so it must not
	    	// release a busy flag owned by another runnable.
	    	boolean wasWorking = m_Working;
	    	m_Working = false;
	    	// A fresh OperationRecord wraps this runnable. Removal therefore works through the
	    	// record's equals.
	    	removeOperationRecord(m_GUID, new OperationRecord(this));
	  		UnitStatus unitStatus = (UnitStatus)m_GUIDUnitStatusMap.get(m_GUID);
	  		synchronized(unitStatus)
	  		{
		        if (wasWorking && unitStatus.getUnit() != null)
		        {
		        	unitStatus.getUnit().setBusy(false);
		        }
		        // Runs even when busy was not cleared, so waiters re-examine the status after this
		        // runnable leaves.
		        unitStatus.notifyAll();
	  		}
	        synchronized(m_GUIDUnitStatusMap)
	        {
	            // When the last runnable for the GUID finishes, the status is dropped. The next
	            // operation then builds a new one from its own unit.
	            unitStatus.removeRefCount();
	            if (unitStatus.getRefCount() <=0)
	            {
	            	m_GUIDUnitStatusMap.remove(m_GUID);
	            }
	        }
	    }
	}

	/**
	 * Updates the unit status and notifies the operation,
	 * {@link IOperation#unitChanged(Unit, boolean)}
	 * @param unit
	 */
	public void unitChanged(Unit unit, boolean isConnected)
	{
	    System.err.println("Unit Changes " + m_GUID + " : " + isConnected);
	    System.err.println("Operation " + this);
	    // On disconnect, the old unit's busy flag is cleared and the status unit becomes null.
	    // Waiters in waitForUnitReconnect then loop on the disconnected flag.
	    if (!isConnected)
	    {
		    UnitStatus unitStatus = (UnitStatus)m_GUIDUnitStatusMap.get(m_GUID);
		    if (unitStatus != null)
		    {
		    	synchronized(unitStatus)
		    	{
				    unitStatus.setDisconnected(true);
			        Unit statusUnit = unitStatus.getUnit();
			        if (statusUnit != null)
			        {
			        	statusUnit.setBusy(false);
			        }
					unitStatus.setUnit(null);
				    unitStatus.notifyAll();
				    mUnit = unitStatus.getUnit();
		    	}
		    }
	    }
	    else
	    {
		    UnitStatus unitStatus = (UnitStatus)m_GUIDUnitStatusMap.get(m_GUID);
		    if (unitStatus != null)
		    {
		    	synchronized(unitStatus)
		    	{
				    unitStatus.setUnit(unit);
				    // The replacement unit object does not carry the busy flag, so a runnable in
				    // the middle of execute claims it again.
				    if (m_Working)
				    {
				    	unit.setBusy(true);
				    }
				    unitStatus.setDisconnected(false);
				    unitStatus.notifyAll();
				    mUnit = unitStatus.getUnit();
		    	}
		    }
	    }
	    // Forwarded even when no UnitStatus exists for the GUID, for example after the runnable
	    // has finished.
	    mOperation.unitChanged(unit, isConnected);
	}
    }
    
    private static final Logger LOGGER = Logger.getLogger(AbstractOperationManager.class);

    private EventListenerList mListenerList = new EventListenerList();

    /**
     * Created with this manager and passed to every execute call as its listener.
     */
    private OperationListenerDelegate mDelegate = new OperationListenerDelegate(this);
    
    /**
     * The last operation requested with a null unit. A later request overwrites it.
     */
    private IOperation m_PendingOperation = null;

    /**
     * When false, fireUnitChanged only notifies listeners. Running operations get no unitChanged
     * calls and the pending operation is never started from there.
     */
    private boolean m_EnabledRestartOperation = false;

    /**
     * Maps a GUID to a List of OperationRecord in insertion order. Access is guarded by
     * m_DeviceLock.
     */
    private Map m_GUIDOperationRecordMap = new HashMap();

    /**
     * Maps a GUID to the UnitStatus shared by that GUID's runnables. Insertion, removal and
     * reference counts are guarded by the map itself.
     */
    private Map m_GUIDUnitStatusMap = new HashMap();
    
    private Object m_DeviceLock = new Object();
    
    public AbstractOperationManager(boolean enabledRestartOperation)
    {
        m_EnabledRestartOperation = enabledRestartOperation;
    }

    /**
     * Returns the operation listener delegate.
     * 
     * @return
     */
    protected IOperationListener getOperationListenerDelegate()
    {
	return mDelegate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.operation.IOperationManager#addOperationListener(com.garnelix.harmony.common.operation.IOperationListener)
     */
    public void addOperationListener(IOperationListener listener)
    {
	mListenerList.add(IOperationListener.class, listener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.operation.IOperationManager#removeOperationListener(com.garnelix.harmony.common.operation.IOperationListener)
     */
    public void removeOperationListener(IOperationListener listener)
    {
	mListenerList.remove(IOperationListener.class, listener);
    }
    
    private void addOperationRecord(GUID guid, OperationRecord recod)
    {
    	synchronized(m_DeviceLock)
    	{
	    	List list = (List)m_GUIDOperationRecordMap.get(guid);
	    	if (list == null)
	    	{
	    		list = new ArrayList();
	    		m_GUIDOperationRecordMap.put(guid, list);
	    	}
	    	list.add(recod);
    	}
    }
    
    private void removeOperationRecord(GUID guid, OperationRecord recod)
    {
    	synchronized(m_DeviceLock)
    	{
	    	List list = (List)m_GUIDOperationRecordMap.get(guid);
	    	if (list == null)
	    	{
	    		// An empty list is kept after its last removal, so a GUID that has been seen
	    		// always maps to a list.
	    		return;
	    	}
	    	list.remove(recod);
    	}
    }
    
    /**
     * Takes no lock itself. Both callers already hold m_DeviceLock.
     */
    private List getOperationRecord(GUID guid)
    {
   		return (List)m_GUIDOperationRecordMap.get(guid);
    }

    /**
     * Notifies listeners an operation is started. i.e, starts to execute.
     * 
     * @param unit
     * @param operation
     */
    protected void fireOperationStarted(Unit unit, IOperation operation)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    // EventListenerList stores class and listener pairs in one array. Stepping by 2 from the
	    // end notifies the most recently added listener first, and each listener gets its own
	    // event.
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation);
		    ((IOperationListener) listeners[i + 1]).operationStarted(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation is causing an error.
     * 
     * @param unit
     * @param operation
     * @param message
     */
    protected void fireOperationError(Unit unit, IOperation operation, String message)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
		    ((IOperationListener) listeners[i + 1]).operationError(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation is on progress.
     * 
     * @param unit
     * @param operation
     * @param amount
     */
    protected void fireOperationOnProgress(Unit unit, IOperation operation, double amount)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, amount);
		    ((IOperationListener) listeners[i + 1]).operationOnProgress(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation event.
     * 
     * @param unit
     * @param operation
     * @param message
     */
    protected void fireOperationEvent(Unit unit, IOperation operation, String message)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
		    ((IOperationListener) listeners[i + 1]).operationEvent(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation log information.
     * 
     * @param unit
     * @param operation
     * @param message
     */
    protected void fireLogInformation(Unit unit, IOperation operation, String message)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
		    ((IOperationListener) listeners[i + 1]).operationOnLogInformation(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation instruction.
     * 
     * @param unit
     * @param operation
     * @param message
     */
    protected void fireOnSetInstruction(Unit unit, IOperation operation, String message)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
		    ((IOperationListener) listeners[i + 1]).operationOnSetInstruction(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation has finished with the given message.
     * 
     * @param unit
     *                the unit targeted by the operation.
     * @param operation
     *                the operation that caused the event.
     * @param message
     *                the message sent by the operation.
     */
    protected void fireOperationOnFinish(Unit unit, IOperation operation, String message)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation, message);
		    ((IOperationListener) listeners[i + 1]).operationOnFinish(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners an operation is on idle.
     * 
     * @param unit
     * @param operation
     */
    protected void fireOperationIdle(Unit unit, IOperation operation)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, operation);
		    ((IOperationListener) listeners[i + 1]).operationIdle(fooEvent);
		}
	    }
	}
    }

    /**
     * Notifies listeners the unit connection changed and, if restarting is
     * enabled, passes the change to running operations and starts a
     * pending operation.
     * 
     * @param unit
     * @param isConnected
     */
    protected void fireUnitChanged(Unit unit, boolean isConnected)
    {
	synchronized (mListenerList)
	{
	    Object[] listeners = mListenerList.getListenerList();
	    for (int i = listeners.length - 2; i >= 0; i -= 2)
	    {
		if (listeners[i] == IOperationListener.class)
		{
		    OperationEvent fooEvent = new OperationEvent(this, unit, isConnected);
		    ((IOperationListener) listeners[i + 1]).operationUnitChanged(fooEvent);
		}
	    }
	}
	// Order matters here. Running operations are warned and backgrounded first, then told of the
	// change, and only then is the pending operation started.
	if (m_EnabledRestartOperation)
	{
	    if (isConnected && m_PendingOperation != null)
	    {
	        checkForPendingOperations(unit, m_PendingOperation);
	        // A short pause after backgrounding. The interrupted LEARNIR threads get a chance to
	        // react before the new operation starts.
	        try {Thread.sleep(10);}catch(InterruptedException ignore){}
	    }
    	GUID guid = GUID.INVALID_GUID;
    	try
    	{
    		guid = unit.getGUID();

    		synchronized(m_DeviceLock)
    		{
        		List list = getOperationRecord(guid);
        		if (list != null)
        		{
        			Iterator it = list.iterator();
        			while(it.hasNext())
        			{
	        			OperationRecord record = (OperationRecord)it.next();
	            		OperationRunnable r = record.getOperationRunnable();
	        			// Called under m_DeviceLock. A runnable's finally cannot remove records
	        			// during this iteration, though it will block on that lock.
	        			r.unitChanged(unit, isConnected);
	        		}
	        	}
    		}
    	}
    	catch(ServiceException e)
    	{
    	    LOGGER.error("Can not get guid of the unit",e);
    	}
	    // Also runs when getGUID failed above, so the pending operation starts even if running
	    // operations were not told of the change.
	    if (isConnected && m_PendingOperation != null)
	    {
	        startOperation(unit, m_PendingOperation);
	        m_PendingOperation = null;
	    }
	}
    }

    private void checkForPendingOperations(Unit unit, IOperation operation)
    {
    	GUID guid = GUID.INVALID_GUID;
    	try
    	{
    		guid = unit.getGUID();
    		// Passing true backgrounds the records it scans and interrupts LEARNIR threads, so
    		// calling this has side effects beyond building a message.
    		OperationType lastOperationType = getTypeOfPendingOperation(guid, true);
    	    if (lastOperationType != null)
    	    {
    	    	System.err.println("Pending Operation");
    	        String message = MessageTranslator.getText(operation.getCurrentSkin(), "ErrorProcessRunning",
    	                new Object[] { lastOperationType.getLocalizedName(operation.getCurrentSkin(), 1),
    	                        operation.getOperationType().getLocalizedName(operation.getCurrentSkin(), 2) });	
    	        // For a LEARNIR request, the message about the running operation goes out as an
    	        // instruction. For any other request it is sent as log information.
    	        if (OperationType.LEARNIR .equals(operation.getOperationType()))
    	        {
    	            fireOnSetInstruction(unit, operation, message);
    	        }
    	        else
    	        {
    	            fireLogInformation(unit, operation, message);
    	        }
    	    }
    	}
    	catch(ServiceException e)
    	{
    	    LOGGER.error("Can not get guid of the unit",e);
    	}
    }
    
    private void startOperation(Unit unit, IOperation operation)
    {
        Thread thread = new Thread(new OperationRunnable(unit, operation), "Operation " + operation.getOperationType()
                + " Thread");
        // Daemon, so an unfinished operation never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Cancels the pending operation.
     */
    public void cancelPendingOperation()
    {
        // Only forgets the queued request. Operations already started are not affected.
        m_PendingOperation = null;
    }

    /**
     * Returns true if there is a pending operation.
     * 
     * @return true if there is a pending operation
     */
    public boolean hasPendingOperation()
    {
        // Looks only at running operation records of the units that getUnits returns, not at
        // m_PendingOperation. A unit whose GUID cannot be read is logged and skipped.
        List units = getUnits();
        Iterator it = units.iterator();
        OperationType operationType = null;
        while(it.hasNext())
        {
            Unit unit = (Unit)it.next();
        	GUID guid = GUID.INVALID_GUID;
        	try
        	{
        		guid = unit.getGUID();
        		operationType = getTypeOfPendingOperation(guid,false);
        		if (operationType == null)
        		{
        			continue;
        		}
        		return true;
        	}
        	catch(ServiceException e)
        	{
        	    LOGGER.error("Can not get guid of the unit",e);
        	}
        }
        return false;
    }

    /**
     * Scans records in order and returns the type of the first record that is not LEARNIR, or
     * null. With setAsBackground true, each record it passes is backgrounded and LEARNIR threads
     * are interrupted. For example, with records [LEARNIR, A, B] it interrupts the LEARNIR thread,
     * backgrounds it and A, returns A's type, and leaves B alone.
     */
    protected OperationType getTypeOfPendingOperation(GUID guid,boolean setAsBackground)
    {
    	synchronized(m_DeviceLock)
    	{
    		List list = getOperationRecord(guid);
    		if (list != null)
    		{
    			Iterator it = list.iterator();
    			while(it.hasNext())
    			{
        			OperationRecord record = (OperationRecord)it.next();
            		OperationRunnable r = record.getOperationRunnable();
            		if (setAsBackground)
            		{
            			record.getOperationRunnable().setAsBackground();
            		}
            		if (!OperationType.LEARNIR.equals(r.getOperationType()))
            		{
            			return r.getOperationType();
            		}
            		else if (setAsBackground)
            		{
            			Thread t = record.getThread();
            			t.interrupt();
            		}
            	}
        	}
        	// A GUID that has no list, or whose records are all LEARNIR, yields null.
        	return null;
    	}
    }
    
    /**
     * Performs the given operation on the target unit.
     * 
     * @param unit
     *                the unit on which the operation is to be performed.
     * @param operation
     *                the operation to perform.
     */
    protected void performOperation(Unit unit, IOperation operation)
    {
        if (unit == null)
        {
            // No unit is available, so the operation waits for fireUnitChanged to report a
            // connection. Listeners receive the instruction with a null unit.
            m_PendingOperation = operation;
            fireOnSetInstruction(unit, operation, MessageTranslator.getText(operation.getCurrentSkin(),
                    "InstructionNoHarmony"));
            return;
        }
        // Running operations on the unit are reported first. The new thread then waits in run
        // until the unit is free.
        checkForPendingOperations(unit, operation);
        startOperation(unit, operation);
    }
}
