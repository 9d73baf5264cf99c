/*
 * Builds and coordinates the client's desktop UI for one skin. The constructor picks a tray menu
 * by operating system, then creates the main frame and, when the skin's message translator reports
 * integrated-browser mode, a browser frame. Each frame gets a UIWorkflowController that relays
 * operation events to that frame's own listener. After registerOperationManager adds those
 * controllers, unit-connect events reach operationUnitChanged, which records the unit on both
 * frames and, for the browser controller and only after a ten-second start-up delay, runs
 * autoLogin; a worker thread there may wait on a shared lock until the auto-launch dialog closes,
 * then opens the browser on the default URL. An unexpected disconnect during an update or upgrade
 * opens a reconnect dialog that pauses the operation and later resumes or cancels it.
 */
package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.client.common.ClientProperties;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** 
 * This class manages the client UI: the system tray menu, the main
 * frames, the dialogs and the operation listeners that drive them.
 */
public class ClientUIManager implements
        IClientUIManager
{

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER =
            Logger.getLogger(ClientUIManager.class);


    /** the skin for this manager */
    private Skin m_Skin = null;


    /** the UI Listener */
    private IClientUIListener m_ClientUIListener = null;


    /** the object that holds all the menu items for the system tray */
    private TrayMenu m_TrayMenu = null;


    /** the main frame for this manager */
    private AbstractMainFrame mMainFrame = null;
    /**
     * Controller for the main frame. It is built with isHandleUnitConnected false, so a connection
     * it sees never starts autoLogin. It holds the unit that the show methods set.
     */
    private UIWorkflowController mUIWorkflowController = null;


    /** the browser main frame for this manager */
    private BrowserMainFrame mBrowserMainFrame = null;
    /**
     * Controller for the browser frame. It exists only in integrated-browser mode and is null
     * otherwise. It is the one controller built with isHandleUnitConnected true, so connections it
     * receives can start autoLogin.
     */
    private UIWorkflowController mBrowserUIWorkflowController = null;


    /** the operation manager for this manager */
    private IOperationManager m_operationManager = null;


    /** the auto launch dialog for this manager */
    private AutoLaunchDialog  m_autoLaunchDialog = null;
    
    /** the reconnect dialog for this manager */
    private ReconnectDialog m_reconnectDialog = null;


    // the lock for the auto login modal dialog
    private Object m_doModalLock = new Object();


    // the condition variable thread pauser
    private boolean m_pauseThread = false;


    // tells if manager has finished initializing
    private boolean m_initialized = false;


    /**
     * Constructor that takes the skin, and the UI Action Performer
     * for this manager.
     */
    public ClientUIManager(final Skin             i_Skin,
                           final IUIActionPerformer actionPerformer)
    {
        m_Skin = i_Skin ;

        // macOS gets the MacTrayMenu subclass; every other system uses the plain TrayMenu. Both
        // receive this manager and the action performer.
        if (OSUtil.isMacOsx())
        {
            m_TrayMenu = new MacTrayMenu(this, actionPerformer);
        }
        else
        {
            m_TrayMenu = new TrayMenu(this, actionPerformer);
        }
        m_TrayMenu.startTrayIcon(true);

        // The frame must exist before its controller, because the controller is built around the
        // frame's own operation listener and forwards events to it.
        mMainFrame = createMainFrame( actionPerformer);
        mUIWorkflowController =
                new UIWorkflowController( mMainFrame.getOperationListener(), false);
        
        // The skin service comes from the ServiceManager singleton, and the cast assumes the
        // service registered under ISkinService implements it. The same lookup is repeated in
        // registerOperationManager.
        ISkinService skinService = (ISkinService) ServiceManager
                .getInstance().getService(ISkinService.class);

        IMessageTranslatorService messageService = skinService
                .getMessageTranslatorService(m_Skin);

        // Only integrated-browser skins get a browser frame. Elsewhere mBrowserMainFrame stays
        // null, which getBrowserMainFrame callers check before use.
        if(messageService.isIntegrateBrowserMode())
        {
            mBrowserMainFrame = new BrowserMainFrame(this, actionPerformer);
            mBrowserUIWorkflowController =
                    new UIWorkflowController( mBrowserMainFrame.getOperationListener(), true);
        }

        // Starts the ten-second timer that sets m_initialized. Until it fires, unit connections
        // never trigger autoLogin, even on the browser controller.
        waitForInitialization();
    }


    /** 
     * {@inheritDoc} 
     */
    public Skin getCurrentSkin()
    {
        return m_Skin;
    }


    /** 
     * {@inheritDoc} 
     */
    public void showUpgrade(Unit unit, final EZUpgrade i_ezUp)
    {
        // Each show method follows the same order: set the unit on the controller, which pushes it
        // onto both frames, then load the content, centre, show and raise the frame. The frame
        // therefore holds the unit before its content is displayed.
        AbstractMainFrame mainFrame = getMainFrame();

        this.mUIWorkflowController.setUnit(unit);

        mainFrame.showUpgrade(i_ezUp);
        SwingUtil.setToScreenCenter(mainFrame);
        mainFrame.setVisible(true);
        mainFrame.forceToFront();
    }


    /** 
     * {@inheritDoc} 
     */
    public void showUpgrade(Unit unit, final HarmonyConfigFile i_config)
    {
        // Same sequence as the EZUpgrade overload, but the frame is given a whole config file to
        // upgrade from.
        AbstractMainFrame mainFrame = getMainFrame();

        this.mUIWorkflowController.setUnit(unit);

        mainFrame.showUpgrade(i_config);
        SwingUtil.setToScreenCenter(mainFrame);
        mainFrame.setVisible(true);
        mainFrame.forceToFront();
    }


    /** 
     * {@inheritDoc} 
     */
    public void showUpdate(Unit unit, final EZHex i_ezUp)
    {
        // Update path for a hex image; like the other show methods, it reuses the single main
        // frame rather than opening a new window.
        AbstractMainFrame mainFrame = getMainFrame();

        this.mUIWorkflowController.setUnit(unit);

        mainFrame.showUpdate(i_ezUp);
        SwingUtil.setToScreenCenter(mainFrame);
        mainFrame.setVisible(true);
        mainFrame.forceToFront();
    }


    /** 
     * {@inheritDoc} 
     */
    public void showUpdate(Unit unit, final HarmonyConfigFile i_config)
    {
        AbstractMainFrame mainFrame = getMainFrame();

        this.mUIWorkflowController.setUnit(unit);

        mainFrame.showUpdate(i_config);
        SwingUtil.setToScreenCenter(mainFrame);
        mainFrame.setVisible(true);
        mainFrame.forceToFront();
    }


    /** 
     * {@inheritDoc} 
     */
    public void showLearning(Unit unit,final EZTut i_ezTut)
    {
        AbstractMainFrame mainFrame = getMainFrame();

        this.mUIWorkflowController.setUnit(unit);

        mainFrame.showLearning(i_ezTut);
        SwingUtil.setToScreenCenter(mainFrame);
        mainFrame.setVisible(true);
        mainFrame.forceToFront();
    }


    /** 
     * {@inheritDoc} 
     */
    public void showErrorMessage(final String errMessage)
    {
       // Errors reported through this method are only logged; nothing is shown to the user.
       LOGGER.error(errMessage);
    }


    /**
     * Get the Browser main frame
     * 
     * @return browser main frame
     */
    private BrowserMainFrame getBrowserMainFrame()
    {
        return mBrowserMainFrame;
    }


    /** 
     * {@inheritDoc} 
     */
    public void showBrowser(final Skin i_Skin,
                            final String i_URL)
    {
        // While the auto-launch dialog is open, that dialog is raised and the request is dropped,
        // so the user answers the dialog before any browser page appears.
        if( (m_autoLaunchDialog != null) &&
            (m_autoLaunchDialog.isVisible()) )
        {
            ProcessToFront.forceToFront(m_autoLaunchDialog);
            return;
        }

        final BrowserMainFrame mainFrame = getBrowserMainFrame();
        // A null frame means the skin is not in integrated-browser mode, so the call does nothing.
        if (mainFrame == null)
        {
            return;
        }

        // Read before the page loads, so only a frame's first appearance is centred and checked
        // against the screen size; an already visible frame keeps its position.
        final boolean centerFrame = !mainFrame.isVisible();
        
        // r2 is the on-screen half of the work and runs on the event dispatch thread after r has
        // loaded the page.
        Runnable r2 = new Runnable() {
            @Override
            public void run() {
            	boolean resolutionShown = false;
                if(centerFrame)
                {
                    // A maximised frame is left where it is; only a normal-sized frame is centred.
                    if( mainFrame.getExtendedState()!=Frame.MAXIMIZED_BOTH )
                    {
                        SwingUtil.setToScreenCenter(mainFrame);
                    }
                    mainFrame.setVisible(true);
                    
                    // Preferences are loaded by skin name with no GUID, so the resolution check
                    // uses the skin-wide setting.
                    PreferenceHolder holder = new PreferenceHolder(m_Skin.getSkinName());
                    holder.load();

                    if(holder.isShowResolution())
                    {
                        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                        
                        // The dialog opens when the screen is smaller than 1024x768 in either
                        // dimension. For example, 1280x720 passes on width but fails on height, so
                        // the dialog is shown.
                        if( dim.height < AbstractMainFrame.RESOLUTION_1024_768.height ||
                            dim.width  < AbstractMainFrame.RESOLUTION_1024_768.width)
                        {
                            final ResolutionDialog rd = new ResolutionDialog(mainFrame, i_Skin);
                            rd.setVisible(true);
                            resolutionShown = true;
                        }
                    }
                }
	             
                // When the resolution dialog was shown, the frame is not forced forward, so the
                // dialog stays above it.
                if(!resolutionShown)
	            {
	           	 	mainFrame.forceToFront();
	           	 	mainFrame.requestFocusInWindow();
	            }
                
                // This second refresh runs on a daemon thread, so the event dispatch thread is not
                // held and the thread cannot keep the JVM alive on exit.
                Runnable r = new Runnable() {
                	public void run()
                	{
		            	if (m_operationManager != null)
		        		{
		            		m_operationManager.refresh();
		        		}
                	}
                };
                
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                thread.start();
            }        	
        };

        // r loads the page, refreshes the operation manager, then queues r2, so the frame is shown
        // only after its content is set.
        Runnable r = new Runnable() {
            @Override
            public void run() {
            	mainFrame.showBrowser(i_Skin, i_URL, false);

                if (m_operationManager != null)
                {
                	m_operationManager.refresh();
                }
                
                SwingUtilities.invokeLater(r2);
            }        	
        };
        
        // Called on the event dispatch thread, the loading moves to a new thread so the UI stays
        // responsive. On any other thread it runs directly in the caller.
        if(SwingUtilities.isEventDispatchThread())
        {
	   		Thread autoLauncherThread = new Thread(r);
			autoLauncherThread.start();
        }
        else
        {
        	r.run();
        }        
    }


    /** 
     * {@inheritDoc} 
     */
    public void showBrowserOnLoginPage(final Skin i_Skin,
                                       final String i_URL)
    {

        final BrowserMainFrame mainFrame = getBrowserMainFrame();

        if (mainFrame == null)
        {
            return;
        }

        // The URL is changed only when the unit has a GUID whose stored preferences enable
        // auto-login; otherwise the given URL is used as is.
        String url = i_URL;

        Unit unit = mainFrame.getUnit();

        if (unit != null)
        {
            GUID guid = null;
            try
            {
                // A ServiceException is dropped and guid stays null, so the URL gets no ID
                // parameter.
                guid = unit.getGUID();
            }
            catch (ServiceException e)
            {
            }

            if (guid != null)
            {
                PreferenceHolder preferences = new PreferenceHolder(i_Skin.getSkinName());
                // Preferences here are loaded per GUID, so the auto-login flag is the one stored
                // for this unit.
                preferences.load(guid.toString());

                if (preferences.isAutoLogin())
                {
                    try
                    {
                        if (i_URL.indexOf('?') > 0)
                        {
                            url = url + "&";
                        }
                        else
                        {
                            url = url + "?";
                        }
                        // The GUID text is URL-encoded as UTF-8. Java platforms are required to
                        // support UTF-8, so the catch below is not expected to run.
                        url =
                              url 
                              + "ID="
                              + URLEncoder.encode(guid.toString(), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {

                    }

                }
            }
        }

        // Passing through showBrowser means the auto-launch dialog check and the null-frame check
        // still apply to the login page.
        showBrowser(i_Skin, url);
    }


    /** 
     * {@inheritDoc} 
     */
    public void showAboutDialog(final Skin i_Skin)
    {
        // The dialog comes from a static getInstance factory built with the manager's m_Skin
        // field, not the i_Skin argument.
        AboutDialog ad = AboutDialog.getInstance(m_Skin);

        ad.setVisible(true);
    }


    /** 
     * {@inheritDoc} 
     */
    public void showPreferencesDialog(final Skin i_Skin)
    {
        // These preferences are keyed by the skin's folder name, whereas the other paths in this
        // class key them by skin name.
        PreferenceHolder preferences = new PreferenceHolder(i_Skin.getFolderName());
        preferences.load();

        PreferencesDialog pDialog =
                PreferencesDialog.getInstance(m_Skin,preferences);

        pDialog.setVisible(true);
    }


    /** 
     * {@inheritDoc} 
     */
    public void terminateApplication()
    {

        // Teardown runs in order: tray, main frame, browser frame, then the listener. Each field
        // is nulled once terminated, so a second call skips parts already gone.
        if (m_TrayMenu != null)
        {
            m_TrayMenu.terminateTrayIcon();
            m_TrayMenu = null;
        }

        if (mMainFrame != null)
        {
            mMainFrame.terminateMainFrame(m_Skin);
            mMainFrame = null;
        }

        if (mBrowserMainFrame != null)
        {
            mBrowserMainFrame.terminateMainFrame(m_Skin);
            mBrowserMainFrame = null;
        }

        // With no listener set, teardown still happens, but no exit notice is sent.
        if (m_ClientUIListener != null)
        {
            m_ClientUIListener.clientUIExit(m_Skin);
        }

    }


    /** 
     * {@inheritDoc} 
     */
    public void registerOperationManager(final IOperationManager i_OperationManager)
    {
        // Kept so that showBrowser can later ask the manager to refresh.
        m_operationManager = i_OperationManager;

        // register the operation manager
        m_operationManager.removeOperationListener(mUIWorkflowController);
        
        ISkinService skinService = (ISkinService) ServiceManager
        .getInstance().getService(ISkinService.class);

        IMessageTranslatorService messageService = skinService.getMessageTranslatorService(m_Skin);
        
        // The browser controller exists only in integrated-browser mode, so it is registered only
        // then, and it is added before the main controller.
        if(messageService.isIntegrateBrowserMode())
        {
	        m_operationManager.removeOperationListener(mBrowserUIWorkflowController);
	        m_operationManager.addOperationListener(mBrowserUIWorkflowController);
        }
        
        m_operationManager.addOperationListener(mUIWorkflowController);
    }


    /** 
     * {@inheritDoc} 
     */
    public void unregisterOperationManager(final IOperationManager i_OperationManager)
    {
        // unregister the operation manager
        i_OperationManager.removeOperationListener(mUIWorkflowController);
    }


    /** 
     * {@inheritDoc} 
     */
    public void unitChanged(IOperationManager i_OperationManager,
                           final Unit unit)
    {
        // Builds an event with this manager as source and the unit's current connection state. It
        // goes only to the main controller, whose isHandleUnitConnected flag is false, so this
        // path never starts autoLogin.
        mUIWorkflowController.operationUnitChanged(
                new OperationEvent(this, unit, i_OperationManager.isConnected(unit)));

    }


    /**
     * Gets the main frame for this IClientUIManager implementation
     * 
     * @return main frame
     */
    private AbstractMainFrame getMainFrame()
    {
        return mMainFrame;
    }

    
    
    /**
     * Creates the Main Frame for this IClientUIManager implementation
     * 
     * @return main frame
     */
    private AbstractMainFrame createMainFrame(IUIActionPerformer actionPerformer)
    {
        // The concrete MainFrame is returned through the abstract type that the rest of the class
        // uses.
        AbstractMainFrame mainFrame = new MainFrame(this, actionPerformer);
        return mainFrame;
    }    


    /** 
     * {@inheritDoc} 
     */
    public void setClientIUListener(final IClientUIListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        m_ClientUIListener = listener;
    }

    /**
     * Gets the autolaunch dialog
     * 
     * @return m_autoLaunchDialog
     */

    private AutoLaunchDialog getAutoLaunchDialog()
    {
        return m_autoLaunchDialog;
    }


    /**
     * Represents the handler for the Auto Login Modal dialog
     */
    private class AutoLoginWindowHandler extends WindowAdapter
    {
        @Override
        public void windowClosed(final WindowEvent e)
        {
            // The flag is cleared and the waiter notified under the same lock that autoLogin
            // checks it with. A dialog that closes before the worker reaches wait() leaves the
            // flag false, so the worker does not wait forever.
            synchronized (m_doModalLock)
            {
                m_pauseThread = false;
                m_doModalLock.notify();
            }

            // Detaching and nulling the dialog lets autoLogin and showBrowser treat it as gone. A
            // later auto-login can then create a new one.
            m_autoLaunchDialog.removeWindowListener(this);

            m_autoLaunchDialog = null;
        }
    }


    /**
     * Creates and shows the autologin window
     * 
     * @param preferences
     */
    private void showAutoLaunchDialog(final PreferenceHolder preferences)
    {
        // A new dialog is created on each call; autoLogin calls this only after checking that no
        // dialog is open.
        m_autoLaunchDialog = new AutoLaunchDialog(m_Skin, preferences);

        m_autoLaunchDialog.addWindowListener(new AutoLoginWindowHandler());
        m_autoLaunchDialog.setVisible(true);
        ProcessToFront.forceToFront(m_autoLaunchDialog);
    }

    /**
     * Shows the reconnect dialog
     *      
     */
    
    private void showReconnectDialog(Frame parent, IOperation operation, Unit lastUnit)
    {
    	 // At most one reconnect dialog exists. A repeated disconnect only raises the open one,
    	 // which keeps the first operation and unit.
    	 if (m_reconnectDialog == null)
         {
	    	 m_reconnectDialog = new ReconnectDialog(parent, m_Skin, operation, lastUnit); 
	         // The handler pauses the operation when the dialog opens and resumes or cancels it
	         // when the dialog closes.
	         m_reconnectDialog.addWindowListener(new ReconnectWindowHandler());
	         m_reconnectDialog.setVisible(true);	 
	         m_reconnectDialog.toFront();
         }
    	 else
    	 {
    		 m_reconnectDialog.toFront();
    	 }
    }
    
    /**
     * Wait for initialization
     */

    private void waitForInitialization()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // 10000 ms, so m_initialized turns true about ten seconds after construction.
                    Thread.sleep(10000);

                }
                catch (InterruptedException e)
                {

                }
                finally
                {
                    // Set in finally, so an interrupt ends the wait early instead of leaving the
                    // flag false.
                    m_initialized = true;
                }
            }
        };

        Thread waitThread = new Thread(r);
        waitThread.setDaemon(true);
        waitThread.start();
    }


    /**
     * Checks for auto login triggers, for the given unit
     * 
     * @param unit
     */
    private void autoLogin(final Unit unit)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Waits a random 300 to 550 ms; for example, Math.random() returning 0.4 gives
                    // 300 + 100 = 400 ms, truncated by the int cast.
                    Thread.sleep((int) (300.0 + (250.0 * Math.random())));
                }
                catch (InterruptedException e)
                {

                }
                GUID guid = null;
                try
                {
                    guid = unit.getGUID();
                }
                catch (ServiceException e)
                {
                }

                // The main frame's visibility and the dialog are checked again after the delay, so
                // auto-login stops if either appeared meanwhile.
                AbstractMainFrame mainFrame = getMainFrame();

                if ((mainFrame.isVisible() == false)
                    && (getAutoLaunchDialog() == null))
                {

                    // Without a GUID, an empty string is used as the preference key.
                    String guidStr = "";
                    if (guid != null)
                    {
                        guidStr = guid.toString();
                    }
                    boolean showAutoLaunchDialog = false;

                    // check to see if we should auto login
                    PreferenceHolder preferences = new PreferenceHolder(getCurrentSkin().getSkinName());
                    preferences.load(guidStr);

                    // The first time a GUID is seen, it is recorded. If the skin does not prompt,
                    // auto-login is switched off for that new unit; a known unit keeps its stored
                    // setting.
                    if (preferences.isGUIDExists(guid) == false)
                    {
                        preferences.addGUID(guid);
                        if (preferences.isShowAutoLogin())
                        {
                            showAutoLaunchDialog = true;
                        }
                        else
                        {
                            preferences.setAutoLogin(false);
                        }
                    }
                    else
                    {

                        if (preferences.isShowAutoLogin())
                        {
                            showAutoLaunchDialog = true;
                        }
                    }

                    boolean bRun = false;
                    if(showAutoLaunchDialog)
                    {
                        // The flag is set before the dialog is shown, so a close that comes before
                        // wait() is still seen by the check below.
                        m_pauseThread = true;

                        showAutoLaunchDialog(preferences);

                        // The worker waits only while the flag is still true;
                        // AutoLoginWindowHandler clears it and notifies when the dialog closes.
                        synchronized (m_doModalLock)
                        {
                            // wait till the dialog is closed
                            if (m_pauseThread)
                            {
                                try
                                {
                                    m_doModalLock.wait();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }

                    // Saved under the same key it was loaded with, keeping any added GUID and
                    // whatever the dialog changed.
                    preferences.save(guidStr);

                    // Read after the dialog closes, so the user's choice decides whether the
                    // browser opens.
                    bRun = preferences.isAutoLogin();
                    if (bRun)
                    {

                        // show the browser window
                        String url = ClientProperties.getDefaultUrl();
                        showBrowserOnLoginPage(getCurrentSkin(), url);
                    }
                }
                else
                {
                    // Something is already on screen; if it is the auto-launch dialog, it is
                    // raised so the user sees the pending question.
                    if (null != m_autoLaunchDialog)
                    {
                        ProcessToFront.forceToFront(m_autoLaunchDialog);
                    }
                }
            }
        };

        AbstractMainFrame mainFrame = getMainFrame();
        BrowserMainFrame browserMainFrame = getBrowserMainFrame();

        // The worker thread starts only when a browser frame exists and both frames are hidden. If
        // the browser frame exists but a frame is showing, the browser frame is raised; without a
        // browser frame, nothing happens.
        if ((browserMainFrame != null)
            && (browserMainFrame.isVisible() == false)
            && (mainFrame != null)
            && (mainFrame.isVisible() == false))
        {
            // start the thread
            Thread autoLauncherThread = new Thread(r, "Auto Launch Browser");
            autoLauncherThread.start();
        }
        else
        {
            if (browserMainFrame != null)
            {
                browserMainFrame.forceToFront();
            }
        }
    }
    
    /**
     * The operation listener handler to feed the operation listener into
     */
    private class UIWorkflowController extends OperationListenerMap
    {

        // the current unit
        private Unit m_Unit = null;

        // handle unit connected
        private boolean m_HandleUnitConnected = false;


        /**
         * l is the frame's operation listener; the base OperationListenerMap forwards events to
         * it.
         */
        public UIWorkflowController(IOperationListener l, boolean isHandleUnitConnected)
        {
            super(l);
            m_HandleUnitConnected = isHandleUnitConnected;
        }


        /**
         * Gets the current unit
         * 
         * @return m_Unit
         */

        public Unit getUnit()
        {
            return m_Unit;
        }


        /**
         * Sets the current unit
         * 
         * @param unit
         */

        public void setUnit(Unit unit)
        {
            // Pushes the unit onto every frame that exists; passing null clears it from them.
            m_Unit = unit;

            AbstractMainFrame mainFrame = getMainFrame();

            if (mainFrame != null)
            {
                mainFrame.setUnit(m_Unit);
            }

            BrowserMainFrame brwoserMainFrame = getBrowserMainFrame();

            if (brwoserMainFrame != null)
            {
                brwoserMainFrame.setUnit(m_Unit);
            }
        }


        /** 
         * {@inheritDoc} 
         */
        @Override
        public void operationError(OperationEvent event)
        {
            // These overrides only pass the event on; connection changes and unexpected
            // disconnects are handled below.
            super.operationError(event);
        }


        /** 
         * {@inheritDoc} 
         */
        @Override
        public void operationIdle(OperationEvent event)
        {
            super.operationIdle(event);
        }


        /** 
         * {@inheritDoc} 
         */
        @Override
        public void operationStarted(OperationEvent event)
        {
            super.operationStarted(event);
        }


        /** 
         * {@inheritDoc} 
         */
        @Override
        public void operationUnitChanged(OperationEvent event)
        {
            // On connect, the unit is adopted only when none is held, so the first connected unit
            // stays current until a disconnect clears it.
            boolean unitConnected = event.isConnected();
            Unit unit = event.getUnit();

            if (unitConnected)
            {
                if (m_Unit == null)
                {
                    setUnit(unit);
                }

                // Auto-login needs both the ten-second start-up period to have passed and this
                // being the browser controller.
                if ((m_initialized) && (m_HandleUnitConnected))
                {
                    autoLogin(unit);
                }

                // A reconnect dialog that is open is raised and marked established once a unit
                // connects.
                if (m_reconnectDialog != null)
                {
                	m_reconnectDialog.toFront();
                	m_reconnectDialog.setStatus(ReconnectDialog.STATUS_ESTABLISHED);
                }
            }

            // The base handler runs after the unit is set, so the frame's listener sees the
            // connection with the unit already in place.
            super.operationUnitChanged(event);

            // On disconnect, the unit is cleared on the event dispatch thread after the base
            // handler has seen the event.
            if (unitConnected == false)
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setUnit(null);
                    }
                };

                invokeLater(r);
            }
        }
        
        /** 
         * {@inheritDoc} 
         */
        @Override
        public void operationOnUnexpectedDisconnect(OperationEvent event)
        {
            super.operationOnUnexpectedDisconnect(event);
            
            // Only update and upgrade operations get a reconnect dialog. It is parented on the
            // browser frame when that is visible, else on the main frame.
            if (event.getOperation() != null)
	        {
            	if (    event.getOperation().getOperationType().equals(OperationType.UPDATE) ||
               			event.getOperation().getOperationType().equals(OperationType.UPGRADE)  )
	            {
            		if (mBrowserMainFrame != null && mBrowserMainFrame.isVisible())            	
	            	{	
            			showReconnectDialog(mBrowserMainFrame, event.getOperation(), event.getUnit());
	            	}else
	            	{
	            		showReconnectDialog(mMainFrame, event.getOperation(), event.getUnit());
	            	}	            				
	            }
	        }
        }


        /**
         * Invokes the given runnable in the event dispatch thread
         * 
         * @param r
         */

        private void invokeLater(Runnable r)
        {
            // On the event dispatch thread the task runs at once; otherwise it is queued there.
            if(SwingUtilities.isEventDispatchThread())
            {
                r.run();
            }
            else
            {
                SwingUtilities.invokeLater(r);
            }
        }

    }

    private class ReconnectWindowHandler extends WindowAdapter
    {
        @Override
        public void windowOpened(final WindowEvent e)
        {
        	// On open, the operation is paused and the owner frame disabled, so the user can only
        	// answer the dialog.
        	m_reconnectDialog.getOperation().pauseOperation();
        	m_reconnectDialog.getOwner().setEnabled(false);
        }
        
        @Override
        public void windowClosed(final WindowEvent e)
        {
        	// The owner is re-enabled first. OK resumes the paused operation; any other close
        	// cancels it.
        	m_reconnectDialog.getOwner().setEnabled(true);
        	if (m_reconnectDialog.isOk())
        	{
        		m_reconnectDialog.getOperation().resumeOperation();
        	}
        	else
        	{
        		m_reconnectDialog.getOperation().cancelOperation();
        	}

            // Nulling the field lets the next unexpected disconnect create a new dialog.
            m_reconnectDialog.removeWindowListener(this);

            m_reconnectDialog = null;
        }
    }
}
