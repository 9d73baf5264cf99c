/*
 * Builds and centres a small error window that the OK button or the close box disposes.
 */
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

/**
 * Frame that shows an error message with an OK button.
 */
public class ErrorDialog extends JFrame {
	/**
	 * The title and button text come from the skin's translated strings, and the message is
	 * wrapped in HTML so the label renders it as a heading.
	 */
	public ErrorDialog(Skin i_Skin, String i_errMsg) {
		setTitle(MessageTranslator.getText(i_Skin, "LabelAppError"));
		ImageIcon windowIcon = new ImageIcon("HarmonyIcon-GreyBG16x16.png");
		if (windowIcon != null) {
			setIconImage(windowIcon.getImage());
		}
		getContentPane().setLayout(new BorderLayout());
		JLabel errorLabel = new JLabel("<html><body><h3>" + MessageTranslator.getText(i_Skin, "LabelError")
				+ "<h3></body></html>");
		JLabel errorMessage = new JLabel("<html><body><h3>" + i_errMsg + "<h3></body></html>");
		errorLabel.setHorizontalAlignment(JLabel.CENTER);

		getContentPane().add(errorMessage, BorderLayout.CENTER);
		setBackground(new Color(255, 255, 255));
		JPanel okPanel = new JPanel(new FlowLayout());
		JButton okButton = new JButton(MessageTranslator.getText(i_Skin, "LabelOk"));
		okPanel.add(okButton);
		getContentPane().add(okPanel, BorderLayout.SOUTH);

		okButton.addActionListener(new OkActionListener());

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
		// The width is fixed at 480 pixels after pack, which keeps the height that pack computed
		// for the content before the window is centred.
		setSize(new Dimension(480, getHeight()));
		SwingUtil.setToScreenCenter(this);
	}

	/**
	 * OK disposes the frame, the same result as closing it from the title bar, since the default
	 * close operation is DISPOSE_ON_CLOSE.
	 */
	private class OkActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}

	}
}
