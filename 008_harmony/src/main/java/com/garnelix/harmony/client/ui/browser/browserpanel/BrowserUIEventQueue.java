/*
 * Buffers page function calls until the browser page reports that it has loaded, then drains them
 * through the panel's LiveConnect session into the page window. enqueue adds under the lock and,
 * once the page is loaded, flushes at once; setPageIsLoaded(true) flushes whatever built up before
 * loading. A flush copies and empties the queue under the lock, then makes the page calls without
 * holding it. Results of GetState calls and the GetButton handshake are passed to the button
 * listener.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.liveconnect.JRexLiveConnectSession;

/**
 * Handles queuing possibly async UI events
 * for calling JS functions on the browser pages 
 * 
 */
class BrowserUIEventQueue
{

   final static Logger g_logger;

   private final BrowserPanel       m_Panel;

   private boolean                  m_pageIsLoaded   = false;

   private ArrayList                m_Queue          = new ArrayList();

   private IHtmlUiButtonListener    m_buttonListener = null;

   /**
    * Monitor that guards additions to, removals from and copies of m_Queue.
    */
   private Object                   m_Lock           = new Object();

   static
   {
      g_logger = Logger.getLogger( BrowserUIEventQueue.class );
   }

   public BrowserUIEventQueue(BrowserPanel i_Panel, IHtmlUiButtonListener i_buttonListener )
   {
      m_Panel = i_Panel;
      m_buttonListener = i_buttonListener;
   }

   public void enqueue( BrowserUIEvent i_event )
   {
      synchronized ( m_Lock )
      {
         g_logger.debug( (new StringBuffer( "Enqueuing Browser Ui Event: " )).append( i_event.getFunctionName() )
               .toString() );
         m_Queue.add( i_event );
      }
      if ( m_pageIsLoaded )
      {
         Runnable doFlushQueue = new Runnable()
         {

            public void run()
            {
               flushQueue();
            }
         };
         // On the Swing event dispatch thread, the flush and its page calls run on a new thread so
         // the event thread is not held; from any other thread the flush runs inline before
         // enqueue returns.
         if ( SwingUtilities.isEventDispatchThread() )
         {
            (new Thread( doFlushQueue )).start();
         }
         else
            doFlushQueue.run();
      }
   }

   public void clearQueue()
   {
      synchronized ( m_Lock )
      {
         g_logger.debug( "Clearing Browser Ui Event Queue" );
         m_Queue.clear();
      }
   }

   public void setPageIsLoaded( boolean i_isLoaded )
   {
      g_logger.debug( (new StringBuffer( "Set Page Loaded Status = " )).append( i_isLoaded ).toString() );
      // Setting false only stops later enqueues from flushing; events keep accumulating until the
      // next true.
      m_pageIsLoaded = i_isLoaded;
      if ( m_pageIsLoaded )
         flushQueue();
   }

