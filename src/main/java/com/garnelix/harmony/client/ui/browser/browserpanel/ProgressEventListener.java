/*
 * Tracks a web page's load-worker state and keeps an event queue and a page listener in step with
 * it. A load that starts running pauses dispatching and, if the previous load had finished, clears
 * the queue. A load that succeeds or fails resumes dispatching and reports the page through
 * handlePageFinish. On success the loaded document is also inspected; when it has a FrameDownload
 * iframe or a launchBrowser function, a JSHandler is exposed to scripts as window.app and the
 * iframe's src is handed to it. The isLoaded flag carries state between these transitions.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

public class ProgressEventListener implements ChangeListener<Worker.State> {

	static final Logger LOGGER = Logger.getLogger(ProgressEventListener.class);

	private BrowserPanel m_panel = null;

	private Skin m_Skin;

	// The event queue that will be paused or resumed (depending on the state of the
	// page load).
	private IEventDispatcher m_eventQueue = null;

	private IBrowserPageListener m_PageLoadListener;

	/**
	 * True between loads: set by handlePageFinish and cleared when a new load starts. Starting as
	 * true lets the very first load clear the queue.
	 */
	private boolean isLoaded = true;

	private JSHandler m_jsHandler = null;

	private StreamListener m_StreamListener;

	public ProgressEventListener(BrowserPanel panel, Skin i_Skin,
			IEventDispatcher i_eventQueue,
			IBrowserPageListener i_PageLoadListener,
			IUIActionPerformer i_actionPerformer) {
		this.m_panel = panel;
		this.m_Skin = i_Skin;
		this.m_eventQueue = i_eventQueue;
		this.m_PageLoadListener = i_PageLoadListener;
		// The StreamListener is shared with the JSHandler, so content the page script hands over
		// reaches the same action performer.
		m_StreamListener = new StreamListener(panel, i_actionPerformer);
		m_jsHandler = new JSHandler(this.m_panel, m_StreamListener);
		// This location listener only logs changes and takes no part in load handling.
		m_panel.getJSWindow().locationProperty()
				.addListener(new ChangeListener<String>() {

					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, String newValue) {
						LOGGER.debug("ProgressEventListener:changed oldValue =" + oldValue +"newValue =" + newValue);
					}

				});
	}

	@Override
	public void changed(javafx.beans.value.ObservableValue ov,
			javafx.concurrent.Worker.State oldState,
			javafx.concurrent.Worker.State newState) {
		LOGGER.debug("ProgressEventListener:changed oldState =" + oldState +"newState =" + newState);
		// pageLoading is reported on every state transition, not only when a load begins.
		m_PageLoadListener.pageLoading();
		if (oldState == Worker.State.SCHEDULED && newState == Worker.State.RUNNING) {
			LOGGER.debug("*********************  START PAGE LOAD ??? ****************");
			m_PageLoadListener.pageLoading();
			if (m_eventQueue != null) {
				m_eventQueue.pauseDispatching();
			}
			// Only the first start after a finished load clears the queue. A second SCHEDULED to
			// RUNNING before success or failure finds isLoaded false and keeps queued events.
			if (isLoaded) {
				if (m_eventQueue != null) {
					m_eventQueue.clearQueue();
				}
				isLoaded = false;
			}
			LOGGER.debug("STATE_START");
		} else if (oldState == Worker.State.RUNNING && newState == Worker.State.SUCCEEDED) {
			if(m_panel.getJSWindow() != null){
				LOGGER.debug(" DOCUMENT \n" + m_panel.getJSWindow().getDocument());
			Document doc = m_panel.getJSWindow().getDocument();
			String location = m_panel.getJSWindow().getLocation();
			// Dispatching resumes and the page is reported as loaded before the script bridge
			// below is set up.
			handlePageFinish(newState, location);
			if (null != doc) {
				JSObject window = (JSObject) m_panel.getJSWindow().executeScript("window");
				m_jsHandler.setLocation(location);
				HTMLIFrameElement iframeElement = (HTMLIFrameElement) doc.getElementById("FrameDownload"); 
				// Only pages that carry a FrameDownload iframe or define launchBrowser get the
				// handler as window.app; other pages get no bridge.
				if (null != iframeElement || m_jsHandler.hasFunction(window,"launchBrowser")){
					window.setMember("app", m_jsHandler);
					if (null != iframeElement) {
						// A src attribute on that iframe is treated as a download address and
						// passed straight to the handler.
						String downloadUrl = iframeElement.getAttribute("src");
						if (null != downloadUrl) {
							System.out.println("downloadUrl from frame element: "+ downloadUrl);
							if (null != m_jsHandler )
							{
								m_jsHandler.transmissionURL(downloadUrl);
							}
						}				
					}
}
				}
			}
			LOGGER.debug(" *************************** done loading?... (stop & network & window) **************");
		} else if (oldState == Worker.State.RUNNING && newState == Worker.State.FAILED) {
			// The location stays null when there is no window, and handlePageFinish then reports a
			// null URL.
			String location = null;
			if (m_panel.getJSWindow() != null) {
				location = m_panel.getJSWindow().getLocation();
			}
			handlePageFinish(newState, location);
		}
	}

	/**
	 * Marks the load finished, resumes the queue and tells the page listener. It passes the parsed
	 * URL, or null when the location does not parse; a null location also fails to parse. A
	 * System.gc request then runs on its own thread, so this call does not wait for it.
	 */
	private void handlePageFinish(javafx.concurrent.Worker.State newState,
			String url) {
		isLoaded = true;
		URL target = null;
		try {
			target = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (m_eventQueue != null) {
			m_eventQueue.resumeDispatching();
		}
		m_PageLoadListener.pageLoaded(target);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				System.gc();	
			}
		});
		t.start();
	}

}
