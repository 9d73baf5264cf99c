/*
 * Shows a proxy sign-in dialog whose user name and password fields are filled from a clone of the
 * given preferences, so edits never touch the caller's object. Pressing OK runs commit, which
 * probes the proxy for its authentication types. If NTLM is offered, the typed name is passed to
 * the preferences' findDomainName and findUserName. It then writes the credentials, domain and an
 * authentication-required flag to the clone and saves it. Callers read isCancel after the dialog
 * closes, and Cancel or closing the window disposes it without saving.
 */
package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.httpclient.HttpException;

public class AuthenticationDialog extends JDialog {

    private Skin m_Skin;

    /**
     * Working copy cloned in the constructor; commit writes to and saves this copy rather than the
     * object passed in.
     */
    private PreferenceHolder m_TargetPreferences = null;

    private JTextField m_UserID = new JTextField(25);

    private JPasswordField m_Password = new JPasswordField(25);

    /**
     * Set only by the OK listener after commit returns; Cancel and the window's close button leave
     * it false.
     */
    private boolean mOK = false;

	private static final long serialVersionUID = -4912596336138056841L;

	/**
     * Constructor
     * 
     * @param frame
     * @param i_Skin
     * @param i_Preferences
     */
    public AuthenticationDialog(Frame frame, Skin i_Skin,
            PreferenceHolder i_Preferences) {
        super(frame, MessageTranslator.getText(i_Skin, "LabelAuthenticationTitle"));
        // set no resizable
        setResizable(false);
        m_Skin = i_Skin;
        
        m_TargetPreferences = (PreferenceHolder) i_Preferences.clone();

        // Keeps the content pane from shrinking below its preferred size and gives it a fixed
        // 10-pixel margin on every side.
        JPanel insetsPanel = new JPanel() 
        {
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
            public Insets getInsets() {
                return new Insets(10, 10, 10, 10);
            }
        };
        setContentPane(insetsPanel);

        // layout the dialog
        getContentPane().setLayout(new BorderLayout());

        JPanel containerPanel = new JPanel(new BorderLayout());

        JPanel imagePanel = new JPanel();
        
        // Five rows, one per component added below: heading, user label, user field, password
        // label, password field.
        JPanel proxyDetailsPanel = new JPanel(new GridLayout(5,1));

        proxyDetailsPanel.add(new JLabel(MessageTranslator.getText(i_Skin, "LabelProxyAuth")));
        proxyDetailsPanel.add(new JLabel(MessageTranslator.getText(m_Skin, "LabelUserName") + ":"));
        proxyDetailsPanel.add(m_UserID);
        m_UserID.setText(m_TargetPreferences.getUserId());
        proxyDetailsPanel.add(new JLabel(MessageTranslator.getText(m_Skin, "LabelPassword") + ":"));
        proxyDetailsPanel.add(m_Password);
        m_Password.setText(m_TargetPreferences.getPassword());
        
        // Image and dialog
        containerPanel.add(imagePanel, BorderLayout.WEST);
        containerPanel.add(proxyDetailsPanel, BorderLayout.CENTER);

        // add everything ...
        getContentPane().add(containerPanel, BorderLayout.CENTER);

        // the ok and cancel buttons
        JButton okButton = new JButton(MessageTranslator.getText(i_Skin, "LabelOk"));
        okButton.addActionListener(new OkActionListener());
        JButton cancelButton = new JButton(MessageTranslator.getText(i_Skin, "LabelCancel"));
        cancelButton.addActionListener(new CancelActionListener());

        // create the panel for the buttons ...
        JPanel buttonPanel = new JPanel() {
            public Insets getInsets() {
                return new Insets(5, 5, 5, 5);
            }

        };
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton[] buttons = { okButton, cancelButton };
        // OK and Cancel both get this size so they render equally wide and tall.
        Dimension dimension = getButtonSize(buttons);
        // Leading glue pushes the buttons to the right edge, and each button gets a 7-pixel strut
        // before it.
        buttonPanel.add(Box.createHorizontalGlue());
        for (int i = 0; i < buttons.length; i++) {
            buttonPanel.add(Box.createHorizontalStrut(7));
            buttons[i].setPreferredSize(dimension);
            buttonPanel.add(buttons[i]);
        }
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // configure the default button
        getRootPane().setDefaultButton(okButton);

        // Closing the window this way skips commit, so nothing is saved and isCancel reports true.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Width and height maxima are taken separately, e.g. preferred sizes 60x25 and 80x23 give
     * 80x25; the double values are truncated to int.
     */
    private Dimension getButtonSize(JButton[] buttons) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < buttons.length; i++) {
            Dimension dimension = buttons[i].getPreferredSize();
            if (dimension.getWidth() > maxWidth) {
                maxWidth = (int) dimension.getWidth();
            }
            if (dimension.getHeight() > maxHeight) {
                maxHeight = (int) dimension.getHeight();
            }
        }
        // done
        return new Dimension(maxWidth, maxHeight);
    }

    /**
     * The "ok" button has been selected.
     */
    private void commit() {
        String userId = this.m_UserID.getText();
        char[] password = this.m_Password.getPassword();
        String proxyHost = this.m_TargetPreferences.getProxyHost();
        String proxyPort = this.m_TargetPreferences.getProxyPort();
        
        // Remains empty unless the proxy reports NTLM, and is saved as is.
        String domainName = "";
        
        try {
            // A non-numeric or null port string makes parseInt throw, leaving 0, and the probe
            // still runs with port 0.
            int i_proxyPort = 0;

            try {
                i_proxyPort = Integer.parseInt(proxyPort);
            } catch (NumberFormatException nfe) 
            {
                // ignore it
            }
            
        	ProxyAuthenticationTypeFinder finder = new ProxyAuthenticationTypeFinder();
        	Map authenticationTypes = finder.getAuthenticationTypes(proxyHost, i_proxyPort);
        	// Only a non-null entry under the "NTLM" key triggers the domain split; other schemes
        	// keep the name exactly as typed.
        	if(authenticationTypes.get("NTLM") != null) {
        		domainName = m_TargetPreferences.findDomainName(userId); 
        		userId = m_TargetPreferences.findUserName(userId);
        	}
        } catch (HttpException e) {
        } catch (IOException e) {			
        }
        
        m_TargetPreferences.setUserId(userId);
        m_TargetPreferences.setPassword(new String(password));
        m_TargetPreferences.setDomainName(domainName);
        // Set on every OK regardless of what the probe found.
        m_TargetPreferences.setRequireAuthentication(true);
        
        this.m_TargetPreferences.save();
    }

    /**
     * Also returns true while the dialog is still open, because mOK changes only once OK has been
     * handled.
     */
    public boolean isCancel() {
        return !mOK;
    }

    private class OkActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // commit
            AuthenticationDialog.this.commit();
            // mark as OK and hide
            AuthenticationDialog.this.mOK = true;
            // Runs after commit, so an unchecked exception from commit leaves mOK false and the
            // dialog shown.
            AuthenticationDialog.this.setVisible(false);
            AuthenticationDialog.this.dispose();
        }
    }

    private class CancelActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // hide
            AuthenticationDialog.this.setVisible(false);
            // Disposes without touching the cloned preferences, so nothing from the fields is
            // kept.
            AuthenticationDialog.this.dispose();
        }

    }
}
