package com.garnelix.harmony.client.ui.browser.browserpanel;

public interface IEventDispatcher {
   /**
    * Events enqueued while paused stay queued and are sent after resumeDispatching().
    */
   void enqueue( final BrowserUIEvent uiEvent );

   /// Method to clear any events currently in the queue
   void clearQueue(  );

   /// Method to 'pause' the current dispatch of events
   void pauseDispatching(  );

   /// Method to resume 'paused' state of the dispatcher
   void resumeDispatching(  );

   /// Stops the currently running event-dispatcher
   void stop(  );
}
