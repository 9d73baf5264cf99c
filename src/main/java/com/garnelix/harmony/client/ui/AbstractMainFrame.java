package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.learningpanel.LearningPanel;
import com.garnelix.harmony.client.ui.updatepanel.UpdatePanel;
import com.garnelix.harmony.client.ui.upgradepanel.UpgradePanel;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationListenerMap;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/*
 * The abstract harmony main frame class. The UI manager is using the harmony main frame for creating the upgrade, update
 * learning panels.
 */
public abstract class AbstractMainFrame extends JFrame implements IPanelWatcher {
    private static final Logger g_logger = Logger.getLogger(AbstractMainFrame.class);

    private static final String TUTOR_NAME = "tutor";
    private static final String UPGRADE_NAME = "upgrade";
    private static final String UPDATE_NAME = "update";

    /**
     * The main frame resolution.
     */
    public static final Dimension RESOLUTION_800_600 = new Dimension(800, 600);
    public static final Dimension RESOLUTION_1024_768 = new Dimension(1024, 768);

    private JPanel m_cards;

    // the panel currently shown in the frame
    private AbstractPanel m_CurrentPanel;

    // the panel created by showUpdate()
    private UpdatePanel m_UpdatePanel;

    // the panel created by showUpgrade()
    private UpgradePanel m_UpgradePanel;

    // the panel created by showLearning()
    private LearningPanel m_LearningPanel;

    private boolean m_ExitWhenDone = false;

    private IUIActionPerformer m_ActionPerformer;

    private OperationListenerMap m_OperationListenerMap = new OperationListenerMap();

    private IClientUIManager m_uiManager;

    // The selected harmony device; may be null if no device is selected.
    private Unit mUnit;
    
    // The skin of this main frame
    private Skin m_Skin;

    /**
     * Init the harmony main frame resource(s).
     *
     * @param i_uiManager
     * @param i_ActionPerformer
     */
    public AbstractMainFrame(IClientUIManager i_uiManager, IUIActionPerformer i_ActionPerformer) {
        // The title is the skin's "LabelAppName" text, a space, then the version and build info
        // joined by a dot.
        super(MessageTranslator.getText(i_uiManager.getCurrentSkin(), "LabelAppName") + " "
              + ClientSoftware.getVersionAsString() + "." + ClientSoftware.getBuildInfo());

        // Closing must not hide or dispose the frame on its own. The WindowHandler decides whether
        // to hide the frame, notify the panel or exit the application.
        super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        m_Skin = i_uiManager.getCurrentSkin();

        // Replace the window listeners so that closing is handled by our own handler
        resetWindowListeners();
        updateIcon(i_uiManager.getCurrentSkin());
        m_ActionPerformer = i_ActionPerformer;

        m_uiManager = i_uiManager;

        m_cards = new JPanel(new CardLayout());
        getContentPane().add(m_cards, BorderLayout.NORTH);

        // The size must be set before centering, because centering uses the current size. Later,
        // updateCurrentPanel() calls pack(), which replaces this size with the panel's preferred
        // size.
        setSize(RESOLUTION_800_600);
        setResizable(false);
        SwingUtil.setToScreenCenter(this);
    }

    /** Updates the icon graphic for the harmony main frame.
     * @param i_Skin The new Skin we're changing
     */
    public void updateIcon(Skin i_Skin) {
        // The Mac build uses its own icon key. When the skin has no image for the key, the frame
        // keeps its current icon.
        ImageIcon windowIcon = null;

        if (OSUtil.isMacOsx()) {
            windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgMacIcon");
        } else {
            windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
        }

        if (windowIcon != null) {
            setIconImage(windowIcon.getImage());
        }
    }

    /**
     * Check if we want to exit the application when completed various task.
     *
     * @return Returns the the m_ExitWhenDone.
     */
    protected boolean isExitWhenDone() {
        return m_ExitWhenDone;
    }

