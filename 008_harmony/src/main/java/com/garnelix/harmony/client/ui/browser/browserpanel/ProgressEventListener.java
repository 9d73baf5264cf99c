/*
 * Turns browser progress events into page-load notifications and pauses, clears and resumes an
 * event dispatcher around each load. A state change with both the start and network flags pauses
 * the dispatcher, and the first such change since the last finish also clears its queue. A state
 * change with the stop and network flags, while the event reports no document loading, goes to
 * handlePageFinish. That method may switch the default locale from a language marker, then resumes
 * dispatching and reports the loaded URL. The isLoaded field links the two paths so the queue is
 * cleared once per load.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientLanguages;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.transfer.HttpHelper;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.event.progress.StateChangeEventParam;

/**
 * ProgressEventListener Class.
 */

class ProgressEventListener implements ProgressListener {
	
	//====================================================================================
	//===================================== Constants ===================================
	//====================================================================================
	static final Logger g_logger = Logger.getLogger(ProgressEventListener.class);

	//====================================================================================
	//================================= Member Variables =================================
	//====================================================================================
	private Skin m_Skin;
	/**
	 * May be null; pausing, clearing and resuming are then skipped, but page-listener calls still
	 * happen.
	 */
	private IEventDispatcher m_eventQueue = null;
	private IBrowserPageListener m_PageLoadListener;
	/**
	 * True while no load is in progress; it starts true so the very first start event clears the
	 * queue.
	 */
	private boolean isLoaded = true;
	
	//====================================================================================
	//===================================== Constructors =================================
	//====================================================================================
	public ProgressEventListener ( final Skin i_Skin,
	                               final IEventDispatcher i_eventQueue,
	                               final IBrowserPageListener i_PageLoadListener) {
		m_Skin = i_Skin;
		m_eventQueue = i_eventQueue;
		m_PageLoadListener = i_PageLoadListener;
	}

	//====================================================================================
	//=============================== onStateChange Section ==============================
	//====================================================================================

   public void onStateChange( final ProgressEvent event ) {
      final StateChangeEventParam scep =
         ( StateChangeEventParam ) event.getEventTypeParam(  );
      // Runs for every state change before any flag test, so the listener hears pageLoading even
      // for stop events.
      m_PageLoadListener.pageLoading();
      final int statusFlag = scep.getStateFlags(  );
      // start flag (0x1) together with the network flag (0x40000)
      if( ( statusFlag & 0x1 ) == 0x1 &
            ( ( statusFlag & 0x40000 ) ==
              0x40000 ) ) {
         g_logger.debug(
            "*********************  START PAGE LOAD ??? ****************" );
         m_PageLoadListener.pageLoading();
			if( m_eventQueue != null ) {
				m_eventQueue.pauseDispatching(  );
			}
         // Only the first start event after a finish clears the queue; later start events in the
         // same load only pause, so events enqueued meanwhile are kept.
         if( isLoaded ) {
				if( m_eventQueue != null ) {
					m_eventQueue.clearQueue(  );
			}
			isLoaded = false;
         }
			g_logger.debug( "STATE_START" );
		}

      // stop flag (0x10) together with the network flag (0x40000)
      if( !event.isLoadingDocument(  ) &
            ( ( statusFlag & 0x10 ) ==
              0x10 ) &
            ( ( statusFlag & 0x40000 ) ==
        0x40000 ) ) {
            handlePageFinish(event);
			g_logger.debug(
				" *************************** done loading?... (stop & network & window) **************" );
		}
	}

	private void handlePageFinish(final ProgressEvent i_event) {
		final String cookie =
			i_event.getEventTypeParam(  ).toString();
		if( null != cookie ) {
			int index = -1;
			final int indexOfResponse = cookie.indexOf( "respHeaders" );
			// The marker is first searched for after "respHeaders"; if that word or the marker
			// after it is absent, its first occurrence anywhere is used.
			if( -1 != indexOfResponse ) {
            index = cookie.indexOf( "LANGUAGE=", indexOfResponse );
			}
			if( index == -1 ) {
				index = cookie.indexOf( "LANGUAGE=" );
			}
			if( index != -1 ) {
				// The three characters after the nine-character "LANGUAGE=" are read, so a marker
				// at index 20 yields indexes 29 to 31; fewer than three trailing characters make
				// substring throw StringIndexOutOfBoundsException.
				String locale =
					cookie.substring( index + 9, index + 12 );
				locale = ClientLanguages.translateLanguageID( locale );
				if( null != locale ) {
					// When the translated language already matches the default locale, nothing is
					// reloaded or saved.
					if( !( Locale.getDefault(  ).getLanguage(  ).equals( locale ) ) ) {
						// This changes the JVM-wide default locale, then the skin's message
						// translator is reloaded with it and the language is saved as the skin's
						// default.
						Locale.setDefault( new Locale( locale ) );
						final ISkinService skinService =
							( ISkinService ) ServiceManager.getInstance(  ).getService(
								ISkinService.class );
						final IMessageTranslatorService messageService =
							skinService.getMessageTranslatorService( m_Skin );
						messageService.reloadLocale( Locale.getDefault(  ) );
						final PreferenceHolder prefs =
							new PreferenceHolder( m_Skin.getSkinName(  ) );
						prefs.load(  );
						prefs.setDefaultLanguage( locale );
						prefs.save(  );
					} // update locale
				} // check locale
			} // look for cookie
		} // null != cookie		
		
		// Reset before resuming so the next start event clears the queue again.
		isLoaded = true;
		URL target = null;
		// On a malformed request name the stack trace is printed and target stays null, so
		// pageLoaded can receive null.
		try {
			target =
				HttpHelper.getURL(
					i_event.getRequestName(  ) );
		} catch( final MalformedURLException e ) {
			e.printStackTrace(  );
		}
		
		if( m_eventQueue != null ) {
			m_eventQueue.resumeDispatching(  );
		}
		
		// Dispatching is already resumed here, so queued events may reach the page while listeners
		// handle the load.
		m_PageLoadListener.pageLoaded( target );
		System.gc(  );
	}

	//====================================================================================
	//============================= onProgressChange Section =============================
	//====================================================================================

	public void onProgressChange( final ProgressEvent event ) {
	}

	//====================================================================================
	//============================= onLocationChange Section =============================
	//====================================================================================

	public void onLocationChange( final ProgressEvent event ) {
		g_logger.debug( "BrowserPanel:onLocationChange" );
	}

	//====================================================================================
	//=============================== onStatusChange Section =============================
	//====================================================================================
	public void onStatusChange( final ProgressEvent event ) {
	}
	//====================================================================================
	//=============================== onSecurityChange Section =============================
	//====================================================================================

	public void onSecurityChange( final ProgressEvent event ) {
	}

	//====================================================================================
	//=============================== onLinkStatusChange Section =============================
	//====================================================================================

	public void onLinkStatusChange( final ProgressEvent event ) {
	}
}
