/*
 * Walks a Mac user through enabling the remote's USB network port. JOptionPane dialogs prompt the
 * user, and script text from the helper is run through one AppleScript runner to check the
 * connection and configuration state, open the Network pane of System Preferences and remove the
 * driver. runDriverConfiguration drives the whole flow: it loops on the connect prompt until the
 * remote is seen or the user confirms the abort, then polls until the port is configured or the
 * preferences window closes. Every check counts only the exact output "AppleScriptResult=true" as
 * true. On any system other than Mac OS X nothing is shown and success is returned.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.applescript.AppleScript;
import com.garnelix.harmony.util.OSUtil;

import java.awt.Window;

import javax.swing.FocusManager;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Guides the user through configuring the USB LAN driver for the remote
 * in the Network window of System Preferences on Mac.
 */
public class CognacUSBLanDriverWorkaround
{
    private static final Logger LOGGER = Logger.getLogger(CognacUSBLanDriverWorkaround.class);
    /**
     * Supplies the script source for every check and action below; m_Script runs that source and
     * returns its output as a string.
     */
    private AppleScriptHelper m_Helper = new AppleScriptHelper();
    private AppleScript m_Script = new AppleScript();

    /**
     * Result codes returned by runDriverConfiguration; callers compare against these four values.
     */
    public static int RET_SUCCESS = 0;

    public static int RET_FAILURE = 1;

    public static int RET_RESTART = 2;

    public static int RET_RESTART_IMMEDIATELY = 3;

