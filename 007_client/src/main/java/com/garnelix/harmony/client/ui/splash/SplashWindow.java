package com.garnelix.harmony.client.ui.splash;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.patcher.PatchDownloader;
import com.garnelix.harmony.client.patcher.PatchException;
import com.garnelix.harmony.client.patcher.SupportDownloader;
import com.garnelix.harmony.common.netchecker.NetChecker;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.web.transfer.AuthenticationDialog;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.updater.configuration.ConfigurationLoader;
import com.garnelix.harmony.updater.patch.DownloadCache;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;
import com.garnelix.harmony.util.prefs.AccessPrivilege;
import com.garnelix.harmony.util.registry.RegistryWrapper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.log4j.Logger;

/**
 * Implementation of splash screen dialog that is displayed at program startup.
 * With that object we show information about program loading progress etc.
 */
public class SplashWindow extends JWindow implements WindowListener
{
    private static final long      serialVersionUID  = 1L;
    private static final Logger    g_logger          = Logger.getLogger(SplashWindow.class);
    private static SplashWindow    SPLASH_WINDOW     = null;
    private static Boolean         PATCH_AVAILABLE   = null;
    private Skin m_Skin;

    /** Own all components of splash dialog content. */
    private JPanel                 jContentPane      = null;
    private JPanel                 jImagePane        = null;
    private JPanel                 jStatusPane      = null;
    private JLabel                 jStatusText       = null;
    private JProgressBar           jSplashProgress   = null;
    private SplashWorkflow         splashWorkflow;
    private NetChecker             m_netChecker;
    private Object                 m_DialogLock      = new Object();
    private boolean                m_ThreadPaused    = false;
    private static boolean         m_BrowserUp = false;
    private SplashSettings         m_splashSettings;

    /**
     * Constructs new object.
     * 
     * @param parent parent window where splash will be invoked.
     * @param currentSkin current skin to load appropriate images for given skin.
     */
    public SplashWindow(Frame parent, Skin currentSkin, NetChecker netChecker)
    {
        super(parent);
        m_splashSettings = new SplashSettings(currentSkin);
        m_Skin = currentSkin;
        m_netChecker = netChecker;
        initialize();
    }

    public Skin getCurrentSkin()
    {
        return m_Skin;
    }

    /**
     * @return Returns the threadPaused.
     */
    public boolean isThreadPaused()
    {
        return m_ThreadPaused;
    }

    /**
     * @param threadPaused The threadPaused to set.
     */
    public void setThreadPaused(boolean threadPaused)
    {
        m_ThreadPaused = threadPaused;
    }

    /**
     * Modalize itself by launching modal dialog. Method will return only after modal dialog
     * will be closed.
     * 
     * @param dialog dialog which will be invoked to return focus to this splash window before it
     *        closes
     */
    private void modalItself(Window dialog)
    {
        dialog.addWindowListener(this);
        setThreadPaused(true);
        this.setEnabled(false);
        synchronized (m_DialogLock)
        {
            if (isThreadPaused())
            {
                try
                {
                    m_DialogLock.wait();
                }
                catch (Exception waitex)
                {

                }
            }
        }
        this.setEnabled(true);
        toFront();
        dialog.removeWindowListener(this);
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
    }

