/*
 * Fans each button notification out to every registered IHtmlUiButtonListener, so one listener
 * handed to the event queue can serve several receivers.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import javax.swing.event.EventListenerList;

/** 
 * Composite listener for HTML UI button
 * 
 */
public class CompositeHtmlUIButtonListener implements IHtmlUiButtonListener
{
   /**
    * EventListenerList keeps a flat array of type and listener pairs and copies it on change, so a
    * registration during dispatch does not alter the array being walked.
    */
   private EventListenerList m_ListenerList = new EventListenerList();

   public CompositeHtmlUIButtonListener()
   {
      super();
   }

   public void addHtmlUIButtonListener( IHtmlUiButtonListener listener )
   {
      // The same listener added twice is stored twice and notified twice.
      m_ListenerList.add( IHtmlUiButtonListener.class, listener );
   }

   public void removeHtmlUIButtonListener( IHtmlUiButtonListener listener )
   {
      m_ListenerList.remove( IHtmlUiButtonListener.class, listener );
   }

   /* (non-Javadoc)
    * @see com.garnelix.harmony.client.ui.browser.browserpanel.IHtmlUiButtonListener#onStateChange(java.lang.String, java.lang.String)
    */
   public void onStateChange(String i_state, String i_value )
   {
      Object lisenerList[] = m_ListenerList.getListenerList();
      // Starting at length minus 2 and stepping back by two visits each pair's type slot, so the
      // most recently added listener is called first; with two listeners the array has length 4,
      // and indexes 2 then 0 are checked.
      for ( int index = lisenerList.length - 2; index >= 0; index -= 2 )
         if ( lisenerList[index] == IHtmlUiButtonListener.class )
            ((IHtmlUiButtonListener) lisenerList[index + 1]).onStateChange( i_state, i_value );
   }

   public void onClick( String buttonName )
   {                  
      Object lisenerList[] = m_ListenerList.getListenerList();
      for ( int index = lisenerList.length - 2; index >= 0; index -= 2 )
         if ( lisenerList[index] == IHtmlUiButtonListener.class )
            ((IHtmlUiButtonListener) lisenerList[index + 1]).onClick( buttonName );
   }
   public void startPolling(){
      Object lisenerList[] = m_ListenerList.getListenerList();
      for ( int index = lisenerList.length - 2; index >= 0; index -= 2 )
         if ( lisenerList[index] == IHtmlUiButtonListener.class )
            ((IHtmlUiButtonListener) lisenerList[index + 1]).startPolling();
   }
   public void stopPolling(){
      Object lisenerList[] = m_ListenerList.getListenerList();
      for ( int index = lisenerList.length - 2; index >= 0; index -= 2 )
         if ( lisenerList[index] == IHtmlUiButtonListener.class )
            ((IHtmlUiButtonListener) lisenerList[index + 1]).stopPolling();
   }
}//CompositeHtmlUIButtonListener.java
