/*
 * Drives a Swing panel that takes the user through teaching a set of tutor commands to a unit,
 * reacting to events from a learning operation. The constructor builds a header (logo, instruction
 * image, status labels) and a center area (instruction text, Skip and Exit buttons). setEZTut must
 * then supply the commands, adding a list drawn by CommandCellRenderer when there is more than
 * one, and calls panelReady. Most operation callbacks act only when the event's unit equals the
 * panel's unit, then update the current command, its digitize status, the instruction text and the
 * buttons through updateUIState. Learning is started from operationUnitChanged once a unit
 * connects, and learningStarted and learningEnded hold the operation that skip and exit requests
 * go to.
 */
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
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Class to display the ui for the learning panel, and will process any events
 * from the learning operation.
 */
public class LearningPanel extends AbstractPanel implements ILearningOperationListener
{
    private static final Logger LOGGER = Logger.getLogger(LearningPanel.class);

    private JLabel m_LabelInstructionImage;
    private JLabel m_LabelStatus;
    private JLabel m_LabelFlash;
    private JPanel m_CenterPanel;
    private JLabel m_LabelInstructionText;
    private JList m_CommandList;
    private JButton m_ButtonExit;
    private JButton m_ButtonSkip;

    /**
     * Stays null until setEZTut gets at least one command; updateCommand, getTutorIndex and
     * attemptToSkip all read it without a null check.
     */
    private EZTut m_EZTut;
    private List m_Commands;
    private TutorCommand m_CurrentCommand;
    private boolean m_IsLearning;
    /**
     * Starts true and is cleared only by operationError; while false, the Exit button stays
     * enabled and operationIdle exits only when no error is flagged.
     */
    private boolean m_ShouldExit = true;
    /**
     * Set by operationError and cleared when the log reports a new command start; while set,
     * operationOnFinish will not mark a command as learned.
     */
    private boolean m_IsUnitError = false;
    private ILearningOperation m_LearningOperation;
    /**
     * Holds the unit-specific teach image once one is shown, after which updateInstructionImage
     * does nothing.
     */
    private ImageIcon m_ImageTeach;

    //------------------------------------------------------------------------
    // Main constructor for class.
    //------------------------------------------------------------------------
    @SuppressWarnings("SameParameterValue")
    public LearningPanel(Skin i_Skin, IUIActionPerformer uiActionPerformer, IPanelWatcher panelWatcher)
    {
        super(i_Skin, uiActionPerformer, panelWatcher);

        // Set up actions.
        m_ButtonExit = new JButton(new ActionExit());
        // Both buttons must exist before createCenterPanel runs, because
        // createLearningInstructionPanel puts these fields into its button row; the actions call
        // getText, so they also need the base class built first.
        m_ButtonSkip = new JButton(new ActionSkip());

        // Initialize member data.
        m_ButtonExit.setVisible(false);

        // Set size of this panel.
        setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

        LOGGER.info("LearningPanel:Constructor");

        // Create header panel;
        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);

        // Create center panel.
        m_CenterPanel = createCenterPanel();
        add(m_CenterPanel, BorderLayout.CENTER);

        // Set default instruction.
        setInstruction("NoHarmony");

