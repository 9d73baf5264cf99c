/*
 * Queues browser UI events from any thread and hands them one at a time from a daemon dispatcher
 * thread to the JavaFX application thread, where each becomes a call into the page's JavaScript
 * window. The queue and all flags are coordinated through m_Lock. enqueue, clearQueue and the
 * dispatcher each take the queue through the m_accessingQueue handshake. pauseDispatching holds
 * the loop until resumeDispatching or stop is called.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public class EventDispatcher implements IEventDispatcher {
	private static final Logger LOGGER = Logger
			.getLogger(EventDispatcher.class);

	/**
	 * enqueue adds only while the size is at most 200, so the queue can hold up to 201 events; any
	 * event after that is logged and dropped.
	 */
	private static final int MAXIMUM_ACTIONS = 200;

	private List m_actionQueue = new LinkedList();

	private Object m_Lock = new Object();

	private Thread m_thread;

	private boolean m_dispatching = false;

	/**
	 * Set while one caller holds the queue, acting as a mutex around m_actionQueue:
	 * waitForAccessingQueue acquires it and notifyAccessingQueue releases it.
	 */
	private boolean m_accessingQueue = false;

	private final BrowserPanel m_Panel;

	/**
	 * This pauses the dispatching of events until the system is ready.
	 */
	private boolean m_pauseDispatch = false;

	private IHtmlUiButtonListener m_buttonListener = null;

	public EventDispatcher(final BrowserPanel i_Panel,
			final IHtmlUiButtonListener i_buttonListener) {
		m_Panel = i_Panel;
		m_buttonListener = i_buttonListener;
		start();
	}

	public void start() {
		if (!m_dispatching) {
			m_thread = new Thread("Dispatcher") {
				@Override
				public void run() {
					dispatch();
				}
			};
			// Daemon, so a running dispatcher does not keep the JVM alive.
			m_thread.setDaemon(true);
			run(m_thread);
		}
	}

	private void run(Thread i_thread) {
		i_thread.start();
	}

	@Override
	public void stop() {
		synchronized (m_Lock) {
			// Clearing both flags and notifying lets the loop leave its wait and exit; join then
			// waits at most one second for the thread to end.
			m_dispatching = false;
			m_pauseDispatch = false;
			m_Lock.notifyAll();
		}
		try {
			m_thread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void waitForAccessingQueue() {
		synchronized (m_Lock) {
			while (m_accessingQueue) {
				try {
					m_Lock.wait();
				} catch (InterruptedException e) {
				}
			}
			m_accessingQueue = true;
		}
	}

	private void notifyAccessingQueue() {
		synchronized (m_Lock) {
			m_accessingQueue = false;
			// notifyAll on this same lock also wakes the dispatch loop, which waits on m_Lock for
			// the queue to receive an event.
			m_Lock.notifyAll();
		}
	}

	/**
	 * Returns instantly, but pauses execution of events.
	 */
	@Override
	public void pauseDispatching() {
		LOGGER.debug("EventDispatch state: Paused");
		synchronized (m_Lock) {
			m_pauseDispatch = true;
			m_Lock.notifyAll();
		}
	}

	@Override
	public void resumeDispatching() {
		LOGGER.debug("EventDispatch state: Resumed");
		synchronized (m_Lock) {
			m_pauseDispatch = false;
			m_Lock.notifyAll();
		}
	}

	/**
	 * Clears any events that are waiting to be executed.
	 */
	@Override
	public void clearQueue() {
		waitForAccessingQueue();
		m_actionQueue.clear();
		notifyAccessingQueue();
	}

	/**
	 * Enqueues events for execution ASAP.
	 */
	@Override
	public void enqueue(BrowserUIEvent event) {
		waitForAccessingQueue();
		if (m_actionQueue.size() <= MAXIMUM_ACTIONS) {
			m_actionQueue.add(event);
		} else {
			LOGGER.error("Action Dropped");
		}

		notifyAccessingQueue();
	}

	private BrowserUIEvent getTopmostAction() {
		waitForAccessingQueue();
		BrowserUIEvent value = null;
		if (m_actionQueue.size() > 0) {
			value = (BrowserUIEvent) m_actionQueue.remove(0);
		} else {
			value = null;
		}
		notifyAccessingQueue();

		return value;
	}

	private void dispatch() {
		if (!m_dispatching) {
			LOGGER.debug("Start Dispatch loop");
			m_dispatching = true;

			while (m_dispatching) {
				try {

					LOGGER.debug("Events in the queue: "
							+ m_actionQueue.size());
					final BrowserUIEvent entry = getTopmostAction();

					if (entry != null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Start processing event: "
									+ entry.toString());
						}

						// Schedule the execution
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								dispatchSingleEvent(entry);
							}
						});

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Finish processing event: "
									+ entry.toString());
						}
					}

					synchronized (m_Lock) {
						// Sleeps while running with an empty queue, or at any time while paused;
						// stop clears the pause flag so the loop can exit.
						while ((m_dispatching && m_actionQueue.isEmpty())
								|| m_pauseDispatch) {
							try {
								m_Lock.wait();
							} catch (InterruptedException e) {
								// ignore
							}
						}
					}
				} catch (Throwable e) {
					// Catching Throwable keeps the loop alive after any iteration that fails.
					LOGGER.error("Action Error ", e);
				}
			}

			LOGGER.debug("End Dispatch loop");
			m_dispatching = false;
		}
	}

	private void dispatchSingleEvent(BrowserUIEvent event) {

		// Without live connect, the event has already been removed from the queue and nothing is
		// done with it.
		if (m_Panel.isUseLiveConnect()) {
			LOGGER.debug("Flushing Browser Ui Event Queue");

			try {
				JSObject jsWindow = (JSObject) m_Panel.getJSWindow()
						.executeScript("window");

				LOGGER.debug("Dispatching Browser Ui Event: "
						+ event.getFunctionName());

				if (!event.isJavaCallBack()) {
					String functionName = event.getFunctionName();

					// First make sure that this function exists
					if (hasFunction(jsWindow, functionName)) {
						try {
							String result = (String) jsWindow.call(
									functionName, event.getArguments());

							// For GetState, the first argument names the polled state and the
							// call's string result is its value; both are passed to the button
							// listener.
							if (functionName.equals("GetState")) {
								LOGGER.debug("Polled page state "
										+ (String) event.getArguments()[0]
										+ " Value=" + result);
								m_buttonListener.onStateChange(
										(String) event.getArguments()[0],
										result);
							}

							LOGGER.debug("**************CALL SUCCEEDED***** function Name "
									+ functionName + " result=" + result);
						} catch (JSException e) {
							LOGGER.error("CALL FAILED: Function name "
									+ functionName);
						}
					} else {
						LOGGER.error("Function does not exist on page: "
								+ event.getFunctionName());
					}
				} else {
					// Callback events ask the page whether it offers a button object. "True" leads
					// to getButton and any other answer starts polling. A page without
					// UseLiveConnectButton goes straight to getButton.
					String functionName = "UseLiveConnectButton";

					if (hasFunction(jsWindow, functionName)) {
						LOGGER.debug("Checking HTML button flag on page...");

						String result = (String) jsWindow
								.call(functionName);

						if (result.equals("True")) {
							getButton(jsWindow);
						} else // Start doing polling for state changes.
						{
							m_buttonListener.startPolling();
						}

					} else {
						getButton(jsWindow);
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Tests whether the javascript window defines the given function.
	 * 
	 * @param i_jsWindow
	 * @param i_functionName
	 * @return True if function exists in jsFile.
	 */
	private boolean hasFunction(JSObject i_jsWindow, String i_functionName) {
		try {
			Object testCall = i_jsWindow.getMember(i_functionName);
			// A name the window does not define comes back as a value whose string form is
			// "undefined", and that counts as absent.
			return (testCall != null && !testCall.toString()
					.equals("undefined"));
		} catch (JSException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void getButton(JSObject i_jsWindow) {
		String functionName = "GetButton";

		if (hasFunction(i_jsWindow, functionName)) {
			LOGGER.debug("TRYING TO GET BUTTON FROM HTML PAGE!!!!!!!!!!!!!!!!!!!");
			// The result of the page's GetButton() is cast to HtmlButtonThing; the asserts only
			// check it when assertions are enabled.
			Object button = i_jsWindow.eval(functionName + "()");

			assert button != null;
			assert button instanceof HtmlButtonThing;

			HtmlButtonThing myButton = (HtmlButtonThing) button;

			myButton.registerButtonListener(m_buttonListener);
		}
	}

}
