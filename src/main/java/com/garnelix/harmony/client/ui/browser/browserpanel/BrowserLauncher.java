package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.util.OSUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

/**
 * Opens pages in the native browser of the OS, outside of the client's own
 * browser panel (pop-ups, links the web site wants shown separately).
 * 
 */
public class BrowserLauncher
{
	private static final Logger	g_logger	= Logger.getLogger(BrowserLauncher.class);

	/**
	 * Open the given URL in a new window of the user's default browser.
	 * 
	 * @param url -
	 *            the address of the page to show.
	 */
	public static void launchBrowserNew(String url)
	{
		g_logger.debug("Launching native browser for " + url);
		try
		{
			// The desktop API is used only when it exists and supports BROWSE; headless or
			// unsupported systems fall back to an OS command instead.
			if (Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
			}
			else
			{
				// The command is passed as an array, so the URL stays a single argument and is not
				// split on spaces.
				Runtime.getRuntime().exec(getBrowserCommand(url));
			}
		}
		catch (URISyntaxException e)
		{
			g_logger.error("Invalid URL, can't launch browser: " + url, e);
		}
		catch (IOException e)
		{
			g_logger.error("Fail to launch browser for " + url, e);
		}
	}

	/**
	 * The command of the OS that opens a URL in the default browser.
	 */
	private static String[] getBrowserCommand(String url)
	{
		if (OSUtil.isWindowsOS())
		{
			return new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		}
		else if (OSUtil.isMacOsx())
		{
			return new String[] { "open", url };
		}
		// Any OS that is neither Windows nor macOS gets xdg-open.
		return new String[] { "xdg-open", url };
	}
}
