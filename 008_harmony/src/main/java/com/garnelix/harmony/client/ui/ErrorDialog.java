package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** 
 * Represents a frame that shows an Error to the end user
 */
public class ErrorDialog extends JFrame
{

    /**
     * Constructor for Error Dialog
     * 
     * @param i_Skin
     *            skin
     * @param i_errMsg
     *            the error message to show
     */
    public ErrorDialog(final Skin i_Skin,
                       final String i_errMsg)
    {
        // set up the base class
        super();

        // set the title of the frame
        setTitle(MessageTranslator.getText(i_Skin, "LabelAppError"));

        // The icon file name is resolved relative to the working directory.
        ImageIcon windowIcon = new ImageIcon("HarmonyIcon-GreyBG16x16.png");  

        if (windowIcon != null) {  
          setIconImage(windowIcon.getImage());  
        } 
        
        // BorderLayout gives the message the center and puts the button row in the south. After
        // pack, the width is fixed at 480 pixels and the packed height is kept.
        getContentPane().setLayout(new BorderLayout());

        // The text is wrapped in an HTML body, so JLabel renders it as HTML, including any markup
        // inside the translated text.
        JLabel errorLabel = new JLabel("<html><body><h3>" + MessageTranslator.getText(i_Skin, "LabelError")
                                      + "<h3></body></html>");

        // create the message 
        JLabel errorMessage = new JLabel("<html><body><h3>" + i_errMsg
                                         + "<h3></body></html>");


        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);

        getContentPane().add(errorMessage, BorderLayout.CENTER);


        setBackground(new Color(255, 255, 255));

        // Buttons 
        JPanel okPanel = new JPanel(new FlowLayout());
        
        JButton okButton = new JButton(MessageTranslator.getText(i_Skin,
                                                                  "LabelOk"));

        okPanel.add(okButton);
        
        getContentPane().add(okPanel, BorderLayout.SOUTH);


        okButton.addActionListener(new OkActionListener());

        // set the default close operation to DISPOSE
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // pack the frame
        pack();

        // set the size of the frame
        setSize(new Dimension(480, getHeight()));

        // center the frame
        SwingUtil.setToScreenCenter(this);
    }

    /**
     * This class represents an Action Listener for the Ok Button
     */
    private class OkActionListener implements ActionListener
    {

        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e)
        {
            // Pressing OK disposes the frame, just as the window close button does under
            // DISPOSE_ON_CLOSE.
            dispose();
        }

    }

}
