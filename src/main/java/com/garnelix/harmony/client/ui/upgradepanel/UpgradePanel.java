package com.garnelix.harmony.client.ui.upgradepanel;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.AbstractPanel;
import com.garnelix.harmony.client.ui.IPanelWatcher;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Panel that runs an upgrade of this panel's unit from either an EZUpgrade or a HarmonyConfigFile.
 * It shows a connection/instruction row, progress, a log and Upgrade/Exit buttons, whose states
 * follow the started/finished flags and the unit's connection events.
 */
public class UpgradePanel extends AbstractPanel 
{
    private static final Logger LOGGER = Logger.getLogger(UpgradePanel.class);
    private ProgressPanel m_ProgressPanel;
    private InstructionPanel m_InstructionPanel;
    private ConnectionPanel m_ConnectionPanel;
    private LogPanel m_LogPanel;
    private JButton m_ButtonExit;
    private JButton m_ButtonUpgrade;
    private EZUpgrade m_EZUpgrade;
	private HarmonyConfigFile m_configFile;

    
    /**
     * Construct the panel
     */
    public UpgradePanel(Skin i_Skin, IUIActionPerformer uiActionPerformer, IPanelWatcher panelWatcher) 
    {
        super(i_Skin, uiActionPerformer, panelWatcher);

        // The child panels and buttons must exist before initializePanel runs at the end, because
        // it writes the instruction and button states into them.
        m_ProgressPanel = createProgressPanel();
        m_InstructionPanel = createInstructionPanel();
        m_ConnectionPanel = createConnectionPanel();
        m_LogPanel = createLogPanel();
        m_ButtonExit  = new JButton(createDefaultExitAction());
        m_ButtonExit.setMaximumSize(new Dimension(100,100));
        m_ButtonExit.setAlignmentX(Component.RIGHT_ALIGNMENT);
        m_ButtonUpgrade = new JButton(new ActionUpgrade()); 
        
        setLayout(new FlowLayout(FlowLayout.CENTER));
        {
        	JPanel topPanel = new JPanel();
        	topPanel.setPreferredSize(new Dimension(608,150));
        	topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    		topPanel.add(m_ConnectionPanel);
    		topPanel.add(m_InstructionPanel);
        	add(topPanel);
        }
        add(m_ProgressPanel);
        add(m_LogPanel);
        {
        	JPanel bottomPanel = new JPanel();
        	bottomPanel.setPreferredSize(new Dimension(608,20));
        	bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
    		// The glue before the buttons pushes Upgrade and Exit to the right edge of the bottom
    		// row.
    		bottomPanel.add(Box.createHorizontalGlue());
    		bottomPanel.add(m_ButtonUpgrade);
       		bottomPanel.add(m_ButtonExit);
        	add(bottomPanel);
        }
        setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        initializePanel();
    }

    /**
     * Resets to the no-unit state. Upgrade stays disabled until operationUnitChanged reports a
     * connected unit.
     */
    private void initializePanel()
    {
    	// NoHarmony instructions needed.
        m_InstructionPanel.setInstruction("NoHarmony");
        m_ButtonExit.setEnabled(true);
        m_ButtonUpgrade.setEnabled(false);
    }

    /**
     * The two sources are exclusive: setting one clears the other, so upgrade() uses whichever was
     * set last.
     */
    public void setEZUpgrade(EZUpgrade i_ezUpgrade)
    {
    	m_EZUpgrade = i_ezUpgrade;
	    m_configFile = null;
	    panelReady();
    }
    /**
     * Clears any EZUpgrade so the config file is the one used by upgrade().
     */
    public void setConfigFile(HarmonyConfigFile i_configFile)
    {
	    m_configFile = i_configFile;
	    m_EZUpgrade = null;
	    panelReady();
    }
    
    /**
     * Handle the event that Upgrade button is clicked. 
     */
    private void upgrade()
    {
    	setStarted(true);
    	if(m_EZUpgrade != null)
    	{
			onStartUpgrade(getUnit(), m_EZUpgrade);
    	}
    	else if(m_configFile != null)
    	{
    		onStartUpgrade(getUnit(), m_configFile);
    	}
		updateUIState();
    }

    
    /**
     * Not started overrides everything and leaves both buttons on. Started and unfinished turns
     * both off. Finished turns both back on.
     */
    @Override
    public void updateUIState()
    {
        /*
         * disable the buttons while the operation is not finished
         */
        if (!isFinished())
        {
            m_ButtonExit.setEnabled(false);
            m_ButtonUpgrade.setEnabled(false);
        }
        else
        {
            m_ButtonExit.setEnabled(true);
            m_ButtonUpgrade.setEnabled(true);
        }
        
        /*
         * before the upgrade has been started both buttons are available
         */
        if (!isStarted())
        {
            m_ButtonUpgrade.setEnabled(true);
            m_ButtonExit.setEnabled(true);
        }
    }
    
