package com.garnelix.harmony.client.ui.updatepanel;

import com.garnelix.harmony.client.ui.AbstractPanel;
import com.garnelix.harmony.client.ui.IPanelWatcher;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class UpdatePanel extends AbstractPanel 
{
    private static final Logger LOGGER = Logger.getLogger(UpdatePanel.class);
    
    private ProgressPanel m_ProgressPanel;
    private InstructionPanel m_InstructionPanel;
    private ConnectionPanel m_ConnectionPanel;
    private LogPanel m_LogPanel;
    private JButton m_ButtonExit;

    private EZHex   m_EZHex;
    private HarmonyConfigFile configFile = null;
    
    /**
     * Construct the panel
     */
    public UpdatePanel(Skin i_Skin, IUIActionPerformer uiActionPerformer, IPanelWatcher panelWatcher)
    {
        super(i_Skin, uiActionPerformer, panelWatcher);

        m_ProgressPanel = createProgressPanel();
        m_InstructionPanel = createInstructionPanel();
        m_ConnectionPanel = createConnectionPanel();
        m_LogPanel = createLogPanel();
        m_ButtonExit  = new JButton(createDefaultExitAction());
        // BoxLayout stretches a component up to its maximum size. Capping it keeps the button from
        // taking the whole row.
        m_ButtonExit.setMaximumSize(new Dimension(100,100));
        m_ButtonExit.setAlignmentX(Component.RIGHT_ALIGNMENT);
        
        setLayout(new FlowLayout(FlowLayout.CENTER));
        {
        	JPanel topPanel = new JPanel();
        	// The top and bottom rows share the same width, so under FlowLayout they line up with
        	// each other.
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
    		// The glue takes up the free width so the exit button sits at the right edge.
    		bottomPanel.add(Box.createHorizontalGlue());
       		bottomPanel.add(m_ButtonExit);
        	add(bottomPanel);
        }
        setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		// This must run after the subpanels and the button exist, because it uses
		// m_InstructionPanel and m_ButtonExit.
		initializePanel();
    }

    private void initializePanel()
    {
    	// NoHarmony instructions needed.
        m_InstructionPanel.setInstruction("NoHarmony");
        m_ButtonExit.setEnabled(true);
    }

    public void setEZHex(EZHex i_ezHex)
    {
    	m_EZHex = i_ezHex;
    	// The two sources exclude each other. Setting one clears the other, so
    	// operationUnitChanged picks a single source.
    	configFile = null;
    	panelReady();
    }
    
    public void setConfigFile(HarmonyConfigFile i_configFile)
    {
    	configFile = i_configFile;
        m_EZHex = null;
    	panelReady();
    }
    
    @Override
    public void updateUIState()
    {
    }
    
    @Override
    public void exit()
    {
        onPanelExit();
        setFinished(true);
        // The error flag is cleared so that a later run starts without it.
        setWasError(false);
    }

    
    // IOperationListener implementations.
    /*****************************************************************
     * @brief   Tells the GUI that an operation has started.
     * @post    If the event's unit is the unit of this panel, the log
     *          information is cleared and the panel is marked as started.
     * @param   event is the operation event
     ****************************************************************/
    @Override
    public void operationStarted(OperationEvent event)
    {
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
        	LOGGER.debug("UpdatePanel: IOperationListener:operationStarted");
            // The log is cleared at start so lines from an earlier run do not mix with this one.
            m_LogPanel.clearLogInfo();
            setStarted(true);
        }
    }

    /*****************************************************************
     * @brief   Tells the GUI to set the appropriate instruction text at the Panel.
     * @post    If the event's unit is the unit of this panel, the instruction
     *          named by the event's message is shown on the InstructionPanel.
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
        LOGGER.debug("UpdatePanel: IOperationListener:operationError");
    	// Unlike most handlers here, this one applies to events from any unit, not only this
    	// panel's unit.
    	setWasError(true);
        String message = event.getMessage();
        m_LogPanel.addLogInformation("<html><body><font color=\"black\">ERROR: " + message + "</font></body></html>");
        return;
    }

    /*****************************************************************
     * @brief   Tells the GUI that a general event happened on the operation.
     * @post    If the event's unit is the unit of this panel, the event is
     *          logged; nothing is shown on the panel.
     * @param   event is the operation event
     ****************************************************************/
    public void operationEvent(OperationEvent event)
    {
    	Unit unit = event.getUnit();
    	if ((unit != null) && (unit.equals(getUnit())))
        {
	        LOGGER.debug("UpdatePanel: IOperationListener:operationEvent");
        }
        return;
    }
     
    /*****************************************************************
     * @brief   Adds a line of text to the log panel
     * @post    Adds the event's message to the LogPanel on this object
     * @param   event is the operation event
     ****************************************************************/
    @Override
    public void operationOnLogInformation(OperationEvent event)
    {
        // No unit check is made, so messages from any unit are appended.
        LOGGER.debug("UpdatePanel: IOperationListener:operationOnLogInformation");
        String message = event.getMessage();
        m_LogPanel.addLogInformation(message);
     }
 
    /*****************************************************************
     * @brief   Sets the progress shown on the Progress Panel.
     * @post    The Progress Panel is updated only if the new progress is
     *          beyond the progress shown so far.
     * @param   event is the operation event carrying the progress
     ****************************************************************/
    @Override
    public void operationOnProgress(OperationEvent event)
    {
        double progress = event.getProgress();
        // The event's progress is compared as a fraction against the panel's value divided by 100,
        // so only forward moves are shown. For example, with the panel at 40 the threshold is 0.4:
        // events of 0.35 or 0.4 are dropped, and 0.5 is passed on.
        if (progress > (m_ProgressPanel.getProgress() / 100.0))
        {
	        m_ProgressPanel.setProgress(progress);
        }
    }

    /*****************************************************************
     * @brief   Tells ths GUI that the operation is finished, don't exit yet.
     * @post    Nothing is done here; the panel waits for the idle event.
     * @param   event is the operation event
     ****************************************************************/
    @Override
    public void operationOnFinish(OperationEvent event)
    {
    	// Nothing is done on finish, because cleanup and exit are handled by operationIdle.
    	Unit unit = event.getUnit();
    	if (unit != null && unit.equals(getUnit()))
        {
	    }
    }

    /*****************************************************************
     * @brief   The operation is now idle and you should exit.
     * @pre     The event's unit must be the unit of this panel, otherwise
     *          the event is ignored.
     * @post    If there was no error, the log and the progress panel are
     *          cleared and the view exited. The panel is marked finished
     *          and the exit button is enabled.
     * @param   event is the operation event
     ****************************************************************/        
    @Override
    public void operationIdle(OperationEvent event)
    {
    	Unit unit = event.getUnit();
    	if (unit != null && unit.equals(getUnit()))
        {
	        LOGGER.debug("UpdatePanel: IOperationListener:operationIdle");
	        // On error the log and progress are kept and onPanelExit is not called, so the panel
	        // stays open and the user leaves through the exit button.
	        if (!wasError())
	        {
	            m_LogPanel.clearLogInfo();
	            m_ProgressPanel.setProgress(0);
	            onPanelExit();
	        }
	        setFinished(true);
	        m_ButtonExit.setEnabled(true);
        }
    }

    /*****************************************************************
     * @brief   The unit has changed state and this GUI should do something about it.
     * @pre     If unit isn't the one we are registered to, ignore it.
     * @post    The connection status is shown. If the unit is connected and
     *          the update has not been started or finished yet, the update is
     *          started and the exit button disabled.
     *          Otherwise, if the unit isn't connected and the update has not
     *          been started or finished, the panel is initialized.
     * @param   event is the operation event carrying the connection state
     ****************************************************************/
    @Override
    public void operationUnitChanged(OperationEvent event)
    {
    	Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
	        LOGGER.debug("UpdatePanel: IOperationListener:operationUnitChanged");
	        boolean unitConnected = event.isConnected();
	        m_ConnectionPanel.showConnectionStatus(unitConnected);
	        if (unitConnected)
	        {
	            // The started and finished flags keep repeated connected events from starting a
	            // second update. Once an update has finished, reconnecting the unit does not start
	            // it again.
	            if (!isFinished() && !isStarted())
	            {
	            	// Whichever of setEZHex or setConfigFile was called last decides the source.
	            	// If neither was called, configFile is passed as null.
	            	if(m_EZHex != null)
	            	{
	            		onStartUpdate(getUnit(), m_EZHex);
	            	}
	            	else
	            	{
	            		onStartUpdate(getUnit(), configFile);
	            	}
	                // The exit button stays disabled while the update runs. Within this class it
	                // is enabled again only by operationIdle or initializePanel.
	                m_ButtonExit.setEnabled(false);
	            }
	        }
	        else
	        {
	            // A disconnect before the update starts resets the instructions. After the update
	            // has started, the panel is left as it is.
	            if (!isFinished() && !isStarted())
	            {
	                initializePanel();
	            }
	        }
        }
    }

    public void operationOnUnexpectedDisconnect(OperationEvent operationEvent)
    {
        boolean unitConnected = operationEvent.isConnected();
        LOGGER.debug("UpdatePanel:operationOnUnexpectedDisconnect "+unitConnected);
    }
}
