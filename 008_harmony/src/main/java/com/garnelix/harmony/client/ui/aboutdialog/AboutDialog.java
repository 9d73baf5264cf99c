/*
 * Shows one shared About window whose texts and images come from the skin through
 * MessageTranslator. The window has an image on the left, the version and an optional "updated
 * from" line on top, the about text in the centre and an OK button at the bottom. getInstance
 * builds the window on the first call with that call's skin; later skins are ignored. updateAbout
 * re-reads all texts whenever the window is fetched while hidden. OK hides and disposes the frame,
 * but g_instance keeps it for reuse.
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends JFrame
{

	private ImageIcon windowIcon = null;
	private JLabel graphic;
	private JButton m_ButtonOk;
	private Container versionInformation = null;
	private JLabel versionLabel = null;
	private JLabel updateFromVersionLabel = null;
	private JLabel aboutText = null;
	private Skin m_Skin;

	/** global instance of the about dialog */
	private static AboutDialog g_instance = null;

	/** private constructor */
	private AboutDialog(Skin i_Skin)
	{
		m_Skin = i_Skin;

		// set window icon (except on mac)
		if (OSUtil.isMacOsx() == false)
		{
			windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
			if (windowIcon != null)
			{
				this.setIconImage(windowIcon.getImage());
			}
		}

		getContentPane().setLayout(new BorderLayout());

		// create the icon
		ImageIcon icon = MessageTranslator.createImageIcon(i_Skin, "ImgAbout");
		graphic = new JLabel(icon);
		// Fixes the width of the WEST region that holds the image at 150 pixels.
		graphic.setPreferredSize(new Dimension(150, 150));
		getContentPane().add(graphic, BorderLayout.WEST);

		// create the version information
		versionInformation = new Container();
		versionInformation.setLayout(new BorderLayout());
		versionLabel = new JLabel();
		versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		versionLabel.setVerticalAlignment(SwingConstants.TOP);
		versionLabel.setFont(new Font("Dialog", Font.BOLD, 16));
		updateFromVersionLabel = new JLabel();
		updateFromVersionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		updateFromVersionLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		updateFromVersionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		versionInformation.add(versionLabel, BorderLayout.NORTH);
		versionInformation.add(updateFromVersionLabel, BorderLayout.SOUTH);
		getContentPane().add(versionInformation, BorderLayout.NORTH);

		// create the about text
		aboutText = new JLabel();
		getContentPane().add(aboutText, BorderLayout.CENTER);
		// The white content pane and the white button panel below give the dialog one background
		// colour.
		getContentPane().setBackground(new Color(255, 255, 255));

		// create the button
		m_ButtonOk = new JButton(new ActionOk());
		m_ButtonOk.setSize(new Dimension(120, 30));
		m_ButtonOk.setPreferredSize(new Dimension(120, 30));
		// The FlowLayout panel keeps the button at its 120x30 preferred size; placed directly in
		// SOUTH, BorderLayout would stretch it across the width.
		JPanel dumb = new JPanel();
		dumb.setLayout(new FlowLayout());
		dumb.add(m_ButtonOk);
		dumb.setBackground(new Color(255, 255, 255));
		getContentPane().add(dumb, BorderLayout.SOUTH);

	}

	/**
	 * get a instance of the AboutDialog
	 * 
	 * @param i_skin
	 * @return
	 */
	public static AboutDialog getInstance(com.garnelix.harmony.oemdata.oemskin.Skin i_skin)
	{
		if (g_instance == null)
			g_instance = new AboutDialog(i_skin);
		// Labels, size and position are refreshed only while hidden, so fetching an already open
		// window leaves it untouched.
		if (!g_instance.isVisible())
		{
			g_instance.updateAbout();
		}
		return g_instance;
	}

	/**
	 * set all labels
	 * 
	 */
	public void updateAbout()
	{
		String updateFromVersionString = null;

		setTitle(MessageTranslator.getText(m_Skin, "LabelAbout"));
		versionLabel.setText(MessageTranslator.getText(m_Skin, "LabelAppName") + " ("
				+ ClientSoftware.getVersionAsString() + "." + ClientSoftware.getBuildInfo() + ")");

		// get the updated from information
		updateFromVersionString = ClientSoftware.getUpdatedFromVersion();

		// create the updated from information
		String updateVersionStr = null;
		// Only the part before the last dot is compared with the current version. For example,
		// "1.4.220" gives "1.4"; if the current version is "1.5", the label shows "…: 1.4.220".
		// With no dot, or a dot only at index 0, updateVersionStr stays null and no line is set.
		int dotIndex = updateFromVersionString.lastIndexOf(".");
		if (dotIndex > 0)
		{
			updateVersionStr = updateFromVersionString.substring(0, dotIndex);
		}
		if ((updateVersionStr != null) && !updateVersionStr.trim().equals(ClientSoftware.getVersionAsString()))
		{
			updateFromVersionLabel.setText(MessageTranslator.getText(m_Skin, "LabelAboutUpdatedFrom") + ": "
					+ updateFromVersionString);
		}

		// set the about text
		aboutText.setText("<html><body>" + MessageTranslator.getText(m_Skin, "InformationAboutText") + "</html></body>");

		m_ButtonOk.setText(MessageTranslator.getText(m_Skin, "LabelOk"));
		m_ButtonOk.setToolTipText(MessageTranslator.getText(m_Skin, "LabelOkTip"));
		m_ButtonOk.setSize(new Dimension(120, 30));
		// pack lays out the components first. The fixed 640x480 size then replaces the packed size
		// before centring, so centring uses the final size.
		pack();

		setSize(new Dimension(640, 480));
		SwingUtil.setToScreenCenter(this);
	}

	/** action used for the buttons */
	protected class ActionOk extends AbstractAction
	{
		public ActionOk()
		{
			// These action texts are read once, at construction; updateAbout sets the button text
			// and tooltip again on every refresh.
			putValue(Action.NAME, MessageTranslator.getText(m_Skin, "LabelOk"));
			putValue(Action.SHORT_DESCRIPTION, MessageTranslator.getText(m_Skin, "LabelOkTip"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			// The frame object is not dropped, so the next getInstance returns this same instance
			// and refreshes it.
			AboutDialog.this.setVisible(false);
			AboutDialog.this.dispose();
		}
	}
}