    public void windowClosed(WindowEvent e)
    {
        synchronized (m_DialogLock)
        {
            setThreadPaused(false);
            m_DialogLock.notify();
        }
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * This method initializes jContentPane.
     * 
     * @return javax.swing.JPanel.
     */
    private JPanel getJContentPane()
    {
        if (jContentPane == null)
        {
            jContentPane = new JPanel();
            jContentPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

            int width = m_splashSettings.getSplashWidth();
            int height = m_splashSettings.getSplashHeight();
            jContentPane.setSize(new Dimension(width, height));
            jContentPane.setPreferredSize(new Dimension(width, height));
            jContentPane.setLayout(null);

            JPanel imagePane = getJImagePane();
            JPanel statusPane = getJStatusPane();

            jContentPane.add(statusPane);
            jContentPane.add(imagePane);

            Insets insets = jContentPane.getInsets();

            /*
             * X and Y positioning must be offset by the contentPane inset
             */

            imagePane.setLocation(insets.left + m_splashSettings.getSplashImageXPosition(), insets.top
                    + m_splashSettings.getSplashImageYPosition());

            statusPane.setLocation(insets.left + m_splashSettings.getStatusXPosition(), insets.top
                    + m_splashSettings.getStatusYPosition());

        }
        return jContentPane;
    }

    private JPanel getJImagePane()
    {
        if (jImagePane == null)
        {
            final ImageIcon icon = MessageTranslator.createImageIcon(m_Skin, "ImgSplash");
            final int width = icon.getIconWidth();
            final int height = icon.getIconHeight();

            jImagePane = new JPanel()
            {
                public void paintComponent(Graphics g)
                {
                    Dimension d = getSize();
                    g.drawImage(icon.getImage(), 0, 0, d.width, d.height, null);
                    setOpaque(false);
                    super.paintComponent(g);
                }
            };

            jImagePane.setSize(new Dimension(width, height));
            jImagePane.setPreferredSize(new Dimension(width, height));
        }

        return jImagePane;
    }

    /**
     * This method initializes jStatusPane.
     * 
     * @return javax.swing.JPanel.
     */
    private JPanel getJStatusPane()
    {
        if (jStatusPane == null)
        {
            JProgressBar progressbar = this.getJSplashProgress();

            progressbar.setSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
            progressbar.setPreferredSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
            progressbar.setMaximumSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));

            jStatusText = new JLabel();
            jStatusText.setText("Initializing...");
            jStatusText.setFont(new Font("Dialog", Font.PLAIN, 12));
            jStatusText.setForeground(m_splashSettings.getTextColor());

            jStatusPane = new JPanel();
            jStatusPane.setLayout(new GridBagLayout());

            jStatusPane.add(jStatusText, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            jStatusPane.add(progressbar, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            jStatusPane.setSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
            jStatusPane.setPreferredSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
            jStatusPane.setOpaque(false);
        }
        return jStatusPane;
    }

    /**
     * This method initializes jProgressBar.
     * 
     * @return javax.swing.JProgressBar.
     */
    private JProgressBar getJSplashProgress()
    {
        if (jSplashProgress == null)
        {
            jSplashProgress = new JProgressBar();
            jSplashProgress.setValue(0);
        }
        return jSplashProgress;
    }

    /**
     * Set current message on splash text output.
     * 
     * @param status message to display on splash screen.
     */
    public void setSplashStatus(final String status)
    {
        // invoke it as runnable because we can display splash dialog from other thread
        Runnable r = new Runnable()
        {
            public void run()
            {
                jStatusText.setText(status);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Set current progress value on splash progress bar.
     * 
     * @param progress progress value on splash progress bar.
     */
    public void setSplashProgress(final int progress)
    {
        // invoke it as runnable because we can display splash dialog from other thread
        Runnable r = new Runnable()
        {
            public void run()
            {
                jSplashProgress.setValue(progress);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * This method initializes the splash window content and centers it on screen.
     */
    private void initialize()
    {
        getContentPane().add(getJContentPane());
        pack();
        setLocationRelativeTo(null);
        toFront();
    }

    /**
     * Sets a flag that this version will require patching
     * 
     * @param patchAvailable true if application has to be restarted
     */
    public static void setPatchAvailable(boolean patchAvailable)
    {
        PATCH_AVAILABLE = Boolean.valueOf(patchAvailable);
    }

    /**
     * This method can be use to invoke splash window in its own thread, net connection and network
     * settings checks in its own threads, and provide UI (splash or proxy authentication) to user.
     * Method will return only when startup jobs are done, and thus calling thread will be blocked.
     * 
     * @param parent parent window.
     * @param currentSkin current skin to load appropriate images for given skin.
     */
    public static synchronized void invokeBlocking(JFrame parent, Skin currentSkin, NetChecker netChecker)
    {
        if (SPLASH_WINDOW == null)
        {
            SPLASH_WINDOW = new SplashWindow(parent, currentSkin, netChecker);
        }

        /*
         * if there is patch available (or it is not known yet), show splash. Otherwise run the
         * patch check without showing the splash.
         */

        if (PATCH_AVAILABLE == null || PATCH_AVAILABLE.booleanValue())
        {
            SPLASH_WINDOW.setVisible(true);
        }
        SPLASH_WINDOW.launchWorkflow();
    }

    /**
     * Launch main splash workflow and wait for it to complete.
     */
    private void launchWorkflow()
    {
        splashWorkflow = new SplashWorkflow(m_netChecker, this, m_Skin);
        Thread workflowThread = new Thread(splashWorkflow);
        try
        {
            synchronized (splashWorkflow)
            {
                workflowThread.start(); // under the lock, so its notify comes after the wait
                splashWorkflow.wait();
            }
        }
        catch (InterruptedException e)
        {
            // Do nothing.
        }
    }

    public static synchronized void reportBrowserUp()
    {
        if (SPLASH_WINDOW != null)
        {
            SPLASH_WINDOW.onBrowserUp();
        }
    }

    public static void closeSplashWindow()
    {
        if (SPLASH_WINDOW != null)
        {
            SPLASH_WINDOW.dispose();
            SPLASH_WINDOW = null;
        }
    }

    public boolean isBrowserUp()
    {
        return m_BrowserUp;
    }

    private void onBrowserUp()
    {
        m_BrowserUp = true;
        synchronized (splashWorkflow)
        {
            splashWorkflow.notify();
        }
    }

    /**
     * Perform network check. If proxy error occured, show proxy dialog and retry. Procedure can be
     * aborted by canceling proxy dialog
     * 
     * @param splashWindow
     *            operations on proxy dialog should be synchronized with splash window
     *            through this object
     * @param netChecker
     *            netchecker
     * @param skin
     *            current skin
     */
    public static void performNetCheck(SplashWindow splashWindow, NetChecker netChecker, Skin skin)
    {
        netChecker.doNetCheck();
        int attempts = 3;
        while (netChecker.wasProxyError() && attempts > 0)
        {
            // show invalid proxy dialog
            PreferenceHolder prefs = new PreferenceHolder(skin.getSkinName());
            prefs.load();

            Frame parentFrame = null;
            Container windowParent = splashWindow.getParent();
            if (windowParent instanceof Frame)
                {
                parentFrame = (Frame)windowParent;
                }

            AuthenticationDialog proxyDlg = new AuthenticationDialog(parentFrame, skin, prefs);
            proxyDlg.pack();
            SwingUtil.setToScreenCenter(proxyDlg);
            proxyDlg.setVisible(true);
            proxyDlg.toFront();
            splashWindow.modalItself(proxyDlg);
            if (proxyDlg.isCancel())
            {
                // stop retrying
                return;
            }
            else
            {
                // if not canceled, retry
                netChecker.doNetCheck();
                attempts--;
            }
        }
        return;
    }

    /**
     * Re-launch browser with patching helper script and exit.
     */
    public void restartApp()
    {
        ConfigurationLoader config = loadApplicationConfiguration();
        if (null != config)
        {
            String launcher = config.getLauncher();
            String helper = config.getHelper();

            if (null != launcher && null != helper)
            {
                // create files used by the patching helper
                new PackagePath().createFileInLibraryFolder("launchbrowser.cmd", null);
                new PackagePath().createFileInLibraryFolder("startdelay.cmd", "1000");

                // create command line to run patching helper
                if (OSUtil.isWindowsOS())
                {
                    // Windows
                    StringBuffer sb = new StringBuffer();
                    sb.append("\"").append(helper).append("\"");
                    sb.append(" ");
                    sb.append("\"").append(launcher).append("\"");
                    String cmdLine = sb.toString();
                    g_logger.debug("command line (Win): " + cmdLine);
                    try
                    {
                        Runtime r = Runtime.getRuntime();
                        Process p = r.exec(cmdLine);
                        try
                        {
                            p.waitFor();
                        }
                        catch (InterruptedException e)
                        {
                            g_logger.error("InterruptedException occurs. " + e.getMessage());
                        }
                    }
                    catch (IOException e)
                    {
                        g_logger.error("IOException occurs. " + e.getMessage());
                    }
                }
                else if (OSUtil.isMacOsx())
                {
                    // Mac
                    // The launcher command is passed to the helper through a command file.
                    if (createCommandFile(launcher))
                    {
                        String[] cmdLine = new String[2];
                        cmdLine[0] = "open";
                        cmdLine[1] = helper;
                        g_logger.debug("command line (Mac): open \"" + cmdLine[1] + "\"");
                        try
                        {
                            Runtime r = Runtime.getRuntime();
                            r.exec(cmdLine);
                        }
                        catch (IOException e)
                        {
                            g_logger.error("IOException occurs. " + e.getMessage());
                        }
                    }
                    else
                    {
                        g_logger.error("fail to create command file.");
                    }
                }
                else
                {
                    g_logger.error("unsupported OS.");
                }
            }
            else
            {
                g_logger.error("can not find launcher or helper in configuration file.");
            }
            g_logger.debug("exit programm for restarting.");
            System.exit(-1);
        }
        else
        {
            g_logger.error("fail to load configuration file.");
        }
    }

    /**
     * Create a commnad file which will be used to restart application.
     * 
     * @param command command line
     * @return true if create the file successfully.
     */
    private static boolean createCommandFile(String command)
    {
        if (null != command && !"".equals(command) && OSUtil.isMacOsx())
        {
            // get the Java_Root folder for Mac
            String Java_Root = new PackagePath().getJavaRoot();
            if (null != Java_Root)
            {
                File folder = new File(Java_Root);
                if (folder.canWrite())
                {
                    try
                    {
                        File file = new File(folder, "patchhelper.cmd");
                        if (file.exists() && !file.canWrite())
                        {
                            g_logger.error("don't have 'write' permission on file " + file.getAbsolutePath());
                            return false;
                        }

                        FileWriter out = new FileWriter(file);
                        out.write(command);
                        out.close();
                        g_logger.debug("command file created: " + file.getAbsolutePath());
                        return true;
                    }
                    catch (IOException e)
                    {
                        g_logger.error("IOException occurs. " + e.getMessage());
                        return false;
                    }
                }
                else
                {
                    g_logger.error("don't have 'write' permission on folder " + Java_Root);
                }
            }
            else
            {
                g_logger.error("can not find Java_Root folder.");
            }
        }
        return false;
    }

    /**
     * Load configuration file.
     * 
     * @return ConfigurationLoader
     */
    public static ConfigurationLoader loadApplicationConfiguration()
    {
        try
        {
            File curPath = new PackagePath().getApplicationRoot();
            if (null == curPath)
            {
                System.out.println("Fail to locate application configuration file.");
                return null;
            }

            File cfgfile = new File(curPath, "configuration.cfg");
            ConfigurationLoader config = new ConfigurationLoader();
            if (config.load(cfgfile.getCanonicalPath()))
            {
                return config;
            }
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * SplashWorkflow class do all checks, and perform all steps with splash dialog, that needs to
     * be synchronized before and/or after program starts.
     * <p>
     * </p>
     * Main workflow steps currently are:
     * <ol>
     * <li>Net check.</li>
     * <li>Patch download and, if available, download, install and relaunch current browser
     * instance.</li>
     * </ol>
     */
    private static class SplashWorkflow implements IDownloadTransferWatcher, Runnable
    {

        private static int DOWNLOAD_START_PERCENT = 20;
        private static int DOWNLOAD_END_PERCENT = 30;

        private NetChecker m_netChecker;
        private SplashWindow m_SplashWindow = null;
        private Skin m_Skin;
        private final static Logger g_logger = Logger.getLogger(SplashWorkflow.class);
        /**
         * Count in bytes of current transfer being monitored by this interface.
         */
        private long transferCount;

        /**
         * Length in bytes of current transfer being monitored by this interface.
         */
        private long transferLength;

        private int downloadIndex;
        private int downloadCount;
        private double transferBeginPercent;
        private double transferEndPercent;

        /**
         * A boolean to tell the threads to shutdown.
         */
        private boolean downloadInterlock;

        /**
         * Constructor
         */
        public SplashWorkflow(NetChecker netChecker, SplashWindow splashWindow, Skin skin)
        {
            m_netChecker = netChecker;
            m_SplashWindow = splashWindow;
            m_Skin = skin;
        }

        public Skin getSkin()
        {
            return m_Skin;
        }

        public void run()
        {
            // ==========================================================================
            // First perform network check.
            // ==========================================================================
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashDoNetcheck"));
            m_SplashWindow.setSplashProgress(10);

            SplashWindow.performNetCheck(m_SplashWindow, m_netChecker, m_Skin);
            g_logger.debug("Netcheck finished with " + (m_netChecker.wasError() ? "error" : "no error"));

            if (m_netChecker.wasError())
            {
                // stop with splash message that network connection is failed
                m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashNetcheckFailed"));
                m_SplashWindow.setSplashProgress(90);
            }
            else if (ClientProperties.isEnableNetCheck() && !m_SplashWindow.isBrowserUp())
            {
                g_logger.debug("Netcheck enabled in client.properties");
                // ==========================================================================
                // If all is fine at this point please proceed with patch check.
                // ==========================================================================
                PreferenceHolder prefs = new PreferenceHolder(getSkin().getSkinName());
                prefs.load();
                boolean continueUpdate = true;
                if (prefs.isShowUpdatePrompt())
                {
                    UpdatePromptDialog dlg = new UpdatePromptDialog(m_Skin, prefs);
                    dlg.setVisible(true);
                    dlg.toFront();
                    SplashWindow.SPLASH_WINDOW.modalItself(dlg);
                    if (!dlg.isOk())
                    {
                        continueUpdate = false;
                    }
                    else
                    {
                        prefs.save();
                    }
                }

                if (continueUpdate)
                {
                    // Update support lists if any
                    updateSupportList();

                    // Download patch if any
                    patchSoftware();
                }
                else
                {
                    // do not continue with update
                    System.exit(-1);
                }
            }

            // ==========================================================================
            // Finally wait until browser will be up and visible.
            // ==========================================================================
            synchronized (this)
            {
                this.notify();
                if (!m_SplashWindow.isBrowserUp())
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Do nothing.
                    }
                }
            }

            // ==========================================================================
            // Browser is up, let's close splash window.
            // ==========================================================================
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashDone"));
            m_SplashWindow.setSplashProgress(100);

            closeSplashWindow();
        }

        private void updateSupportList()
        {
            // for support list downloads between 20% to 30%
            DOWNLOAD_START_PERCENT = 20;
            DOWNLOAD_END_PERCENT = 30;
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashUpdateCheck"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
            String vendor = m_Skin.getSkinName();
            SupportDownloader downloader = new SupportDownloader(vendor, m_Skin.getFolderName());

            try
            {
                // Nothing to update: only clean up.
                if (!downloader.isPatchAvailable())
                {
                    downloader.deleteFiles();//delete unused files if any are present
                    return;
                }
                downloader.downloadPatch(this);
            }
            catch (Exception ex)
            {
                g_logger.error("Error checking for updates", ex);
                m_netChecker.doNetCheck();
                if (m_netChecker.wasError())
                {
                    // stop with splash message that network connection is failed
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                }
                else
                {
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                }
            }
        }

        private void patchSoftware()
        {
            g_logger.debug("start to check patch update");
            DOWNLOAD_START_PERCENT = DOWNLOAD_END_PERCENT;
            DOWNLOAD_END_PERCENT = 85;
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashUpdateCheck"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
            try
            {
                String vendor = m_Skin.getSkinName();
                PatchDownloader downloader = new PatchDownloader(vendor, new DownloadCache(vendor));
                boolean avail = downloader.isPatchAvailable();
                SplashWindow.setPatchAvailable(avail);
                g_logger.debug("patch for " + vendor + " is " + ((avail) ? "available." : "not available."));
                if (avail)
                {
                    AccessPrivilege accPri = new AccessPrivilege();
                    RegistryWrapper regWrapper = new RegistryWrapper();

                    File libraryFolder = new PackagePath().getLibraryFolder();
                    boolean ret1 = regWrapper.hasAdminPrivilege();
                    boolean ret2 = accPri.hasSystemPrivilege();
                    if (null == libraryFolder || !libraryFolder.canWrite() || ret1 == false || ret2 == false)
                    {
                        // Displaying an error message due to not enough privilege.
                        Skin skin = m_SplashWindow.getCurrentSkin();
                        String statement = MessageTranslator.getText(skin, "LabelAdminToUpdate");
                        if (OSUtil.isWindowsOS())
                        {
                            statement = statement + "\n\n" + MessageTranslator.getText(skin, "LabelAdminToUpdateVista");
                        }
                        String title = MessageTranslator.getText(skin, "LabelAppName");
                        JOptionPane.showMessageDialog(null, statement, title, JOptionPane.ERROR_MESSAGE);
                        g_logger.error("Don't have enough privilege to patch application.");
                        System.exit(-1);
                    }
                    if (downloader.downloadPatch(this))
                    {
                        m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashRestart"));
                        // Pause so the restart message stays visible.
                        Thread.sleep(3000L);
                        m_SplashWindow.restartApp();
                    }
                }
                else
                {
                    // stop with end-of-download message
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashLaunchContinue"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                }
            }
            catch (PatchException ex)
            {
                g_logger.error("Error checking for updates", ex);
                m_netChecker.doNetCheck();
                if (m_netChecker.wasError())
                {
                    // stop with splash message that network connection is failed
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                }
                else
                {
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            }
            catch (Exception ex)
            {
                g_logger.error("Error checking for updates", ex);
                m_netChecker.doNetCheck();
                if (m_netChecker.wasError())
                {
                    // stop with splash message that network connection is failed
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                }
                else
                {
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            }
            catch (Error ex)
            {
                g_logger.error("Error checking for updates", ex);
                m_netChecker.doNetCheck();
                if (m_netChecker.wasError())
                {
                    // stop with splash message that network connection is failed
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                }
                else
                {
                    m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            }
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#reportStartDownloadPhase(int)
         */
        public void reportStartDownloadPhase(int numberOfDownloads)
        {
            downloadInterlock = true;
            downloadCount = numberOfDownloads;
            transferBeginPercent = 0;
            transferEndPercent = 0;
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashDownloadUpdates") + "...");
            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#initializeTransfer(int,
         *      double, long)
         */
        public void initializeTransfer(int downloadIndex, double transferPercentage, long transferLength)
        {
            this.transferCount = 0;
            this.transferLength = transferLength;

            transferBeginPercent = transferEndPercent;
            transferEndPercent = transferBeginPercent + transferPercentage;

            this.downloadIndex = downloadIndex;
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#incrementTransferCount(int)
         */
        public void incrementTransferCount(int transferIncrement)
        {
            transferCount += transferIncrement;

            updateDownloadStatus(getTransferPercentage());
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#skipDownload()
         */
        public void skipDownload()
        {
            updateDownloadStatus(1.0);
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#getTransferPercentage()
         */
        public double getTransferPercentage()
        {
            double percentTransferred = (double)transferCount / (double)transferLength;
            return percentTransferred;
        } // end method getTransferPercentage

        /**
         * Updates overall download status on the splash screen.
         * 
         * @param transferPercent percentage of file transfer completed.
         */
        private void updateDownloadStatus(double transferPercent)
        {
            long transferPercentLong = (long)(transferPercent * 100.0);
            String percentTransferredString = Long.toString(transferPercentLong) + "%";

            final double stPercent = calculateScaledTranslatedPercent(transferPercent, transferBeginPercent,
                    transferEndPercent)
                    * 100.0;
            long stPercentRounded = (long)stPercent;
            long splashPercentLong = DOWNLOAD_START_PERCENT + (stPercentRounded * (DOWNLOAD_END_PERCENT - DOWNLOAD_START_PERCENT))
                    / 100;
            final int splashPercent = (int)splashPercentLong;

            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashDownloadUpdates")
                    + " (" + downloadIndex + " / " + downloadCount + ", " + percentTransferredString + ")...");
            m_SplashWindow.setSplashProgress(splashPercent);
        }

        /**
         * @param transferPercent fraction of the current file transferred
         * @return percentage with implicit scaling to the global download phase
         */
        private static double calculateScaledTranslatedPercent(double transferPercent, double transferBeginPercent,
                double transferEndPercent)
        {
            double scaledPercent = transferPercent * (transferEndPercent - transferBeginPercent);
            double translatedPercent = transferBeginPercent + scaledPercent;
            return translatedPercent;
        }

        public void reportStartInstallPhase()
        {
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(), "SplashInstallUpdates"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
        }

        public void reportEndPatchProcess()
        {
            return;
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#checkDownloadInterlock()
         */
        public boolean checkDownloadInterlock()
        {
            return downloadInterlock;
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#cancelDownloads()
         */
        public void cancelDownloads()
        {
            downloadInterlock = false;
        }

    }

} // end of class SplashWindow
