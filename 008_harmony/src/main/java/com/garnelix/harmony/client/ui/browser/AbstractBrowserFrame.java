/*
 * Hosts a skin-based browser panel in the main frame and keeps the panel sized to the content pane
 * as the window is resized, maximized or restored. initBrowser creates the panel and registers it
 * in a static map under its skin. It installs the resize and window-state listeners if they are
 * absent and schedules the sizing on the event thread. terminateMainFrame saves the window's size
 * and extended state and removes both listeners, so a later initBrowser reinstalls them and
 * sizeBrowser reapplies the saved values. Page callbacks refresh the title, and after a load they
 * sync settings and pass the browser cookie on for the loaded URL.
 */
package com.garnelix.harmony.client.ui.browser;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.AbstractMainFrame;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.client.ui.browser.browserpanel.BrowserPanel;
import com.garnelix.harmony.client.ui.browser.browserpanel.IBrowserPageListener;
import com.garnelix.harmony.client.ui.browser.browserpanel.IHtmlUiButtonListener;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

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
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public abstract class AbstractBrowserFrame extends AbstractMainFrame implements IBrowserPageListener, IHtmlUiButtonListener {
	private static final long serialVersionUID = 6436546456335791L;
	private static final Logger g_logger = Logger.getLogger(AbstractBrowserFrame.class);
    protected static final String BROWSER_NAME = "browser";
    /**
     * Shared by every instance; each initBrowser call stores its new panel under the skin,
     * replacing any panel already kept for an equal skin key.
     */
    protected final static Map EXISTING_SKINS = new HashMap();
    protected BrowserPanel m_browserPanel;
    /**
     * Created lazily by startPolling and reused on later calls.
     */
    protected Timer m_timer = null;
    protected ComponentListener m_componentListener = null;
    protected WindowStateListener m_stateListener = null;
    /**
     * This and m_lastState are captured in terminateMainFrame and applied by sizeBrowser on any
     * run after the first.
     */
    protected Dimension m_lastDimension = null;
    protected int m_lastState = JFrame.NORMAL;
    /**
     * Set by the first sizing task; from then on sizeBrowser restores the saved size and state
     * instead of computing defaults.
     */
    protected boolean m_initialized = false;
    protected boolean m_hasBrowser;

    public AbstractBrowserFrame(IClientUIManager uiManager, IUIActionPerformer actionPerformer) {
        super(uiManager, actionPerformer);
    }

    public boolean getHasBrowser() {
        return m_hasBrowser;
    }

    protected void setHasBrowser(boolean hasBrowser) {
        m_hasBrowser = hasBrowser;
    }

    protected void initBrowser(Skin i_Skin) {
        System.err.println("*******************" + this.hashCode());
        m_browserPanel = new BrowserPanel(i_Skin, getUIActionPerformer(), this, this, this);
        EXISTING_SKINS.put(i_Skin, m_browserPanel);

        m_hasBrowser = true;
        setResizable(true);
        requestFocusInWindow();
        this.updateCurrentPanel(m_browserPanel, BROWSER_NAME);

        // Each listener is created only when null, so repeated initBrowser calls do not stack
        // duplicates; terminateMainFrame clears them so the next call installs fresh ones.
        if (m_componentListener == null) {
            m_componentListener = new ComponentAdapter() {
                public void componentResized(ComponentEvent evt) {
                    JFrame frame = (JFrame) evt.getSource();
                    onFrameResized(frame);
                }

            };
            super.addComponentListener(m_componentListener);
        }
        if (m_stateListener == null) {
            m_stateListener = new WindowStateListener() {

                public void windowStateChanged(WindowEvent evt) {
                    // Reacts only when the window enters or leaves full maximization; going from
                    // MAXIMIZED_BOTH to NORMAL matches through the old state. Validation runs
                    // first so the content pane reports its new size before onFrameResized reads
                    // it.
                    if (((evt.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
                            || ((evt.getOldState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)) {
                        JFrame frame = (JFrame) evt.getSource();
                        frame.invalidate();
                        frame.validate();
                        onFrameResized(frame);
                    }
                }

            };
            super.addWindowStateListener(m_stateListener);
        }
        // Sizing is posted to the event thread, so it runs after this method returns.
        sizeBrowser();
    }

    protected void onFrameResized(JFrame frame) {
        // The panel's preferred size is copied from the content pane so it fills the pane. This
        // needs m_browserPanel to be set, which holds because the listeners that call this are
        // only added after initBrowser assigns the panel.
        Dimension contentDim = new Dimension(frame.getContentPane().getSize().width, frame.getContentPane()
                .getSize().height);
        m_browserPanel.setPreferredSize(contentDim);
        m_browserPanel.revalidate();
        m_browserPanel.refreshDisplay();
        frame.validate();
        m_browserPanel.repaint();
    }

    public void terminateMainFrame(Skin i_Skin) {
        // Captured before the superclass tears the frame down, so the values reflect the window as
        // the user last saw it.
        m_lastState = getExtendedState();
        m_lastDimension = getSize();

        super.terminateMainFrame(i_Skin);

        if (m_componentListener != null) {
            super.removeComponentListener(m_componentListener);
            m_componentListener = null;
        }
        if (m_stateListener != null) {
            super.removeWindowStateListener(m_stateListener);
            m_stateListener = null;
        }
    }

    public void setVisible(boolean visible) {
        // Showing the frame is ignored until a browser panel exists; hiding is always passed
        // through.
        if (!visible || m_browserPanel != null) {
            super.setVisible(visible);
        }
    }

    public void onClick(String buttonName) {}

    public void startPolling() {
        if (m_timer == null) {
            g_logger.debug("create statePollAction & timer");
            Action statePollAction = new AbstractAction() {
                public void actionPerformed(final ActionEvent e) {
                    // Ticks can arrive before initBrowser has run, since polling can start
                    // independently, so each tick is skipped while no panel exists.
                    if (m_browserPanel != null) {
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
            // Fires every 1000 ms and queries seven fixed state names on each tick.
            m_timer = new Timer(1000, statePollAction);
        }
        g_logger.debug("start timer");
        // Stopping before starting restarts the one-second delay, so repeated startPolling calls
        // just reset the schedule.
        m_timer.stop();
        m_timer.start();
    }

    public void stopPolling() {
        if (m_timer != null) {
            g_logger.debug("stop timer");
            m_timer.stop();
        }
    }

    public void onStateChange(String i_state, String i_value) {}

    protected void resetLabel() {
        if (m_browserPanel != null) {
            // The title is the translated application name followed by the client version in
            // parentheses, so name X and version V give "X (V)".
            final String title = MessageTranslator.getText(m_browserPanel.getSkin(), "LabelAppName") + " (" + ClientSoftware.getVersionAsString() + ")";
            final String oldTitle = this.getTitle();
            // The title is updated only when it differs, and the change is posted to the event
            // dispatch thread.
            if (oldTitle == null || !oldTitle.equals(title)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        AbstractBrowserFrame.this.setTitle(title);
                    }
                });
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.garnelix.harmony.client.ui.browser.browserpanel.IBrowserPageListener
     * #pageLoading()
     */
    public void pageLoading() {
        resetLabel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.garnelix.harmony.client.ui.browser.browserpanel.IBrowserPageListener
     * #pageLoaded(URL)
     */
    public void pageLoaded(URL url) {
        resetLabel();

        // Re-sync settings with preferences and pass the browser cookie on to the service
        if (m_browserPanel != null) {
            // Runs only after a completed load, so the cookie handed on belongs to the page just
            // loaded.
            m_browserPanel.updateSettingsToPreferences();
            String browserCookie = m_browserPanel.getBrowserCookieString();
            m_browserPanel.setCookieStringToService(url, browserCookie);
        }
    }

    protected void sizeBrowser() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // On the first run the frame takes the smaller of the usable screen bounds and the
                // constant resolution in each dimension, then it is centered. For example, usable
                // bounds wider and taller than the constant give exactly the constant's size.
                if (m_initialized == false) {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    Rectangle bounds = ge.getMaximumWindowBounds();
                    setSize(Math.min(bounds.width, AbstractMainFrame.RESOLUTION_1024_768.width), Math.min(
                            bounds.height, AbstractMainFrame.RESOLUTION_1024_768.height));
                    SwingUtil.setToScreenCenter(AbstractBrowserFrame.this);

                    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                    // A screen no larger than the constant in either dimension also gets
                    // maximized; a screen exactly as wide as the constant qualifies because the
                    // test is less-or-equal.
                    if (dim.width <= AbstractMainFrame.RESOLUTION_1024_768.width
                            || dim.height <= AbstractMainFrame.RESOLUTION_1024_768.height) {
                        setExtendedState(JFrame.MAXIMIZED_BOTH);
                    }

                    m_initialized = true;
                } else {
                    // Later runs restore the size and extended state saved by terminateMainFrame.
                    setSize(m_lastDimension);
                    setExtendedState(m_lastState);
                }
            }
        });
    }
}
