package com.garnelix.harmony.client.ui.browser;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.AbstractMainFrame;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.client.ui.browser.browserpanel.BrowserPanel;
import com.garnelix.harmony.client.ui.browser.browserpanel.IBrowserPageListener;
import com.garnelix.harmony.client.ui.browser.browserpanel.IHtmlUiButtonListener;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.language.LanguageUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * This abstract class is responsible for initialization and management
 * of BrowserPanel
 */
abstract public class AbstractBrowserFrame extends AbstractMainFrame implements IBrowserPageListener, IHtmlUiButtonListener {
	private static final long serialVersionUID = 6436546456335791L;

	private final static Logger g_logger = Logger.getLogger(AbstractBrowserFrame.class);
	
	protected static final String BROWSER_NAME = "browser";
		
	/**
	 * Shared by every frame and keyed by Skin, with each skin's BrowserPanel as the value.
	 * initBrowser adds entries, and a later put for the same skin replaces the panel.
	 */
	protected final static Map EXISTING_SKINS = new HashMap();

	protected BrowserPanel m_browserPanel;
	protected Timer m_timer = null;
	protected ComponentListener m_componentListener = null;
	protected WindowStateListener m_stateListener = null;
	/** frame size saved on termination and restored on re-initialization **/
	protected Dimension m_lastDimension = null;
	/** extended state saved on termination and restored on re-initialization **/
	protected int m_lastState = Frame.NORMAL;
	/**
	 * Stays false until the first sizeBrowser pass. After that, sizeBrowser restores the saved
	 * size and state instead of applying defaults.
	 */
	protected boolean m_initialized = false;
	
	/**
	 * hasBrowser indicator
	 */
	protected boolean m_hasBrowser;
	
	/**
	 * Constructor for AbstractBrowser
	 */
	public AbstractBrowserFrame(
		IClientUIManager manager, 
		IUIActionPerformer ui) {
		super(manager, ui);
		
	}
	
	/**
	 * @return boolean that indicates that this frame contains browser
	 */
	public boolean getHasBrowser() {
		return m_hasBrowser;
	}
	
	protected void setHasBrowser(boolean i_hasBrowser){
		m_hasBrowser = i_hasBrowser;
	}	
	/** 
	 * Initializes  browser 
	 */
	protected void initBrowser(Skin i_Skin) {
		System.err.println("*******************"+hashCode());
		m_browserPanel = new BrowserPanel(i_Skin, this.getUIActionPerformer(), this,
				this,this);
		EXISTING_SKINS.put(i_Skin,m_browserPanel);
		this.m_hasBrowser = true;
				
		setResizable(true);
		
		requestFocusInWindow();

		updateCurrentPanel(m_browserPanel, BROWSER_NAME);		
		if ( m_componentListener == null ){
			m_componentListener = new ComponentAdapter(){
				public void componentResized(ComponentEvent evt) {		    	        			            
					JFrame frame = (JFrame)evt.getSource();
					onFrameResized(frame);
	    	    }
			};
			super.addComponentListener(m_componentListener);
		}
		if (m_stateListener == null){
			m_stateListener = new WindowStateListener(){
				public void windowStateChanged(WindowEvent evt) {
					// This reacts both to entering and to leaving the maximized state. The frame
					// is relaid out first so the content pane size is current before the panel is
					// resized.
					if ((((evt.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)) || 
						(((evt.getOldState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH))){						
						JFrame frame = (JFrame)evt.getSource();						
						frame.invalidate();
						frame.validate();
						onFrameResized(frame);
					}
				}
			};
			super.addWindowStateListener(m_stateListener);
		}
		sizeBrowser();
	}

	/**
	 * Requires m_browserPanel to be non-null. The panel's preferred size is set to the content
	 * pane size, so the layout keeps it filling the frame.
	 */
	protected void onFrameResized(JFrame frame){
		// need to adjust the size of the inner panel
		// otherwise it will not be resized properly
		Dimension contentDim = new Dimension(frame.getContentPane().getSize().width, frame.getContentPane().getSize().height);			
		m_browserPanel.setPreferredSize(contentDim);
		m_browserPanel.revalidate();
		m_browserPanel.refreshDisplay(contentDim);					
		frame.validate();
		m_browserPanel.repaint();
	}
	
	
	/**
	 * Performs termination of Main Frame containing Browser
	 * (Need to close Swing window)
	 * @param i_Skin skin of the frame being terminated
	 */
	public void terminateMainFrame(Skin i_Skin){			
		
		// Saved here so the next sizeBrowser pass can restore them.
		m_lastState = getExtendedState();
		m_lastDimension = getSize();		
		super.terminateMainFrame(i_Skin);
		
		if ( m_componentListener != null ){
			super.removeComponentListener(m_componentListener);
			m_componentListener = null;
		}
		if ( m_stateListener != null ){
			super.removeWindowStateListener(m_stateListener);
			m_stateListener = null;
		}		
	}
	
	
	/**
	 * Set visible of the AbstractMainFrame. m_browserFrame should not be 
	 * made visible if m_browserPanel is null, which otherwise may cause
	 * NPE later.   
	 */
	public void setVisible(boolean isShow) {
		// Hiding is always allowed. Showing is ignored while there is no panel.
		if (isShow == false || m_browserPanel != null) super.setVisible(isShow);
	}
	
	public void onClick(String buttonName) {
		// Do nothing
	}
	
	/**
	 * Start status polling
	 */
	public void startPolling() {
		// One Swing timer is created and reused. It fires on the event dispatch thread every 1000
		// ms.
		if (m_timer == null) {
			g_logger.debug("create statePollAction & timer");
			Action statePollAction = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The panel may have been released by termination while the timer was still
					// running.
					if (m_browserPanel != null)
					{
						// Each name asks the page for a state, and the reply comes back through
						// onStateChange, which in BrowserMainFrame handles these same names.
						m_browserPanel.getState("Cancel");
						m_browserPanel.getState("Retry");
						m_browserPanel.getState("Reconnect");
						m_browserPanel.getState("Popup");
						m_browserPanel.getState("GetProxy");
						m_browserPanel.getState("GetClientInfo");
						m_browserPanel.getState("Netcheck");
					}
				}
			};
			m_timer = new Timer(1000, statePollAction);
		}
		g_logger.debug("start timer");
		// Stopping before starting makes a repeated call restart the countdown, so the first tick
		// always comes a full second after the latest call.
		m_timer.stop();
		m_timer.start();
	}