    /**
     * @param exitWhenDone The m_ExitWhenDone to set.
     */
    protected void setExitWhenDone(boolean exitWhenDone) {
        m_ExitWhenDone = exitWhenDone;
    }

    private void resetWindowListeners() {
        WindowListener[] listeners = getWindowListeners();
        Iterator it = Arrays.asList(listeners).iterator();
        while (it.hasNext()) {
            WindowListener listener = (WindowListener)it.next();
            removeWindowListener(listener);
        }
        // This must call super because the overridden addWindowListener() below drops every
        // listener. Without it, the close handler would never be installed.
        super.addWindowListener(createWindowHandler());
    }


    // Further window listeners are ignored, only our own window handler is used
    public void addWindowListener(WindowListener listener) {
    }

    protected WindowHandler createWindowHandler() {
        return new WindowHandler();
    }


    /**
     * The close application window handler
     */
    protected class WindowHandler extends WindowAdapter {
        /**
         * The current panel is told first, so it can react while it is still shown. After that the
         * frame is terminated, and only in patcher mode is the application exited.
         */
        public @Override void windowClosing(WindowEvent e) {
            if (m_CurrentPanel != null) {
                m_CurrentPanel.mainFrameClosed();
            }

            terminateMainFrame(m_Skin);

            // In patcher mode closing the window exits the application
            if (ClientProperties.isRunInPatcherMode()) {
                AbstractMainFrame.this.getUIActionPerformer().onExitApplication(null);
            }
        }
    }

    protected IClientUIManager getClientUIManager() {
        return m_uiManager;
    }

    public Skin getSkin() {
        return m_Skin;
    }

    protected IUIActionPerformer getUIActionPerformer() {
        return m_ActionPerformer;
    }

    public IOperationListener getOperationListener() {
        return m_OperationListenerMap;
    }

    /**
     * Gets the unit of this client helper.
     *
     * @return Returns the mUnit.
     */
    public Unit getUnit() {
        return mUnit;
    }

    /**
     * Sets the unit of this client helper.
     *
     * @param unit The unit to set.
     */
    public void setUnit(Unit unit) {
        this.mUnit = unit;

        if (m_CurrentPanel != null) {
            m_CurrentPanel.setUnit(unit);
        }
    }

    /**
     * Updates the current panel.
     *
     * @param panel
     */
    protected void updateCurrentPanel(AbstractPanel panel, String i_panelName) {
        // The panel becomes current before it is added and shown, so operation events are routed
        // to it from the start. pack() then resizes the frame to the new panel.
        setCurrentPanel(panel);

        // CardLayout maps one component per name. The show methods remove the previous panel under
        // the same name before this call.
        m_cards.add(panel, i_panelName);

        CardLayout cl = (CardLayout)m_cards.getLayout();
        cl.show(m_cards, i_panelName);

        pack();
    }

    /**
     * The panel must not be null. It receives the frame's current unit and becomes the only target
     * of the operation listener map.
     */
    protected void setCurrentPanel(AbstractPanel panel) {
        m_CurrentPanel = panel;

        m_CurrentPanel.setUnit(getUnit());

        // Uses the same lock as the show methods, so swapping the listener cannot interleave with
        // a panel being rebuilt.
        synchronized (m_OperationListenerMap) {
            m_OperationListenerMap.setOperationListener(m_CurrentPanel);
        }
    }

    protected void removePanel(AbstractPanel panel) {
        // The current panel is cleared only if it is the one being removed. Removing any other
        // panel leaves the current one in place.
        if (m_CurrentPanel == panel) {
            m_CurrentPanel = null;
        }

        m_cards.remove(panel);
    }

    /**
     * The panel callback, once a panel has completed (or cancelled) the frame is hidden and, if requested, terminated
     * here.
     */
    public void onPanelExit() {
        // The frame is always hidden. It is terminated as well only when the last show method
        // asked for exit-when-done.
        setVisible(false);

        if (isExitWhenDone()) {
            terminateMainFrame(m_Skin);
        }
    }

