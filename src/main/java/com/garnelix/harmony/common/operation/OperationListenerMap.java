/*
 * Forwards every IOperationListener callback to one replaceable wrapped listener on the Swing
 * event dispatch thread. Each callback method takes this object's lock, wraps the matching call on
 * the wrapped listener in a Runnable, and hands it to the private invokeLater helper, which either
 * runs it at once or queues it. The wrapped listener is the only shared state, guarded by the lock
 * that the setter also takes.
 */
package com.garnelix.harmony.common.operation;

import javax.swing.SwingUtilities;

/**
 * This listener decouples the listeners of an operation from the thread on
 * which the operation is performed.
 * 
 * <p>
 * This class just calls the methods of its embedded listener surrounded by
 * <i>invokeLater()</i>. Therefore, all the methods will be called asynchronously
 * on the event dispatch thread, unless they are already invoked from it, in
 * which case they run immediately.
 * </p>
 */
public class OperationListenerMap implements IOperationListener {
	/**
	 * Queued Runnables read this field when they run, not when they are created, so a listener set
	 * in between receives events that were already queued.
	 */
	private IOperationListener m_OperationListener;

	/**
	 * Constructor with embedded listener
	 * 
	 * @param l
	 *            the embedded listener
	 */
	public OperationListenerMap(IOperationListener l) {
		setOperationListener(l);
	}

	/**
	 * no embedded listener
	 */
	public OperationListenerMap() {
		// Every method of this anonymous listener is empty, so callbacks have a target from
		// construction on and their events are simply dropped.
		this(new IOperationListener() {

			@Override
			public void operationStarted(OperationEvent event) {

			}

			@Override
			public void operationError(OperationEvent event) {

			}

			@Override
			public void operationOnProgress(OperationEvent event) {

			}

			@Override
			public void operationEvent(OperationEvent event) {

			}

			@Override
			public void operationIdle(OperationEvent event) {

			}

			@Override
			public void operationUnitChanged(OperationEvent event) {

			}

			@Override
			public void operationOnLogInformation(OperationEvent event) {

			}

			@Override
			public void operationOnSetInstruction(OperationEvent event) {

			}

			@Override
			public void operationOnFinish(OperationEvent event) {

			}

			@Override
			public void operationOnUnexpectedDisconnect(OperationEvent event) {

			}
		});
	}

	/**
	 * set the embedded listener from the method
	 * 
	 * @param l
	 *            the embedded listener
	 */
	public void setOperationListener(IOperationListener l) {
		// The callbacks take the same lock, so a swap cannot happen while a callback is building
		// and dispatching its Runnable.
		synchronized (this) {
			m_OperationListener = l;
		}
	}

	@Override
	public void operationStarted(final OperationEvent event) {
		synchronized (this) {
			// Only checked when assertions are enabled; with them off, a null passed to the setter
			// surfaces as a NullPointerException inside run().
			assert m_OperationListener != null;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationStarted(event);
				}
			};
			// On the event dispatch thread the wrapped listener runs right here, while this lock
			// is still held; from any other thread this call only queues the Runnable and returns.
			invokeLater(r);
		}
	}

	@Override
	public void operationError(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationError(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationOnProgress(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationOnProgress(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationEvent(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationEvent(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationOnLogInformation(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationOnLogInformation(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationOnSetInstruction(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationOnSetInstruction(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationOnFinish(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationOnFinish(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationIdle(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationIdle(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
	public void operationUnitChanged(final OperationEvent event) {
		synchronized (this) {
			assert m_OperationListener != null;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					m_OperationListener.operationUnitChanged(event);
				}
			};
			invokeLater(r);
		}
	}

	@Override
    public void operationOnUnexpectedDisconnect(final OperationEvent event)
    {
		synchronized (this) {
			assert m_OperationListener != null;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// As with the other callbacks, a disconnect reported from a worker thread
					// reaches the wrapped listener only after the events queued before it.
					m_OperationListener.operationOnUnexpectedDisconnect(event);
				}
			};
			invokeLater(r);
		}
    }
	
	/**
	 * Unlike SwingUtilities.invokeLater, this runs the Runnable synchronously on the dispatch
	 * thread. Off that thread events are queued in order, so operationStarted then
	 * operationOnFinish sent from a worker arrive in that order.
	 */
	private void invokeLater(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			// we are on the GUI thread already, run immediately
			r.run();
		} else
			SwingUtilities.invokeLater(r);
	}
}