    @Override
    public void exit()
    {
        // The panel exit is signalled before it is marked finished.
        onPanelExit();
        setFinished(true);
    }
    
    // IOperationListener implementations.

    /*****************************************************************
     * @brief   Tells the GUI that an operation has started.
     * @post    If the event's unit is the unit of this Panel, the log
     *          information is cleared.
     * @param   event is the operation event
     ****************************************************************/
    @Override
    public void operationStarted(OperationEvent event)
    {
        // Events for another unit, or with no unit, are ignored.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
        	LOGGER.debug("UpgradePanel: IOperationListener:operationStarted");
            m_LogPanel.clearLogInfo();
        }
    }

    /*****************************************************************
     * @brief   Tells the GUI to set the appropriate instruction text at the Panel.
     * @post    If the unit isn't mine, then don't fire.
     *          Set the instruction on the InstructionPanel based on the event's message.
     * @param   event is the operation event
     ****************************************************************/
    public void operationOnSetInstruction(OperationEvent event)
    {
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
	        LOGGER.debug("UpdatePanel: IOperationListener:operationOnSetInstruction");
	        String message = event.getMessage();
	        m_InstructionPanel.setInstruction(message, false);
        }
    }

    /*****************************************************************
     * @brief   Tells the GUI that an error has occurred on the operation.
     * @post    The panel remembers that there was an error and the event's
     *          message is added to the Log Panel.
     * @param   event is the operation event
     ****************************************************************/
    public void operationError(OperationEvent event)
    {
        // Unlike most handlers here, this records errors whatever unit raised them. The flag later
        // keeps operationIdle from clearing the log and exiting.
        LOGGER.debug("UpgradePanel: IOperationListener:operationError");
        setWasError(true);
        String message = event.getMessage();
        m_LogPanel.addLogInformation("<html><body><font color=\"black\">ERROR: " + message + "</font></body></html>");
        return;
    }

    /*****************************************************************
     * @brief   Tells the GUI that a general event happened on the operation.
     * @post    If the event came from the unit of this panel, a log entry
     *          with the text of the event is added.
     * @param   event is the operation event
     ****************************************************************/
    public void operationEvent(OperationEvent event)
    {
        Unit unit = event.getUnit();
    	if ((unit != null) && (unit.equals(getUnit())))
        {
	        LOGGER.debug("UpgradePanel: IOperationListener:operationEvent");
	        String message = event.getMessage();
	        m_LogPanel.addLogInformation("<html><body><font color=\"black\">EVENT: " + message + "</font></body></html>");
        }
        return;
     }

    /*****************************************************************
     * @brief   adds a line of text to the log panel
     * @post    adds the event's message to the LogPanel on this object
     * @param   event is the operation event
     ****************************************************************/
     @Override
     public void operationOnLogInformation(OperationEvent event)
    {
        // The message is added as-is, without the HTML wrapper and without a unit check.
        LOGGER.debug("UpdatePanel: IOperationListener:operationOnLogInformation");
        String message = event.getMessage();
        m_LogPanel.addLogInformation(message);
     }
    
    /*****************************************************************
     * @brief   Sets the progress shown on the Progress Panel.
     * @post    If there is a difference from the last progress that we've
     *          shown, show this one, otherwise, don't.
     * @param   event is the operation event carrying the progress
     ****************************************************************/
    @Override
    public void operationOnProgress(OperationEvent event)
    {
    	LOGGER.debug("UpgradePanel: IOperationListener:operationOnProgress");
        double progress = event.getProgress();
        // The progress panel holds a percentage and events carry a fraction. For example, a panel
        // at 50 compares as 0.5, so an event with 0.5 is skipped. The comparison is exact.
        if (progress != (m_ProgressPanel.getProgress() / 100.0))
        {
	        m_ProgressPanel.setProgress(progress);
        }
    }

    /*****************************************************************
     * @brief   Tells ths GUI that the operation is finished, don't exit yet.
     * @post    If the event's unit is the unit of this panel, the panel is
     *          marked finished.
     * @param   event is the operation event
     ****************************************************************/        
    @Override
    public void operationOnFinish(OperationEvent event)
    {
    	// This only marks the panel finished; leaving the panel happens in operationIdle.
    	Unit unit = event.getUnit();
    	if (unit != null && unit.equals(getUnit()))
        {
        	// Do not quit the panel yet.
        	setFinished(true);
        }
        return;
    }

    /*****************************************************************
     * @brief   The operation is now idle and you should exit.
     * @pre     The event is handled if its operation does not need a
     *          recapture or if its unit is the unit of this panel.
     * @post    The exit button is enabled and the panel marked finished.
     *          If there was no error, the log and the progress panel are
     *          cleared and the view exited.
     * @param   event is the operation event
     ****************************************************************/        
    @Override
    public void operationIdle(OperationEvent event)
    {
    	Unit unit = event.getUnit();
    	IOperation operation = event.getOperation();
        // Handled either when the operation needs no recapture, whatever unit it names, or when it
        // names this panel's unit.
        if ((operation != null && operation.shouldRecapture()==false) || (unit != null && unit.equals(getUnit())))
        {
	        LOGGER.debug("UpgradePanel: IOperationListener:operationIdle");
	        m_ButtonExit.setEnabled(true);
	        setFinished(true);
	        // After an error the panel stays open with its log, and the enabled Exit button is the
	        // way out.
	        if (!wasError())
	        {
	            m_LogPanel.clearLogInfo();
	            // The bar is reset to 0 so a later upgrade starts from empty.
	            m_ProgressPanel.setProgress(0);
	            onPanelExit();
	        }
        }
        return;
    }

    /*****************************************************************
     * @brief   The unit has changed state and this GUI should do something about it.
     * @post    If unit isn't the one we are registered to, ignore it.
     *          The connection status is shown. If the unit is connected and
     *          the upgrade has not been started or finished, the versions of
     *          the unit are logged and the buttons enabled.
     *          Otherwise, if the unit isn't connected and the upgrade has not
     *          been started or finished, the panel is initialized.
     * @param   event is the operation event carrying the connection state
     ****************************************************************/
    @Override
    public void operationUnitChanged(OperationEvent event)
    {
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
	        LOGGER.debug("UpgradePanel: IOperationListener:operationUnitChanged");
	        boolean unitConnected = event.isConnected();
	        m_ConnectionPanel.showConnectionStatus(unitConnected);
	        if (unitConnected)
	        {
	            // Only before an upgrade starts; a reconnect during or after an upgrade leaves the
	            // log and buttons alone.
	            if (!isFinished() && !isStarted())
	            {
	                m_LogPanel.clearLogInfo();
	                m_InstructionPanel.setInstruction("StartUpgrade");
	                // Informs the user of the software version and hardware version of Harmony
	                VersionHelper versionHelper = null; 
		                // If the version data cannot be read, the version lines are skipped, but
		                // the buttons below are still enabled.
		                try
	                {
	                	versionHelper = new VersionHelper(ClientSoftware.getVersionAsString(), 
	                										  ClientSoftware.getClientSoftwareTypeAsString(), 
	                										  unit.getVersionXml());
		                m_LogPanel.addLogInformation(MessageTranslator.getText(getSkin(), "InformationSwVer") + ": " + versionHelper.getUnitSoftwareVersion());
		                m_LogPanel.addLogInformation(MessageTranslator.getText(getSkin(), "InformationHwVer") + ": " + versionHelper.getFriendlyHardwareRevision());
		                m_LogPanel.addLogInformation(MessageTranslator.getText(getSkin(), "InformationFwVer") + ": " + versionHelper.getFriendlyFirmwareRevision());
	                }
	                catch(ServiceException e1)
	                {
	                    // Can't do anything with other service exceptions at this time.
	                }
	                m_ButtonExit.setEnabled(true);
	                m_ButtonUpgrade.setEnabled(true);
	            }
	        }
	        else
	        {
	            // A disconnect before the upgrade starts returns to the no-unit state; once
	            // started, the panel keeps its state.
	            if (!isFinished() && !isStarted())
	            {
	            	 m_InstructionPanel.setInstruction("NoHarmony");
	                 initializePanel();
	            }
	        }
        }
    }

    /**
     * Action behind the Upgrade button; its label and tooltip come from getText.
     */
    public class ActionUpgrade extends AbstractAction
    {
        public ActionUpgrade()
        {
            super();
            putValue(Action.NAME, getText("LabelUpgrade"));
            putValue(Action.SHORT_DESCRIPTION, getText("LabelUpgradeTip"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            upgrade();
        }
    }

    public void operationOnUnexpectedDisconnect(OperationEvent operationEvent)
    {
        // Only logs the connection flag; no panel state changes here.
        LOGGER.debug("UpgradePanel:operationOnUnexpectedDisconnect "+operationEvent.isConnected());
    }
}
