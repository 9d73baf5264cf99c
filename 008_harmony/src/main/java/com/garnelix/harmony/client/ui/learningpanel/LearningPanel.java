package com.garnelix.harmony.client.ui.learningpanel;

import com.garnelix.harmony.client.ui.AbstractPanel;
import com.garnelix.harmony.client.ui.IPanelWatcher;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.ILearningOperation;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.TutorCommand;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

///<summary>
/// This class represents the wizard panel that displays all information
/// about what the learning is doing.
///</summary>
@SuppressWarnings("unchecked")
public class LearningPanel extends AbstractPanel implements
		ILearningOperationListener {

	private static final Logger LOGGER = Logger.getLogger(LearningPanel.class);

    ///<summary>
	/// Displays the instruction image for the current remote
	///</summary>
	private JLabel m_LabelInstructionImage;  // Overview visual on the upper Left

	///<summary>
	/// Displays more data about the current operation
	///</summary>
    private JLabel m_LabelStatus;		
	private JLabel m_LabelFlash;			
    private JPanel m_CenterPanel;
    private JLabel m_LabelInstructionText;
    private JList	m_CommandList;

	private JButton m_ButtonExit;
	private JButton m_ButtonSkip;

	///<summary>
	/// The tutor document listing all the commands to learn
	///</summary>
	private EZTut m_EZTut;

	///<summary>
	/// The current list of commands.  This is a reference to the
	/// document's list of commands prior to the learn
	///</summary>
	private List m_Commands;

	///<summary>
	/// The current command that's being learned
	///</summary>
	private TutorCommand m_CurrentCommand;

	///<summary>
	/// True if we started learning the current command
	///</summary>
	private boolean m_IsLearning;

	///<summary>
	/// True if the user wants to exit or if no operation is running
	///</summary>
 	private boolean m_ShouldExit = true;

    ///<summary>
	/// True if there was an error that we cannot recover from.  The only
	/// option left is to exit the wizard
	///</summary>
	private boolean    m_IsUnitError = false;

	///<summary>
	/// The reference to the current learning operation
	///</summary>
	private ILearningOperation m_LearningOperation;

	private ImageIcon m_ImageTeach;
        
    ///<summary>
    /// Creates a new instance of LearningPanel containing all
	/// the other UI elements.
	///</summary>
	///<param name="i_Skin">The skin object</param>
    public LearningPanel(Skin i_Skin, IUIActionPerformer uiActionPerformer, IPanelWatcher panelWatcher){    
		super(i_Skin, uiActionPerformer, panelWatcher);
        m_ButtonExit = new JButton(new ActionExit());
		// The actions are created after the super constructor, because their labels come from
		// getText.
		m_ButtonSkip = new JButton(new ActionSkip());

		// Exit stays hidden until an error makes it the only way out.
		m_ButtonExit.setVisible(false);

		// Assume space for commands
		setPreferredSize(new Dimension(640, 480));

        LOGGER.info("LearningPanel:Constructor");

        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);
        m_CenterPanel = createCenterPanel();
        add(m_CenterPanel, BorderLayout.CENTER);
		// Until a unit connects the instruction asks for the remote. updateUIState then leaves
		// Skip disabled and Exit hidden.
		setInstruction("NoHarmony");
		updateUIState();
    }    

    ///<summary>
    /// Create the title graphics and the status panel
	///</summary>
	///<returns>A JPanel containing all the status UI</returns>
    private JPanel createHeaderPanel() {	    
        JPanel graphicPanel = createGraphicsPanel();
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridLayout(2, 1));
        m_LabelStatus = new JLabel(" ");
        m_LabelStatus.setFont(new Font("Dialog", Font.BOLD, 20));
        m_LabelStatus.setHorizontalAlignment(JLabel.CENTER);
		statusPanel.add(m_LabelStatus);

	    m_LabelFlash = new JLabel();
        m_LabelFlash.setFont(new Font("Dialog", Font.BOLD, 20));
        m_LabelFlash.setHorizontalAlignment(JLabel.CENTER);
        statusPanel.add(m_LabelFlash);
        m_LabelFlash.setVisible(false);
        m_LabelFlash.setOpaque(false);
		JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(graphicPanel, BorderLayout.NORTH);
        headerPanel.add(statusPanel, BorderLayout.CENTER);
		return headerPanel;
    }    

    ///<summary>
    /// Create the harmony logo and the instruction image icon.
	///</summary>
	///<returns>A JPanel containing the logo and the instruction
	///image</returns>
    private JPanel createGraphicsPanel() {
        JPanel graphicPanel = new JPanel();
        FlowLayout layout = new FlowLayout();
        layout.setHgap(25);
        graphicPanel.setLayout(layout);
        JLabel logoLabel = new JLabel(createImageIcon("ImgHarmonyLogoSmall"));
        logoLabel.setHorizontalAlignment(JLabel.LEADING);
        m_LabelInstructionImage = new JLabel();
        m_LabelInstructionImage.setHorizontalAlignment(JLabel.LEFT);
        graphicPanel.add(logoLabel);
        graphicPanel.add(m_LabelInstructionImage);
		
		return graphicPanel;
    }    

	///<summary>
	/// Sets the unit the panel will be running the operations on.
	/// Null indicates clearing an existing unit.
	///</summary>
	///<param name="i_Unit">The unit that is learning</param>
	public void setUnit(Unit i_Unit) {
		super.setUnit(i_Unit);
		updateInstructionImage(i_Unit);
	}

    ///<summary>
	/// Updates the image according to the selected remote
	///</summary>
	///<param name="i_Unit">The unit being learned</param>
	private void updateInstructionImage(Unit i_Unit) {
		// Once a unit-specific image has been cached, later calls keep it for the life of the
		// panel. Only the non-null unit branch caches, so the default image shown for a null unit
		// can still be replaced later.
		if (m_ImageTeach != null)
			return;
		
		// The image key is built as ImgTeach_<architectureId>_<skinId>. For example, architecture
		// 3 with skin 7 gives ImgTeach_3_7, and ImgTeach_Default is passed as the fallback.
		String imageDefault = "ImgTeach_Default";
		String imageName;
		if (i_Unit != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("ImgTeach_");
			sb.append(Integer.toString(i_Unit.getArchitectureId()));
			sb.append('_');
			sb.append(Integer.toString(i_Unit.getSkinId()));
			imageName = sb.toString();

			ImageIcon teachImage = MessageTranslator.createImageIcon(getSkin(), imageName, imageDefault);
			m_LabelInstructionImage.setIcon(teachImage);
			m_ImageTeach = teachImage;
		} else {
			ImageIcon teachImage = MessageTranslator.createImageIcon(getSkin(), imageDefault);
			m_LabelInstructionImage.setIcon(teachImage);
		}
    }

    ///<summary>
    /// Creates the center panel that displays all the learning instructions.
	///</summary>
	///<returns>A JPanel containing all the center UI</returns>
    private JPanel createCenterPanel() {        
        JPanel centerPanel = new JPanel();
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(25);
        centerPanel.setLayout(borderLayout);
        centerPanel.setBorder(BorderFactory.createTitledBorder(getText("LabelStatus")));
		centerPanel.setPreferredSize(new Dimension(640, 200));

		// Add learning instruction
 		JPanel instructionPanel = createLearningInstructionPanel();
		centerPanel.add(instructionPanel, BorderLayout.CENTER);

        return centerPanel;
    }
    
 	///<summary>
	/// Creates the panel for instruction and its buttons
	///</summary>
	///<returns>A panel containing the instruction text and buttons</returns>
	private JPanel createLearningInstructionPanel() {
		// Add instruction text

	    m_LabelInstructionText = new JLabel();
	    m_LabelInstructionText.setVerticalAlignment(JLabel.TOP);
		m_LabelInstructionText.setHorizontalAlignment(JLabel.LEADING);

        // Add buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(m_ButtonSkip);
		buttonPanel.add(m_ButtonExit);

		// Add the label and buttons
		JPanel instructionPanel = new JPanel();
		instructionPanel.setPreferredSize(new Dimension(640, 100));
		instructionPanel.setLayout(new BorderLayout());
		instructionPanel.add(m_LabelInstructionText, BorderLayout.CENTER);
		instructionPanel.add(buttonPanel, BorderLayout.SOUTH);

		return instructionPanel;
	}

	///<summary>
	/// Sets the intruction label using the specified message id
	///</summary>
	///<param name="i_Code">The code of the message</param>
	private void setInstruction(String i_Code) {
		// The text key is "Instruction" followed by the code. For example, NoHarmony looks up
		// InstructionNoHarmony.
		StringBuffer sb = new StringBuffer();
		sb.append("Instruction");
		sb.append(i_Code);
		String instruction = getText(sb.toString());
		setInstructionLabel(instruction);
	}

	///<summary>
	/// Sets the instruction label using the specified message
	///</summary>
	///<param name="i_Text">The message to display</param>

	private void setInstructionLabel(String i_Text) {
		StringBuffer sb = new StringBuffer();
		// Wrapping the text in html lets the JLabel wrap long text. The text is inserted as is, so
		// any markup in it is rendered.
		sb.append("<html><body>");
		sb.append(i_Text);
		sb.append("</body></html>");
		String htmlText = sb.toString();
		m_LabelInstructionText.setText(htmlText);
	}

	///<summary>
	/// Sets the vendor document
	///</summary>
	///<param name="i_ezTut">The vendor document</param>
    public void setEZTut(EZTut i_ezTut) {
        
        LOGGER.info("SetEZTut");

		m_EZTut = i_ezTut;

		// Get the commands
		List tutorCommands = m_EZTut.getTutorCommands();
        // An empty command list is not kept. m_Commands then stays null and the invalid-file error
        // path below is taken.
        if(tutorCommands.size() > 0) {
            // This is the document's own list, so digitize status changes made here also change
            // the EZTut's commands.
            m_Commands = tutorCommands;
        }

		// setEZTut is expected to run only once. A second call would add another scroll pane to
		// the center panel.
		assert(m_CommandList == null);
        // The command list is only shown for more than one command. With a single command
        // m_CommandList stays null, which is why every use of it is null-checked.
        if(m_Commands != null && m_Commands.size() > 1) {
            m_CommandList = new JList(m_Commands.toArray());
            m_CommandList.setFixedCellHeight(32);
            m_CommandList.setFixedCellWidth(250);
            m_CommandList.setCellRenderer(new CommandCellRenderer(getSkin()));
            // The first command starts selected, matching updateCommand(0) below.
            m_CommandList.setSelectedIndex(0);
            
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setView(m_CommandList);
            m_CenterPanel.add(scrollPane, BorderLayout.WEST);
        }
        
		if (m_Commands == null)
		{
			// Error
			setWasError(true);
			setInstruction("InvalidEZTutFile");
		} else {
	        // Update the first command
	        updateCommand(0);
		}
        
        // The panel reports ready on both the valid and the invalid-file paths.
        panelReady();
    }   
    
    ///<summary>
    /// Updates the UI depending on the current state
    ///</summary>
    public void updateUIState()
    {
        // Skip is only usable once a log event has identified the command being learned, which
        // guarantees a current command exists when attemptToSkip runs.
        if (m_IsLearning) {
            m_ButtonSkip.setEnabled(true);
        } else {
            m_ButtonSkip.setEnabled(false);
        }

        // Exit is hidden until an error occurs, because without an error the panel closes by
        // itself.
        if (wasError()) {
            m_ButtonExit.setVisible(true);
		}
		else {
			m_ButtonExit.setVisible(false);
		}

		if (!m_ShouldExit || wasError()) {
            m_ButtonExit.setEnabled(true);
        } else {
            m_ButtonExit.setEnabled(false);
        }
    }

    ///<summary>
	/// Handle this from main frame.  Asks the running learning
	/// operation, if any, to exit.
	///</summary>
	public void mainFrameClosed() {
		// The buttons are refreshed before asking the running operation, if any, to stop.
		updateUIState();
		if (m_LearningOperation != null)
			m_LearningOperation.attemptToExit();
	}

	///<summary>
	/// Exit
	///</summary>
	public void exit() {
	    // The panel is marked finished before leaving, so later unit-changed events no longer
	    // restart learning or change the instruction.
	    setFinished(true);
        onPanelExit();
	}

    
    ///<summary>
    /// Determine the next command that needs to be learned
    ///</summary>
	///<param name="i_Commands">The list of commands to learn</param>
	///<param name="i_CurrentCommand">The current command</param>
	///<returns>Index of next command to learn</returns>
	private int getNextCommandIndex(List i_Commands, TutorCommand i_CurrentCommand) {
        // Skip commands until we get to the ones we want.  Make sure to start at the one
        // after the current command
        int nextCommand = i_Commands.size() - 1;

		if (i_CurrentCommand != null) {
	        for (int i = 0; i < i_Commands.size(); i++) {
	            TutorCommand tutorCommand = (TutorCommand) i_Commands.get(i);
	            // Return the next command to be learned
	            if ((tutorCommand == i_CurrentCommand)) {
					// Learn the one after
					nextCommand = i + 1;
					break;
	            }
	        }
		} else {
			nextCommand = 0;
		}

		return nextCommand;
    }

    ///<summary>
    /// Makes the command at the specified index current and selects it
    /// in the command list
	///</summary>
	///<param name="i_Index">The index in the command list</param>
	private void updateCommand(int i_Index) {
		// An out-of-range index leaves m_CurrentCommand as it was. The list selection call is
		// still made.
		if (i_Index >= 0 && i_Index < m_Commands.size())
            m_CurrentCommand = (TutorCommand) m_Commands.get(i_Index);

        if (m_CommandList != null) {
            m_CommandList.setSelectedIndex(i_Index);
            m_CommandList.ensureIndexIsVisible(i_Index);
        }
    }
        
	///<summary>
	/// Skip the current command.  Find the next command that should
	/// be learned.  Send a skip message to the current running
	/// learning operation.
	///</summary>
    public void attemptToSkip()
    {
        // Update the command that was just skipped
        m_CurrentCommand.setDigitizeStatus(false);
        
        // Need to repaint the command list
        if (m_CommandList != null)
            m_CommandList.repaint();
            
        // Get the next command that should be learned
        int nextCommand = getNextCommandIndex(m_Commands, m_CurrentCommand);

		// Since we just skipped, highlight the next and
		// scroll to it
		if (nextCommand != -1)
            updateCommand(nextCommand);
        
        updateUIState();
        
        // The local status change and list update above happen even when no learning operation is
        // registered. Only the skip request itself is forwarded.
        if (m_LearningOperation != null)
			m_LearningOperation.attemptToSkip();
    }

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationStarted(OperationEvent i_OperationAddedEvent) {
		Unit eventUnit = i_OperationAddedEvent.getUnit();
		// Events with no unit or for a different unit are ignored, so several panels can listen to
		// the same operations.
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

			setStarted(true);
			LOGGER.debug("LearningPanel: IOperationListener:operationStarted");
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationError(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

            LOGGER.debug("LearningPanel: IOperationListener:operationError");
        // Clearing m_ShouldExit keeps operationIdle from exiting automatically and enables the
        // Exit button.
        m_ShouldExit = false;
        
        m_IsUnitError = true;
        setWasError(true);
        
        // Need to give an error message
        String errorMessage;
        // The message is used as a suffix of the text key. A message X looks up the key ErrorX.
        errorMessage = getText("Error" + i_OperationEvent.getMessage());
        
        setInstructionLabel(errorMessage);
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationOnSetInstruction(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

            LOGGER.debug("LearningPanel: IOperationListener:operationOnSetInstruction");
        setInstructionLabel(i_OperationEvent.getMessage());
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationOnProgress(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

            LOGGER.debug("LearningPanel: IOperationListener:operationOnProgress");
		
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationOnLogInformation(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

            LOGGER.debug("LearningPanel: IOperationListener:operationOnLogInformation");
        
        String commandName = i_OperationEvent.getMessage();
        
        // Message from learn should end with the name of the command after ": "
        if (commandName != null) {
            // The command name is whatever follows the last ": ". For example, "Learning: Power"
            // gives "Power". A message without ": " is ignored.
            int index = commandName.lastIndexOf(": ");
			if (index > -1)
            	commandName = commandName.substring(index + 2);
			else
				commandName = null;
        }
		
		// Need to get the command being learned and check if in commands list.
        if (commandName != null) {
			int i = getTutorIndex(commandName);
			if (i != -1) {
				// A log line naming a known command clears the unit error flag, so a later finish
				// for that command can mark it learned again.
				m_IsLearning = true;
				m_IsUnitError = false;
				updateCommand(i);
				updateUIState();
			}
        }
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationOnFinish(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

			LOGGER.debug("LearningPanel: IOperationListener:operationOnFinish");
		
		// Message from learn should have name of command
		String commandName = i_OperationEvent.getMessage();
		// Need to get the command being learned and check if in commands list.
		if (commandName != null) {
			int i = getTutorIndex(commandName);
			if (i != -1) {
				TutorCommand tutorCommand = (TutorCommand) m_Commands.get(i);
				// Need to repaint command list since command should be finished
				if (tutorCommand.getDigitizeStatus() == null && !m_IsUnitError)
                    tutorCommand.setDigitizeStatus(true);
				if (m_CommandList != null)
					m_CommandList.repaint();
				updateUIState();
			}
		}
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationEvent(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

			LOGGER.debug("LearningPanel: IOperationListener:operationEvent");
		setInstruction(i_OperationEvent.getMessage());
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationIdle(OperationEvent i_OperationIdleEvent) {
		Unit eventUnit = i_OperationIdleEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

        LOGGER.debug("UpgradePanel: IOperationListener:operationIdle");
        setFinished(true);
      
        // m_ShouldExit is only cleared by operationError. After an error the panel stays open and
        // the user leaves through the Exit button. Otherwise it exits as soon as operations go
        // idle.
        if (!m_ShouldExit) {
            m_IsLearning = false;    
            
            if (!wasError())
            	// No more operations and no error occurred.  Exit
				exit();
        } else
    		exit();
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void operationUnitChanged(OperationEvent i_OperationEvent) {
		Unit eventUnit = i_OperationEvent.getUnit();
		if (eventUnit == null || !eventUnit.equals(getUnit()))
			return;

			LOGGER.debug("LearningPanel: IOperationListener:operationUnitChanged");

			boolean connected = i_OperationEvent.isConnected();
		if (connected) {
			updateInstructionImage(eventUnit);

			// Attaching the remote again before the learning has started or
			// finished kicks off the learning.
			if (!isFinished() && !isStarted() && m_Commands != null)
				onStartLearn(eventUnit, m_EZTut, this);
		} else {
			// Skip is disabled directly while m_IsLearning is left unchanged, so the next
			// updateUIState call enables Skip again if learning was in progress.
			if (!isFinished()) {
				setInstruction("NoHarmony");
				m_ButtonSkip.setEnabled(false);
			}
        }
	}

	///<summary>
	/// Get the current tutor index for the specifed command name
	///</summary>
	///<param name="i_CommandName">The command name to learn</param>
	///<returns>-1 The command cannot be found.  
	///   0 or more index in the list of commands</returns>
	private int getTutorIndex(String i_CommandName) {
		int index = -1;
		for (int i = 0; i < m_Commands.size(); i++) {
			TutorCommand tutorCommand = (TutorCommand) m_Commands.get(i);
			// The comparison is exact and case-sensitive, and with duplicate names the first match
			// wins.
			if (tutorCommand.getFriendlyName().equals(i_CommandName)) {
				index = i;
				break;
			}
		}
		return index;
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void learningStarted(ILearningOperation i_LearningOperation) {
		m_LearningOperation = i_LearningOperation;
	}

	///<summary>
    /// @inheritDoc
    ///</summary>
	public void learningEnded(ILearningOperation i_LearningOperation) {
		// The reference is only cleared when the ending operation is the one registered, so an end
		// event from an earlier operation does not drop a newer one.
		if (m_LearningOperation == i_LearningOperation)
			m_LearningOperation = null;
	}

    
    ///<summary>
    /// @inheritDoc
    ///</summary>
    public void operationOnUnexpectedDisconnect(OperationEvent i_OperationEvent)
    {
        LOGGER.debug("UpdatePanel:operationOnUnexpectedDisconnect " + i_OperationEvent.isConnected());
    }
        
    ///<summary>
    /// Skips the current command.
    ///</summary>
    public class ActionSkip extends AbstractAction
    {
        ///<summary>
        /// Initiates an instance of ActionSkip using the application models,
		/// label and short description.
        ///</summary>
        public ActionSkip()
        {       
            // Both strings come from the skin's text table through the enclosing panel.
            putValue(AbstractAction.NAME, getText("LabelSkip"));
            putValue(AbstractAction.SHORT_DESCRIPTION, getText("LabelSkipTip"));
        }
        
        ///<summary>
    	/// Attempt to skip the current command.
    	///</summary> 
   		public void actionPerformed(ActionEvent ae)	
		{
			attemptToSkip();
        }  
    } 
}
