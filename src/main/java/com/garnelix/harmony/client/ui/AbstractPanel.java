/*
 * Base Swing panel for the upgrade, update and learning screens shown inside AbstractMainFrame,
 * which builds each panel with itself as the IPanelWatcher. It holds the skin, the selected unit,
 * the action performer and the watcher. Start and abort requests go to the action performer along
 * with this panel's current skin, and texts and icons are looked up through MessageTranslator with
 * that same skin. Nested helper panels (instructions, connection icon, progress bar, log list) are
 * sized from the nominal 640x480 panel size. Subclasses supply updateUIState and exit and keep the
 * started, finished and error flags current through the protected setters.
 */
package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * The base class for upgrade, update and learning UI. This class is used in conjuction with the AbstractMainFrame.
 */
public abstract class AbstractPanel extends JPanel implements IOperationListener {
    /**
     * Nominal panel size from which the helper widgets get their sizes; for example, the progress
     * bar is 640 - 32 = 608 wide and the log scroll area is 480 / 2 - 40 = 200 high.
     */
    protected static final int PANEL_WIDTH = 640;
    protected static final int PANEL_HEIGHT = 480;

    /**
     * May be null when no device is selected; panelReady then does nothing.
     */
    private Unit m_Unit;
    private Skin m_Skin;
    private IUIActionPerformer m_UIActionPerformer;
    private IPanelWatcher m_PanelWatcher;

    /**
     * Status flags start false and change only through the protected setters below; outside code
     * can only read them.
     */
    private boolean m_isFinished = false;
    private boolean m_isStarted = false;
    private boolean m_wasError = false;

    /**
     * References are stored without checks; a null performer or watcher is caught only by the
     * asserts in the action methods, and only when assertions are enabled.
     */
    public AbstractPanel(Skin i_Skin, IUIActionPerformer i_uiAp, IPanelWatcher i_PanelWatcher) {
        super();

        m_Skin = i_Skin;
        m_UIActionPerformer = i_uiAp;
        m_PanelWatcher = i_PanelWatcher;
    }

    /**
     * Gets the skin of this panel.
     *
     * @return Returns m_Skin.
     */
    public Skin getSkin() {
        return m_Skin;
    }

    /**
     * Updates skin of this panel.
     *
     * @param i_Skin The skin to update.
     */
    public void setSkin(Skin i_Skin) {
        m_Skin = i_Skin;
    }

    /**
     * Gets the unit for this panel.
     *
     * @return Returns m_Unit.
     */
    public Unit getUnit() {
        return m_Unit;
    }

    /**
     * Sets the unit for this panel.
     *
     * @param unit The unit to set.
     */
    public void setUnit(Unit unit) {
        m_Unit = unit;
    }

    /**
     * Panel ready, it will view the correct unit connected to USB.
     */
    protected void panelReady() {
        Unit unit = getUnit();

        // With no unit there is nothing to show, so no event is raised.
        if (unit != null) {
            // The panel is both the event source and its own listener, so the subclass's
            // operationUnitChanged sees the current unit as if a change had just been reported.
            OperationEvent ev = new OperationEvent(this, unit, true);
            operationUnitChanged(ev);
        }
    }

    ///////////////////////////////////
    // Actions
    ///////////////////////////////////

    protected IOperation onStartUpgrade(Unit i_Unit, EZUpgrade i_ezUpgrade) {
        // Every action helper passes getSkin() as it is at call time, so a later setSkin changes
        // the skin that following operations receive. Without assertions enabled, a null performer
        // here fails with a NullPointerException on the next line instead.
        assert (m_UIActionPerformer != null);
        return m_UIActionPerformer.onStartUpgrade(getSkin(), i_Unit, i_ezUpgrade);
    }

    protected IOperation onStartUpgrade(Unit i_Unit, HarmonyConfigFile i_configFile) {
        assert (m_UIActionPerformer != null);
        return m_UIActionPerformer.onStartUpgrade(getSkin(), i_Unit, i_configFile);
    }

    protected IOperation onStartUpdate(Unit i_Unit, EZHex i_ezHex) {
        assert (m_UIActionPerformer != null);

        return m_UIActionPerformer.onStartUpdate(getSkin(), i_Unit, i_ezHex);
    }

    protected IOperation onStartUpdate(Unit i_Unit, HarmonyConfigFile i_configFile) {
        assert (m_UIActionPerformer != null);

        return m_UIActionPerformer.onStartUpdate(getSkin(), i_Unit, i_configFile);
    }

