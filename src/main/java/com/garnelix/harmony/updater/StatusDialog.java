package com.garnelix.harmony.updater;

import com.garnelix.harmony.updater.message.UpdaterMessageTranslator;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Small window that tells the user the application is being updated. The updater shows
 * it while it applies downloaded patch files and disposes it before the application starts.
 * It is not modal: the updater keeps working while it is shown.
 */
public class StatusDialog extends JDialog {

	private static final String MSG_STATUS_TITLE = "StatusUpdateTitle";
	private static final String MSG_STATUS_UPDATING = "StatusUpdatingApp";

	private static final int DIALOG_WIDTH = 360;

	/**
	 * Create the dialog, centered on the screen.
	 */
	public StatusDialog() {
		super();
		setTitle( UpdaterMessageTranslator.getInstance().getText(MSG_STATUS_TITLE) );
		setModal( false );
		setResizable( false );
		// Closing is disabled so the notice stays up while patches are applied. Only the updater
		// disposes it.
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

		JLabel label = new JLabel( UpdaterMessageTranslator.getInstance().getText(MSG_STATUS_UPDATING) );

		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate( true );

		JPanel panel = new JPanel( new BorderLayout(0, 10) );
		panel.setBorder( BorderFactory.createEmptyBorder(15, 15, 15, 15) );
		panel.add( label, BorderLayout.NORTH );
		panel.add( progress, BorderLayout.CENTER );
		getContentPane().add( panel );

		pack();
		// pack sizes the dialog to fit its texts. The width is then raised to at least 360 pixels
		// so a short label does not give a narrow window, while a longer label still fits.
		setSize( Math.max(DIALOG_WIDTH, getWidth()), getHeight() );
		// Centres on the screen. This must come after sizing, or centring uses the old size.
		setLocationRelativeTo( null );
	}
}
