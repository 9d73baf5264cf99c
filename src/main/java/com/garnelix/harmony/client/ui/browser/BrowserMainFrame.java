package com.garnelix.harmony.client.ui.browser;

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
import com.garnelix.harmony.util.language.LanguageUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The main frame that holds a browser inside. The main frame limits by one
 * browser inside an application.
 * 
 */
public class BrowserMainFrame extends AbstractBrowserFrame {

	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Log4j log engine
	 */
	private static final Logger g_logger = Logger
			.getLogger(BrowserMainFrame.class);

	/**
	 * Instance of netChecker that it checks if server is available
	 */
	private NetChecker m_netChecker = null;
	/**
	 * Flag that indicates than Browser is launched.
	 */
	private boolean browserUp = false;

	/**
	 * Current URL that should be loaded
	 */
	private String m_url = null;
	/**
	 * Local URL of file that should be loaded
	 */
	private String m_localUrl = null;

	/**
	 * Lock object that doesn't allows to execute showBrowser multiple times.
	 */
	private Object m_BrowserLock = new Object();

	/**
	 * Timer responsible for Netcheck polling.
	 */
	private Timer m_NetcheckTimer = null;
	/**
	 * Lock for Netcheck polling.
	 */
	private Object m_NetcheckLock = new Object();

	/**
	 * Creates main frame with browser panel in it.
	 * 
	 */
	public BrowserMainFrame(IClientUIManager uiManager,
			IUIActionPerformer actionPerformer) {
		super(uiManager, actionPerformer);
	}

	/**
	 * Create or update main browser panel with new content
	 * 
	 * @param i_Skin
	 *            Skin we should create or reuse
	 * @param url
	 *            URL we should load
	 * @param forceToURL
	 *            if true - load URL anyway, else - load URL only if no browser
	 *            exists.
	 */
	public void showBrowser(Skin i_Skin, String url, boolean forceToURL) {
		// The whole body runs under m_BrowserLock, so calls from the Retry thread and the netcheck
		// timer run one after another. The method blocks, first on the splash and netcheck and
		// then on invokeAndWait, so it must not be called on the event dispatch thread.
		synchronized (m_BrowserLock) {
			// signalize than we have only one main browser panel - and it
			// should be the main window
			setExitWhenDone(true);

			m_url = url;
			String nextUrl = url;

			boolean connectingBlank = false;
			int flag = 0;
			ServiceManager manager = ServiceManager.getInstance();
			// The checker is created once. The first call's skin and user agent are kept for every
			// later check.
			if (m_netChecker == null) {
				// retrieve message translator service
				ISkinService skinService = (ISkinService) manager
						.getService(ISkinService.class);
				IMessageTranslatorService messageService = skinService
						.getMessageTranslatorService(i_Skin);

				String userAgent = ClientSoftware
						.generateUserAgentString(messageService);

				m_netChecker = NetChecker.getInstance(userAgent, i_Skin,
						ClientProperties.getNetCheckUrl());
			}

			// run netchecker on the same thread - wait splash window and
			// netchecker to finish
			SplashWindow.invokeBlocking(this, i_Skin, m_netChecker);

			// update address for current revision
			IWebHostService webHostService = (IWebHostService) manager
					.getService(IWebHostService.class);
			// m_url keeps the host-updated address, and Retry later passes it back into this
			// method.
			m_url = webHostService.updateHost(url);
			// replace URL we should load
			nextUrl = m_url;

			// There are three outcomes. Maintenance loads the default URL. An error loads the
			// local bad-connection page and keeps m_localUrl set, so the remote load below is
			// skipped. Success right after a local page first shows the connecting-blank page.
			if (m_netChecker != null) {
				// analyze netchecker results.
				if (m_netChecker.isMaintenance()) {
					// if we are in maintenance - reset maintenance URL to the
					// default one.
					nextUrl = ClientProperties.getDefaultUrl();
					if (m_localUrl != null) {
						// set localfile property in outer class
						m_localUrl = null;
						connectingBlank = true;
					}
				} else if (m_netChecker.wasError()) {
					logString("showBrowser: Netcheck error detected.");
					// set url to Internet Connection Problems
					flag = 0;
					m_localUrl = getLocalFileUrl(i_Skin, "NetcheckBadInet");
					advanceToNextUrl(i_Skin, m_localUrl, forceToURL, flag);
					// DO NOT reset localfile property

				} else if (m_localUrl != null) {
					// set localfile property in outer class
					m_localUrl = null;
					// just loaded local file - need to load connecting blank
					connectingBlank = true;
				}
			}

			// we should reset local url -otherwise - if we load URL remotely -
			// it won't be changed
			if (m_localUrl == null) {
				// The blank page and the real URL are loaded in two separate, consecutive event
				// dispatch thread passes.
				if (connectingBlank) {
					String connectingBlankUrl = getLocalFileUrl(i_Skin,
							"ConnectingBlank");
					advanceToNextUrl(i_Skin, connectingBlankUrl, forceToURL, 0);
				}
				advanceToNextUrl(i_Skin, nextUrl, forceToURL, flag);
			}
		}
	}