    /**
     * @param fromPatch whether it is from patch flow or not.
     * @return RET_SUCCESS if configuration is succeed.
     * RET_FAILURE if either USB is not configured or user quit the configuration flow.
     * RET_RESTART if configuration is succeed and restart is requested.
     * RET_RESTART_IMMEDIATELY if user quit the configuration flow from patch.
     */
    public int runDriverConfiguration(boolean fromPatch)
    {
        String title = MessageTranslator.getInstance().getText("MsgNetworkPortConfig");
        if (!OSUtil.isMacOsx())
        {
            return RET_SUCCESS;
        }
        boolean requestRestart = true;
        // Every dialog is parented on the window that had focus at entry. It may be null, in which
        // case JOptionPane uses its default frame.
        Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
        LOGGER.debug("start to run driver configuration");
        // The patch flow skips the introductory dialog and starts straight at the connect prompt.
        if (!fromPatch)
        {
            // Pop up start configuration dialog
            String txt = MessageTranslator.getInstance().getText("MsgUSBLanStartConfig");
            JOptionPane.showMessageDialog(activeWindow, txt, title, JOptionPane.INFORMATION_MESSAGE);
        }

        // Each pass asks the user to connect the remote. The loop is left only by a return, and it
        // repeats after a pause while the remote is not detected.
        while (true)
        {
            // Pop up dialog to ask user to plugin Cognac
            String connectStr = MessageTranslator.getInstance().getText("MsgConnectRemoteToUSB");
            int connectRet = JOptionPane.showConfirmDialog(activeWindow, connectStr, title, JOptionPane.OK_CANCEL_OPTION);

            // user can abort always
            if (JOptionPane.CANCEL_OPTION == connectRet)
            {
                String confirmTxt = MessageTranslator.getInstance().getText("MsgUSBAbortWarning");
                int confirmRet = JOptionPane.showConfirmDialog(activeWindow, confirmTxt, title, JOptionPane.YES_NO_OPTION);
                // Answering No, or closing the warning, goes back to the connect prompt.
                if (JOptionPane.YES_OPTION == confirmRet)
                {
                    LOGGER.debug("confirm to cancel the configuration");
                    // From the patch flow, an abort unloads and uninstalls the driver and asks for
                    // an immediate restart instead of reporting failure.
                    if (fromPatch)
                    {
                        // remove the USBLan driver
                        uninstallUSBLanDriver();
                        return RET_RESTART_IMMEDIATELY;
                    }
                    else
                    {
                        return RET_FAILURE;
                    }
                }
                else
                {
                    LOGGER.debug("continue to configure");
                    continue;
                }
            }

            // Ask again after a short delay if Cognac is not connected yet
            if (isCognacConnected())
            {
                LOGGER.debug("remote control is connected");

                // A port that is already configured skips System Preferences entirely and goes
                // straight to the repeated check.
                if (!isCognacConfigured())
                {
                    LOGGER.debug("prepare to configure USB driver");
                    requestRestart = true;
                    // Prior to 10.5, show instructions before opening System Preferences
                    if (System.getProperty("os.version").compareTo("10.5") < 0)
                    {

                        //Pop up instructional dialog before showing SystemPreferences window
                        String network = MessageTranslator.getInstance().getText(
                                "MsgNetwork");
                        String apply = MessageTranslator.getInstance().getText(
                                "MsgApplyNow");
                        String newPortDetected = MessageTranslator.getInstance().getText(
                                "MsgNewPortDetected");

                        String instStr = MessageTranslator.getInstance().getText(
                                "MsgUSBInstruction");

                        // replaceAll treats the packed variable as a regular expression and puts
                        // the translated name in place of each placeholder in the instruction
                        // text.
                        instStr = instStr.replaceAll(m_Helper.packVar("MsgNetwork"), network);
                        instStr = instStr.replaceAll(m_Helper.packVar("MsgApplyNow"), apply);
                        instStr = instStr.replaceAll(m_Helper.packVar("MsgNewPortDetected"), newPortDetected);

                        LOGGER.debug("show instruction dialog");
                        JOptionPane.showMessageDialog(activeWindow, instStr, title, JOptionPane.INFORMATION_MESSAGE);
                    }

                    LOGGER.debug("open system preferences window");
                    String script = m_Helper.getOpenNetworkWindowInSystemPreferences();
                    m_Script.execute(script);

                    // Poll the network tab window to be closed
                    // Possible scenario: user close the screen or user apply changed
                    while (!isCognacConfigured())
                    {
                        if (!isSystemPreferencesWindowOpened())
                        {
                            break;
                        }

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }

                    LOGGER.debug("either USB driver configured or system preferences windows closed");
                }

                // The state is read again with retries even after the poll above saw success. A
                // port counts as configured if any of up to five reads says so.
                if (isCognacConfiguredRepeat())
                {
                    LOGGER.debug("USB driver is configured successfully");
                    // Only the patch flow offers a restart; declining it still returns success.
                    if (fromPatch && requestRestart)
                    {
                        LOGGER.debug("show restart computer dialog");
                        String txt = MessageTranslator.getInstance().getText("MsgRestartComputer");
                        int confirmRestart = JOptionPane.showConfirmDialog(activeWindow, txt, title, JOptionPane.YES_NO_OPTION);
                        if (JOptionPane.YES_OPTION == confirmRestart)
                        {
                            LOGGER.debug("set restart computer");
                            return RET_RESTART;
                        }
                        else
                        {
                            LOGGER.debug("restart computer later");
                        }
                    }
                    return RET_SUCCESS;
                }
                else
                {
                    LOGGER.debug("USB driver is not configured");
                    return RET_FAILURE;
                }
            }

            // Half-second pause before the connect prompt is shown again for a remote that was not
            // detected.
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    // Check if Cognac is connected
    private boolean isCognacConnected()
    {
        String script = m_Helper.getIsCognacConnected();
        LOGGER.debug("isCognacConnected: " + script);
        String output = m_Script.execute(script);
        // Exact match only: any other output, including different case or extra whitespace, counts
        // as not connected.
        if (output.equals("AppleScriptResult=true"))
        {
            return true;
        }
        return false;
    }

    // Check if the Cognac config tab is configured
    private boolean isCognacConfigured()
    {
        String script = m_Helper.getIsCognacConfigured();
        LOGGER.debug("isCognacConfigured: " + script);
        String output = m_Script.execute(script);
        // Same exact-match rule as the connection check.
        if (output.equals("AppleScriptResult=true"))
        {
            return true;
        }
        return false;
    }


    // Check up to five times if the Cognac config tab is configured
    private boolean isCognacConfiguredRepeat()
    {
        String script = m_Helper.getIsCognacConfigured();
        LOGGER.debug("isCognacConfiguredRepeat: " + script);
        // Five reads spaced one second apart. The first true returns at once, while a negative
        // answer takes about five seconds plus the time the scripts take.
        for (int i = 0; i < 5; i++)
        {
            String output = m_Script.execute(script);
            if (output.equals("AppleScriptResult=true"))
            {
                return true;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
        }
        return false;
    }

    // Check if the System Preferences window is opened
    private boolean isSystemPreferencesWindowOpened()
    {
        String script = m_Helper.getIsSystemPreferencesWindowOpened();
        LOGGER.debug("isSystemPreferencesWindowOpened: " + script);
        // A false result here ends the polling loop in runDriverConfiguration.
        String output = m_Script.execute(script);
        if (output.equals("AppleScriptResult=true"))
        {
            return true;
        }
        return false;
    }

    // Load the USB driver
    private boolean loadUSBDriver()
    {
        String script = m_Helper.getLoadUSBLanDriver();
        LOGGER.debug("loadUSBDriver: " + script);
        // Follows the same exact-match convention as the checks above.
        String output = m_Script.execute(script);
        if (output.equals("AppleScriptResult=true"))
        {
            return true;
        }
        return false;
    }

    // Uninstall the USBLan Driver
    private boolean uninstallUSBLanDriver()
    {
        // try unload
        String script = m_Helper.getUnloadUSBLanDriver();
        LOGGER.debug("unload driver: " + script);
        // The unload output is ignored, and the uninstall is attempted whether or not unloading
        // worked.
        m_Script.execute(script);
        
        LOGGER.debug("fail to uninstall USBLan driver");
        //try uninstall
        script = m_Helper.getUninstallUSBLanDriver();
        String output = m_Script.execute(script);
        // The return value reflects only the uninstall step, not the unload before it.
        if (output.equals("AppleScriptResult=true"))
        {
            LOGGER.debug("successful uninstall USBLan driver");
            return true;
        }

        LOGGER.debug("fail to uninstall USBLan driver");
        return false;
    }
}
