/*
 * Shows a fixed-size, centred window asking how update prompts should behave, with two translated
 * text blocks, three mutually exclusive radio choices and an OK button. All labels and the frame
 * icon are looked up from the skin through MessageTranslator. Pressing OK records whether m_noRB
 * was left unselected and then closes the frame. The overridden dispose turns that result and the
 * selected button into the show-update-prompt preference, and it also runs when the window is
 * closed without OK.
 */
package com.garnelix.harmony.client.ui.splash;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.swing.FixedWidthTextPane;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class UpdatePromptDialog extends JFrame
{
    private static final int DEFAULT_WIDTH = 400;

    protected JRadioButton m_yesNoAskRB = null;
    protected JRadioButton m_yesAskRB = null;
    protected JRadioButton m_noRB = null;
    
    protected Skin m_skin = null;
    protected PreferenceHolder m_preferences = null;
    /**
     * Set only by the OK handler; it stays false when the window is closed another way, and
     * dispose treats that like choosing m_noRB.
     */
    protected boolean m_isOk = false;

    private static final String DIALOG_TITLE        = "LabelUpdatePromptTitle";
    private static final String DIALOG_TEXT1        = "LabelUpdatePromptText1";
    private static final String DIALOG_TEXT2        = "LabelUpdatePromptText2";
    private static final String DIALOG_CHOICE_NO       = "LabelUpdatePromptNo";
    private static final String DIALOG_CHOICE_YES_ASK   = "LabelUpdatePromptYesAsk";
    private static final String DIALOG_CHOICE_YES_NO_ASK       = "LabelUpdatePromptYesNoAsk";

    private static final String DIALOG_OK         = "LabelOk";
    
    /**
     * prefs must not be null, because dispose writes to it on every path and the assert below runs
     * only when assertions are enabled.
     */
    public UpdatePromptDialog(Skin skin, PreferenceHolder prefs)
    {
        // Set skin & preferences
        m_skin = skin;
        m_preferences = prefs;

        // Set frame title
        setTitle(MessageTranslator.getText(m_skin, DIALOG_TITLE));

        // Set resizable
        setResizable(false);

        // Check prefs
        assert (prefs != null);
                                 
        // Set frame icon
        ImageIcon windowIcon = MessageTranslator.createImageIcon(m_skin, "ImgFrameIcon");
        if (windowIcon != null)
        {
            this.setIconImage(windowIcon.getImage());
        }

        // Text1 label
        JTextPane text1Label = new FixedWidthTextPane(DEFAULT_WIDTH);
        text1Label.setText(MessageTranslator.getText(m_skin, DIALOG_TEXT1));
        
        // Text2 label
        JTextPane text2Label = new FixedWidthTextPane(DEFAULT_WIDTH);
        text2Label.setText(MessageTranslator.getText(m_skin, DIALOG_TEXT2));        
        
        // Radio button choices
        m_yesNoAskRB = new JRadioButton(MessageTranslator.getText(m_skin, DIALOG_CHOICE_YES_NO_ASK));
        m_yesAskRB = new JRadioButton(MessageTranslator.getText(m_skin, DIALOG_CHOICE_YES_ASK));
        m_noRB = new JRadioButton(MessageTranslator.getText(m_skin, DIALOG_CHOICE_NO));
        
        // The group makes the three buttons exclusive, so once the default below is set exactly
        // one of them is selected.
        ButtonGroup bGroup = new ButtonGroup();
        bGroup.add(m_yesNoAskRB);
        bGroup.add(m_yesAskRB);
        bGroup.add(m_noRB);

        // Default choice
        m_yesNoAskRB.setSelected(true);       
        
        // OK button
        JButton okButton = new JButton(MessageTranslator.getText(m_skin, DIALOG_OK));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Must be set before dispose, which reads it: with m_noRB selected it is false,
                // and with either other choice it is true.
                m_isOk = !m_noRB.isSelected();
                dispose();
            }
        });
        
        // Button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(okButton, BorderLayout.CENTER);

        // Create offset
        int offset = 30;
        
        // Add offset for MAC OS
        if (OSUtil.isMacOsx())
        {
            // On macOS the offset becomes 40 instead of 30; it is the top inset of the first text
            // and the bottom inset of the button row.
            offset += 10;
        }
        
        // Panel
        JPanel parentPanel = new JPanel();
        parentPanel.setLayout(new GridBagLayout());
        // A single column, with rows 0 to 5 holding text1, text2, the three choices and the button
        // panel; weightx 1 with HORIZONTAL fill makes each row span the width, and a left inset of
        // 30 indents the radio buttons past the texts.
        parentPanel.add(text1Label, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                       new Insets(offset, 10, 0, 0), 0, 0));
        parentPanel.add(text2Label, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                       new Insets(10, 10, 0, 0), 0, 0));
        parentPanel.add(m_yesNoAskRB, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                       new Insets(10, 30, 0, 0), 0, 0));
        parentPanel.add(m_yesAskRB, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                       new Insets(0, 30, 0, 0), 0, 0));
        parentPanel.add(m_noRB, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                       new Insets(0, 30, 10, 0), 0, 0));
        // CENTER anchor with NONE fill keeps the OK button at its preferred size, centred under
        // the choices.
        parentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 1, 1, 1, 0,
                                           GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, offset, 0), 0, 0));
        
        // Add parent panel to the dialog.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(parentPanel);

        // pack comes first so the frame has its final size before the centring call.
        pack();
        SwingUtil.setToScreenCenter(this);
        // With DISPOSE_ON_CLOSE, the window's close box runs the overridden dispose below while
        // m_isOk is still false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Read after the frame has closed: true only when OK was pressed with m_yesNoAskRB or
     * m_yesAskRB selected.
     */
    public boolean isOk()	{
        return m_isOk;
    }
    
    /**
     * Outcomes: OK with m_yesNoAskRB stores false; OK with m_yesAskRB stores true; OK with m_noRB,
     * or closing without OK, stores true. The preference is written before super.dispose releases
     * the frame.
     */
    public void dispose()
    {
        // If OK was selected, then save selected choice in preferences
        if (m_isOk)
        {
            // Save selected choice in preferences
            m_preferences.setShowUpdatePrompt(!m_yesNoAskRB.isSelected());
        }
        else
        {
            // Keep showing prompt if no or cancel was selected
            m_preferences.setShowUpdatePrompt(true);
        }
        
        // Call inherited handler
        super.dispose();
    }   
}