	/**
	 * Stop status polling
	 */
	public void stopPolling() {
		if (m_timer != null) {
			g_logger.debug("stop timer");
			m_timer.stop();
		}
	}

	public void onStateChange(String i_state, String i_value) {
	}
	
	protected void resetLabel(){
		if (m_browserPanel!=null){
			// The title has the form "<app name> (<version>.<build>)". It is changed only when it
			// differs from the current one, and the change is posted to the event dispatch thread.
			final String title = MessageTranslator.getText(m_browserPanel.getSkin(),"LabelAppName")
				+ " (" + ClientSoftware.getVersionAsString()+"."+ClientSoftware.getBuildInfo()  +")";
			String oldTitle = getTitle();
			if ( (oldTitle == null) || 
				 ( !oldTitle.equals(title) )) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						setTitle(title);
					}
				});
			}
		}
	}
	public void pageLoading(){
		resetLabel();
	}
	public void pageLoaded(URL url){
		resetLabel();
		if (null != m_browserPanel) {
			m_browserPanel.updateSettingsToPreferences();
			String cookie = m_browserPanel.getBrowserCookieString(url);
			m_browserPanel.setCookieStringToService(url, cookie );
			// set the application locale from the cookie
			updateLocale ( cookie );
		}
	}

	/**
	 * Attempts to locate the locale in the cookie string (preferably in the
	 * response headers part) and then sets the application to use this locale.
	 */
	private void updateLocale ( String cookie ) {
		// A LANGUAGE= that comes after "respHeaders" wins. Otherwise the first LANGUAGE= anywhere
		// in the cookie is used.
		if ( null == cookie ) return;
		int fromIndex = -1;
		int index = cookie.indexOf( "respHeaders");
		// Try to locate "respHeaders" first and then check the LANGUAGE.
		if(-1!=index)
			fromIndex=cookie.indexOf("LANGUAGE=",index);
		// If unable to locate respHeaders or there is no Language in respHeader. We check whether
		// we can find the language from whole cookie.
		if ( -1 == fromIndex )
			fromIndex=cookie.indexOf("LANGUAGE=");

		if ( -1 != fromIndex ) {
			// Exactly three characters after "LANGUAGE=" (9 characters long) are taken. For
			// example, "x=1; LANGUAGE=abc" yields "abc".
			String oldLang = cookie.substring(fromIndex+9, fromIndex+12);
			String lang = LanguageUtil.getLangIDIn2Chars(oldLang);
			// Nothing happens unless the code converts and differs from the current default
			// language, so repeated page loads in one language do not reload or save anything.
			if ( null != lang
					&& !Locale.getDefault().getLanguage().equals(lang)) {
				Skin skin = m_browserPanel.getSkin();

				// This changes the JVM-wide default locale. The skin's translator is then
				// reloaded, and the language is stored in the skin's preferences.
				Locale.setDefault(new Locale(lang));
				ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
				IMessageTranslatorService messageService = skinService.getMessageTranslatorService(skin);
				messageService.reloadLocale(Locale.getDefault());
				PreferenceHolder prefs = new PreferenceHolder(skin.getFolderName());
				prefs.load( );
				prefs.setDefaultLanguage(lang);
				prefs.save( );
			}
		}
	}	
	/**
	 * Initialize and resize browser window.
	 */
	protected void sizeBrowser() {
		// Deferred to the event dispatch thread. The first pass caps the size at 1024x768 within
		// the usable screen area and centers it. A screen of 1280x720 therefore gets a width of
		// 1024, and it is maximized because 720 <= 768.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				if (m_initialized == false )
				{
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					Rectangle bounds = ge.getMaximumWindowBounds();
					setSize(Math.min(bounds.width, RESOLUTION_1024_768.width), Math.min(bounds.height, RESOLUTION_1024_768.height));
					SwingUtil.setToScreenCenter(AbstractBrowserFrame.this);
					Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
					if (dim.width <= RESOLUTION_1024_768.width || dim.height <= RESOLUTION_1024_768.height)
					{			
						setExtendedState(JFrame.MAXIMIZED_BOTH);
					}
					
					m_initialized = true;
				}
				else {
					//
					// First we try to restore size of the frame, then 
					// apply the state
					//
					setSize(m_lastDimension);
					// These values come from terminateMainFrame, so this branch relies on a
					// termination having happened since the last initialization.
					setExtendedState(m_lastState);
				}
			}
		});			
	}	
}