    /**
     * Learning is the only start action that takes an extra listener; it goes through to the
     * performer unchanged, separate from this panel's own IOperationListener role.
     */
    protected IOperation onStartLearn(Unit i_Unit, EZTut i_eztut, ILearningOperationListener i_OperationListener) {
        assert (m_UIActionPerformer != null);

        return m_UIActionPerformer.onStartLearn(getSkin(), i_Unit, i_eztut, i_OperationListener);
    }

    protected void onAbortLearn(Unit i_Unit, String i_CommandName) {
        assert (m_UIActionPerformer != null);

        m_UIActionPerformer.onAbortLearn(getSkin(), i_Unit, i_CommandName);
    }

    protected IUIActionPerformer getUIActionPerformer() {
        return m_UIActionPerformer;
    }

    ///////////////////////////////////
    // Panel exit
    ///////////////////////////////////

    public void onPanelExit() {
        assert (m_PanelWatcher != null);

        // The main frame as watcher hides itself, and terminates when its exit-when-done flag is
        // set.
        m_PanelWatcher.onPanelExit();
    }

    ///////////////////////////////////
    // Abstraction that our derived must have
    ///////////////////////////////////

    /**
     * Updates the state of the UI components.
     */
    public abstract void updateUIState();

    /**
     * Exits the panel.
     */
    public abstract void exit();

    /**
     * Called when the main frame is closed.
     */
    public void mainFrameClosed() {

    }

    public boolean isFinished() {
        return m_isFinished;
    }

    protected void setFinished(boolean i_isFinished) {
        this.m_isFinished = i_isFinished;
    }

    public boolean isStarted() {
        return m_isStarted;
    }

    protected void setStarted(boolean i_isStarted) {
        this.m_isStarted = i_isStarted;
    }

    public boolean wasError() {
        return m_wasError;
    }

    protected void setWasError(boolean i_wasError) {
        this.m_wasError = i_wasError;
    }

    ///////////////////////////////////
    // Helper methods
    ///////////////////////////////////

    protected String getText(String i_Key) {
        // Resolved against the m_Skin field at call time, so text fetched after setSkin comes from
        // the new skin.
        return MessageTranslator.getText(m_Skin, i_Key);
    }

    protected ImageIcon createImageIcon(String i_Key) {
        return MessageTranslator.createImageIcon(m_Skin, i_Key);
    }

    protected ImageIcon createImageIcon(String i_Key, String i_DefaultKey) {
        // The second key is handed to MessageTranslator together with the first; how it is used is
        // decided there.
        return MessageTranslator.createImageIcon(m_Skin, i_Key, i_DefaultKey);
    }

    ///////////////////////////////////
    // Generic components
    ///////////////////////////////////

    /**
     * Creates the default exit action, which calls exit().
     */

    protected Action createDefaultExitAction() {
        // Each call makes a new action object; nothing is cached.
        return new ActionExit();
    }

    protected class ActionExit extends AbstractAction {

        public ActionExit() {
            // Label and tooltip are read once here, so a later skin change does not relabel an
            // action that already exists.
            putValue(AbstractAction.NAME, getText("LabelExit"));
            putValue(AbstractAction.SHORT_DESCRIPTION, getText("LabelExitTip"));
        }

        public void actionPerformed(ActionEvent ae) {
            exit();
        }
    }

    protected class LogoPanel {
        public LogoPanel() {

        }
    }

    protected class InstructionPanel extends JPanel {
        private JLabel m_LabelInstructions;

        public InstructionPanel() {
            super();

            m_LabelInstructions = new JLabel();
            // Fixed 400x100 area with top-leading alignment, so longer HTML text wraps inside this
            // box.
            m_LabelInstructions.setPreferredSize(new Dimension(400, 100));
            m_LabelInstructions.setVerticalAlignment(SwingConstants.TOP);
            m_LabelInstructions.setHorizontalAlignment(SwingConstants.LEADING);

            this.add(m_LabelInstructions);
        }

        public void setInstruction(String i_Text, boolean i_Translate) {
            // When translating, the argument is a key suffix; for example, "Connect" looks up the
            // key "InstructionConnect". The html wrapper makes the JLabel wrap the text over
            // several lines.
            String text = i_Translate ? getText("Instruction" + i_Text) : i_Text;
            text = "<html><body>" + text + "</body></html>";

            m_LabelInstructions.setText(text);
            this.repaint();
        }

