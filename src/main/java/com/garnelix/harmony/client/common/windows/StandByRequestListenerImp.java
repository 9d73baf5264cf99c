/*
 * Answers a standby request by showing an error dialog, owned by the given frame, whose message
 * and title are looked up in the given skin.
 */
package com.garnelix.harmony.client.common.windows;

import com.garnelix.harmony.common.windows.IStandByRequestListener;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class StandByRequestListenerImp implements IStandByRequestListener {

	JFrame m_dialogOwner;
	Skin m_Skin;

	public StandByRequestListenerImp(JFrame i_dialogOwner,Skin i_Skin)
	{
		m_dialogOwner = i_dialogOwner;
		m_Skin = i_Skin;
	}

	@Override
	public void standByRequested() {
		System.out.println("StandBy requested!");

		// Swing components must only be touched on the event dispatch thread, so the dialog is
		// queued there rather than shown on the calling thread.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
				JOptionPane.showMessageDialog(
						m_dialogOwner,
						MessageTranslator.getText(m_Skin,"InformationProcessRunningDenySleep"),
						MessageTranslator.getText(m_Skin,"LabelAppName"),
						JOptionPane.ERROR_MESSAGE);

		    }
		});

	}

}
