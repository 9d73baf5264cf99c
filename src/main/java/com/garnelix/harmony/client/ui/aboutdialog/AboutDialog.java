/*
 * Shows one shared About window with the skin image on the left, the application name with version
 * and build on top, an optional line naming the version it was updated from, skinned about text in
 * the centre, and an OK button that hides and disposes the window. getInstance builds the window
 * on its first call, using the skin given then, and later calls reuse that window and skin. Texts,
 * size and position are refreshed through updateAbout only while the window is not visible, so
 * asking for it again while it is open leaves it as it is.
 */
package com.garnelix.harmony.client.ui.aboutdialog;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog with some useful information about the application
 * 
 */
public class AboutDialog extends JFrame
{
    /**
     * Created lazily by getInstance and kept after the OK button disposes the window, so the same
     * frame is shown again next time.
     */
    private static AboutDialog g_instance;

    /** The icon for the <code>AboutDialog</code> */
    private ImageIcon windowIcon = null;
    
    private JLabel graphic;
    private JButton m_ButtonOk;
    private Container versionInformation = null;
    private JLabel versionLabel = null;
    private JLabel updateFromVersionLabel = null;
    private JLabel aboutText = null;

    /**
     * Skin used for every text and image lookup. It is fixed at construction, so later getInstance
     * calls with another skin still show this one.
     */
    private Skin m_Skin;

    /** The default constructor */
    private AboutDialog(Skin i_Skin)
    {
        m_Skin = i_Skin;
        
        // Set the icon for the frame
        if (!OSUtil.isMacOsx())
        {
            // On macOS no frame icon is set; elsewhere it is set only when the skin yields an
            // image.
            windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
            if (windowIcon != null)
            {
                this.setIconImage(windowIcon.getImage());
            }
        }
        

        // Build the graphics object
        this.getContentPane().setLayout(new BorderLayout());
        ImageIcon icon = MessageTranslator.createImageIcon(i_Skin, "ImgAbout");
        graphic = new JLabel(icon);
        // Reserves a 150 by 150 pixel column on the west side, whatever size the skin image has.
        graphic.setPreferredSize(new Dimension(150, 150));
        this.getContentPane().add(graphic, BorderLayout.WEST);
        
        versionInformation = new Container();
        versionInformation.setLayout(new BorderLayout());
        versionLabel = new JLabel();
        versionLabel.setHorizontalAlignment(JLabel.CENTER);
        versionLabel.setVerticalAlignment(JLabel.TOP);
        versionLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        
        updateFromVersionLabel = new JLabel();
        updateFromVersionLabel.setHorizontalAlignment(JLabel.CENTER);
        updateFromVersionLabel.setVerticalAlignment(JLabel.BOTTOM);
        updateFromVersionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        
        versionInformation.add(versionLabel, BorderLayout.NORTH);
        versionInformation.add(updateFromVersionLabel, BorderLayout.SOUTH);
        this.getContentPane().add(versionInformation, BorderLayout.NORTH);
        
        aboutText = new JLabel();
        this.getContentPane().add(aboutText, BorderLayout.CENTER);
        this.getContentPane().setBackground(new Color(255, 255, 255));
        
        // Build the okay button
        m_ButtonOk = new JButton(new ActionOk());
        m_ButtonOk.setSize(new Dimension(120, 30));
        m_ButtonOk.setPreferredSize(new Dimension(120, 30));
        JPanel dumb = new JPanel();
        dumb.setLayout(new FlowLayout());
        dumb.add(m_ButtonOk);
        dumb.setBackground(new Color(255, 255, 255));
        this.getContentPane().add(dumb, BorderLayout.SOUTH);
    }
    
    
    public static AboutDialog getInstance(Skin i_skin)
    {
       if (g_instance == null)
       {
           g_instance = new AboutDialog(i_skin);
       }
       // Refreshing only while hidden keeps an open window from being repacked, resized and
       // recentred under the user.
       if (!g_instance.isVisible())
       {
           g_instance.updateAbout();
       }
       
       return g_instance;
    }
    
    public void updateAbout()
    {
        String updateFromVersionString = null;
        
        // Set the window title
        this.setTitle(MessageTranslator.getText(m_Skin, "LabelAbout"));

        versionLabel.setText(MessageTranslator.getText(m_Skin, "LabelAppName") +
                " (" +
                ClientSoftware.getVersionAsString() +
                "." +
                ClientSoftware.getBuildInfo() +
                ")");
        
        updateFromVersionString = ClientSoftware.getUpdatedFromVersion();
        int dotIndex =  updateFromVersionString.lastIndexOf(".");
        // Shows the updated-from line only when the stored string has a dot after its first
        // character and the trimmed part before its last dot differs from the current version. For
        // example, with updated-from "2.1.7" the prefix is "2.1": if the current version is "2.1"
        // nothing is shown, and if it is "2.2" the line reads the label followed by ": 2.1.7".
        if (dotIndex > 0 && !updateFromVersionString.substring(0, dotIndex).trim().equals(ClientSoftware.getVersionAsString()))
        {
            updateFromVersionLabel.setText(MessageTranslator.getText(m_Skin, "LabelAboutUpdatedFrom") + ": " + updateFromVersionString );
        }
           
        aboutText.setText("<html><body>" + MessageTranslator.getText(m_Skin, "InformationAboutText") + "</html></body>");

        // Set text for the okay button
        m_ButtonOk.setText(MessageTranslator.getText(m_Skin, "LabelOk"));
        m_ButtonOk.setToolTipText(MessageTranslator.getText(m_Skin, "LabelOkTip"));
        m_ButtonOk.setSize(new Dimension(120, 30));

        // pack lays the frame out first, and the fixed 620 by 280 size then replaces the packed
        // size. Centring comes last so that it uses the final size.
        pack();
        setSize(new Dimension(620, 280));
        SwingUtil.setToScreenCenter(this);
    }

    /** An action executed when the okay button is pressed */
    protected class ActionOk extends AbstractAction
    {
        /** The default constructor */
        public ActionOk()
        {
            // Set text
            putValue(AbstractAction.NAME, MessageTranslator.getText(m_Skin, "LabelOk"));
            putValue(AbstractAction.SHORT_DESCRIPTION, MessageTranslator.getText(m_Skin, "LabelOkTip"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // Hiding before disposing lets getInstance see the window as not visible and refresh
            // it on the next request.
            setVisible(false);
            dispose();
        }
    }
}