        public void setInstruction(String i_Text) {
            // The one-argument form always treats its argument as a key suffix.
            setInstruction(i_Text, true);
        }
    }

    protected class ConnectionPanel extends JLabel {
        public ConnectionPanel() {
            super();

            this.setVerticalAlignment(SwingConstants.TOP);
            this.setHorizontalAlignment(SwingConstants.LEFT);
            this.setPreferredSize(new Dimension(150, 150));
            // Shows the disconnected icon until a subclass reports a connection.
            showConnectionStatus(false);
        }

        public void showConnectionStatus(boolean i_isConnected) {
            if (i_isConnected) {
                this.setIcon(createImageIcon("ImgUSBConnected"));
            } else {
                this.setIcon(createImageIcon("ImgUSBDisconnected"));
            }

            this.repaint();
        }
    }

    ///////////////////////////////////
    //
    ///////////////////////////////////

    protected ProgressPanel createProgressPanel() {
        return new ProgressPanel();
    }

    protected class ProgressPanel extends JPanel {
        private JProgressBar m_ProgressBar;

        public ProgressPanel() {
            super();

            // The bar works in whole percent, 0 to 100.
            m_ProgressBar = new JProgressBar(0, 100);
            m_ProgressBar.setAlignmentX(CENTER_ALIGNMENT);
            m_ProgressBar.setValue(0);
            m_ProgressBar.setStringPainted(true);
            m_ProgressBar.setPreferredSize(new Dimension(PANEL_WIDTH - 32, 30));
            m_ProgressBar.setMaximumSize(new Dimension(PANEL_WIDTH - 32, 30));

            this.setBorder(BorderFactory.createEtchedBorder());
            this.setLayout(new BorderLayout());
            this.add(m_ProgressBar);
            this.setPreferredSize(new Dimension(PANEL_WIDTH - 32, 40));
            this.setMaximumSize(new Dimension(Short.MAX_VALUE, 100));
        }

        public void setProgress(double i_Progress) {
            assert (i_Progress >= 0.0);
            assert (i_Progress <= 1.0);

            // Converts a fraction to a percent and truncates it; for example, 0.456 becomes 45.6
            // and then 45.
            int progress = (int)(i_Progress * 100);
            m_ProgressBar.setValue(progress);
        }

        public double getProgress() {
            // Returns the percent value held by the bar, not a fraction; after setProgress(0.5)
            // this gives 50.0.
            return m_ProgressBar.getValue();
        }
    }

    ///////////////////////////////////
    //
    ///////////////////////////////////

    protected InstructionPanel createInstructionPanel() {
        return new InstructionPanel();
    }

    ///////////////////////////////////
    //
    ///////////////////////////////////

    protected LogPanel createLogPanel() {
        return new LogPanel();
    }

    protected ConnectionPanel createConnectionPanel() {
        return new ConnectionPanel();
    }

    protected class LogPanel extends JPanel {
        private JList m_ListInformation;
        private DefaultListModel m_ListInformationModel;
        private JScrollPane m_ScrollInformation;

        public LogPanel() {
            super();

            m_ListInformation = new JList();

            // Model
            m_ListInformationModel = new DefaultListModel();

            // List
            m_ListInformation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_ListInformation.setLayoutOrientation(JList.VERTICAL);
            m_ListInformation.setVisibleRowCount(-1);
            m_ListInformation.setModel(m_ListInformationModel);

            m_ScrollInformation = new JScrollPane(m_ListInformation);
            // Sized to 608 by 200, half the nominal panel height less 40.
            m_ScrollInformation.setPreferredSize(new Dimension(PANEL_WIDTH - 32, PANEL_HEIGHT / 2 - 40));
            m_ScrollInformation.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

            this.add(m_ScrollInformation);
        }

        public void addLogInformation(String i_Information) {
            m_ListInformationModel.addElement(i_Information);
            // The new entry is last, at index size - 1, so the list scrolls to keep the latest
            // line visible.
            m_ListInformation.ensureIndexIsVisible(m_ListInformationModel.getSize() - 1);
        }

        public void clearLogInfo() {
            // Empties the model only; the scroll position follows from the list becoming empty.
            m_ListInformationModel.removeAllElements();
        }
    }
}