   private void flushQueue()
   {
      //if the Queue is empty - do nothing.
      if ( m_Queue.isEmpty() ) return;
      //otherwise dispatch events on the JSWindow of page
      if ( m_Panel.isUseLiveConnect() ){
         JRexLiveConnectSession liveConntectSession = m_Panel.getConnectSession();
         assert (liveConntectSession != null);
         g_logger.debug( "Flushing Browser Ui Event Queue" );
         try
         {
            JSObject jsWindow = liveConntectSession.getJSWindow();
            //Copy the queue contents to minimize the lock time
            List queueList = new ArrayList();
           synchronized(m_Lock){
              // Copies the events in order, and clearQueue re-enters the lock already held here,
              // which Java monitors allow, so copy and clear happen as one step against concurrent
              // enqueue calls.
              for ( Iterator it = m_Queue.iterator(); it.hasNext(); queueList.add( it.next() ) ){}
              clearQueue();
           }         

            //Process the queue events now
            for ( Iterator it = queueList.iterator(); it.hasNext();)
            {
               BrowserUIEvent event = (BrowserUIEvent) it.next();
               g_logger.debug( (new StringBuffer( "Dispatching Browser Ui Event: " )).append(
                     event.getFunctionName() ).toString() );
               
                if(!event.isJavaCallBack()){
                   String functionName = event.getFunctionName();
                   if (hasFunction( jsWindow, functionName ))
                   {
                      try
                      {
                         // Arguments are passed as an Object array, and the cast expects a string
                         // or null result.
                         String result = (String) jsWindow.call( functionName, event.getArguments() );

                         // For GetState the first argument names the polled state; for example,
                         // GetState("x") returning "1" reports onStateChange("x", "1").
                         if ( functionName.equals( "GetState" ) )
                         {
                            g_logger.debug( (new StringBuffer( "Polled page state " )).append( (String)event.getArguments()[0] ).append( " Value=" ).append( result ).toString() );
                            m_buttonListener.onStateChange( (String)event.getArguments()[0], result );
                         }

                         g_logger.debug( (new StringBuffer( "**************CALL SUCCEEDED***** function Name " )).append( functionName ).append( " result=" ).append( result ).toString() );
                      }
                      catch ( JSException e )
                      {
                         // A failing page call is logged and skipped, and the remaining copied
                         // events are still dispatched.
                         g_logger.error( (new StringBuffer( "CALL FAILED: Function name " )).append( functionName ).toString() );
                      }
                   }
                   else{
                      g_logger.error( (new StringBuffer( "Function does not exist on page: " )).append( event.getFunctionName() ).toString() );
                   }
                }
                else{
                   
                   // GetButton events first ask the page through UseLiveConnectButton whether it
                   // supports the button handshake: the exact string True fetches the button, and
                   // any other string starts polling instead.
                   String functionName = "UseLiveConnectButton";
                   
                   if ( hasFunction( jsWindow, functionName ) ){
                      g_logger.debug( "Checking HTML button flag on page..." );
                      String result  = (String) jsWindow.call( functionName);
                     if(result.equals( "True" )){
                       getButton( jsWindow );
                     }else{
                        m_buttonListener.startPolling();
                     }
                   }
                   else{
                      //if there is no UseLiveConnectButton function on the page
                      //then get the button from the page directly
                      getButton( jsWindow);
                   }
                }
            }
         }
         catch ( SecurityException se )
         {
            // Session or security failures end the whole flush, and events already copied out of
            // the queue are not put back.
            se.printStackTrace();
         }
         catch ( JRexException e )
         {
            e.printStackTrace();
         }
      }
      else
      {
         // Without LiveConnect there is no way to reach the page, so pending events are discarded
         // rather than kept.
         clearQueue();
      }
   }

   /**
    * A member that is null, or whose string form is undefined, counts as absent; a JSException
    * during the lookup is printed and also counts as absent.
    */
   private boolean hasFunction( JSObject i_jsWindow, String i_functionName )
   {
      try
      {
         Object testCall = i_jsWindow.getMember( i_functionName );
         if ( testCall == null || testCall.toString().equals( "undefined" ) )
         {
            return false;
         }
         return true;
      }
      catch ( JSException jsEx )
      {
         jsEx.printStackTrace();
      }
      return false;

   }

   /**
    * Evaluates GetButton() in the page and registers the button listener on the returned object,
    * which must be an HtmlButtonThing. The asserts only run when assertions are enabled; otherwise
    * a wrong type fails at the cast.
    */
   private void getButton( JSObject i_jsWindow )
   {
       String functionName = "GetButton";

         if ( hasFunction( i_jsWindow, functionName ) ){
          g_logger.debug( "TRYING TO GET BUTTON FROM HTML PAGE!!!!!!!!!!!!!!!!!!!" );
           
         Object button = i_jsWindow.eval( (new StringBuffer( functionName )).append( "()" ).toString() );
            assert(button != null);
            assert(button instanceof HtmlButtonThing);
            HtmlButtonThing myButton = (HtmlButtonThing)button;
            
            
            myButton.registerButtonListener( m_buttonListener );

      }
   
   }

   
}
//BrowserUIEventQueue.java
