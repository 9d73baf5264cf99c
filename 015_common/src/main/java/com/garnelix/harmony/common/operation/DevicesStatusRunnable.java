/*
 * Polls a UnitManager about once a second on its own thread, keeps the latest unit list, and
 * reports units that appear or disappear to one IOperationListener. Each poll swaps in the
 * manager's list, compares it with the previous one by token, and hands the added and removed
 * units to a fresh notifier thread, so listener callbacks do not run while mLock is held. getUnits
 * and isConnected read, under mLock, the same list the polling loop writes. terminateThread ends
 * the loop, after which run stops every unit's channels and then the unit manager.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.UnitManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DevicesStatusRunnable implements Runnable
{
    /**
     * Unit Manager to use when checking and getting current units.
     */
    private UnitManager mUnitManager;
    /**
     * Volatile so that a terminateThread or restart call made on another thread is seen by the
     * loop in run.
     */
    private volatile boolean mTerminateThread;
    /**
     * Internal unit list for the thread to check if there is a change
     */
    private List mUnits = new ArrayList();
    
    private IOperationListener mOperationListener;  
    /**
     * Constructor; initialises the unit manager.
     * @param unitManager
     * @param l
     */
    public DevicesStatusRunnable(UnitManager unitManager, IOperationListener l)
    {
        mUnitManager = unitManager;
        // The manager is initialised here, before run can start polling it.
        mUnitManager.initialise();
        mOperationListener = l;
        mTerminateThread = false;
    }
    
    private Object mLock = new Object();
    
    /**
     * Returns the stored list itself, not a copy; the null check triggers one poll on demand when
     * no list is held.
     */
    public List getUnits()
    {       
        synchronized(mLock)
        {
            if (mUnits == null)
            {
                updateUnitsStatus();
            }
            return mUnits;
        }
    }   
    
    public boolean isConnected(Unit unit)
    {
        synchronized(mLock)
        {
            // Units match by token rather than by object identity, so a different Unit object with
            // the same token still counts as connected.
            for(int i = 0; i < mUnits.size(); i++)
            {
                Unit currentUnit = (Unit)mUnits.get(i);
                if (unit.getToken().equals(currentUnit.getToken()))
                {
                    return true;
                }   
            }
            return false;
        }
    }
    public void run()
    {       
        // Catching Throwable keeps the loop alive through any poll error or an interrupted sleep,
        // so only the flag ends it, and shutdown can lag by up to the one-second sleep.
        while(!mTerminateThread)
        {
            try
            {
                synchronized(mLock)
                {
                    updateUnitsStatus();
                }
                Thread.sleep(1000);
            }
            catch (Throwable t)
            {
                LOGGER.debug("Errors in DevicesStatusRunnable", t);
            }
        }
        
        // Cleanup runs once the flag has ended the loop, and it runs outside mLock.
        if(mTerminateThread) 
        { // stop the unit channels and the unit manager
            Iterator iter = mUnits.iterator();
            while(iter.hasNext())
            {
                Unit unit = (Unit)iter.next();
                unit.stopChannels();
            }
            
            mUnits.clear();
            mUnitManager.stopUnitManager();
        }
    }
    
    /**
     * Callers must hold mLock. Example: previous tokens {A, B} and manager tokens {B, C} give C as
     * added and A as removed, while B is neither.
     */
    private void updateUnitsStatus()
    {
        {           
            List oldUnits = mUnits; 
            
            mUnits = mUnitManager.getUnits();
            final List addUnits = new ArrayList();
            final List removedUnits = new ArrayList();
            
            List currentUnits = new ArrayList();

            for (Iterator it = mUnits.iterator(); it.hasNext(); )
            {
                Unit unit = (Unit)it.next();
                
                boolean currentUnit = isUnitExist(oldUnits, unit);
                if (currentUnit)
                {
                    currentUnits.add(unit);
                }
                else
                {
                    addUnits.add(unit); 
                }
                
            }
            
            for (Iterator it = oldUnits.iterator(); it.hasNext(); )
            {
                Unit oldUnit = (Unit)it.next();
                boolean removeUnit = !isUnitExist(mUnits, oldUnit);
                if (removeUnit)
                {
                    removedUnits.add(oldUnit);
                }
            }
            
            // notify the listener of the added and removed units on a separate thread
            Thread thread = new Thread(
                    new Runnable()
                    {
                        // Added units are reported before removed ones, and the event source is
                        // this notifier Runnable rather than the poller.
                        public void run()
                        {
                            for(Iterator it = addUnits.iterator(); it.hasNext(); )
                            {
                                Unit unit = (Unit)it.next();
                                LOGGER.debug("Unit add "+ unit);
                                mOperationListener.operationUnitChanged(new OperationEvent(this, unit, true));
                            }
                            
                            for(Iterator it = removedUnits.iterator(); it.hasNext(); )
                            {
                                Unit unit = (Unit)it.next();
                                LOGGER.debug("Unit removed "+ unit);
                                mOperationListener.operationUnitChanged(new OperationEvent(this, unit, false));
                            }
                        }
                        
                    }, 
                    "Unit Change Thread");
            // A new thread starts on every poll, even when both lists are empty.
            thread.start();
        }
    }

    /**
     * Linear scan comparing tokens; an empty list gives false.
     */
    private boolean isUnitExist(List oldUnits, Unit unit)
    {
        boolean currentUnit = false;
        for (Iterator oldIt = oldUnits.iterator(); oldIt.hasNext(); )
        {
            Unit oldUnit = (Unit)oldIt.next();
            if (oldUnit.getToken().equals(unit.getToken()))
            {
                currentUnit = true;
                break;
            }
        }
        return currentUnit;
    }

    
    /**
     * Not synchronized, and does not start polling; after the clear, the next poll reports every
     * unit the manager lists as added.
     */
    public void restart()
    {       
        mUnits.clear();
        mTerminateThread = false;               
    }
    
    public void terminateThread()
    {
        // Only requests the stop; run checks the flag at the top of its next loop pass.
        mTerminateThread = true;        
    }
    
    private static final Logger LOGGER = Logger.getLogger(DevicesStatusRunnable.class);
}
