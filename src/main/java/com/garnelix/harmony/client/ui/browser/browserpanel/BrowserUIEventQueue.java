package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

/**
 * 
 * Maintains a queue of {@link BrowserUIEvent}s.
 * 
 * The queue is flushed once the browser page is loaded.
 * 
 * This class also gets the 'Button' from the page. This is used now for state
 * observing.
 * 
 */
class BrowserUIEventQueue
{

	/** Logger */
	static final Logger g_logger = Logger.getLogger(BrowserUIEventQueue.class);

	/** Owning panel */
	private final BrowserPanel m_Panel;

	/** Page loaded flag */
	private boolean m_pageIsLoaded = false;

	/** Queue of events. All are guarded by 'm_lock' */
	private ArrayList m_Queue = new ArrayList();

	private IHtmlUiButtonListener m_buttonListener = null;
	
	/** Lock for the queue data member */
	private Object m_Lock = new Object();


	public BrowserUIEventQueue(final BrowserPanel i_Panel, IHtmlUiButtonListener i_buttonListener)
	{
		m_Panel = i_Panel;
		m_buttonListener = i_buttonListener;
	}


	/**
	 * The event is queued under m_Lock in every case, but a flush is only started once
	 * setPageIsLoaded(true) has been called; until then events wait in the queue.
	 */
	public void enqueue(final BrowserUIEvent i_event)
	{
		synchronized (m_Lock)
		{
			g_logger.debug("Enqueuing Browser Ui Event: " + i_event.getFunctionName());
			m_Queue.add(i_event);
		}

		if (m_pageIsLoaded)
        {
			Runnable r = new Runnable()
			{
				public void run()
				{
					BrowserUIEventQueue.this.flushQueue();
				}
			};
			
			// On the Swing event thread the flush goes to a new thread so that thread is not held
			// up; any other caller runs it inline.
			if (SwingUtilities.isEventDispatchThread())
			{
				// We are in AWT thread. Fire up a separate thread to do the execution.
				new Thread(r).start();
			} 
			else // we are in participant thread.
			{
				r.run();
			}
        }
	}


	public void clearQueue()
	{
		synchronized (m_Lock)
		{
			g_logger.debug("Clearing Browser Ui Event Queue");
			m_Queue.clear();
		}
	}


	/**
	 * Called when a page has loaded.
	 * 
	 * @param i_isLoaded set to true when a page is loaded.
	 */
	public void setPageIsLoaded(boolean i_isLoaded)
	{
		g_logger.debug("Set Page Loaded Status = " + i_isLoaded);
		// Setting false stops later enqueue calls from starting a flush; queued events stay until
		// true is set again or clearQueue runs.
		m_pageIsLoaded = i_isLoaded;

		if (m_pageIsLoaded)
        {
			flushQueue();
        }
	}



	/**
	 * 
	 * Returns at once when the queue is empty; otherwise does nothing further.
	 * 
	 */
	private void flushQueue()
	{
		if ( m_Queue.isEmpty() )
		{
			return;
		}
	}
	
	
    /**
     * Tests whether the javascript window defines the given function.
     * 
     * @param i_jsWindow
     * @param i_functionName
     * @return True if function exists in jsFile.
     */
    private boolean hasFunction(JSObject i_jsWindow, String i_functionName)
    {
        try
        {
            Object testCall = i_jsWindow.getMember(i_functionName);
            // A missing JavaScript member comes back as the "undefined" value, so the string check
            // treats it as absent; a lookup exception also counts as absent.
            return ( testCall != null && !testCall.toString().equals("undefined") );
        }
        catch (JSException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    
	/**
	 * Runs the page's GetButton only when it is defined; its result must be an HtmlButtonThing or
	 * the cast throws, since the asserts only check when enabled.
	 */
	private void getButton(JSObject i_jsWindow)
	{
        String functionName = "GetButton";

        if ( hasFunction(i_jsWindow, functionName) )
        {
        	g_logger.debug("TRYING TO GET BUTTON FROM HTML PAGE!!!!!!!!!!!!!!!!!!!");
        	Object button = i_jsWindow.eval(functionName + "()");

        	assert button != null;
        	assert button instanceof HtmlButtonThing;
        	
        	HtmlButtonThing myButton = (HtmlButtonThing)button;
        	
        	myButton.registerButtonListener(m_buttonListener);
        }
	}
}