    /**
     * Shows the upgrade panel.
     */
    public void showUpgrade(EZUpgrade i_ezUp) {
        // Unlike the other show methods, this one leaves the exit-when-done flag as it was.
        synchronized (m_OperationListenerMap) {
            if (m_UpgradePanel != null) {
                m_cards.remove(m_UpgradePanel);
            }

            Skin skin = m_uiManager.getCurrentSkin();

            // A fresh panel is built on every call, so no state carries over from an earlier run.
            m_UpgradePanel = new UpgradePanel(skin, m_ActionPerformer, this);
            m_UpgradePanel.setUnit(getUnit());
            m_UpgradePanel.setEZUpgrade(i_ezUp);

            updateCurrentPanel(m_UpgradePanel, UPGRADE_NAME);
        }
    }

    /**
     * Shows the upgrade panel.
     */
    public void showUpgrade(HarmonyConfigFile i_config) {
        synchronized (m_OperationListenerMap) {
            if (m_UpgradePanel != null) {
                m_cards.remove(m_UpgradePanel);
            }

            setExitWhenDone(true);

            Skin skin = m_uiManager.getCurrentSkin();

            m_UpgradePanel = new UpgradePanel(skin, m_ActionPerformer, this);
            m_UpgradePanel.setUnit(getUnit());
            m_UpgradePanel.setConfigFile(i_config);

            updateCurrentPanel(m_UpgradePanel, UPGRADE_NAME);
        }
    }

    /**
     * Shows the update panel.
     */
    public void showUpdate(EZHex i_ezHex) {
        synchronized (m_OperationListenerMap) {
            if (m_UpdatePanel != null) {
                m_cards.remove(m_UpdatePanel);
            }

            setExitWhenDone(true);

            Skin skin = m_uiManager.getCurrentSkin();

            m_UpdatePanel = new UpdatePanel(skin, m_ActionPerformer, this);
            m_UpdatePanel.setUnit(getUnit());
            m_UpdatePanel.setEZHex(i_ezHex);

            updateCurrentPanel(m_UpdatePanel, UPDATE_NAME);
        }
    }

    /**
     * Shows the update panel.
     */
    public void showUpdate(HarmonyConfigFile i_config) {
        synchronized (m_OperationListenerMap) {
            if (m_UpdatePanel != null) {
                m_cards.remove(m_UpdatePanel);
            }

            setExitWhenDone(true);

            Skin skin = m_uiManager.getCurrentSkin();

            m_UpdatePanel = new UpdatePanel(skin, m_ActionPerformer, this);
            m_UpdatePanel.setUnit(getUnit());
            m_UpdatePanel.setConfigFile(i_config);

            updateCurrentPanel(m_UpdatePanel, UPDATE_NAME);
        }
    }

    /**
     * Shows the learning panel.
     */
    public void showLearning(EZTut i_ezTut) {
        synchronized (m_OperationListenerMap) {
            if (m_LearningPanel != null) {
                m_cards.remove(m_LearningPanel);
            }

            // Learning keeps the frame alive when its panel exits.
            setExitWhenDone(false);

            Skin skin = m_uiManager.getCurrentSkin();

            m_LearningPanel = new LearningPanel(skin, m_ActionPerformer, this);
            m_LearningPanel.setUnit(getUnit());
            m_LearningPanel.setEZTut(i_ezTut);

            updateCurrentPanel(m_LearningPanel, TUTOR_NAME);
        }
    }

    /**
     * This method handles the UI after going through the upgrade, update or learning. By default the frame is hidden.
     * @param i_Skin
     */
    public void terminateMainFrame(Skin i_Skin) {
        // The default only hides the frame and does not dispose it, so it can be shown again.
        setVisible(false);
    }

    /**
     * Does nothing by default. The UI manager calls it after every setVisible(true).
     */
    public void forceToFront() {

    }
}
