/*
 * Shows a skinned embedded browser after a network check and answers named state messages sent
 * from the page. showBrowser waits on a splash window that is given the NetChecker, rewrites the
 * URL host through the web host service and picks the page to load. It then, on the Swing event
 * thread, creates or reuses the browser panel, aborts sessions in other panels and loads that
 * page. onStateChange dispatches states such as Retry, Reconnect, GetProxy and Netcheck, several
 * of which rerun network checks or re-enter showBrowser. One NetChecker is shared by all these
 * paths, and a Timer guarded by m_NetcheckLock repeats checks every five seconds while the
 * connection stays down.
 */
package com.garnelix.harmony.client.ui.browser;

import com.garnelix.harmony.client.common.ClientLanguages;
import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.client.ui.browser.browserpanel.BrowserLauncher;
import com.garnelix.harmony.client.ui.browser.browserpanel.BrowserPanel;
import com.garnelix.harmony.client.ui.splash.SplashWindow;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.netchecker.NetChecker;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.mozilla.jrex.exception.JRexException;

public class BrowserMainFrame extends AbstractBrowserFrame
{
	private static final long serialVersionUID = 1L;
	private static final Logger g_logger = Logger.getLogger(BrowserMainFrame.class);
	/**
	 * Created on the first showBrowser call with that skin's user agent and reused afterwards.
	 */
	private NetChecker m_netChecker = null;
	/**
	 * Last requested URL after the host update; Retry reloads it.
	 */
	private String m_url = null;
	private Object m_BrowserLock = new Object();
	
	/**
	 * Non-null only while netcheck polling runs; it is created and cleared under m_NetcheckLock.
	 */
	private Timer m_NetcheckTimer = null;
	private Object m_NetcheckLock = new Object();
	
	public BrowserMainFrame(IClientUIManager uiManager, IUIActionPerformer actionPerformer)
	{
		super(uiManager, actionPerformer);
	}

