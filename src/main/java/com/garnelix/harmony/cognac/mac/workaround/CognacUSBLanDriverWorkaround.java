/*
 * Walks a macOS user through setting up the USB network port for a remote control, using Swing
 * dialogs for prompts and translated messages for text. Every check and action is an AppleScript
 * that the helper builds and the shared script runner executes. runDriverConfiguration asks the
 * user to connect the device and polls until it appears. If the port is not yet configured, it
 * shows instructions, opens the network preferences window and waits. It then rechecks the
 * configuration and returns a status code; on other systems it returns success without doing
 * anything.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.applescript.AppleScript;
import com.garnelix.harmony.util.OSUtil;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class CognacUSBLanDriverWorkaround {
	/**
	 * Status codes from runDriverConfiguration: RET_RESTART_IMMEDIATELY comes only from cancelling
	 * a patch-started run, and RET_RESTART only when the user accepts the restart prompt after a
	 * patch-started run succeeds.
	 */
	public static int RET_SUCCESS = 0;
	public static int RET_FAILURE = 1;
	public static int RET_RESTART = 2;
	public static int RET_RESTART_IMMEDIATELY = 3;

	private static final Logger LOGGER = Logger
			.getLogger(CognacUSBLanDriverWorkaround.class);

	private AppleScriptHelper m_Helper;
	private AppleScript m_Script;

	public CognacUSBLanDriverWorkaround() {
		m_Helper = new AppleScriptHelper();
		m_Script = new AppleScript();
	}

	/**
	 * bFromPatch skips the opening notice and changes the cancel and success outcomes. The call
	 * blocks the calling thread on modal dialogs and sleeps until it returns a code.
	 */
	public int runDriverConfiguration(boolean bFromPatch) {
		final String titleKey = "MsgNetworkPortConfig";
		final String title = MessageTranslator.getInstance().getText(titleKey);
		String txt;
		
		if (OSUtil.isMacOsx()) {
			boolean bPromptDone = true;

			LOGGER.debug("start to run driver configuration");

			if (!bFromPatch) {
				final String msgKey = "MsgUSBLanStartConfig";
				txt = MessageTranslator.getInstance().getText(msgKey);
				JOptionPane.showMessageDialog(null, txt, title,
						JOptionPane.INFORMATION_MESSAGE);
			}

			// The loop ends only by a return; declining the abort warning or a missing device both
			// lead back to the connect prompt.
			while (true) {
				final String strYN = "MsgConnectRemoteToUSB";
				txt = MessageTranslator.getInstance().getText(strYN);
				
				int nResult = JOptionPane.showConfirmDialog(null, txt, title,
						JOptionPane.OK_CANCEL_OPTION);
				// Closing the dialog returns CLOSED_OPTION rather than CANCEL_OPTION, so it is
				// handled like OK.
				if (JOptionPane.CANCEL_OPTION == nResult) {
					final String warningKey = "MsgUSBAbortWarning";
					final String warning = MessageTranslator.getInstance().getText(warningKey);
					int nConfirm = JOptionPane.showConfirmDialog(null,
							warning, title,
							JOptionPane.YES_NO_OPTION);
					if (JOptionPane.YES_OPTION == nConfirm) {
						LOGGER.debug("confirm to cancel the configuration");
						// A patch-started run that is abandoned unloads and uninstalls the driver;
						// the uninstall result does not change the returned code.
						if (bFromPatch) {
							uninstallUSBLanDriver();
							return RET_RESTART_IMMEDIATELY;
						}
						return RET_FAILURE;
					} else {
						LOGGER.debug("continue to configure");
						continue;
					}
				} else {
					if (isCognacConnected()) {
						LOGGER.debug("remote control is connected");

						if (!isCognacConfigured()) {
							LOGGER.debug("prepare to configure USB driver");
							bPromptDone = true;
							
							final String networkKey = "MsgNetwork";
							final String applyKey = "MsgApplyNow";
							final String newPortKey = "MsgNewPortDetected";
							final String instructionKey = "MsgUSBInstruction";
							
							String strNetwork = MessageTranslator.getInstance().getText(networkKey);
							String strApplyNow = MessageTranslator.getInstance().getText(applyKey);
							String strDetectedPort = MessageTranslator.getInstance().getText(newPortKey);
							String strLine = MessageTranslator.getInstance().getText(instructionKey);
							
							// The instruction text holds placeholders built by packVar from the
							// message keys, and each is swapped for its translated text;
							// replaceAll reads the placeholder as a regular expression and treats
							// $ and \ in the replacement as special.
							txt = strLine.replaceAll(m_Helper.packVar(networkKey), strNetwork);
							txt = txt.replaceAll(m_Helper.packVar(applyKey), strApplyNow);
							txt = txt.replaceAll(m_Helper.packVar(newPortKey), strDetectedPort);
							LOGGER.debug("show instruction dialog");
							JOptionPane.showMessageDialog(null, txt, title,
									JOptionPane.INFORMATION_MESSAGE);

							LOGGER.debug("open system preferences window");
							String script = m_Helper
									.getOpenNetworkWindowInSystemPreferences();
							m_Script.execute(script);

							// wait until the driver is configured or the window is closed
							while (!isCognacConfigured()) {
								// Stops waiting if the user closes the preferences window, so the
								// loop cannot outlive the window.
								if (!isSystemPreferencesWindowOpened())
									break;

								// One-second poll; an interrupt is ignored and polling continues.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}

							LOGGER
									.debug("either USB driver configured or system preferences windows closed");
						}

						// Success is decided here by up to five checks one second apart, whether
						// or not configuration was needed above.
						if (isCognacConfiguredRepeat()) {
							LOGGER.debug("USB driver is configured successfully");

							if (bFromPatch && bPromptDone) {
								LOGGER.debug("show restart computer dialog");
								final String msgKey = "MsgRestartComputer";
								txt = MessageTranslator.getInstance()
										.getText(msgKey);
								int n = JOptionPane.showConfirmDialog(
										null, txt, title,
										JOptionPane.YES_NO_OPTION);
								if (JOptionPane.YES_OPTION == n) {
									LOGGER.debug("set restart computer");
									return RET_RESTART;
								} else {
									LOGGER.debug("restart computer later");
								}
							}

							return RET_SUCCESS;
						} else {
							LOGGER.debug("USB driver is not configured");
							return RET_FAILURE;
						}
					} else {
						// No device detected yet, so wait half a second before showing the connect
						// prompt again.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		return RET_SUCCESS;
	}

	// PRIVATE

	private boolean isCognacConnected() {
		final String script = m_Helper.getIsCognacConnected();

		LOGGER.debug("isCognacConnected: " + script);
		final String result = m_Script.execute(script);

		// A check counts as true only on the exact output "AppleScriptResult=true"; any other
		// output is false.
		if (result.equals("AppleScriptResult=true"))
			return true;
		else
			return false;
	}

	private boolean isCognacConfigured() {
		final String script = m_Helper.getIsCognacConfigured();

		LOGGER.debug("isCognacConfigured: " + script);
		String result = m_Script.execute(script);

		if (result.equals("AppleScriptResult=true"))
			return true;
		else
			return false;
	}

	private boolean isCognacConfiguredRepeat() {
		final String script = m_Helper.getIsCognacConfigured();

		LOGGER.debug("isCognacConfiguredRepeat: " + script);

		// Sleeps after every failed attempt, including the last, so a check that never succeeds
		// takes about five seconds.
		for (int i = 0; i < 5; i++) {
			String result = m_Script.execute(script);

			if (result.equals("AppleScriptResult=true"))
				return true;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		return false;
	}

	private boolean isSystemPreferencesWindowOpened() {
		String script = m_Helper.getIsSystemPreferencesWindowOpened();

		LOGGER.debug("isSystemPreferencesWindowOpened: " + script);
		String result = m_Script.execute(script);

		if (result.equals("AppleScriptResult=true"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean loadUSBDriver() {
		String script = m_Helper.getLoadUSBLanDriver();

		LOGGER.debug("loadUSBDriver: " + script);

		String result = m_Script.execute(script);

		if (result.equals("AppleScriptResult=true"))
			return true;
		else
			return false;
	}

	/**
	 * Runs the unload script and then the uninstall script; only the uninstall output decides the
	 * returned value.
	 */
	private boolean uninstallUSBLanDriver() {
		String script = m_Helper.getUnloadUSBLanDriver();
		LOGGER.debug("unload driver: " + script);
		// the unload result is not checked
		m_Script.execute(script);
		
		LOGGER.debug("fail to uninstall USBLan driver");
		
		script = m_Helper.getUninstallUSBLanDriver();

		String result = m_Script.execute(script);

		if (result.equals("AppleScriptResult=true"))
		{
			LOGGER.debug("successful uninstall USBLan driver");
			return true;
		}
		else
		{
			LOGGER.debug("fail to uninstall USBLan driver");
			return false;
		}
	}
}