	/**
	 * Action for loading urls in the valid thread.
	 * 
	 * @param i_Skin
	 * @param i_url
	 * @param forceToURL
	 * @param i_urlFlag
	 */
	private void advanceToNextUrl(final Skin i_Skin, final String i_url,
			final boolean forceToURL, final int i_urlFlag) {
		// The runnable is run on the event dispatch thread and waited for. An interrupt or a
		// failure inside it is only printed, and showBrowser carries on.
		Runnable r = new Runnable() {
			// this code gets run on the EventDispatch thread.
			public void run() {
				boolean loadURL = forceToURL;
				// create browser
				// panel if it was null
				if (m_browserPanel == null) {
					logString("showBrowser: create browser panel, skin - "
							+ i_Skin.getSkinName());

					// if no panel was created - stop polling before
					// create new
					stopPolling();

					initBrowser(i_Skin);
					// A newly created panel always loads the URL, whatever forceToURL says.
					loadURL = true;
				}

				// call abort session for all windows
				if (EXISTING_SKINS.size() > 1) {
					Iterator it = EXISTING_SKINS.values().iterator();
					while (it.hasNext()) {
						BrowserPanel browserPanel = (BrowserPanel) it
								.next();
						if (browserPanel != m_browserPanel) {
							boolean loadAbortSessionPage = false;
							if (m_netChecker != null
									&& !m_netChecker.wasError()) {
								loadAbortSessionPage = true;
							}
							browserPanel.abortSession(loadAbortSessionPage);
						}
					}
				}

				setCurrentPanel(m_browserPanel);
				// set current skin for the browser
				m_browserPanel.setSkin(i_Skin);
				if (loadURL) {
					try {
						logString("showBrowser: load page: " + i_url);
						// load page
						m_browserPanel.loadURL(i_url, i_urlFlag);
					} catch (Exception e) {
						logString("showBrowser: JRexException occurs. "
								+ e.getMessage());
						e.printStackTrace();
					}
					// m_netChecker has already been set by showBrowser. Reconnect polling starts
					// only for an error outside maintenance.
					if (m_netChecker.wasError()
							&& !m_netChecker.isMaintenance()) {
						// if we have error and we not in maintenance.
						// try to reconnect via polling.
						startPolling();
					}
				}
				// update system icon for the window according to current
				// skin
				updateIcon(i_Skin);
				resetLabel();

				// Reported at the end of every pass, including the connecting-blank one.
				SplashWindow.reportBrowserUp();
			}
		};
		try {
			// execute action in the EventDispatch thread.
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Getting localFileUrl for specified skin and property name.
	 * 
	 * @param i_Skin
	 * @param string
	 * @return
	 */
	private String getLocalFileUrl(Skin i_Skin, String string) {
		// Returns "" when the skin has no such page. Backslashes become slashes, for example
		// "file:/C:\a\b.html" becomes "file:/C:/a/b.html".
		URL url = MessageTranslator.getHTML(i_Skin, string);
		if (url != null) {
			String fileURL = url.toString();
			return fileURL.replace('\\', '/');
		}
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garnelix.harmony.client.ui.browser.AbstractBrowserFrame#terminateMainFrame(com.garnelix.harmony.oemdata.oemskin.Skin)
	 */
	@Override
	public void terminateMainFrame(Skin i_Skin) {
		// The panel is released only when it belongs to the given skin. browserUp is reset in
		// every case, even if termination throws.
		try {
			this.setVisible(false);
			if (i_Skin != null && m_browserPanel != null
					&& m_browserPanel.getSkin().equals(i_Skin)) {
				// the browser panel belongs to this skin - release it
				if (m_browserPanel != null) {
					// abort session in browser.

					boolean loadAbortSessionPage = false;
					if (m_netChecker != null && !m_netChecker.wasError()) {
						loadAbortSessionPage = true;
					}
					m_browserPanel.abortSession(loadAbortSessionPage);

					stopPolling();

					// Removing the entry keeps later loads from aborting this panel's session
					// again.
					EXISTING_SKINS.remove(i_Skin);

					// remove existing browser ...
					m_browserPanel = null;
				}
			}
			super.terminateMainFrame(i_Skin);
		} finally {
			setBrowserUp(false);
		}
	}

	/**
	 * @param browserUp
	 *            the browserUp to set
	 */
	public void setBrowserUp(boolean browserUp) {
		this.browserUp = browserUp;
	}

	/**
	 * @return the browserUp
	 */
	public boolean isBrowserUp() {
		return browserUp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garnelix.harmony.client.ui.browser.AbstractBrowserFrame#onStateChange(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void onStateChange(String i_state, String i_value) {
		// Page states arrive as strings, and "True" and "False" are the flag values.
		if ("Exit".equals(i_state)) {
			if ("True".equals(i_value)) {
				// nothing to do on exit
			}
		} else if ("Cancel".equals(i_state)) {
			if ("True".equals(i_value)) {
				terminateMainFrame(getSkin());
			}
		} else if ("Retry".equals(i_state)) {
			if ("True".equals(i_value)) {
				// stop polling for reconnect - save resource if user wants to
				// reconnect manually
				stopPolling();

				// retry to connect to web site right now.
				Runnable r = new Runnable() {
					// this code runs outside the EventDispatch thread.
					public void run() {
						showBrowser(m_browserPanel.getSkin(), m_url, true);
					}
				};
				// page states arrive on the JavaFX thread, which showBrowser waits for
				if (SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread()) {
					new Thread(r).start();
				} else {
					r.run();
				}
			}
		} else if ("Reconnect".equals(i_state)) {
			if ("True".equals(i_value)) {
				if (m_netChecker != null) {
					m_netChecker.doNetCheck();
					// Connected is "True" during maintenance or when there is no error, and
					// "False" otherwise.
					m_browserPanel.setState("Connected", m_netChecker
							.isMaintenance() ? "True"
							: (m_netChecker.wasError() ? "False"
									: "True"));
				}
			} else if ("False".equals(i_value)
					|| i_value == null) {
				// ignore reconnect with no proxy setup
			} else {
				// broadcast user input of proxy setup
				// value string holds incoming proxy setup informations.
				StringBuffer proxyString = new StringBuffer(i_value);
				// http proxy
				String proxyHost = getNextLine(proxyString);
				// port
				String proxyPort = getNextLine(proxyString);
				// user name
				String login = getNextLine(proxyString);
				// password
				String password = getNextLine(proxyString);

				// start code to modify preferences directly
				Skin skin = getClientUIManager().getCurrentSkin();

				// need to have old preferences in case the new ones fail
				PreferenceHolder oldPreferences = new PreferenceHolder(skin
						.getFolderName());
				// The two loads are kept separate so oldPreferences stays untouched and can be
				// written back.
				oldPreferences.load();

				PreferenceHolder preferences = new PreferenceHolder(skin
						.getFolderName());
				preferences.load();
				// The proxy is switched on whatever fields arrive. An empty field leaves the
				// stored value in place.
				preferences.setShouldUseProxy(true);
				if (proxyHost != null && proxyHost.length() != 0) {
					preferences.setProxyHost(proxyHost);
				}
				if (proxyPort != null && proxyPort.length() != 0) {
					preferences.setProxyPort(proxyPort);
				}
				// A login turns saved authentication on. Without one it is turned off, but the
				// stored user and password are left as they are.
				if (login != null && login.length() != 0) {
					preferences.setSaveAuthenticationSetting(true);
					preferences.setRequireAuthentication(true);
					preferences.setUserId(login);
					if (password != null) {
						preferences.setPassword(password);
					}
				} else {
					preferences.setSaveAuthenticationSetting(false);
					preferences.setRequireAuthentication(false);
				}
				preferences.save();

				// do a netcheck to see if we can now get network
				// connection with new
				// preferences
				m_netChecker.doNetCheck();
				boolean netError = m_netChecker.wasError()
						&& !m_netChecker.isMaintenance();

				// The previous preferences are written back only on a real failure, and
				// maintenance counts as connected.
				if (netError) { // if we cant connect, replace the old prefs
					oldPreferences.save();
				}
				m_browserPanel
						.setState(
								"Connected",
								netError ? "False"
										: "True");
			}
		} else if ("Popup".equals(i_state)) {
			// create separate browser instance in default system browser
			if (i_value != null) {
				BrowserLauncher.launchBrowserNew(i_value);
			}
		} else if ("GetProxy".equals(i_state)) {
			if ("True".equals(i_value)) {
				// start code to retrieve proxy settings string and set state
				Skin skin = getClientUIManager().getCurrentSkin();

				PreferenceHolder preferences = new PreferenceHolder(skin
						.getFolderName());
				preferences.load();

				// This mirrors the Reconnect parsing: host, newline, port, then user and password
				// only when authentication is saved. For example, "h\n8080\nu\np". The string is
				// empty when the proxy is off.
				String proxyString = "";
				if (preferences.isShouldUseProxy()) {
					if (preferences.getProxyHost() != null) {
						proxyString += preferences.getProxyHost();
					}
					proxyString += "\n";

					if (preferences.getProxyPort() != null) {
						proxyString += preferences.getProxyPort();
					}

					if (preferences.isSaveAuthenticationSetting()) {
						proxyString += "\n";
						if (preferences.getUserId() != null) {
							proxyString += preferences.getUserId();
						}
						proxyString += "\n";
						if (preferences.getPassword() != null) {
							proxyString += preferences.getPassword();
						}
					}
				}

				m_browserPanel.setState("Proxy", proxyString);
			}
		} else if ("GetClientInfo".equals(i_state)) {
			if ("True".equals(i_value)) {
				// set state type ClientInfo with skin, version and locale
				String clientInfo = "";
				// The result looks like
				// "?SkinId=<skin>&ClientVersion=<version>&Locale=<language>".
				clientInfo += "?" + "SkinId" + "="
						+ m_browserPanel.getSkin().getSkinName() + "&"
						+ "ClientVersion" + "="
						+ ClientSoftware.getVersionAsString();
				clientInfo += "&"
						+ "Locale"
						+ "="
						+ LanguageUtil.translateLanguageIDFromLocale(Locale
								.getDefault());

				m_browserPanel.setState("ClientInfo", clientInfo);
			}
		} else if ("Netcheck".equals(i_state)) {
			if ("True".equals(i_value)) {
				startNetcheckPolling();
			} else {
				stopNetcheckPolling();
			}
		}
	}

	/**
	 * Creates Netcheck timer and starts TimerTask every 5 seconds in it. If
	 * Netcheck is used - we thread logic in the next terms: if after Netcheck
	 * happens some error and it is not because of maintenance - we try to
	 * reconnect. If polling loads page - stopNetcheck polling is called.
	 */
	private void startNetcheckPolling() {
		// The page may keep reporting Netcheck "True", but the timer is created only once. Its
		// task runs immediately and then every 5 s.
		logString("startNetcheckPolling: enter");
		// double-checked locking
		if (null == m_NetcheckTimer) {
			synchronized (m_NetcheckLock) {
				if (null == m_NetcheckTimer) {
					// Task thread that executes in defined interval.
					TimerTask task = new TimerTask() {
						public void run() {
							if (m_netChecker != null) {
								boolean isFinished = false;
								boolean wasError = true;
								boolean isMaintenance = true;

								// The three flags are read together under the checker's monitor so
								// they describe the same check.
								synchronized (m_netChecker) {
									// get values from outer class
									isFinished = m_netChecker.isFinished();
									wasError = m_netChecker.wasError();
									isMaintenance = m_netChecker
											.isMaintenance();

								}

								// we try to reconnect
								if (isFinished && wasError && !isMaintenance) {
									Runnable r = new Runnable() {
										// this code runs outside the
										// EventDispatch thread.
										public void run() {
											// Holding m_NetcheckLock makes a concurrent
											// stopNetcheckPolling wait until this check finishes.
											synchronized (m_NetcheckLock) {
												// perform Netcheck
												m_netChecker.doNetCheck();
											}
											logString("startNetcheckPolling: netcheck performed");
											if (m_netChecker.isFinished()
													&& (!m_netChecker.wasError() || m_netChecker
															.isMaintenance())) {
												// we make sure that no error occurs
												// or we are in maintenance.
												logString("startNetcheckPolling: Internet connected, load login page");

												// Polling is cancelled before the reload so a later
												// tick cannot start a second one.
												stopNetcheckPolling();
												showBrowser(getSkin(),
														ClientProperties
																.getDefaultUrl(), true);
											}
										}
									};

									// TimerTask runs on the timer thread, so r normally runs
									// inline there. showBrowser then blocks that thread and delays
									// further ticks.
									if (SwingUtilities.isEventDispatchThread()) {
										new Thread(r).start();
									} else {
										r.run();
									}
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

	/**
	 * Cancels Netcheck polling if it is needed.
	 */
	private void stopNetcheckPolling() {
		logString("stopNetcheckPolling: enter");
		synchronized (m_NetcheckLock) {
			if (null != m_NetcheckTimer) {
				m_NetcheckTimer.cancel();
				m_NetcheckTimer = null;
				logString("stopNetcheckPolling: timer stoped");
			}
		}
	}

	/**
	 * Utility function that retrieve values from string buffer that contains
	 * several lines.
	 * 
	 * @param oldString
	 * @return
	 */
	private String getNextLine(StringBuffer oldString) {
		// Removes the first line and its "\n" from the buffer and returns that line. Without a
		// newline it returns the rest and empties the buffer, and an empty buffer gives "". For
		// example, "h\n8080" returns "h" and leaves "8080".
		String line;
		int index = oldString.indexOf("\n");
		if (index != -1) {
			line = oldString.substring(0, index);
			oldString.delete(0, index + 1);
		} else {
			line = oldString.toString();
			oldString.delete(0, oldString.length());
		}
		return line;
	}

	/**
	 * Outputs message to the log4j browser logger
	 * 
	 * @param i_line
	 */
	private void logString(String i_line) {
		g_logger.debug(i_line);
	}
}
