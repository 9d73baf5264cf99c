package com.garnelix.harmony.common.device.protocol.tcp;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronized FIFO of objects - with optional synchronized waiting for new
 * objects.
 */

public class ObjectFifo {
	/**
	 * Raw list with the oldest object at index 0; every removal takes from the front.
	 */
	private final List m_objects = new ArrayList();

	/**
	 * Adds a object to the fifo.
	 */
	public synchronized void pushObject(final Object i_object) {
		this.m_objects.add(i_object);
	}

	/**
	 * Returns first object from the fifo or null if there is no further
	 * object...optional! Does not wait!
	 */
	public synchronized Object popOptionalObject() {
		if (!this.m_objects.isEmpty()) {
			return this.m_objects.remove(0);
		}
		return null;
	}

	/**
	 * Returns if the fifo is empty or not. Clients of this method have to take
	 * care of synchronisation! E.g. using the wait/notify methods.
	 */
	public boolean isEmpty() {
		return this.m_objects.isEmpty();
	}

	/**
	 * Returns first object in fifo without removing it from the fifo - returns
	 * null if none is available. ( Note: This is only useful if there is
	 * exclusive access to the push and pop functions)
	 */
	public synchronized Object peekFirstObject() {
		if (!this.m_objects.isEmpty()) {
			return this.m_objects.get(0);
		}
		return null;
	}

	/**
	 * Removes the first object in the fifo ( Note: This is only useful if there
	 * is exclusive access to the push and pop functions)
	 */
	public synchronized void removeFirstObject() {
		assert !this.m_objects.isEmpty();
		this.m_objects.remove(0);
	}

	/**
	 * Returns the number of objects in the fifo.
	 */
	public int getSize() {
		return this.m_objects.size();
	}

	/**
	 * Waits until fifo is non-empty or is notified and returns first object
	 * from fifo or null if there is no object...optional!
	 */
	public synchronized Object waitAndPopOptionalObject() {
		// Waits only once, so waking with the fifo still empty, e.g. after
		// notifyDueToExternalEvent, makes this return null.
		if (this.m_objects.isEmpty()) {
			try {
				wait();
			} catch (final InterruptedException e) {
				// With assertions disabled an interrupt falls through to the pop below, which may
				// also return null.
				assert false;
			}
		}
		// The monitor is already held here, and Java monitors are reentrant, so the synchronized
		// pop does not block.
		return popOptionalObject();
	}

	/**
	 * Adds a object to the fifo and signals a notify() to waiting threads.
	 */
	public synchronized void pushObjectAndNotify(final Object i_object) {
		this.m_objects.add(i_object);
		// notify wakes at most one waiting thread per pushed object.
		notify();
	}

	/**
	 * Tells waiting threads (and those waiting from timeout) without pushing
	 * something.
	 */
	public synchronized void notifyDueToExternalEvent() {
		notify();
	}

	/**
	 * Query the objects stored in the fifo. Uses the equals method! Not
	 * synchronized.
	 * 
	 * @param i_object
	 *            The reference object with which to compare.
	 */
	public boolean containsObject(final Object i_object) {
		// Matches by equals, so for nodes an equal class and ID count as contained.
		return this.m_objects.contains(i_object);
	}

	/**
	 * Inserts an object at the front of the fifo and signals a notify() to
	 * waiting threads.
	 */
	public synchronized void insertObjectAtFrontAndNotify(final Object i_object) {
		// insertObjectAtFront depends on this method holding the monitor.
		insertObjectAtFront(i_object);
		notify();
	}

	/**
	 * Waits up to i_millis (0 waits without limit) or until fifo is non-empty
	 * or is notified and returns first object from fifo or null if there is no
	 * object...optional!
	 */
	public synchronized Object waitAndPopOptionalObject(long i_millis) {
		if (this.m_objects.isEmpty()) {
			try {
				// As with Object.wait, 0 waits without limit; the single wait can return null on
				// an empty fifo.
				wait(i_millis);
			} catch (final InterruptedException e) {
				assert false;
			}
		}
		return popOptionalObject();
	}

	/**
	 * Inserts an object at the front of the fifo. Note: This method must not be
	 * called without external synchronisation (e.g. with a lock or by a
	 * synchronized method enclosing it)
	 */
	public void insertObjectAtFront(Object i_object) {
		this.m_objects.add(0, i_object);
	}
}