        // Sets the buttons for the starting state: learning is off, so Skip is disabled, and Exit
        // is hidden unless an error is already flagged.
        updateUIState();
    }

    /**
     * Stacks the graphics row above a two-row grid holding the status label and a flash label that
     * starts hidden and non-opaque.
     */
    private JPanel createHeaderPanel()
    {
        // Create graphics panel.
        JPanel graphicPanel = createGraphicsPanel();

        // Status panel.
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridLayout(2, 1));
        m_LabelStatus = new JLabel(" ");
        m_LabelStatus.setFont(new Font("Dialog", Font.BOLD, 20));
        m_LabelStatus.setHorizontalAlignment(SwingConstants.CENTER);
        statusPanel.add(m_LabelStatus);
        m_LabelFlash = new JLabel();
        m_LabelFlash.setFont(new Font("Dialog", Font.BOLD, 20));
        m_LabelFlash.setHorizontalAlignment(SwingConstants.CENTER);
        statusPanel.add(m_LabelFlash);
        m_LabelFlash.setVisible(false);
        m_LabelFlash.setOpaque(false);

		// Create header panel;
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(graphicPanel, BorderLayout.NORTH);
        headerPanel.add(statusPanel, BorderLayout.CENTER);

        return headerPanel;
    }

	/**
	 * Also creates m_LabelInstructionImage, which stays empty until updateInstructionImage gives
	 * it an icon, so this must run before setUnit.
	 */
	private JPanel createGraphicsPanel()
	{
        // Create graphics panel.
        JPanel graphicPanel = new JPanel();
        FlowLayout layout = new FlowLayout();
        layout.setHgap(25);
        graphicPanel.setLayout(layout);
        JLabel logoLabel = new JLabel(createImageIcon("ImgHarmonyLogoSmall"));
        logoLabel.setHorizontalAlignment(SwingConstants.LEADING);
        m_LabelInstructionImage = new JLabel();
        m_LabelInstructionImage.setHorizontalAlignment(SwingConstants.LEFT);
        graphicPanel.add(logoLabel);
        graphicPanel.add(m_LabelInstructionImage);

        return graphicPanel;
	}

    /**
     * Also refreshes the teach image for the new unit.
     */
    public void setUnit(Unit i_Unit)
    {
        super.setUnit(i_Unit);
        updateInstructionImage(i_Unit);
    }

    /**
     * Builds an image name from the unit's architecture and skin ids, for example architecture 3
     * and skin 7 give "ImgTeach_3_7", passing "ImgTeach_Default" as the alternative name.
     */
    private void updateInstructionImage(Unit i_Unit)
    {
        // Once a unit image has been stored, later calls, even for another unit, keep it.
        if (m_ImageTeach != null)
        {
            return;
        }

        String imageDefault = "ImgTeach_Default";
        if (i_Unit != null)
        {
            String imageName = "ImgTeach_" + Integer.toString(i_Unit.getArchitectureId()) + "_" + Integer.toString(i_Unit.getSkinId());
            ImageIcon ImageTeach = MessageTranslator.createImageIcon(getSkin(), imageName, imageDefault);
            m_LabelInstructionImage.setIcon(ImageTeach);
            m_ImageTeach = ImageTeach;
        }
        else
        {
            // With no unit the default image is shown but not stored, so a later unit can still
            // set its own image.
            ImageIcon ImageTeach = MessageTranslator.createImageIcon(getSkin(), imageDefault);
            m_LabelInstructionImage.setIcon(ImageTeach);
        }
    }

    /**
     * The WEST slot of this layout is left free here; setEZTut puts the command list there when
     * there is more than one command.
     */
    private JPanel createCenterPanel()
    {
        // Create a panel to handle the current activity being undertaken.
        JPanel centerPanel = new JPanel();
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(25);
        centerPanel.setLayout(borderLayout);
        centerPanel.setBorder(BorderFactory.createTitledBorder(getText("LabelStatus")));
        centerPanel.setPreferredSize(new Dimension(640, 200));
        // Center = The info and button panel.

        // Create instruction panel.
        JPanel instructionPanel = createLearningInstructionPanel();
        centerPanel.add(instructionPanel, BorderLayout.CENTER);

        return centerPanel;
    }

    private JPanel createLearningInstructionPanel()
    {
        // Instruction text.
        m_LabelInstructionText = new JLabel();
        m_LabelInstructionText.setVerticalAlignment(SwingConstants.TOP);
        m_LabelInstructionText.setHorizontalAlignment(SwingConstants.LEADING);

        // Create buttons.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(m_ButtonSkip);
        buttonPanel.add(m_ButtonExit);

        JPanel instructionPanel = new JPanel();
        instructionPanel.setPreferredSize(new Dimension(640, 100));
        instructionPanel.setLayout(new BorderLayout());
        instructionPanel.add(m_LabelInstructionText, BorderLayout.CENTER);
        instructionPanel.add(buttonPanel, BorderLayout.SOUTH);

        return instructionPanel;
    }

    /**
     * Turns a code into a text key by adding "Instruction" in front, for example "NoHarmony" reads
     * the key "InstructionNoHarmony"; operationEvent passes event messages here as codes.
     */
    private void setInstruction(@SuppressWarnings("SameParameterValue") final String i_Code)
    {
        String Instruction = getText("Instruction"+i_Code);
        setInstructionLabel(Instruction);
    }

    private void setInstructionLabel(String i_Text)
    {
        // Wrapping the text in HTML lets the JLabel break long instructions over several lines.
        String HtmlText = "<html><body>"+i_Text+"</body></html>";
        m_LabelInstructionText.setText(HtmlText);
    }

    /**
     * Must be called once, after construction, before learning can start; it decides whether a
     * list is shown and sets the first command.
     */
    public void setEZTut(EZTut i_ezTut)
    {
        LOGGER.info("SetEZTut");

        // Set up member data.
        m_EZTut = i_ezTut;
        // An empty list leaves m_Commands as it was, which on the first call is null.
        List pCommands = m_EZTut.getTutorCommands();

        // Only keep the commands if there are any.
        if (pCommands.size() > 0)
        {
            m_Commands = pCommands;
        }

        // Expects a single call per panel; the check only runs when assertions are enabled.
        assert m_CommandList == null;

        // Show a list of the commands when there is more than one.
        if (m_Commands != null && m_Commands.size() > 1)
        {
            // The list model is built from an array copy, but it holds the same TutorCommand
            // objects, so status changes show once the list is repainted.
            m_CommandList = new JList(m_Commands.toArray());
            m_CommandList.setFixedCellHeight(32);
            m_CommandList.setFixedCellWidth(250);
            m_CommandList.setCellRenderer(new CommandCellRenderer(getSkin()));
            m_CommandList.setSelectedIndex(0);
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setView(m_CommandList);
            m_CenterPanel.add(scrollPane, BorderLayout.WEST);
        }

        // Set the start command.
        if (m_Commands == null)
        {
            // Without commands the panel flags an error and shows the invalid-file text;
            // operationUnitChanged then never starts learning because m_Commands is null.
            setWasError(true);
            setInstruction("InvalidEZTutFile");
        }
        else
        {
            // Update the command.
            updateCommand(0);
        }

        // Called on both paths, so the watcher hears the panel is ready even when the file had no
        // commands.
        panelReady();
    }

    /**
     * Skip is enabled only while learning; Exit is shown only after an error and enabled when an
     * error is flagged or m_ShouldExit is false, so after operationError the Exit button is both
     * visible and enabled.
     */
    public void updateUIState()
    {
        // Set the visibility of the exit and skip buttons.
        if (m_IsLearning)
        {
            m_ButtonSkip.setEnabled(true);
        }
        else
        {
            m_ButtonSkip.setEnabled(false);
        }

        // Exit button.
        if (wasError())
        {
            m_ButtonExit.setVisible(true);
        }
        else
        {
            m_ButtonExit.setVisible(false);
        }
        if (!m_ShouldExit || wasError())
        {
            m_ButtonExit.setEnabled(true);
        }
        else
        {
            m_ButtonExit.setEnabled(false);
        }
    }

    public void mainFrameClosed()
    {
        // Refreshes the buttons first, then asks a running learning operation to stop; with no
        // operation held only the refresh happens.
        updateUIState();

        // We are asking to stop learning, and the panel is about to exit.
        if (m_LearningOperation != null)
        {
            m_LearningOperation.attemptToExit();
        }
    }

    /**
     * Sets the panel ready to be closed, and notify that the panel is about to exit.
     */
    public void exit()
    {
        // The finished flag is set before the watcher is told the panel is exiting.
        setFinished(true);
        onPanelExit();
    }

    /**
     * Finds the current command by identity and returns the index after it; with three commands,
     * current at 1 gives 2 and current at 2 gives 3. A null current gives 0, and one not found
     * gives size minus one, so for a non-empty list the result is never -1.
     */
    private int getNextCommandIndex(List i_Commands, TutorCommand i_CurrentCommand)
    {
        int nextIndex = i_Commands.size()-1;
        if (i_CurrentCommand != null)
        {
            for(int index=0; index<i_Commands.size(); index++)
            {
                TutorCommand pItem = (TutorCommand)i_Commands.get(index);
                if (pItem == i_CurrentCommand)
                {
                    nextIndex = index + 1;
                    return nextIndex;
                }
            }
        }
        else
        {
            nextIndex = 0;
        }        
        return nextIndex;
    }

    private void updateCommand(int i)
    {
        // An index past the end, such as 3 from getNextCommandIndex on the last of three commands,
        // leaves m_CurrentCommand unchanged, though it is still passed to the list selection
        // below.
        if (i >= 0 && i < m_Commands.size())
        {
            m_CurrentCommand = (TutorCommand)m_Commands.get(i);
        }

        // Update the command list.
        if (m_CommandList != null)
        {
            m_CommandList.setSelectedIndex(i);
            m_CommandList.ensureIndexIsVisible(i);
        }
    }

    /**
     * Marks the current command as not learned, which the renderer shows as a cross, advances
     * locally, and only then tells the operation; it needs a current command, which setEZTut sets
     * when commands exist.
     */
    public void attemptToSkip()
    {
        // Mark this command as skipped.
        m_CurrentCommand.setDigitizeStatus(false);

        // Update the command ui.
        if (m_CommandList != null)
        {
            m_CommandList.repaint();
        }

        // With a non-empty list the index is never -1, so the command is always advanced here.
        int nextIndex = getNextCommandIndex(m_Commands, m_CurrentCommand);
        if (nextIndex != -1)
        {
            updateCommand(nextIndex);
        }

        updateUIState();

        // We are attempting to skip the current command.
        if (m_LearningOperation != null)
        {
            m_LearningOperation.attemptToSkip();
        }
    }

    /**
     * Inner class, so its label and tooltip text come from the enclosing panel's skin through
     * getText.
     */
    public class ActionSkip extends AbstractAction
    {
        public ActionSkip()
        {
            putValue(Action.NAME, getText("LabelSkip"));
            putValue(Action.SHORT_DESCRIPTION, getText("LabelSkipTip"));
        }

        public void actionPerformed(ActionEvent ae)
        {
            attemptToSkip();
        }
    }

    //------------------------------------------------------------------------
    // Operation handlers.
    //------------------------------------------------------------------------
    public void operationStarted(OperationEvent event)
    {
        // Check that the unit correspond.
        Unit unit = event.getUnit();
        // Marks the panel started, which stops operationUnitChanged from starting learning a
        // second time.
        if (unit != null && unit.equals(getUnit()))
        {
            setStarted(true);
            LOGGER.debug("LearningPanel: IOperationListener:operationStarted");
        }
    }

    /**
     * Forms an error text key by adding "Error" in front of the event message, shows it, and sets
     * the flags that keep the panel open with Exit available.
     */
    public void operationError(OperationEvent event)
    {
        // Set general flags.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationError");

            // Set error flags.
            m_ShouldExit = false;
            m_IsUnitError = true;

            // Set basic error flags.
            setWasError(true);

            // Get code.
            String errorMessage = getText("Error" + event.getMessage());
            setInstructionLabel(errorMessage);
        }
    }

    /**
     * The message is shown as the instruction text itself, unlike operationEvent, which treats it
     * as a key.
     */
    public void operationOnSetInstruction(OperationEvent event)
    {
        // Check that the unit correspond.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationOnSetInstruction");

            // Update instruction text.
            setInstructionLabel(event.getMessage());
        }
    }

    public void operationOnUnexpectedDisconnect(OperationEvent event)
    {
        // Only logs; this handler does not compare the event's unit with the panel's.
        LOGGER.debug("UpdatePanel:operationOnUnexpectedDisconnect " +  event.isConnected());
    }

    public void operationOnProgress(OperationEvent event)
    {
        // Check that the unit correspond.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationOnProgress");
        }
    }

    /**
     * Reads the text after the last ": " as a command's friendly name, so "Learning: Power" yields
     * "Power"; a match means that command is starting.
     */
    public void operationOnLogInformation(OperationEvent event)
    {
        // Check that the unit correspond.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationOnLogInformation");

            // Retrieve message and process.
            String message = event.getMessage();
            if (message != null)
            {
                // Retrieve last part of text.
                int colon = message.lastIndexOf(": ");
                if (colon > -1)
                {
                    // Get name and extract index.
                    String commandName = message.substring(colon + 2);
                    int tutorIndex = getTutorIndex(commandName);
                    if (tutorIndex != -1)
                    {
                        // NULL - the start of a command. True - finished and learnt, False - finished and not learnt.
                        m_IsLearning = true;
                        m_IsUnitError = false;
                        updateCommand(tutorIndex);
                        updateUIState();
                    }
                }
            }
        }
    }

    /**
     * The message is the finished command's friendly name as given, without the prefix that log
     * messages carry.
     */
    public void operationOnFinish(OperationEvent event)
    {
        // Check that the unit correspond for this event.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationOnFinish");

            // Retrieve message and process.
            String message = event.getMessage();
            if (message != null)
            {
                int tutorIndex = getTutorIndex(message);
                if (tutorIndex != -1)
                {
                    // NULL - the start of a command. True - finished and learnt, False - finished and not learnt.
                    TutorCommand tutorCommand = (TutorCommand)m_Commands.get(tutorIndex);
                    // Only a command still null becomes learned; a skipped command stays false,
                    // and one finishing while a unit error is flagged stays null.
                    if (tutorCommand.getDigitizeStatus() == null && !m_IsUnitError)
                    {
                        tutorCommand.setDigitizeStatus(true);
                    }
                    if (m_CommandList != null)
                    {
                        m_CommandList.repaint();
                    }        
                    updateUIState();
                }
            }
        }
    }

    public void operationEvent(OperationEvent event)
    {
        // Check that the unit correspond for this event.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationEvent");

            // Update instruction text.
            setInstruction(event.getMessage());
        }
    }

    /**
     * With m_ShouldExit true the panel exits; with it false it stops learning and exits only when
     * no error is flagged, so after operationError the panel stays open until the user presses
     * Exit.
     */
    public void operationIdle(OperationEvent event)
    {
        // Check that the unit correspond for this event.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            // Set overall state and exit.
            LOGGER.debug("UpgradePanel: IOperationListener:operationIdle");
            setFinished(true);
            if (!m_ShouldExit)
            {
                m_IsLearning = false;
                if (!wasError())
                {
                    exit();
                }
            }
            else
            {
                exit();
            }
        }
    }

    /**
     * On connect it shows the unit's image and starts learning once if commands exist; on
     * disconnect before finishing it shows the no-unit text and disables Skip.
     */
    public void operationUnitChanged(OperationEvent event)
    {
        // Check that the unit correspond for this event.
        Unit unit = event.getUnit();
        if (unit != null && unit.equals(getUnit()))
        {
            LOGGER.debug("LearningPanel: IOperationListener:operationUnitChanged");

            // Update unit watcher flag.
            boolean unitConnected = event.isConnected();

            // Refresh icon.
            if (unitConnected)
            {
                updateInstructionImage(unit);

                // If not finished and not started, then start.
                if (!isFinished() && !isStarted())
                {
                    // Kick off learning.
                    if (m_Commands != null)
                    {
                        onStartLearn(unit, m_EZTut, this);
                    }
                }
            }
            else
            {
                if (!isFinished())
                {
                    setInstruction("NoHarmony");
                    m_ButtonSkip.setEnabled(false);
                }
            }
        }
    }

    /**
     * Returns the index of the first command whose friendly name equals the given name, or -1 when
     * none matches.
     */
    private int getTutorIndex(String commandName)
    {
        // Find corresponding command.
        int tutorIndex = -1;
        for(int i=0; i<m_Commands.size(); i++)
        {
            TutorCommand tutorCommand = (TutorCommand)m_Commands.get(i);
            if (tutorCommand.getFriendlyName().equals(commandName))
            {
                tutorIndex = i;
                break;                    
            }
        }
        return tutorIndex;
    }

    //------------------------------------------------------------------------
    // ILearningOperationListener
    //------------------------------------------------------------------------
    public void learningStarted(ILearningOperation i_LearningOperation)
    {
        // Held so that skip and frame-close requests reach the running operation.
        m_LearningOperation = i_LearningOperation;
    }

    public void learningEnded(ILearningOperation i_LearningOperation)
    {
        // Clears the handle only when the ending operation is the one held, so an end reported by
        // another operation leaves it in place.
        if (m_LearningOperation == i_LearningOperation)
        {
            m_LearningOperation = null;
        }
    }
}
