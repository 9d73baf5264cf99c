/*
 * Polls the unit manager once a second on its own thread and tells the listener which units
 * appeared or disappeared, matching units by token. The latest list is held under mLock, which
 * getUnits and isConnected also take, so readers see a complete poll result. terminateThread stops
 * the loop after the current sleep. restart only clears the list and resets the flag, so run must
 * be started again.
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

	private static final Logger LOGGER = Logger.getLogger( DevicesStatusRunnable.class );

	private UnitManager mUnitManager;

	private IOperationListener mOperationListener;

	private volatile boolean mTerminateThread;

	private List mUnits = new ArrayList();

	private Object mLock = new Object();

	public DevicesStatusRunnable( UnitManager unitManager, IOperationListener listener )

	{

		this.mUnitManager = unitManager;

		// The manager is initialised here, before any poll asks it for units.
		this.mUnitManager.initialise();

		this.mOperationListener = listener;

		this.mTerminateThread = false;
	}

	public List getUnits()

	{

		synchronized ( mLock )

		{

			if ( this.mUnits == null )

			{

				this.updateUnitsStatus();

			}

			return this.mUnits;

		}

	}

	public boolean isConnected( Unit unit )

	{

		synchronized ( mLock )

		{

			// Answers from the most recent poll, not from the manager directly.
			for ( int i = 0; i < mUnits.size(); i++ )

			{

				Unit currentUnit = ( Unit )this.mUnits.get( i );

				if ( unit.getToken().equals( currentUnit.getToken() ) )

				{

					return true;

				}

			}

			return false;

		}

	}

	public void run()

	{

		while ( !mTerminateThread )

		{

			try
			{
				synchronized ( mLock )

				{
					this.updateUnitsStatus();
				}
				// Any Throwable, including an interrupt during this sleep, is logged at debug
				// level and polling continues. Only the terminate flag ends the loop.
				Thread.sleep( 1000 );

			}

			catch ( Throwable t )
			{
				LOGGER.debug( "Errors in DevicesStatusRunnable", t );
			}

		}

	}

	private void updateUnitsStatus()
	{

		// Units are compared by token. Each unit in the new list but not the old is reported as
		// connected, and each in the old list but not the new as disconnected, with additions sent
		// before removals. For example, old {A,B} and new {B,C} give add C, then remove A.
		List oldUnits = mUnits;

		mUnits = mUnitManager.getUnits();

		List addUnits = new ArrayList();

		List removedUnits = new ArrayList();

		List currentUnits = new ArrayList();

		for ( Iterator it = mUnits.iterator(); it.hasNext(); )
		{

			Unit unit = ( Unit )it.next();

			boolean currentUnit = isUnitExist( oldUnits, unit );

			if ( currentUnit )
			{

				currentUnits.add( unit );

			}
			else
			{

				addUnits.add( unit );

			}
		}

		for ( Iterator it = oldUnits.iterator(); it.hasNext(); )
		{

			Unit oldUnit = ( Unit )it.next();

			boolean removeUnit = !isUnitExist( mUnits, oldUnit );

			if ( removeUnit )
			{

				removedUnits.add( oldUnit );

			}

		}

		for ( Iterator it = addUnits.iterator(); it.hasNext(); )
		{

			Unit unit = ( Unit )it.next();

			LOGGER.debug( "Unit add " + unit );

			this.mOperationListener.operationUnitChanged( new OperationEvent( this, unit, true ) );

		}

		for ( Iterator it = removedUnits.iterator(); it.hasNext(); )
		{

			Unit unit = ( Unit )it.next();

			LOGGER.debug( "Unit removed " + unit );

			this.mOperationListener.operationUnitChanged( new OperationEvent( this, unit, false ) );

		}

	}

	private boolean isUnitExist( List oldUnits, Unit unit )
	{

		boolean currentUnit = false;

		for ( Iterator oldIt = oldUnits.iterator(); oldIt.hasNext(); )
		{

			Unit oldUnit = ( Unit )oldIt.next();

			if ( oldUnit.getToken().equals( unit.getToken() ) )

			{

				currentUnit = true;

				break;

			}

		}

		return currentUnit;

	}

	public void restart()

	{

		// Emptying the list makes the next poll report every present unit as newly connected.
		this.mUnits.clear();

		this.mTerminateThread = false;

	}

	public void terminateThread()

	{

		this.mTerminateThread = true;

	}

}
