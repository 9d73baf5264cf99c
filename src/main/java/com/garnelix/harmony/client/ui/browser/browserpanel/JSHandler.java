package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientProperties;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * A JS Helper that provides certain JS function to the Javascript running in
 * the virtual browser. In particular, it provides the actual ability to
 * download files via an async process and send those files to the
 * StreamListener class, as well as other functions as needed.
 * 
 * Any JS function that needs to be exposed for JS use will need to have it's
 * own function here.
 * 
 */
public class JSHandler
{
	BrowserPanel	m_BrowserPanel		= null;

	StreamListener	m_StreamListener;

	String			m_Location	= null;
	
	/**
	 * Hosts match either exactly or as a subdomain. Entries must be lower case because the host is
	 * lowercased before comparison.
	 */
	private static final String[] domains = {
		"setup-portal.example",
		"remote-hub.example",
		"remote-service.example",
		"vendor-one.example",
		"vendor-two.example",
	};
	
	/**
	 * Constructor that includes a StreamListener, so if we need
	 * to download a file we have a way to do it.
	 * 
	 * @param listener -
	 *            StreamListener that will handle downloading of the stream.
	 */
	public JSHandler(BrowserPanel panel, StreamListener listener)
	{
		m_BrowserPanel = panel;
		m_StreamListener = listener;
	}

	/**
	 * Alternate constructor, taking in the BrowserPanel only, without a
	 * StreamListener.
	 */
	public JSHandler(BrowserPanel panel)
	{
		m_BrowserPanel = panel;
	}

	/**
	 * Passes the URL of a file to download to the StreamListener. URLs with a
	 * host that is not trusted, or with a scheme but no host, are ignored.
	 * 
	 * @param url
	 */
	public void transmissionURL(String url)
	{
		// With the one-argument constructor there is no listener, and every URL is ignored.
		if (m_StreamListener != null)
		{
			String formedURL = getFormedURL(url);
			// Absolute URLs with a host are sent only if the host is trusted. Otherwise only
			// relative references are sent. Anything else, such as a scheme with no host, is
			// dropped.
			if(hasDomain(formedURL)){
				if(isTrustedDomain(formedURL))
				m_StreamListener.downLoadAsync(formedURL);
			}else if(isRelativeReference(formedURL)){
				// The relative reference is passed on as given, not the formed URL.
				m_StreamListener.downLoadAsync(url);
			}
		}
	}

	/**
	 * Launches the passed URL in the default Native Browser in the OS, if its
	 * host is trusted.
	 * 
	 * @param url
	 */
	public void launchBrowser(String url)
	{
		String formedURL = getFormedURL(url);
		
		if(isTrustedDomain(formedURL))
			BrowserLauncher.launchBrowserNew(formedURL);

	}

	/**
	 * Set the parents location Location is needed for forming a URL which can
	 * download properly.
	 * 
	 */
	public void setLocation(String url)
	{
		m_Location = url;
	}

	private Boolean isTrustedDomain(String url) {
		try {
			URL newUrl = new URL(url);
			String host = newUrl.getHost().toLowerCase();

			Boolean isContains = false;
			for (String domain : domains) {
				// Match the domain itself or a subdomain of it
				if (host.equals(domain) || host.endsWith("." + domain)) {
					isContains = true;
					break;
				}
			}
			return isContains;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// URLs that cannot be parsed are never trusted.
		return false;
	}
		
	
	private boolean isRelativeReference(String path) {
		try {
			return !new URI(path).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private Boolean hasDomain(String path) {
		try {
			URL url = new URL(path);
			System.out.println("domain=" + url.getHost());
			// An empty host, as in "file:/x", counts as no domain.
			return url.getHost().length() > 1;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * The scheme comes from the location given to setLocation. If it is unset or malformed, the
	 * configured protocol is used instead.
	 */
	private String getProtocal() {
		try {
			URL url = new URL(m_Location);
			return url.getProtocol();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return ClientProperties.getProtocol();
	}

	private String getFormedURL(String path) {
		String result = path;
		if (path.startsWith("//")) {
			result = getProtocal() + ":" + path;
		} else if (path.startsWith("://")) {
			result = getProtocal() + path;
		} else if (path.startsWith("/")) {
			result = getProtocal()
					+ "://" + ClientProperties.getHost() + path;
		}

		return result;
	}
	
    /**
     * Tests whether the javascript window defines the given function.
     * 
     * @param i_jsWindow
     * @param i_functionName
     * @return True if function exists in jsFile.
     */
    public boolean hasFunction(JSObject i_jsWindow, String i_functionName)
    {
        try
        {
            Object testCall = i_jsWindow.getMember(i_functionName);
            // Both null and a member whose string form is "undefined" count as missing.
            return ( testCall != null && !testCall.toString().equals("undefined") );
        }
        catch (JSException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
