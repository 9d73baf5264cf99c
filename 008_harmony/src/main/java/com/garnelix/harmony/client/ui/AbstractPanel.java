/*
 * Base Swing panel for screens that drive operations on a unit. It keeps the unit, the skin, the
 * action performer and the panel watcher it is given, plus started, finished and error flags that
 * only subclasses can set. Upgrade, update and learn requests are forwarded to the action
 * performer together with the panel's current skin. The inner parts (connection icon, instruction
 * text, scrolling log, percentage bar and exit action) fetch text and images through
 * MessageTranslator using that skin. Subclasses supply updateUIState and exit, and the default
 * exit action calls exit.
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
import java.awt.Component;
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

public abstract class AbstractPanel extends JPanel implements IOperationListener
{
    
	/**
	 * Panel size in pixels, for subclasses to lay themselves out against.
	 */
	protected static final int PANEL_WIDTH = 640;
	protected static final int PANEL_HEIGHT = 480;
	
    private Unit 					m_Unit;
    private Skin					m_Skin;
    private IUIActionPerformer 		m_UIActionPerformer;
    private IPanelWatcher			m_PanelWatcher;
    /**
     * All three flags start false and change only through the protected setters, so each subclass
     * decides when its operation counts as started, finished or failed.
     */
    private boolean                 m_isFinished = false;
    private boolean 				m_isStarted  = false;
    private boolean 				m_wasError = false;
    
    
    /**
     * Swapping the skin does not refresh anything already shown. Labels and icons keep their old
     * skin's values until they are set again, because lookups read m_Skin only at call time.
     */
    public void setSkin(Skin i_Skin) { m_Skin = i_Skin; }
    public Unit getUnit() { return m_Unit; }    
    public void setUnit(Unit unit) { m_Unit = unit; }
    public boolean isFinished() { return m_isFinished; }
    protected void setFinished(boolean i_isFinished) { m_isFinished = i_isFinished; }
    public boolean isStarted() { return m_isStarted; }
    protected void setStarted(boolean i_isStarted) { m_isStarted = i_isStarted; }
    public boolean wasError() { return m_wasError; }
    protected void setWasError(boolean i_wasError) { m_wasError = i_wasError; }

    
    public AbstractPanel(Skin i_Skin, IUIActionPerformer i_UIActionPerformer, IPanelWatcher i_PanelWatcher)
    {
        this.m_Skin = i_Skin;
        m_UIActionPerformer = i_UIActionPerformer;
        m_PanelWatcher = i_PanelWatcher;
    }

    public Skin getSkin() { return m_Skin; }
    

    /**
     * If a unit is set, sends an initial OperationEvent for it into operationUnitChanged, so a
     * subclass draws its starting state through the same path it uses for real unit changes. With
     * no unit this does nothing.
     */
    protected void panelReady() {    	
    	Unit unit = getUnit();
    	if (unit != null) {
    		OperationEvent opInitEvent = new OperationEvent(this, unit, true);
    		operationUnitChanged(opInitEvent);
    	}
    }
   
    public abstract void updateUIState();
    public abstract void exit();
    public void mainFrameClosed() { }
    /**
     * The assert only runs when assertions are enabled; without them a null watcher fails here
     * with a NullPointerException.
     */
    public void onPanelExit() {
    	assert m_PanelWatcher != null;
    	m_PanelWatcher.onPanelExit();
    }
        
    /**
     * Each start method passes the current skin along and returns the IOperation built by the
     * action performer, so the caller can track or listen to the operation that was started.
     */
    protected IOperation onStartUpgrade(Unit i_Unit, EZUpgrade i_ezUpgrade) { 
    	assert m_UIActionPerformer != null;
    	return m_UIActionPerformer.onStartUpgrade(getSkin(), i_Unit, i_ezUpgrade); 
    }
    protected IOperation onStartUpgrade(Unit i_Unit, HarmonyConfigFile i_configFile) { 
    	assert m_UIActionPerformer != null;
    	return m_UIActionPerformer.onStartUpgrade(getSkin(), i_Unit, i_configFile); 
    }
    protected IOperation onStartUpdate(Unit i_Unit, EZHex i_ezHex) { 
    	assert m_UIActionPerformer != null;
    	return m_UIActionPerformer.onStartUpdate(getSkin(), i_Unit, i_ezHex); 
    }
    protected IOperation onStartUpdate(Unit i_Unit, HarmonyConfigFile i_configFile)  { 
    	assert m_UIActionPerformer != null;
    	return m_UIActionPerformer.onStartUpdate(getSkin(), i_Unit, i_configFile); 
    }
    /**
     * Learning also takes a listener, which is handed straight to the action performer along with
     * the tutorial data.
     */
    protected IOperation onStartLearn(Unit i_Unit, EZTut i_ezTut, ILearningOperationListener i_OperationListener)  {
    	assert m_UIActionPerformer != null;
    	return m_UIActionPerformer.onStartLearn(getSkin(), i_Unit, i_ezTut, i_OperationListener); 
	}
    protected void onAbortLearn(Unit i_Unit, String i_CommandName)
    {
    	assert m_UIActionPerformer != null;
    	m_UIActionPerformer.onAbortLearn(getSkin(), i_Unit, i_CommandName); 
    }
    
    protected IUIActionPerformer getUIActionPerformer() { return m_UIActionPerformer; }

    
    /**
     * Text and icons are looked up with whatever skin is current at the moment of the call.
     */
    protected String getText(String i_Key) { return MessageTranslator.getText(m_Skin, i_Key); }
    protected ImageIcon createImageIcon(String i_Key) { return MessageTranslator.createImageIcon(m_Skin, i_Key); }
    /**
     * The second key is passed on to MessageTranslator together with the first.
     */
    protected ImageIcon createImageIcon(String i_Key, String i_DefaultKey) { return MessageTranslator.createImageIcon(m_Skin, i_Key, i_DefaultKey); }
	protected Action createDefaultExitAction() { return new ActionExit(); }
	protected ProgressPanel createProgressPanel() { return new ProgressPanel(); }
    protected InstructionPanel createInstructionPanel() { return new InstructionPanel(); }
    protected LogPanel createLogPanel() { return new LogPanel(); }
    protected ConnectionPanel createConnectionPanel() { return new ConnectionPanel(); }

    
    protected class LogoPanel {
    }
    
    protected class ConnectionPanel extends JLabel
    {
        public ConnectionPanel()
        {
            super();
            
            setVerticalAlignment(SwingConstants.TOP);
            setHorizontalAlignment(SwingConstants.LEFT);
            setPreferredSize(new Dimension(150, 150));
            
            // Shows the disconnected icon from the start, so the label is never blank before the
            // first status update. It uses the enclosing panel's skin at construction time.
            showConnectionStatus(false);
        }
        public void showConnectionStatus(boolean i_isConnected)
        {
            if (i_isConnected)
                setIcon(createImageIcon("ImgUSBConnected"));
            else
                setIcon(createImageIcon("ImgUSBDisconnected"));
            
            repaint();
        }
    }
    
    protected class InstructionPanel extends JPanel
    {
        private JLabel m_LabelInstructions;
        
        public InstructionPanel()
        {
            m_LabelInstructions = new JLabel();
            m_LabelInstructions.setPreferredSize(new Dimension(400, 100));
            m_LabelInstructions.setVerticalAlignment(SwingConstants.TOP);
            m_LabelInstructions.setHorizontalAlignment(SwingConstants.LEADING);
            add(m_LabelInstructions);
        }
        public void setInstruction(String i_Text, boolean translated)
        {
        	// When translated is true, the text is used as a key suffix: "Connect" is looked up as
        	// "InstructionConnect". Otherwise the text is shown verbatim.
        	String message = translated ? getText("Instruction" + i_Text) : i_Text;
            // Wrapping the text in HTML lets the JLabel break long text across lines inside its
            // 400x100 area. The message is not escaped, so any markup in it is rendered.
            String text = "<html><body>" + message +  "</body></html>";
            m_LabelInstructions.setText(text);
            
            repaint();
        }
        public void setInstruction(String i_Text) { setInstruction(i_Text, true); } 
    }
    
    protected class LogPanel extends JPanel
    {
        private JList m_ListInformation;
        private DefaultListModel m_ListInformationModel;
        private JScrollPane m_ScrollInformation = null;
        
        public LogPanel()
        {
            super();
            m_ListInformation = new JList();
            m_ListInformationModel = new DefaultListModel();
            m_ListInformation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_ListInformation.setLayoutOrientation(JList.VERTICAL);
            m_ListInformation.setVisibleRowCount(-1);
            m_ListInformation.setModel(m_ListInformationModel);
            m_ScrollInformation = new JScrollPane(m_ListInformation);
            // The list itself has no fixed size; the scroll pane's preferred 608x200 sets the
            // visible area, and rows beyond that scroll.
            m_ScrollInformation.setPreferredSize(new Dimension(608, 200));
            m_ScrollInformation.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
            add(m_ScrollInformation); 
        }

        public void addLogInformation(String i_Information)
        {
            m_ListInformationModel.addElement(i_Information);
            // Scrolls to the newest entry. After addElement the size is at least 1, so the index
            // is never negative.
            m_ListInformation.ensureIndexIsVisible(m_ListInformationModel.getSize() - 1);
        }
        /**
         * Only the model is emptied; the list follows the model and shows no rows afterwards.
         */
        public void clearLogInfo() { m_ListInformationModel.removeAllElements(); }

    }

    protected class ProgressPanel extends JPanel
    {
        private JProgressBar m_ProgressBar;
        
        public ProgressPanel()
        {
            super();
            m_ProgressBar = new JProgressBar(0, 100);
            m_ProgressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
            m_ProgressBar.setValue(0);
            m_ProgressBar.setStringPainted(true);
            m_ProgressBar.setPreferredSize(new Dimension(608, 30));
            m_ProgressBar.setMaximumSize(new Dimension(608, 30));
            setBorder(BorderFactory.createEtchedBorder());
            setLayout(new BorderLayout());
            add(m_ProgressBar);
            setPreferredSize(new Dimension(608, 40));
            setMaximumSize(new Dimension(Short.MAX_VALUE, 100));
        }
        
        public void setProgress(double i_Progress)
        {
            assert i_Progress >= 0.;
            assert i_Progress <= 1.;
            
            // The fraction is scaled and truncated, not rounded: 0.456 becomes 45, and 1.0 becomes
            // 100. Floating-point error can push a value down by one, since 0.29 * 100 is
            // 28.999999999999996, which becomes 28.
            int progress = (int) (i_Progress * 100);
            m_ProgressBar.setValue(progress);
        }
        
        /**
         * Returns the bar's 0..100 integer, not the 0..1 fraction given to setProgress: after
         * setProgress(0.5) this returns 50.0.
         */
        public double getProgress() { return m_ProgressBar.getValue(); }
    }
    
    protected class ActionExit extends AbstractAction
    {
        public ActionExit()
        {
            super();
            // Label and tooltip are read from the skin once, when the action is created; a later
            // skin change leaves them as they were.
            putValue(NAME, getText("LabelExit"));
            putValue(SHORT_DESCRIPTION, getText("LabelExitTip"));
        }
        
        public void actionPerformed(ActionEvent ae)
        {
            // Calls the enclosing panel's exit, so each subclass defines what leaving means.
            exit();
        }
    }
}
