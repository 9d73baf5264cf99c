/*
 * Asks the user whether to log in automatically. Yes is preselected among two exclusive radio
 * buttons, and a do-not-show-again box starts checked. The answer is written to the shared
 * preferences in dispose, not at click time. The OK button marks the dialog accepted and then
 * disposes it, while closing the window disposes it without that mark. An accepted dialog stores
 * the chosen option and whether to prompt again, and any other dispose turns auto login off and
 * keeps the prompt flag on.
 */
package com.garnelix.harmony.client.ui.autolaunchdialog;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

/**
 * A dialog with useful information about auto launch, with a button that
 * confirms that you have seen / read it; then it closes.
 * 
 */
public class AutoLaunchDialog extends JFrame
{
    /** The default width for this dialog in pixels */
    private static final int DEFAULT_WIDTH = 400;

    /** The default height for this dialog in pixels */
    private static final int DEFAULT_HEIGHT = 250;

    /** Current UI skin */
    protected Skin           m_skin;
    /** The preferences of this application */
    protected PreferenceHolder m_preferences;

    protected JRadioButton m_yesRB;
    protected JRadioButton m_noRB;
    protected JCheckBox m_notShowAutoLogin;

    /**
     * Set only by the OK button and read by dispose to decide between storing the user's choices
     * and the fallback values.
     */
    protected boolean      m_isOk          = false;

    /**
     * The default constructor
     * 
     * @param i_Skin
     * @param i_Preferences
     */
    public AutoLaunchDialog(Skin i_Skin, PreferenceHolder i_Preferences)
    {
        m_skin = i_Skin;
        m_preferences = i_Preferences;

        setTitle(MessageTranslator.getText(m_skin, "LabelAutoLoginTitle"));
        setResizable(false);
        // The preferences must not be null because dispose writes to them. This check runs only
        // when assertions are enabled.
        assert (i_Preferences != null);

        // Set the icon for the frame
        ImageIcon windowIcon = MessageTranslator.createImageIcon(m_skin, "ImgFrameIcon");
        if (windowIcon != null) {
            this.setIconImage(windowIcon.getImage());
        }
        
        JTextPane infoLabel = new JTextPane();
        infoLabel.setOpaque(false);
        infoLabel.setEditable(false);
        infoLabel.setText(MessageTranslator.getText(m_skin, "LabelAutoLoginText"));

        JLabel promptLabel = new JLabel(MessageTranslator.getText(m_skin, "LabelAutoLoginPrompt"));

        m_yesRB = new JRadioButton(MessageTranslator.getText(m_skin, "LabelAutoLoginYes"));
        m_noRB = new JRadioButton(MessageTranslator.getText(m_skin, "LabelAutoLoginNo"));

        // Grouping makes Yes and No exclusive, so selecting one clears the other.
        ButtonGroup bGroup = new ButtonGroup();
        bGroup.add(m_yesRB);
        bGroup.add(m_noRB);
        m_yesRB.setSelected(true);
        
        m_notShowAutoLogin = new JCheckBox(MessageTranslator.getText(m_skin, "LabelAutoLoginDoNotShow"));
        m_notShowAutoLogin.setSelected(true);

        JButton okButton = new JButton(MessageTranslator.getText(m_skin, "LabelOk"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag must be set before dispose runs, because dispose reads it to decide
                // what to store.
                m_isOk = true;
                dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(okButton, BorderLayout.EAST);

        JPanel parentPanel = new JPanel();
        parentPanel.setLayout(new GridBagLayout());

        parentPanel.add(infoLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 10, 0, 0), 0, 0));

        parentPanel.add(promptLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(10, 10, 5, 0), 0, 0));

        parentPanel.add(m_yesRB, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 10, 0, 0), 0, 0));

        parentPanel.add(m_noRB, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 10, 10, 0), 0, 0));
        
        parentPanel.add(m_notShowAutoLogin, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 10, 10, 0), 0, 0));

        // Placing the button at the east of a BorderLayout panel right-aligns OK, with 10 pixels
        // of space on its right.
        parentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 10), 0, 0));

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new GridBagLayout());

        contentPane.add(parentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(12, 12, 12, 12), 0, 0));

        // An empty panel with vertical weight 1.0 and BOTH fill takes all leftover height, which
        // keeps the form pinned to the top of the fixed-size window.
        contentPane.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPane);

        pack();
        // The fixed 400 by 250 size replaces the packed size, and centring follows so that it uses
        // the final size.
        setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        SwingUtil.setToScreenCenter(this);

        // Closing from the title bar goes through dispose with m_isOk still false, so it counts as
        // not accepted.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * Both the OK button and the window close button end here, so this is where the choices get
     * saved.
     */
    @Override
    public void dispose() {
        if (m_isOk) {
            m_preferences.setAutoLogin(m_yesRB.isSelected());
            // The stored flag is the inverse of the checkbox. Leaving the box checked, as it
            // starts, stores false.
            m_preferences.setShowAutoLogin(!m_notShowAutoLogin.isSelected());
        } else {
            // Without OK, auto login is turned off and the show flag is set to true, whatever the
            // controls currently show.
            m_preferences.setAutoLogin(false);
            m_preferences.setShowAutoLogin(true);
        }

        super.dispose();
    }
}
