/*
 * Callbacks for a page starting to load and finishing at a URL.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.net.URL;

public interface IBrowserPageListener {
   void pageLoading(  );

   void pageLoaded( final URL i_pageLocation );
}
