package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.LinkedList;
import java.util.List;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.liveconnect.JRexLiveConnectSession;

/**
 * <p>Title: EventDispatcher</p>
 * <p>Description: 
 *   Manages a Queue of <code>BrowserUIEvent</code> objects
 *    which need to be dispatched the web-page.
 *   Responsible for dispatching the stored actions to the underlying
 *     <code>BrowserPanel</code> (and the web-page loaded in it).
 *   Also contains logic to "poll" for the existence of a custom 
 *     "hardware" button which exists on some of the hbs design web-pages.
 * </p>
 **/
public class EventDispatcher
   implements IEventDispatcher {

   //~ Static fields/initializers --------------------------------------------------------------------------------------

   ///-------------------------------------------------------------------------
   ///   Data-Members: [Static]
   ///=========================================================================
   private static final Logger LOGGER =
      Logger.getLogger( EventDispatcher.class );
   
   //The maximum number of actions that can be added to the queue
   private static final int MAXIMUM_ACTIONS = 200;

   //~ Instance fields -------------------------------------------------------------------------------------------------

   ///-------------------------------------------------------------------------
   ///   Data-Members: [Instance]
   ///=========================================================================   
   //The list of actions to be dispatched to the
   /// web-page <code>JRexLiveConnectSession</code>
   private List m_actionQueue = new LinkedList();

   //Current size of the Actions-queue
   private int m_actionSize = 0;

   /// The lock instance which is used for queue synchronization
   private Object m_Lock = new Object(  );

   /// The thread which is executed internally to dispatch to the web-page
   private Thread m_thread;

   /// Flag indicating whether the dispatch loop is running
   private boolean m_dispatching = false;

   /// Flag to control multi-thread access of the internal queue
   private boolean m_accessingQueue = false;

   /// Reference to the browser panel whose web-page
   ///  needs to be updated with the <code>BrowserUIEvents</code>
   /// the pages' <code>JRexLiveConnectSession</code> is required
   ///  for firing javascript-methods on the web-pages.
   private final BrowserPanel m_Panel;

   //Property to "pause" the dispatching
   private boolean m_pauseDispatch = false;

   //The brand-specific listener for html-hbs-buttons
   private IHtmlUiButtonListener m_buttonListener = null;

   //~ Constructors ----------------------------------------------------------------------------------------------------

   ///-------------------------------------------------------------------------
   /**
    * <p>Description: 
    *  Constructor
    * </p>
    * @param i_Panel -- the <code>BrowserPanel</code>  object
    *                        whose web-page is to be updated
    * @param i_buttonListener -- the brand-listener that will listen for and
    *                            perform deletegate tasks on button clicks from hbs pages.
    */
   //=========================================================================
   public EventDispatcher( final BrowserPanel i_Panel,
                           final IHtmlUiButtonListener i_buttonListener ) {

      // Both fields must be set before start(), because the new thread reads them as soon as it
      // runs.
      m_Panel          = i_Panel;
      m_buttonListener = i_buttonListener;
      start(  );
   }

   //~ Methods ---------------------------------------------------------------------------------------------------------

   ///-------------------------------------------------------------------------
   ///  Methods: [Public]
   ///=========================================================================
   //Start the dispatcher's internal 
   /// thread-loop
   public void start(  ) {

      // m_dispatching becomes true only inside dispatch() on the new thread, and stop() sets it
      // back to false.
      if( !m_dispatching ) {
         m_thread = new Thread( "Dispatcher" ) {
            @Override
            public void run(  ) {
               dispatch(  );
            }
         };
         // As a daemon, the dispatcher thread does not keep the JVM alive on exit.
         m_thread.setDaemon( true );
         run( m_thread );
      }
   }

   ///-------------------------------------------------------------------------
   ///  Methods: [Private]
   ///=========================================================================

   //A simple wrapper for Thread.start()
   private void run( final Thread i_thread ) {

      i_thread.start(  );
   }

   //Used to stop the dispatcher's internal thread-loop.
   // Waits up to one second for the thread to finish.
   public void stop(  ) {

      synchronized( m_Lock ) {
         // The pause flag is cleared as well, since the wait loop in dispatch() keeps waiting
         // while paused even after m_dispatching turns false.
         m_dispatching  = false;
         m_pauseDispatch = false;
         m_Lock.notifyAll(  );
      }

      try {
         // Returns after at most 1000 ms, even if the thread is still inside a JavaScript call.
         m_thread.join( 1000 );
      } catch( InterruptedException e ) {
         e.printStackTrace(  );
      } // end try-catch
   }

   /// A simple implementation of a synchronized condition.
   ///  Waits on a monitor-lock until the queue is marked for access
   private void waitForAccessingQueue(  ) {

      // m_accessingQueue works as a lock held outside the monitor. Every call must be paired with
      // notifyAccessingQueue(), or all later queue users block forever. Interrupts are swallowed
      // and the wait continues.
      synchronized( m_Lock ) {
         while( m_accessingQueue ) {
            try {
               m_Lock.wait(  );
            } catch( InterruptedException e ) {
            }
         }

         m_accessingQueue = true;
      }
   }

   /// The responsive call which 'releases'
   ///  the syncronized access to the Queue.
   /// This notifies all the threads which are
   ///  are waiting on the notification-lock, that
   ///  they may try to access the internal Actions-Queue now
   private void notifyAccessingQueue(  ) {

      synchronized( m_Lock ) {
         m_accessingQueue = false;
         // This also wakes the dispatch loop waiting on the same monitor, so an enqueue lets a
         // waiting dispatcher pick up the new event.
         m_Lock.notifyAll(  );
      }
   }

   /// Method to enable 'pause' of the Dispatcher
   /// the Dispatcher will stall the Queue
   ///  until a resumeDispatching() call is made.
   public void pauseDispatching(  ) {

      LOGGER.debug( "EventDispatch state: Paused" );

      synchronized( m_Lock ) {
         m_pauseDispatch = true;
         m_Lock.notifyAll(  );
      }
   }

   /// Undoes a previous paused state of the dispatcher.
   /// The internal queue is processed as usual.
   public void resumeDispatching(  ) {

      LOGGER.debug( "EventDispatch state: Resumed" );

      synchronized( m_Lock ) {
         m_pauseDispatch = false;
         m_Lock.notifyAll(  );
      }
   }

   /// Clear the dispatch Queue
   public void clearQueue(  ) {

      waitForAccessingQueue(  );

      m_actionQueue.clear(  );

      notifyAccessingQueue(  );
   }

   //Adds a BrowserUIEvent to the Queue,
   // dropping it when the queue is full
   public void enqueue( final BrowserUIEvent event ) {

      waitForAccessingQueue(  );

      // When the queue is full, the event is logged and discarded instead of throwing.
      if( m_actionQueue.size(  ) <= MAXIMUM_ACTIONS ) {
         m_actionQueue.add( event );
      } else {
         LOGGER.error( "Action Dropped" );
      }

      notifyAccessingQueue(  );
   }

   /// Returns the next action from the Dispatch queue
   private BrowserUIEvent getTopmostAction() {

      waitForAccessingQueue(  );

      // m_actionSize holds the count left after the removal, and the log lines in dispatch() read
      // it.
      m_actionSize = m_actionQueue.size(  );

      LOGGER.debug( "about to read topmost single action [queue size is "
                                  + m_actionSize + "]" );

      BrowserUIEvent value = null;

      // An empty queue yields null, which dispatch() skips.
      if( m_actionSize > 0 ) {
         value = ( BrowserUIEvent ) m_actionQueue.remove( 0 );
         --m_actionSize;
      } else {
         value = null;
      }
      notifyAccessingQueue(  );

      return value;
   }//end getTopmost() func

   /// Run Method for the Dispatcher
   /// This is internally thread-started
   ///  and runs a while-loop which 'watches' for Actions in the Queue
   ///  and dispatches them to the browser-page when found
   /// (Takes as little CPU-time as possible until it needs to wake-up)
   private void dispatch(  ) {

      if( !m_dispatching ) {
         LOGGER.debug( "Start Dispatch loop" );
         m_dispatching = true;

         // Each pass sends at most one event, then sleeps until there is work and no pause is in
         // effect.
         while( m_dispatching ) {
            try {

               BrowserUIEvent entry = getTopmostAction(  );

               if( entry != null ) {
                  LOGGER.debug( "removed an item... (" +
                                              (
                                                 ( entry == null )
                                                 ? "NULL"
                                                 : entry.getClass(  ).getName(
                                                 )
                                              ) + ") [" + m_actionSize + "]" );

                 dispatchSingleEvent( entry );
                  LOGGER.debug( "Item has been processed: " + m_actionSize +
                                              " actions remain" );
               }

               synchronized( m_Lock ) {
                  // While paused, the loop waits even with events queued. Only resumeDispatching()
                  // or stop() releases it.
                  while( ( m_dispatching && m_actionQueue.isEmpty(  ) )
                            || m_pauseDispatch ) {
                     try {
                        m_Lock.wait(  );
                     } catch( InterruptedException e ) {
                     }
                  }
               }
            } catch( Throwable e ) {
               // Catching Throwable keeps the thread alive when one event fails.
               LOGGER.error( "Action Error ", e );
            }
         }
         LOGGER.debug( "End Dispatch loop" );
         m_dispatching = false;
      }
   }


   // dispatchSingleEvent : dispatches a single UIEvent to the current HTML page
   private void dispatchSingleEvent( final BrowserUIEvent i_event ) {

      // If the panel does not use LiveConnect, the event has already been removed from the queue
      // and is dropped unsent.
      if(m_Panel.isUseLiveConnect()){
      JRexLiveConnectSession liveConntectSession = m_Panel.getConnectSession(  );

         assert( liveConntectSession != null );
      LOGGER.debug( "Flushing Browser Ui Event Queue" );

      JSObject jsWindow = null;

      try {
           jsWindow = liveConntectSession.getJSWindow(  );

            LOGGER.debug(
               "Dispatching Browser Ui Event: "
               + i_event.getFunctionName() );

            String functionName;

            // A non-callback event calls the page function named in the event, if the page defines
            // it.
            if( !i_event.isJavaCallBack(  ) ) {
               functionName = i_event.getFunctionName();
               if( hasFunction( jsWindow, functionName) ) {
         try {
                     String result =
                        ( String ) jsWindow.call(
                           functionName,
                           i_event.getArguments(  ) );
   
                     // For "GetState", the first argument is the state name. The page's result is
                     // handed to the button listener as that state's value.
                     if( functionName.equals( "GetState" ) ) {
                        LOGGER.debug(
                           "Polled page state "
                                                      + ( String ) i_event.getArguments(  )[0]
                                                      + " Value=" + result );
                        m_buttonListener.onStateChange(
                           ( String ) i_event.getArguments(  )[0],
                           result
                        );
                     }
   
                     LOGGER.debug(
                        "**************CALL SUCCEEDED***** function Name "
                                                   + functionName + " result="
                                                   + result );
         } catch( JSException e ) {
                     // A failing page call is only logged, so the next event is still dispatched.
                     LOGGER.error(
                     "CALL FAILED: Function name " + functionName );
         }
        } else {
            LOGGER.error(
               "Function does not exist on page: "
               + i_event.getFunctionName() );
              }
            } //end if javascript call
            else {
               // For a callback event, the page's "UseLiveConnectButton" decides the mode. "True"
               // registers the page button, and any other answer makes the listener poll instead.
               functionName = "UseLiveConnectButton";
               if( hasFunction( jsWindow, functionName) ) {
                  LOGGER.debug(
                     "Checking HTML button flag on page..." );
                  String result = ( String ) jsWindow.call( functionName );
   
                  if( result.equals( "True" ) ) {
                    getButton( jsWindow );
                  } else {
                     m_buttonListener.startPolling();
                  }
               } else {
                  // A page without the flag function is treated as wanting the button.
                  getButton( jsWindow );
               }
            }
      } catch( final SecurityException e ) {
        e.printStackTrace();
      } catch( JRexException e ) {
         e.printStackTrace();
      } //end try-catch Mozilla Window
   }
   }

  private boolean hasFunction( final JSObject i_jsWindow, final String i_functionName ) {

    try {
      Object testCall = i_jsWindow.getMember(i_functionName);

      // A missing member, one whose text is "undefined", or a JSException all count as absent.
      return testCall != null && !testCall.toString().equals("undefined");
    } catch (JSException e) {
      e.printStackTrace();
      return false;
   }
  }

  private void getButton( final JSObject i_jsWindow ) {
    final String functionName = "GetButton";

    if (hasFunction(i_jsWindow, functionName)) {
      LOGGER.debug( "TRYING TO GET BUTTON FROM HTML PAGE!!!!!!!!!!!!!!!!!!!" );
      // Does nothing if the page has no GetButton. Otherwise the result is expected to be an
      // HtmlButtonThing, so clicks in the page reach m_buttonListener.
      Object button = i_jsWindow.eval(functionName + "()");

      assert( button != null );
      assert( button instanceof HtmlButtonThing );

      HtmlButtonThing myButton = ( HtmlButtonThing )button;

      myButton.registerButtonListener( m_buttonListener );
    }
  }
}
