package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.windows.IStandByRequestListener;
import com.garnelix.harmony.common.windows.StandByDetector;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * This class is responsible for all device-related operations, such as LEARN IR
 * or COMMIT. This is done here instead of in the device itself, because
 * [1] if the device is disconnected we need to keep the commands around until
 * we have a connection again;
 * [2] if the UI is lost, we need a listener to still receive a notification when
 * a command finishes.
 * This class therefore keeps records of the running operations and handles notifications
 * even when the source is not available anymore.
 *
 */
public abstract class AbstractOperationManager implements IOperationManager {
	private static final Logger LOGGER = Logger.getLogger(AbstractOperationManager.class);
	
    private EventListenerList mListenerList = new EventListenerList();
    
    // This variable is used to delegate events to the listeners attached to the manager.
    private OperationListenerDelegate mDelegate = new OperationListenerDelegate(this);
    private IStandByRequestListener m_StandByRequestListener = null;
    
    /**
     * There is only one pending operation per manager.
     */
    private IOperation m_PendingOperation = null;
    /**
     * When false, fireUnitChanged only notifies listeners. Pending and running operations are not
     * told of the change.
     */
    private boolean m_EnabledRestartOperation;
    /**
     * Maps a unit key to the list of OperationRecord objects of its running operations. Guarded by
     * m_DeviceLock.
     */
    private Map m_UnitOperationRecordMap = new HashMap();
    /**
     * Maps a unit key to the UnitStatus shared by that unit's operations. Entries are added and
     * removed under this map's monitor, while waiting for the unit uses each UnitStatus monitor.
     */
    private Map m_UnitStatusMap = new HashMap();
    private Object m_DeviceLock = new Object();
    
    /**
     * 
     * @param enabledRestartOperation whether pending and running operations are handled again when a unit changes
     */
    public AbstractOperationManager(boolean enabledRestartOperation) {
		super();
		m_EnabledRestartOperation = enabledRestartOperation;
	}
    
    /**
     * Set a standBy listener
     * @param listener
     */
    public void setStandByListener(IStandByRequestListener listener) {
    	m_StandByRequestListener = listener;
    }
	/**
     * This method is only here so that implementors have access to the listener when creating an operation.
     * @return  The single instance of a delegate that will notify the local listeners.
     */
    protected IOperationListener getOperationListenerDelegate() {
        // This is the listener handed to IOperation.execute, so operation callbacks reach every
        // listener registered here.
        return mDelegate;
    }
    
	/**
	 * Adds the listener specified to handle notifications.
	 * @param listener
	 */
    public void addOperationListener(IOperationListener listener) {
        mListenerList.add(IOperationListener.class, listener);
    }
    
	/**
	 * Removes the listener specified.
	 * @param listener
	 */
    public void removeOperationListener(IOperationListener listener) {
        mListenerList.remove(IOperationListener.class, listener);
    }
    
    private void addOperationRecord(Unit.UnitKey unitKey, OperationRecord operationRecord) {
    	synchronized(m_DeviceLock) {
            List list = (List) m_UnitOperationRecordMap.get(unitKey);
            if (list == null) {
            	list = new ArrayList();
            	m_UnitOperationRecordMap.put(unitKey, list);
            }
            list.add(operationRecord);
    	}
    }
    
    /**
     * An emptied list stays in the map, so later lookups get an empty list rather than null.
     */
    private void removeOperationRecord(Unit.UnitKey unitKey, OperationRecord operationRecord) {
    	synchronized(m_DeviceLock) {
            List list = (List) m_UnitOperationRecordMap.get(unitKey);
            if (list == null) {
            	return;
            }
            list.remove(operationRecord);
    	}
    }
    
    /**
     * Not synchronized itself; every caller holds m_DeviceLock while using the returned list.
     */
    private List getOperationRecord(Unit.UnitKey unitKey) {
    	return (List) m_UnitOperationRecordMap.get(unitKey);
    }
      
