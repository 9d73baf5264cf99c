/*
 * Connects the client's tray icon, update/upgrade main frame and optional embedded-browser frame
 * to operation events from an IOperationManager. The constructor builds the tray and frames, wraps
 * each frame's operation listener in a UIWorkflowController, and starts two daemon threads: one
 * marks the manager initialized after a delay, and the other waits for registerOperationManager to
 * supply a manager and then refreshes it. The registered controllers track the current unit and
 * push it into both frames. They start the auto-login flow when a unit connects and open a
 * reconnect dialog when an update or upgrade loses its device. Background threads and window
 * listeners coordinate through shared fields, chiefly m_doModalLock, m_pauseThread and
 * m_initialized.
 */
package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.windows.StandByRequestListenerImp;
import com.garnelix.harmony.client.ui.aboutdialog.AboutDialog;
import com.garnelix.harmony.client.ui.autolaunchdialog.AutoLaunchDialog;
import com.garnelix.harmony.client.ui.browser.BrowserMainFrame;
import com.garnelix.harmony.client.ui.preferencesdialog.PreferencesDialog;
import com.garnelix.harmony.client.ui.reconnectdialog.ReconnectDialog;
import com.garnelix.harmony.client.ui.resolutiondialog.ResolutionDialog;
import com.garnelix.harmony.client.ui.tray.MacTrayMenu;
import com.garnelix.harmony.client.ui.tray.TrayMenu;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.operation.OperationListenerMap;
import com.garnelix.harmony.common.operation.OperationType;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ClientUIManager implements IClientUIManager {
	private static final Logger LOGGER = Logger.getLogger(ClientUIManager.class);

	private Skin m_Skin;

	private IClientUIListener m_ClientUIListener;

	private TrayMenu m_TrayMenu;

	private AbstractMainFrame mMainFrame;

	/**
	 * Forwards events to the main frame's own listener; it is built with auto-login handling off.
	 */
	private UIWorkflowController mUIWorkflowController;

	/**
	 * Created only when the skin's message service reports integrate-browser mode, and null
	 * otherwise.
	 */
	private BrowserMainFrame mBrowserMainFrame;

	/**
	 * Controller for the browser frame, built with auto-login handling on; null outside
	 * integrate-browser mode.
	 */
	private UIWorkflowController mBrowserUIWorkflowController;

	private IOperationManager m_operationManager;

	/**
	 * Non-null only while the auto-launch prompt is open; AutoLoginWindowHandler clears it on
	 * close. While it is set, showBrowser and autoLogin raise it instead of opening the browser.
	 */
	private AutoLaunchDialog m_autoLaunchDialog;

	/**
	 * Non-null while a reconnect dialog exists; showReconnectDialog reuses it rather than opening
	 * a second one, and ReconnectWindowHandler clears it on close.
	 */
	private ReconnectDialog m_reconnectDialog;

	/**
	 * Monitor the auto-login thread waits on while the auto-launch dialog is open;
	 * AutoLoginWindowHandler notifies it when the dialog closes.
	 */
	private Object m_doModalLock = new Object();

	/**
	 * True from just before the auto-launch dialog is shown until it closes, and checked under the
	 * lock, so a dialog closed before the wait begins does not leave the thread blocked.
	 */
	private boolean m_pauseThread = false;

	private boolean m_RefreshSupportedUSBDeviceList = false;

	/**
	 * Set by the waitForInitialization thread; until then, connected units do not trigger
	 * auto-login.
	 */
	private boolean m_initialized = false;

	public ClientUIManager(Skin i_Skin, IUIActionPerformer actionPerformer) {
		m_Skin = i_Skin;
		if (OSUtil.isMacOsx()) {
			m_TrayMenu = new MacTrayMenu(this, actionPerformer);
		} else {
			m_TrayMenu = new TrayMenu(this, actionPerformer);
		}

		m_TrayMenu.startTrayIcon(true);

		mMainFrame = createMainFrame(actionPerformer);
		mUIWorkflowController = new UIWorkflowController(mMainFrame.getOperationListener(), false);

		ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
		IMessageTranslatorService messageService = skinService.getMessageTranslatorService(m_Skin);
		// The browser frame and its controller exist only in integrate-browser mode;
		// registerOperationManager repeats the same test to decide whether to register that
		// controller.
		if (messageService.isIntegrateBrowserMode()) {
			mBrowserMainFrame = new BrowserMainFrame(this, actionPerformer);
			mBrowserUIWorkflowController = new UIWorkflowController(mBrowserMainFrame.getOperationListener(), true);
		}

		// Both calls only start daemon threads, so the constructor returns without waiting for the
		// initialization delay or for an operation manager.
		waitForInitialization();

		refreshSupportedUSBDeviceList();
	}

	@Override
	public Skin getCurrentSkin() {
		return m_Skin;
	}

	@Override
	public void showUpgrade(Unit unit, EZUpgrade i_ezUp) {
		// Setting the unit on the controller also pushes it to both frames; the requested content
		// is loaded before the frame is centred, shown and raised, and the other show methods
		// follow the same order.
		AbstractMainFrame mainFrame = getMainFrame();
		mUIWorkflowController.setUnit(unit);

		mainFrame.showUpgrade(i_ezUp);
		SwingUtil.setToScreenCenter(mainFrame);
		mainFrame.setVisible(true);
		mainFrame.forceToFront();
	}

	@Override
	public void showUpgrade(Unit unit, HarmonyConfigFile i_config) {
		AbstractMainFrame mainFrame = getMainFrame();
		mUIWorkflowController.setUnit(unit);

		mainFrame.showUpgrade(i_config);
		SwingUtil.setToScreenCenter(mainFrame);
		mainFrame.setVisible(true);
		mainFrame.forceToFront();
	}

	@Override
	public void showUpdate(Unit unit, EZHex i_ezUp) {
		AbstractMainFrame mainFrame = getMainFrame();
		mUIWorkflowController.setUnit(unit);

		mainFrame.showUpdate(i_ezUp);
		SwingUtil.setToScreenCenter(mainFrame);
		mainFrame.setVisible(true);
		mainFrame.forceToFront();
	}

	@Override
	public void showUpdate(Unit unit, HarmonyConfigFile i_config) {
		AbstractMainFrame mainFrame = getMainFrame();
		mUIWorkflowController.setUnit(unit);

		mainFrame.showUpdate(i_config);
		SwingUtil.setToScreenCenter(mainFrame);
		mainFrame.setVisible(true);
		mainFrame.forceToFront();
	}

	@Override
	public void showLearning(Unit unit, EZTut i_ezTut) {
		AbstractMainFrame mainFrame = getMainFrame();
		mUIWorkflowController.setUnit(unit);

		mainFrame.showLearning(i_ezTut);
		SwingUtil.setToScreenCenter(mainFrame);
		mainFrame.setVisible(true);
		mainFrame.forceToFront();
	}

	@Override
	public void showErrorMessage(String errMessage) {
		LOGGER.error(errMessage);
	}

	private BrowserMainFrame getBrowserMainFrame() {
		return mBrowserMainFrame;
	}

	@Override
	public void showBrowser(final Skin i_Skin, final String i_URL) {
		// An open auto-launch prompt takes priority: it is raised and no browser is opened.
		if (m_autoLaunchDialog != null && m_autoLaunchDialog.isVisible()) {
			ProcessToFront.forceToFront(m_autoLaunchDialog);
			return;
		}

		final BrowserMainFrame mainFrame = getBrowserMainFrame();
		// Without a browser frame there is nothing to show; isBrowserUp rejects a second call,
		// because the flag is set on the next line before any work starts.
		if (mainFrame == null || mainFrame.isBrowserUp()) {
			return;
		}

		mainFrame.setBrowserUp(true);
		// Only a frame that was hidden before this call is centred and gets the resolution check;
		// an already visible frame is just raised.
		final boolean centerFrame = !mainFrame.isVisible();
		final Runnable resolutionRunnable = new Runnable() {
			public void run() {
				boolean resolutionShown = false;
				if (centerFrame) {
					// A maximized frame is left where it is rather than re-centred.
					if (mainFrame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
						SwingUtil.setToScreenCenter(mainFrame);
					}
					mainFrame.setVisible(true);

					// check screen resolution
					PreferenceHolder holder = new PreferenceHolder(m_Skin.getFolderName());
					holder.load();
					if (holder.isShowResolution()) {
						Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
						// The dialog appears when either screen dimension is below
						// RESOLUTION_1024_768, for example a screen that is wider but shorter. In
						// that case the frame is not forced to the front, so the dialog keeps
						// focus.
						if (dim.height < AbstractMainFrame.RESOLUTION_1024_768.height
								|| dim.width < AbstractMainFrame.RESOLUTION_1024_768.width) {
							ResolutionDialog rd = new ResolutionDialog(mainFrame, i_Skin);
							rd.setVisible(true);
							resolutionShown = true;
						}
					}
				}
				if (!resolutionShown) {
					mainFrame.forceToFront();
					mainFrame.requestFocusInWindow();
				}
			}
		};

		final Runnable browserRunnable = new Runnable() {
			public void run() {
				// The page loads off the event thread, and the window work is then handed back to
				// the event thread with invokeLater.
				mainFrame.showBrowser(i_Skin, i_URL, false);
				SwingUtilities.invokeLater(resolutionRunnable);
			}
		};

		// On the event dispatch thread, the load moves to a new thread so the UI is not blocked;
		// from any other thread it runs inline.
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(browserRunnable).start();
		} else {
			browserRunnable.run();
		}
	}

	@Override
	public void showBrowserOnLoginPage(Skin i_Skin, String i_URL) {
		BrowserMainFrame mainFrame = getBrowserMainFrame();
		if (mainFrame == null) {
			return;
		}

		// An ID parameter is added only when the frame has a unit, its GUID can be read and the
		// preferences stored for that GUID enable auto-login; otherwise the URL is passed on
		// unchanged.
		Unit unit = mainFrame.getUnit();
		if (unit != null) {
			GUID guid = null;
			try {
				guid = unit.getGUID();
			} catch (ServiceException e) {

			}

			if (guid != null) {
				PreferenceHolder preferences = new PreferenceHolder(i_Skin.getFolderName());
				preferences.load(guid.toString());
				if (preferences.isAutoLogin()) {
					try {
						// The indexOf test picks the separator: 'login.html' becomes
						// 'login.html?ID=...' and 'login.html?lang=en' becomes
						// 'login.html?lang=en&ID=...'. The GUID text is URL-encoded as UTF-8.
						if (i_URL.indexOf('?') > 0) {
							i_URL += "&";
						} else {
							i_URL += "?";
						}
						i_URL += "ID=" + URLEncoder.encode(guid.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}

		showBrowser(i_Skin, i_URL);
	}

	@Override
	public void showAboutDialog(Skin i_Skin) {
		AboutDialog ad = AboutDialog.getInstance(m_Skin);
		ad.setVisible(true);
	}

	@Override
	public void showPreferencesDialog(Skin i_Skin) {
		PreferenceHolder preferences = new PreferenceHolder(i_Skin.getFolderName());
		preferences.load();

		PreferencesDialog pDialog = PreferencesDialog.getInstance(m_Skin, preferences);
		pDialog.setVisible(true);
	}

	@Override
	public void terminateApplication() {
		// Each part is shut down once and its field nulled, so a repeated call skips it; the
		// listener is told last, after the tray and both frames are gone.
		if (m_TrayMenu != null) {
			m_TrayMenu.terminateTrayIcon();
			m_TrayMenu = null;
		}

		if (mMainFrame != null) {
			mMainFrame.terminateMainFrame(m_Skin);
			mMainFrame = null;
		}

		if (mBrowserMainFrame != null) {
			mBrowserMainFrame.terminateMainFrame(m_Skin);
			mBrowserMainFrame = null;
		}

		if (m_ClientUIListener != null) {
			m_ClientUIListener.clientUIExit(m_Skin);
		}
	}

	@Override
	public void registerOperationManager(IOperationManager i_OperationManager) {
		m_operationManager = i_OperationManager;
		// On Windows the manager also receives a stand-by listener built from the browser frame
		// and the skin.
		if (OSUtil.isWindowsOS()) {
			m_operationManager.setStandByListener(new StandByRequestListenerImp(mBrowserMainFrame, m_Skin));
		}
		// Each controller is removed before it is added, so calling this again with the same
		// manager leaves a single registration of each. The browser controller, when present, is
		// added before the main one.
		i_OperationManager.removeOperationListener(mUIWorkflowController);

		ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
		IMessageTranslatorService messageService = skinService.getMessageTranslatorService(m_Skin);
		if (messageService.isIntegrateBrowserMode()) {
			i_OperationManager.removeOperationListener(mBrowserUIWorkflowController);
			i_OperationManager.addOperationListener(mBrowserUIWorkflowController);
		}
		i_OperationManager.addOperationListener(mUIWorkflowController);
	}

	@Override
	public void unregisterOperationManager(IOperationManager i_OperationManager) {
		i_OperationManager.removeOperationListener(mUIWorkflowController);
	}

	@Override
	public void unitChanged(IOperationManager i_OperationManager, Unit unit) {
		// Builds an event from the unit and the manager's current connection state for it, and
		// hands it to the main controller only.
		mUIWorkflowController.operationUnitChanged(new OperationEvent(this, unit, i_OperationManager
				.isConnected(unit)));

	}

	private AbstractMainFrame getMainFrame() {
		return mMainFrame;
	}

	private AbstractMainFrame createMainFrame(IUIActionPerformer actionPerformer) {
		return new MainFrame(this, actionPerformer);
	}

	@Override
	public void setClientIUListener(IClientUIListener listener) {
		m_ClientUIListener = listener;
	}

	private AutoLaunchDialog getAutoLaunchDialog() {
		return m_autoLaunchDialog;
	}

	private void showAutoLaunchDialog(PreferenceHolder preferences) {
		m_autoLaunchDialog = new AutoLaunchDialog(m_Skin, preferences);
		m_autoLaunchDialog.addWindowListener(new AutoLoginWindowHandler());
		m_autoLaunchDialog.setVisible(true);
		ProcessToFront.forceToFront(m_autoLaunchDialog);
	}

	private void showReconnectDialog(Frame parent, IOperation operation, Unit lastUnit) {
		// If the dialog is already open, a further unexpected disconnect only raises it; the
		// dialog keeps the operation and unit it was built with.
		if (m_reconnectDialog == null) {
			m_reconnectDialog = new ReconnectDialog(parent, m_Skin, operation, lastUnit);
			m_reconnectDialog.addWindowListener(new ReconnectWindowHandler());
			m_reconnectDialog.setVisible(true);
			m_reconnectDialog.toFront();
		} else {
			m_reconnectDialog.toFront();
		}
	}

	private void waitForInitialization() {
		Runnable initTask = new Runnable() {
			public void run() {
				try {
					// The flag is set after 10000 ms; because the finally block sets it, an
					// interrupted sleep sets it early rather than leaving it false.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// eat
				} finally {
					m_initialized = true;
				}
			}
		};

		Thread waitThread = new Thread(initTask);
		waitThread.setDaemon(true);
		waitThread.start();
	}

	private void autoLogin(final Unit unit) {
		Runnable autoLoginTask = new Runnable() {
			public void run() {
				try {
					// Random delay of 300 ms up to just under 550 ms; for example, Math.random() =
					// 0.4 gives 300 + 100 = 400 ms.
					Thread.sleep((int) (300 + 250 * Math.random()));
				} catch (InterruptedException e) {
					// eat it
				}

				GUID guid = null;
				try {
					guid = unit.getGUID();
				} catch (ServiceException e) {
				}

				AbstractMainFrame mainFrame = getMainFrame();
				// The prompt and login are skipped if, during the delay, the main frame became
				// visible or a prompt opened; an open prompt is raised instead.
				if (!mainFrame.isVisible() && getAutoLaunchDialog() == null) {
					String guidStr = "";
					if (guid != null) {
						guidStr = guid.toString();
					}

					boolean showAutoLaunchDialog = false;
					PreferenceHolder preferences = new PreferenceHolder(getCurrentSkin().getFolderName());
					preferences.load(guidStr);
					// A GUID seen for the first time is recorded, and if the show-auto-login
					// setting is off, auto-login is switched off for it. For a known GUID, the
					// prompt appears whenever that setting is on.
					if (!preferences.isGUIDExists(guid)) {
						preferences.addGUID(guid);
						if (preferences.isShowAutoLogin()) {
							showAutoLaunchDialog = true;
						} else {
							preferences.setAutoLogin(false);
						}
					} else if (preferences.isShowAutoLogin()) {
						showAutoLaunchDialog = true;
					}

					boolean bRun = false;

					if (showAutoLaunchDialog) {
						// The flag is raised before the dialog opens and rechecked under the lock,
						// so this thread waits only if windowClosed has not already cleared it;
						// windowClosed's notify then wakes it.
						m_pauseThread = true;
						showAutoLaunchDialog(preferences);
						synchronized (m_doModalLock) {
							if (m_pauseThread) {
								try {
									m_doModalLock.wait();
								} catch (Exception e) {
								}
							}
						}
					}

					// Preferences are saved whether or not the prompt was shown, so a newly added
					// GUID is kept.
					preferences.save(guidStr);

					// When auto-login is enabled, the browser opens at the default URL, which
					// showBrowserOnLoginPage extends with the GUID.
					bRun = preferences.isAutoLogin();

					if (bRun) {
						String url = ClientProperties.getDefaultUrl();
						showBrowserOnLoginPage(getCurrentSkin(), url);
					}
				} else if (null != m_autoLaunchDialog) {
					ProcessToFront.forceToFront(m_autoLaunchDialog);
					return;
				}
			}
		};

		// The background task starts only when both frames exist and are hidden; otherwise an
		// existing browser frame is just raised.
		AbstractMainFrame mainFrame = getMainFrame();
		BrowserMainFrame browserMainFrame = getBrowserMainFrame();
		if ((null != browserMainFrame && !browserMainFrame.isVisible())
				&& (null != mainFrame && !mainFrame.isVisible())) {
			Thread autoLauncherThread = new Thread(autoLoginTask, "Auto Launch Browser");
			autoLauncherThread.start();
		} else if (null != browserMainFrame) {
			browserMainFrame.forceToFront();
		}
	}

	private class AutoLoginWindowHandler extends WindowAdapter {

		@Override
		public void windowClosed(WindowEvent e) {
			// Clearing the flag under the lock before notifying releases the auto-login thread
			// whether it is already waiting or is about to check the flag.
			synchronized (m_doModalLock) {
				m_pauseThread = false;
				m_doModalLock.notify();
			}

			// Nulling the field lets a later autoLogin run show a new prompt.
			m_autoLaunchDialog.removeWindowListener(this);
			m_autoLaunchDialog = null;
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			// On macOS, the window that lost activation is brought back to the front.
			if (OSUtil.isMacOsx()) {
				Object source = e.getSource();
				if ((null != source) && (this != source)) {
					Window srcwin = (Window) source;
					srcwin.toFront();
				}
			}
		}

	}

	/**
	 * Adds unit tracking, auto-login and reconnect handling on top of OperationListenerMap; each
	 * overridden event method still calls super, so the wrapped frame listener sees the event.
	 */
	private class UIWorkflowController extends OperationListenerMap {
		private Unit m_Unit;

		/**
		 * True only for the browser controller, and it is what lets a connected unit start
		 * autoLogin.
		 */
		private boolean m_HandleUnitConnected;

		public UIWorkflowController(IOperationListener l, boolean isHandleUnitConnected) {
			super(l);
			m_HandleUnitConnected = isHandleUnitConnected;
		}

		public Unit getUnit() {
			return m_Unit;
		}

		/**
		 * Stores the unit and pushes it to whichever frames exist; passing null clears it in both.
		 */
		public void setUnit(Unit unit) {
			m_Unit = unit;
			AbstractMainFrame mainFrame = getMainFrame();
			if (mainFrame != null) {
				mainFrame.setUnit(m_Unit);
			}
			BrowserMainFrame brwoserMainFrame = getBrowserMainFrame();
			if (brwoserMainFrame != null) {
				brwoserMainFrame.setUnit(m_Unit);
			}
		}

		public void operationError(OperationEvent event) {
			super.operationError(event);
		}

		public void operationIdle(OperationEvent event) {
			super.operationIdle(event);
		}

		public void operationStarted(OperationEvent event) {
			super.operationStarted(event);
		}

		public void operationUnitChanged(OperationEvent event) {
			boolean unitConnected = event.isConnected();
			final Unit unit = event.getUnit();

			// On connect, the first unit is adopted and an already tracked one is kept. Auto-login
			// runs only from the browser controller after the initialization delay, and an open
			// reconnect dialog is raised and marked established.
			if (unitConnected) {
				if (m_Unit == null) {
					setUnit(unit);
				}
				if (m_initialized && m_HandleUnitConnected) {
					autoLogin(unit);
				}
				if (m_reconnectDialog != null) {
					m_reconnectDialog.toFront();
					m_reconnectDialog.setStatus(ReconnectDialog.STATUS_ESTABLISHED);
				}
			}

			super.operationUnitChanged(event);

			// On disconnect, the unit is cleared only after super has forwarded the event, and the
			// clearing runs on the event thread.
			if (!unitConnected) {
				Runnable unitTask = new Runnable() {
					public void run() {
						setUnit(null);
					}
				};
				invokeLater(unitTask);
			}
		}

		public void operationOnUnexpectedDisconnect(OperationEvent event) {
			super.operationOnUnexpectedDisconnect(event);

			// The reconnect dialog opens only for an unexpected disconnect during an UPDATE or
			// UPGRADE operation. It is parented on the browser frame when that frame is visible,
			// otherwise on the main frame.
			if (event.getOperation() != null
					&& (event.getOperation().getOperationType().equals(OperationType.UPDATE) || event.getOperation()
							.getOperationType().equals(OperationType.UPGRADE))) {
				if (mBrowserMainFrame != null
						&& mBrowserMainFrame.isVisible()) {
					showReconnectDialog(mBrowserMainFrame,
							event.getOperation(), event.getUnit());
				} else {
					showReconnectDialog(mMainFrame, event.getOperation(), event.getUnit());
				}
			}
		}

		/**
		 * Runs the task inline when already on the event dispatch thread, otherwise queues it
		 * there.
		 */
		private void invokeLater(Runnable task) {
			if (SwingUtilities.isEventDispatchThread()) {
				task.run();
			} else {
				SwingUtilities.invokeLater(task);
			}
		}
	}

	private class ReconnectWindowHandler extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			// While the dialog is open, the operation is paused and the owner frame is disabled.
			m_reconnectDialog.getOperation().pauseOperation();
			m_reconnectDialog.getOwner().setEnabled(false);
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// Closing re-enables the owner, then resumes the operation if the dialog reports OK or
			// cancels it otherwise. Clearing the field lets the next disconnect open a fresh
			// dialog.
			m_reconnectDialog.getOwner().setEnabled(true);
			if (m_reconnectDialog.isOk()) {
				m_reconnectDialog.getOperation().resumeOperation();
			} else {
				m_reconnectDialog.getOperation().cancelOperation();
			}
			m_reconnectDialog.removeWindowListener(this);
			m_reconnectDialog = null;
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			if (OSUtil.isMacOsx()) {
				Object source = e.getSource();
				if ((null != source) && (this != source)) {
					Window srcwin = (Window) source;
					srcwin.toFront();
				}
			}
		}
	}

	/**
	 * Stays false until the initialization delay thread has finished.
	 */
	public boolean initialized() {
		return m_initialized;
	}

	/**
	 * Refreshes the supported USB device list on a background daemon thread,
	 * waiting until an operation manager has been registered.
	 */
	private void refreshSupportedUSBDeviceList() {
		// Polls every 1000 ms until a manager is present, then calls refresh once; once the flag
		// is set, a further call starts no thread.
		if (!m_RefreshSupportedUSBDeviceList) {
			Runnable refreshTask = new Runnable() {
				public void run() {
					while (m_operationManager == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					m_RefreshSupportedUSBDeviceList = true;
					m_operationManager.refresh();
				}
			};

			Thread thread = new Thread(refreshTask, "RefreshSupportedUSBDeviceList");
			thread.setDaemon(true);
			thread.start();
		}
	}
}