	/**
	 * Serialized on m_BrowserLock and blocks until the panel work finishes on the event thread.
	 * When a panel already exists and forceToURL is false, only the skin, icon and label are
	 * refreshed, while a newly created panel always loads the page.
	 */
	public void showBrowser(final Skin i_Skin, final String url, final boolean forceToURL)
	{
		synchronized (m_BrowserLock)
		{
			setExitWhenDone(true);
			m_url = url;
			String nextUrl = url;

			ServiceManager manager = ServiceManager.getInstance();

			if (m_netChecker == null)
			{
				ISkinService skinService = (ISkinService) manager.getService(ISkinService.class);
				
				IMessageTranslatorService messageService = skinService.getMessageTranslatorService(i_Skin);
				String userAgent = ClientSoftware.generateUserAgentString(messageService);
				
				m_netChecker = new NetChecker(userAgent, i_Skin, ClientProperties.getDefaultUrl());
			}

			final String urlLaunched;
			int flag = 0;
			
			// The maintenance and error state checked below is read only after this blocking
			// splash call returns.
			SplashWindow.invokeBlocking(this, i_Skin, m_netChecker);

			IWebHostService webHostService = (IWebHostService) manager.getService(IWebHostService.class);
			
			// Update host in URL
			m_url = webHostService.updateHost(url);
			nextUrl = m_url;
			
			// Maintenance wins over error: when both are set, the default URL is loaded with flag
			// 0 rather than the local error page.
			if (m_netChecker != null)
			{
				if (m_netChecker.isMaintenance())
				{
					nextUrl = ClientProperties.getDefaultUrl();
				}
				else if (m_netChecker.wasError())
				{
					logString("showBrowser: Netcheck error detected.");
					// Passed to loadURL together with the skin's local error page; every other
					// path passes 0.
					flag = 128;
					nextUrl = getLocalFileUrl(i_Skin, "NetcheckBadInet");
				}
			}
			
			urlLaunched = nextUrl;
			final int urlFlag = flag;
			
			// Run through invokeAndWait, which throws if called on the event dispatch thread, so
			// callers on that thread must call showBrowser from another thread, as Retry and the
			// poll task do.
			Runnable r = new Runnable()
			{
				public void run()
				{
					boolean loadURL = forceToURL;
					if (m_browserPanel == null)
					{
						logString("showBrowser: create browser panel, skin - " + i_Skin.getSkinName());

						stopPolling();
						initBrowser(i_Skin);

						loadURL = true;
					}

					// Every panel other than the current one aborts its session, showing the abort
					// page only when the last net check had no error.
					if(EXISTING_SKINS.size() > 1)
					{
						Iterator it = EXISTING_SKINS.values().iterator();
						while (it.hasNext())
						{
							BrowserPanel browserPanel = (BrowserPanel) it.next();
							if (browserPanel != m_browserPanel)
							{
								boolean loadAbortSessionPage = false;
								if (m_netChecker != null)
								{
									if (!m_netChecker.wasError())
										loadAbortSessionPage = true;
								}
								
								browserPanel.abortSession(loadAbortSessionPage);
							}
						}
					}
					
					setCurrentPanel(m_browserPanel);
					
					m_browserPanel.setSkin(i_Skin);
					if (loadURL)
					{
						try
						{
							logString("showBrowser: load page: "+ urlLaunched);
							m_browserPanel.loadURL(urlLaunched, urlFlag);
						}
						catch (JRexException e)
						{
							logString("showBrowser: JRexException occurs. " + e.getMessage());
							e.printStackTrace();
						}
						
						// Polling restarts only after an actual load whose check failed outside
						// maintenance.
						if (m_netChecker.wasError() && !m_netChecker.isMaintenance())
							startPolling();
					}

					updateIcon(i_Skin);
					resetLabel();
					SplashWindow.reportBrowserUp();
				}
			};
			try
			{
				SwingUtilities.invokeAndWait(r);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns backslashes into forward slashes, so "file:C:\a\b.html" becomes "file:C:/a/b.html";
	 * returns an empty string when the skin has no such page.
	 */
	private String getLocalFileUrl(Skin i_Skin, String pageName)
	{
		URL url = MessageTranslator.getHTML(i_Skin, pageName);
		if (null != url)
		{
			String fileURL;
			fileURL = url.toString();

			return fileURL.replace('\\', '/');
		}

		return "";
	}

	/**
	 * terminate main browser window
	 */
	public void terminateMainFrame(Skin i_Skin)
	{
        if(i_Skin != null)
        {
    		// The panel is torn down only when it belongs to the given skin; the superclass call
    		// below runs in every case.
    		if (m_browserPanel != null && m_browserPanel.getSkin().equals(i_Skin))
    		{
    			if (m_browserPanel != null)
    			{
    				boolean loadAbortSessionPage = false;
    				if (m_netChecker != null)
    				{
    					if (!m_netChecker.wasError())
    						loadAbortSessionPage = true;
    				}
    				m_browserPanel.abortSession(loadAbortSessionPage);
    
    				stopPolling();
    
    				// Dropping the panel from EXISTING_SKINS and nulling it makes the next
    				// showBrowser build a fresh panel.
    				EXISTING_SKINS.remove(i_Skin);
    				m_browserPanel = null;
    			}
    		}
        }

		super.terminateMainFrame(i_Skin);
	}

	/**
	 * States and values are compared case-sensitively against fixed strings; an unknown state or a
	 * value other than "True" does nothing for most states.
	 */
	public void onStateChange(String i_state, String i_value)
	{
		if ("Exit".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				
			}
		}
		else if ("Cancel".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				terminateMainFrame(getSkin());
			}
		}
		else if ("Retry".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				stopPolling();
				Runnable r = new Runnable()
				{
					public void run()
					{
						showBrowser(m_browserPanel.getSkin(), m_url, true);
					}
				};

				// showBrowser cannot run on the event thread because of its invokeAndWait, so a
				// new thread is started there.
				if (SwingUtilities.isEventDispatchThread()) new Thread(r).start();
				else
					r.run();
			}
		}
		else if ("Reconnect".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				// test connection only
				if (m_netChecker != null)
				{
					m_netChecker.doNetCheck();
					// Reports "True" under maintenance even if the check also flagged an error.
					m_browserPanel.setState("Connected", m_netChecker.isMaintenance() ? "True" : (m_netChecker.wasError() ? "False" : "True"));
				}
			}
			else if ("False".equals(i_value) || i_value == null)
			{
			}
			else
			{
				// The value holds host, port, login and password on separate lines; missing lines
				// come back empty, so "proxy\n8080" sets host and port and turns authentication
				// off.
				StringBuffer proxyString = new StringBuffer(i_value);
				String proxyHost = getNextLine(proxyString);
				String proxyPort = getNextLine(proxyString);
				String login = getNextLine(proxyString);
				String password = getNextLine(proxyString);
				
				Skin skin = getClientUIManager().getCurrentSkin();
				
				// Two copies are loaded from the same stored settings; the untouched copy is saved
				// back when the check fails, so proxy settings that do not connect are not kept.
				PreferenceHolder oldPreferences = new PreferenceHolder(skin.getSkinName());
				oldPreferences.load();
				
				PreferenceHolder preferences = new PreferenceHolder(skin.getSkinName());
				preferences.load();

				// set new preferences
				preferences.setShouldUseProxy(true);
				if (proxyHost != null && proxyHost.length() != 0)
					preferences.setProxyHost(proxyHost);

				if (proxyPort != null && proxyPort.length() != 0)
					preferences.setProxyPort(proxyPort);

				if (login != null && login.length() != 0)
				{
					preferences.setSaveAuthenticationSetting(true);
					preferences.setRequireAuthentication(true);

					preferences.setUserId(login);
					if (password != null)
						preferences.setPassword(password);
				}
				else
				{
					preferences.setSaveAuthenticationSetting(false);
					preferences.setRequireAuthentication(false);
				}

				preferences.save();
				
				// test connection
				m_netChecker.doNetCheck();
				boolean netError = m_netChecker.wasError() && !m_netChecker.isMaintenance();
				if (netError)
				{
					// restore old preferences 
					oldPreferences.save();
				}
				
				m_browserPanel.setState("Connected", netError ? "False" : "True");
			}
		}
		else if ("Popup".equals(i_state))
		{
			if (i_value != null)
			{
				BrowserLauncher.launchBrowserNew(i_value);
			}
		}
		else if ("GetProxy".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				Skin skin = getClientUIManager().getCurrentSkin();
				PreferenceHolder preferences = new PreferenceHolder(skin.getSkinName());
				preferences.load();

				// Builds the same newline layout that Reconnect parses: host and port, plus login
				// and password only when authentication is saved; empty when no proxy is used.
				String proxyString = "";
				if (preferences.isShouldUseProxy())
				{
					if (preferences.getProxyHost() != null)
						proxyString += preferences.getProxyHost();
					proxyString += "\n";
					if (preferences.getProxyPort() != null)
						proxyString += preferences.getProxyPort();
					if (preferences.isSaveAuthenticationSetting())
					{
						proxyString += "\n";
						if (preferences.getUserId() != null)
							proxyString += preferences.getUserId();
						proxyString += "\n";
						if (preferences.getPassword() != null)
							proxyString += preferences.getPassword();
					}
				}
				
				m_browserPanel.setState("Proxy", proxyString);
			}

		}
		else if ("GetClientInfo".equals(i_state))
		{
			if ("True".equals(i_value))
			{
				// Produces a query string such as "?SkinId=name&ClientVersion=ver&Locale=id" with
				// the values appended as is.
				String clientInfo = "?SkinId=";
				clientInfo += m_browserPanel.getSkin().getSkinName();
				clientInfo += "&ClientVersion=";
				clientInfo += ClientSoftware.getVersionAsString(); 
				clientInfo += "&Locale=";
				clientInfo += ClientLanguages.translateLanguageIDFromLocale(Locale.getDefault());
				
				m_browserPanel.setState("ClientInfo", clientInfo);
			}
		}
		else if ("Netcheck".equals(i_state))
		{
			if ("True".equals(i_value))
				startNetcheckPolling();
			else
				stopNetcheckPolling();
		}
	}

	/**
	 * The timer is created at most once through a check before and inside the lock. Its task runs
	 * at once and then every 5000 ms, acting only when the last check finished with an error
	 * outside maintenance; it then checks again and, once connected, stops polling and loads the
	 * default URL.
	 */
	private void startNetcheckPolling()
	{
		logString("startNetcheckPolling: enter");
		if (null == m_NetcheckTimer)
		{
			synchronized (m_NetcheckLock)
			{
				if (null == m_NetcheckTimer)
				{
					TimerTask task = new TimerTask()
					{
						public void run()
						{
							if (m_netChecker != null)
							{
								boolean isFinished = false;
								boolean wasError = true;
								boolean isMaintenance = true;
								
								// Reads the three flags together under the checker's monitor so
								// they describe one finished check.
								synchronized (m_netChecker)
								{
									isFinished = m_netChecker.isFinished();
									wasError = m_netChecker.wasError();
									isMaintenance = m_netChecker.isMaintenance();
								}
								
								if (isFinished && wasError && !isMaintenance )
								{
									Runnable r = new Runnable()
									{
										public void run()
										{
											synchronized (m_NetcheckLock)
											{
												m_netChecker.doNetCheck();
											}
											logString("startNetcheckPolling: netcheck performed");
											if (m_netChecker.isFinished() && (!m_netChecker.wasError() || m_netChecker.isMaintenance()))
											{
												logString("startNetcheckPolling: Internet connected, load login page");
												// Polling stops before showBrowser so the timer does
												// not start a second load.
												stopNetcheckPolling();
												showBrowser(getSkin(), ClientProperties.getDefaultUrl(), true);
											}
										}
									};
									
									if(SwingUtilities.isEventDispatchThread())
										new Thread(r).start();
									else
										r.run();
								}
							}
						}
					};

					logString("startNetcheckPolling: create timer");
					m_NetcheckTimer = new Timer();
					m_NetcheckTimer.schedule(task, 0, 5000);
					logString("startNetcheckPolling: timer started");
				}
			}
		}
	}

	private void stopNetcheckPolling()
	{
		logString("stopNetcheckPolling: enter");
		synchronized (m_NetcheckLock)
		{
			if (null != m_NetcheckTimer)
			{
				// Cancelling stops future runs; a run already in progress still completes.
				m_NetcheckTimer.cancel();
				m_NetcheckTimer = null;
				logString("stopNetcheckPolling: timer stoped");
			}
		}
	}

	/**
	 * Consumes the first line and its newline from the buffer; without a newline the whole rest is
	 * returned and the buffer emptied, so later calls return "".
	 */
	private String getNextLine(StringBuffer oldString)
	{
		String line;

		int index = oldString.indexOf("\n");
		if (index != -1)
		{
			line = oldString.substring(0, index);
			oldString.delete(0, index + 1);
		}
		else
		{
			line = oldString.toString();
			oldString.delete(0, oldString.length());
		}

		return line;
	}

	private void logString(String i_string)
	{
		g_logger.debug(i_string);
	}
}