    /**
     * Sends an event the registered listeners to indicate that the operation
     * specified has started.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     */
    protected void fireOperationStarted( Unit unit, IOperation operation ) {
        // Holding the list's monitor blocks addOperationListener and removeOperationListener from
        // other threads during dispatch, because EventListenerList synchronizes those on itself; a
        // listener calling them from this same thread re-enters the monitor.
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationStarted(event);
                }
            }
        }
    }
    
    /**
     * Sends an event the registered listeners to indicate that something went wrong
     * in the operation specified.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     * @param message   The text associated with the event.
     */
    protected void fireOperationError( Unit unit, IOperation operation, String message ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, message );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationError(event);
                }
            }
        }
    }
    
    /**
     * Sends an event the registered listeners to indicate that the
     * operation has progressed by the percentage specified.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     * @param progress  The progress percentage  
     */
    protected void fireOperationOnProgress( Unit unit, IOperation operation, double progress ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, progress );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationOnProgress(event);
                }
            }
        }
    }
    
    /**
     * Sends a generic event with a message to the registered listeners
     * for the operation specified.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     * @param message   The text associated with the event.
     */
    protected void fireOperationEvent( Unit unit, IOperation operation, String message ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, message );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationEvent(event);
                }
            }
        }
    }
    
    /**
     * Sends an event to the registered listeners when an unexpected unit disconnect
     * is detected.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     */
    protected void fireOperationOnUnexpectedDisconnect( Unit unit, IOperation operation ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationOnUnexpectedDisconnect(event);
                }
            }
        }
    }
    
    /**
     * Sends an event to the registered listeners when an
     * information is reported by one of the operations.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     * @param message   The text associated with the event.
     */
    protected void fireLogInformation( Unit unit, IOperation operation, String message ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, message );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationOnLogInformation(event);
                }
            }
        }
    }
    
    protected void fireOnSetInstruction(Unit unit, IOperation operation, String message) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, message );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationOnSetInstruction(event);
                }
            }
        }
    }

    /**
     * Sends an event to the registered listeners when the
     * operation specified finishes.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     * @param message   The text associated with the event.
     */
    protected void fireOperationOnFinish( Unit unit, IOperation operation, String message ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation, message );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationOnFinish(event);
                }
            }
        }
    }
    
    /**
     * Sends an event to the registered listeners to indicate that the
     * operation specified has become idle.
     * @param unit      The related device.
     * @param operation The operation to which the notification is related.
     */
    protected void fireOperationIdle( Unit unit, IOperation operation ) {
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent( this, unit, operation );
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationIdle(event);
                }
            }
        }
    }
    
    /**
     * Sends an event to the registered listeners indicating that a unit has
     * been either attached or detached, and has the unit as a data member.
     * @param unit         The device that has been attached or detached
     * @param isConnected Whether it's been attached.
     */
    protected void fireUnitChanged( Unit unit, boolean isConnected ) {
    	// A GUID failure is only logged, and notification goes on.
    	GUID guid = GUID.INVALID_GUID;
    	try {
			guid = unit.getGUID();
		} catch (ServiceException e) {
			LOGGER.error("Can not get guid of the unit", e);
		}
		
        synchronized( mListenerList ) {
            // Guaranteed to return a non-null array
            Object[] listeners = mListenerList.getListenerList();
            // Notify the listeners in reverse order
            for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
                // If the current object in the registry is an operation listener...
                if ( listeners[i] == IOperationListener.class ) {
                    OperationEvent event = new OperationEvent(this, unit, isConnected);
                    // Let the listener know that the event happened.
                    ((IOperationListener)listeners[i+1]).operationUnitChanged(event);
                }
            }
        }
        
        if(m_EnabledRestartOperation) {
            if(isConnected) {
            	// The new unit is checked first, so running records are backgrounded and LEARNIR
            	// threads interrupted before they are told of the reconnect. The pending operation
            	// is started only after that.
            	if(m_PendingOperation != null) {
	            	// Check for pending operation
	            	checkForPendingOperations(unit, m_PendingOperation);
	            	// leave the thread a bit to notify the message for user
	            	try {
						// Interruption of this short pause is ignored, and the reconnect handling
						// goes on.
						Thread.sleep(10);
					} catch (InterruptedException e) { }
            	}
            }
	        
	        synchronized (m_DeviceLock) {
	        	// Notify to all operation records when the unit is changed
	        	List list = getOperationRecord(unit.getUnitKey());
	            if (list != null) {
	                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
	                    OperationRecord operationRecord = (OperationRecord) iterator.next();
	                    OperationRunnable operationRunnable = operationRecord.getOperationRunnable();
	                    // Notify to operation if unit is disconnected or connected
	                    operationRunnable.unitChanged(unit, isConnected);
					}
	            }
			}
	        
	        if(isConnected) {
	        	// The pending operation is started and cleared only on connect. With restart
	        	// disabled it is kept until a later connect with restart enabled, or until it is
	        	// cancelled.
	        	if(m_PendingOperation != null) {
		        	// Start pending operation
		        	startOperation(unit, m_PendingOperation);
		        	m_PendingOperation = null;
	        	}
	        }
        }
    }
    
    /**
     * Check for pending operation
     * @param unit
     * @param operation
     */
	private void checkForPendingOperations( Unit unit, IOperation operation ) {
    	// If getGUID throws, the check is skipped entirely, so nothing is backgrounded or
    	// interrupted.
    	GUID guid = GUID.INVALID_GUID;
    	try {
			guid = unit.getGUID();
		
	        OperationType operationType = getTypeOfPendingOperation(unit.getUnitKey(), true);
	        if (operationType != null) {
	        	LOGGER.info("Pending Operation");
				String text = MessageTranslator.getText(operation.getCurrentSkin(), "ErrorProcessRunning");
				// The running-process message goes out as an instruction for a new LEARNIR
				// operation and as log information for any other type.
				if (OperationType.LEARNIR.equals(operation.getOperationType())) {
					// Fire on set instruction
					fireOnSetInstruction( unit, operation, text);
				}
				else {
					// Fire log information
					fireLogInformation( unit, operation, text );
				}
			}
		} catch (ServiceException e) {
			LOGGER.error("Can not get guid of the unit", e);
		}
    }

	/**
	 * Start the operation
	 * @param unit
	 * @param operation
	 */
	private void startOperation( Unit unit, IOperation operation ) {
        // Daemon threads do not keep the JVM alive, so an operation still running or waiting for a
        // reconnect ends with the application.
        Thread thread = new Thread( new OperationRunnable( unit, operation ),
                            "Operation " + operation.getOperationType() + " Thread" );
        thread.setDaemon( true );
        thread.start();
	}
	
	/**
	 * Cancel a pending operation
	 */
	public void cancelPendingOperation() {
		m_PendingOperation = null;
	}
	
    /**
     * Cancel the pending operation and all running operations of the unit
     */
	public void cancelOperation(Unit unit) {
		// Cancel the pending operation
		cancelPendingOperation();
		// If this unit is NULL, We do not need to cancel anymore
		if(unit != null) {
           	// Iterating under m_DeviceLock also holds back removeOperationRecord in the finishing
           	// threads, so the list cannot change during the loop. Records remain until each
           	// interrupted run reaches its finally block.
           	synchronized (m_DeviceLock) {
        		// Cancel all operation records of the unit
           		List list = getOperationRecord(unit.getUnitKey());
        		if (list != null) {
        			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        				OperationRecord operationRecord = (OperationRecord) iterator.next();
        				OperationRunnable operationRunnable = operationRecord.getOperationRunnable();
        				IOperation currentOperation = operationRunnable.getOperation();
        				// Whether the operation stops depends on it responding to the interrupt. A
        				// thread blocked in wait() leaves it at once with InterruptedException.
        				operationRecord.getThread().interrupt();
        				// Fire on set instruction
        				String errorMsg = new StringBuffer().append(currentOperation.getOperationType().getName()).append(" operation is cancelled").toString();
        				fireOnSetInstruction(unit, currentOperation, errorMsg);
					}
        		}
			}
		}
	}
	
	/**
	 * Check for pending operation
	 * @return true if there is pending operation
	 */
	public boolean hasPendingOperation() {
		// Passing false only queries; no record is backgrounded or interrupted. Units whose GUID
		// cannot be read are skipped.
		List units = getUnits();
		for (Iterator iterator = units.iterator(); iterator.hasNext();) {
			Unit unit = (Unit) iterator.next();
            GUID guid = GUID.INVALID_GUID;
            try {
				guid = unit.getGUID();
	            if (getTypeOfPendingOperation(unit.getUnitKey(), false) != null) {
	            	return true;
	            }
			} catch (ServiceException e) {
				LOGGER.error("Can not get guid of the unit", e);
			}
		}
		return false;
	}
	
	/**
	 * Walks the unit's records in list order and returns the type of the first one that is not
	 * LEARNIR, or null if there is none. With isSetBackground, each visited record is set to
	 * background and each visited LEARNIR thread is interrupted. Example: for the records LEARNIR,
	 * then another type, then a third, the first is backgrounded and interrupted, the second is
	 * backgrounded and its type returned, and the third is not visited.
	 */
	protected OperationType getTypeOfPendingOperation(Unit.UnitKey unitKey, boolean isSetBackground) {
    	synchronized (m_DeviceLock) {
    		// Look for a running operation other than LEARNIR; LEARNIR operations are interrupted
        	List list = getOperationRecord(unitKey);
    		if (list != null) {
    			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
    				OperationRecord operationRecord = (OperationRecord) iterator.next();
    				OperationRunnable operationRunnable = operationRecord.getOperationRunnable();
    				// If the caller set this flag
    				if(isSetBackground) {
    					// Set as background
    					operationRecord.getOperationRunnable().setAsBackground();
    				}    				
    				if (!OperationType.LEARNIR.equals(operationRunnable.getOperationType())) {
						return operationRunnable.getOperationType();
    				}
    				else if (isSetBackground) {
        				operationRecord.getThread().interrupt();
    				}
				}
    		}
    	}
    	return null;
	}
    
    /**
     * Performs the operation specified on the device specified.
     * @param unit      The device on which to perform the operation.
     * @param operation The operation to be performed.
     */
    protected void performOperation(Unit unit, IOperation operation) {
    	// If unit is NULL, we set this operation as PendingOperation
    	if(unit == null) {
    		// Only one operation can wait for a unit. A second call with a null unit replaces the
    		// first, and its instruction is fired with a null unit.
    		m_PendingOperation = operation;
			String text = MessageTranslator.getText(operation.getCurrentSkin(), "InstructionNoHarmony");
    		fireOnSetInstruction(unit, operation, text);
    	}
    	else {
    		// Check for pending operation
    		checkForPendingOperations(unit, operation);
    		// Start the operation
    		startOperation(unit, operation);
    	}
    }
    
	protected class OperationRunnable implements Runnable {
        private Unit mUnit;
        private GUID m_GUID;
        private IOperation mOperation;
        private boolean m_Working;
        
        public OperationRunnable(Unit unit, IOperation operation) {
            mUnit = unit;
            mOperation = operation;
        }
        
        public OperationType getOperationType() {
            return mOperation.getOperationType();
        }       
        
        public IOperation getOperation() {
        	return mOperation;
        }
        
        public void setAsBackground() {
        	mOperation.setAsBackground();
        }
        
        /**
         * The local unit is the one captured on entry. On disconnect, unitChanged clears that
         * unit's busy flag before notifying, which is what lets this loop end even though the
         * status then holds no unit.
         */
        private void waitForUnitFree(UnitStatus unitStatus) throws InterruptedException {
			Unit unit = unitStatus.getUnit();
			// Is unit NULL?
        	if(unit != null) {
        		synchronized (unitStatus) {
	        		while(unit != null && unit.isBusy()) {
	        			LOGGER.info("Waiting for unit be not busy");
	    				unitStatus.wait();
	        		}
	        		LOGGER.info(new StringBuffer().append("Unit is not busy : ").append((unit != null && unit.isBusy())).toString());
        		}
			}
        }
        
        /**
         * After every reconnect the method recurses to wait for the unit to become free again,
         * because another operation may have taken the new unit first. It returns only when the
         * unit is connected and not busy.
         */
        private void waitForUnitReconnect(UnitStatus unitStatus) throws InterruptedException {
        	waitForUnitFree(unitStatus);
        	while(unitStatus.isDisconnected()) {
    			LOGGER.info("Waiting for unit is reconnected");
				unitStatus.wait();
				// Once reconnected, wait again until the unit is free
				if(!unitStatus.isDisconnected()) {
					waitForUnitReconnect(unitStatus);
				}
			}
        	LOGGER.info(new StringBuffer().append("Unit is reconnected : ").append((!unitStatus.isDisconnected())).toString());
        }

		/**
		 * Each run registers a record for its unit key, takes a reference on the shared
		 * UnitStatus, then blocks until the unit is connected and not busy before marking it busy.
		 * The finally block undoes these steps in reverse, whether execute succeeded, threw or was
		 * interrupted.
		 */
		public void run() {
			LOGGER.info("State: Pending Operation");
			OperationRecord operationRecord = null;
			Unit.UnitKey unitKey = null;
			m_GUID = GUID.INVALID_GUID;
        	// Standby is blocked only while execute runs, and is allowed again and the detector
        	// destroyed in finally, including on failure.
        	StandByDetector standByDetector = null;
        	// If there is a listener for standby state
			if(m_StandByRequestListener != null) {
				// Create a standby detector
				standByDetector = new StandByDetector(m_StandByRequestListener);
			}
			
			try {
				m_GUID = mUnit.getGUID();
				unitKey = mUnit.getUnitKey();
				operationRecord = new OperationRecord(this);
				addOperationRecord(unitKey, operationRecord);
				UnitStatus unitStatus = null;
				synchronized (m_UnitStatusMap) {
					unitStatus = (UnitStatus)m_UnitStatusMap.get(unitKey);
					if(unitStatus == null) {
						unitStatus = new UnitStatus(mUnit, true);
						m_UnitStatusMap.put(unitKey, unitStatus);
					}
					unitStatus.addRefCount();
				}

				unitStatus = (UnitStatus)m_UnitStatusMap.get(unitKey);
				// waitForUnitReconnect calls wait() on unitStatus directly, so it must run while
				// this monitor is held; otherwise wait() throws IllegalMonitorStateException.
				synchronized (unitStatus) {
					waitForUnitReconnect(unitStatus);
					
					LOGGER.info("State: Start Operation");
					m_Working = true;
					unitStatus.getUnit().setBusy(true);
					// Wakes other operations waiting on this unit so they re-check; they find the
					// unit busy and wait again.
					unitStatus.notifyAll();
				}
			
				// When we need to execute operation, we need to set allow standby false
				if(standByDetector != null) {
					standByDetector.allowStandBy(false);
				}
			
	            mOperation.execute(mUnit, getOperationListenerDelegate());
			} catch (InterruptedException e) {
				LOGGER.error("OperationRunnable InterruptedException", e);
			} catch(Exception e) {
				LOGGER.error("OperationRunnable run", e);
				// Fire an operation error event
	            fireOperationError( mUnit, mOperation, e.getMessage() );
			} finally {
				LOGGER.info("State: End Operation");
				// When we need to execute operation, we need to set allow standby true
				if(standByDetector != null) {
					standByDetector.allowStandBy(true);
					standByDetector.destroy();
				}
				// Busy is cleared only if this runnable set it. A run that failed or was
				// interrupted while waiting must not clear a busy flag set by another operation on
				// the same unit.
				boolean wasWorking = m_Working;
				m_Working = false;
				// List.remove compares with equals, so a new record wrapping this runnable must
				// compare equal to the one added in the try block for the entry to be removed. If
				// getUnitKey was never reached, unitKey is null, no list exists for it and the
				// call does nothing.
				removeOperationRecord(unitKey, new OperationRecord(this));
				// notify all thread to continue
				UnitStatus unitStatus = (UnitStatus)m_UnitStatusMap.get(unitKey);
				// No status was registered if the operation failed before it got the unit key
				if(unitStatus != null) {
					synchronized (unitStatus) {
						// If unit is exist? we need to set this flag false. if not exist we do not need to as this - because unit object is changed or removed when a unit is disconnected
						if(wasWorking && unitStatus.getUnit() != null) {
							unitStatus.getUnit().setBusy(false);
						}
						unitStatus.notifyAll();
					}
					// The UnitStatus is shared by all runnables of the same unit key. It is
					// dropped from the map only when the last of them finishes. For example, two
					// queued operations give a count of 2, and the entry survives until the second
					// one ends.
					synchronized (m_UnitStatusMap) {
						unitStatus.removeRefCount();
						if(unitStatus.getRefCount() <= 0) {
							m_UnitStatusMap.remove(unitKey);
						}
					}
				}
			}
        }
        
        /**
		 * Called when the disconnection occurs, in order to prevent this
		 * command from retaining a reference to the device, and also to properly
		 * set the status if there is no reconnection.
		 * We do it based on the key, not on an instance, because a given command
		 * isn't particularly tied to a given device instance, only to its GUID.
		 */
        public void unitChanged(Unit unit, boolean isConnected) {
        	// On disconnect the shared status drops its unit and mUnit becomes null. On reconnect
        	// the new unit is stored and, if this runnable is executing, marked busy again so
        	// waiting operations keep waiting. Both branches wake the waiters in waitForUnitFree
        	// and waitForUnitReconnect.
        	LOGGER.info(new StringBuffer().append("isConnected? ").append(isConnected).toString());
        	// If this is not the case of reconnection
        	if(!isConnected) {
				UnitStatus unitStatus = (UnitStatus)m_UnitStatusMap.get(unit.getUnitKey());
				if(unitStatus != null) {
					synchronized (unitStatus) {
						unitStatus.setDisconnected(true);
						// Set busy false, because this unit is disconnected, so we do not care about a record thread
						Unit u = unitStatus.getUnit();
						if(u != null) {
							u.setBusy(false);
						}
						unitStatus.setUnit(null);
						unitStatus.notifyAll();
						// Update the device if it's released
						mUnit = unitStatus.getUnit();
					}
				}
        	}
        	else {
				UnitStatus unitStatus = (UnitStatus)m_UnitStatusMap.get(unit.getUnitKey());
				if(unitStatus != null) {
					synchronized (unitStatus) {
						// Update unit
						unitStatus.setUnit(unit);
						// Check if operation is working
						if(m_Working) {
							// Set unit busy
							unit.setBusy(true);
						}
						unitStatus.setDisconnected(false);
						unitStatus.notifyAll();
						// Update the device if it's the same unit
						mUnit = unitStatus.getUnit();
					}
				}
			}
    		// The operation is told of every change, even when no UnitStatus exists for the key.
    		mOperation.unitChanged(unit, isConnected);

        }
	}
	
}
