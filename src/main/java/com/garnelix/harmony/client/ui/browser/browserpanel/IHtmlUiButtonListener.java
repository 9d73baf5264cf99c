/*
 * Receives polled page state values, clicked button names from page script, and polling start or
 * stop requests.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.EventListener;

public interface IHtmlUiButtonListener extends EventListener {
   void onStateChange( final String i_state, final String i_value );

   void onClick( final String i_button );

   void startPolling( );

   void stopPolling( );
}
