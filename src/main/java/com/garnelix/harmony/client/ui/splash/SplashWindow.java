/*
 * Shows an undecorated splash frame with a skin image, a status line and a progress bar, and runs
 * the start-up workflow on a worker thread. The workflow does a network check (with proxy login
 * retries), may show an update prompt, refreshes the support list, then downloads and installs a
 * patch, which restarts the application. invokeBlocking keeps a single static window, and
 * launchWorkflow blocks the caller on the workflow's monitor until run notifies it. While a modal
 * dialog is open, modalItself parks the worker thread on m_DialogLock until the dialog's
 * windowClosed handler wakes it. Download callbacks map each transfer's fraction into the current
 * band of the splash progress bar.
 */
package com.garnelix.harmony.client.ui.splash;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.patcher.PatchDownloader;
import com.garnelix.harmony.client.patcher.PatchException;
import com.garnelix.harmony.client.patcher.SupportDownloader;
import com.garnelix.harmony.common.netchecker.NetChecker;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.web.transfer.AuthenticationDialog;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.log4j.Logger;

/**
 * Show Splash screen as the main frame while the desktop browser is being
 * launched. This app contains the logic for checking for updates and patching
 * the application.
 */
public class SplashWindow extends JFrame {

    /**
	 * Logger for this class.
	 */
    private static final Logger g_logger = Logger.getLogger(SplashWindow.class);

    private static final long serialVersionUID = 1L;

    /**
     * Single shared window, created by invokeBlocking and cleared by reportBrowserUp; both are
     * static synchronized, so creation and disposal never overlap.
     */
    private static SplashWindow SPLASH_WINDOW = null;

    /**
     * Stays true until the first workflow run gets past the network check without error; it
     * decides both whether invokeBlocking shows the frame and whether the update prompt may
     * appear.
     */
    private static boolean firstLaunch = true;

    /**
     * Components are built lazily by their getters; initialize, called from the constructor,
     * builds them all, so jStatusText exists before setSplashStatus can be used.
     */
    private JPanel jContentPane = null;

    private JPanel jImagePane = null;

    private JPanel jStatusPane = null;

    private JLabel jStatusText = null;

    private JProgressBar jSplashProgress = null;

    private Skin m_Skin;

    /**
     * Replaced on every launchWorkflow call and also used as the monitor that launchWorkflow waits
     * on.
     */
    private SplashWorkflow splashWorkflow;

    private NetChecker m_netChecker;

    /**
     * Monitor on which modalItself parks the worker thread; ModalDialogHandler.windowClosed
     * notifies it.
     */
    private Object m_DialogLock = new Object();

    /**
     * Set before the wait and cleared under m_DialogLock before the notify; the check under the
     * lock means a dialog that closed early is not waited for.
     */
    private boolean m_ThreadPaused = false;

    private SplashSettings m_splashSettings;

    /**
     * Dialog currently shown through modalItself, which MainFrameHandler raises; null when no
     * dialog is up.
     */
    private Window m_Dialog;

    /**
     * This is the default constructor
     * 
     * @param owner
     *            frame
     */
    public SplashWindow(Frame owner, Skin i_Skin, NetChecker a_netChecker) {
        // Frame title is the skin's "LabelAppName" text.
        super(MessageTranslator.getText(i_Skin,
        		"LabelAppName"));
        
        updateIcon(i_Skin);

        // Must run before initialize, because pack makes the frame displayable and an undecorated
        // state can no longer be changed after that.
        setUndecorated(true);
        // Settings and skin must be set before initialize, since the pane builders read sizes,
        // positions and the text color from them.
        m_splashSettings = new SplashSettings(i_Skin);
        m_Skin = i_Skin;
        m_netChecker = a_netChecker;
        initialize();
    }

    /**
     * Sets the frame icon from the skin.
     */
    public void updateIcon(Skin i_Skin) {
        // Mac OS X uses the "ImgMacIcon" resource and every other OS uses "ImgFrameIcon".
        ImageIcon windowIcon=null;
    	if ( OSUtil.isMacOsx() )
    	{
    		windowIcon = MessageTranslator.createImageIcon(
    				i_Skin,
	                "ImgMacIcon");
    	}
    	else
    	{
    		windowIcon = MessageTranslator.createImageIcon(
    				i_Skin,
	                "ImgFrameIcon");
    	}
    	
        // When the skin gives no icon, the frame keeps whatever icon it already has.
        if (null!=windowIcon)
        {
        	setIconImage(windowIcon.getImage());
        }
    }

    /**
     * @return current Skin
     */
    public Skin getCurrentSkin() {
        return m_Skin;
    }

    /**
     * @return true if the thread is paused by a modal dialog, other wise false.
     */
    public boolean isThreadPaused() {
        return m_ThreadPaused;
    }

    /**
     * @param threadPaused
     *            true if the thread is paused by a modal dialog, other wise
     *            false.
     */
    public void setThreadPaused(boolean threadPaused) {
        m_ThreadPaused = threadPaused;
    }

    /**
     * Makes the dialog is always in front of the main frame.
     * 
     * @param d -
     *            a dialog, which will be modal all the time
     */
    private void modalItself(Window d) {
        // Blocks the calling thread until d is closed. In this file it is reached only from the
        // workflow thread; on the event thread the wait would stop event dispatch, so windowClosed
        // could never deliver the notify.
        m_Dialog = d;
        // Fresh listeners on each call keep the dialog above the splash and tie their iconified
        // states together; they are removed once the dialog closes.
        WindowListener mainFrameListener = new MainFrameHandler();
        WindowListener dialogListener = new ModalDialogHandler();
        this.addWindowListener(mainFrameListener);
        d.addWindowListener(dialogListener);
        setThreadPaused(true);
        // Disables the splash so it takes no input while the dialog is open.
        setEnabled(false);
        synchronized (m_DialogLock) {
            // If the dialog closed between setThreadPaused(true) and this point, windowClosed has
            // already cleared the flag, so the wait is skipped and no notify is lost.
            if (isThreadPaused()) {
                try {
                    // Any exception, including an interrupt, ends the wait just as a close would.
                    m_DialogLock.wait();
                } catch (Exception ex) {
                }
            }
        }

        // Cleared before re-enabling, so a late windowActivated on the splash calls toFront(null)
        // and does nothing.
        m_Dialog = null;
        setEnabled(true);

        toFront();

        removeWindowListener(mainFrameListener);
        d.removeWindowListener(dialogListener);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Uses a null layout, so both child panes sit at absolute coordinates taken from the
        // splash settings.
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setBorder(
            		BorderFactory.createBevelBorder(BevelBorder.RAISED));
            int w = m_splashSettings.getSplashWidth();
            int h = m_splashSettings.getSplashHeight();
            jContentPane.setSize(new Dimension(w, h));
            jContentPane.setPreferredSize(
            		new Dimension(w, h));
            jContentPane.setLayout(null);
            JPanel imagePane = getJImagePane();
            JPanel statusPane = getJStatusPane();
            // Status pane goes in before the image pane; with overlapping children, Swing paints
            // index 0 on top, so the transparent status pane draws over the image.
            jContentPane.add(statusPane);
            jContentPane.add(imagePane);
            // Positions are offset by the bevel border's insets, so settings are relative to the
            // inner area; an inset of 2 with an X position of 10 places the pane at 12.
            Insets ins = jContentPane.getInsets();
            imagePane.setLocation(ins.left
                    + m_splashSettings.getSplashImageXPosition(), ins.top
                    + m_splashSettings.getSplashImageYPosition());
            statusPane.setLocation(ins.left
                    + m_splashSettings.getStatusXPosition(), ins.top
                    + m_splashSettings.getStatusYPosition());
        }
        return jContentPane;
    }

    /**
     * This method initializes jImagePane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJImagePane() {

        if (jImagePane == null) {

            // The skin must supply "ImgSplash", because the icon is dereferenced straight away for
            // its size.
            final ImageIcon icon = MessageTranslator.createImageIcon(
            		m_Skin,
                    "ImgSplash");
            
            // The image pane is sized to the image's natural width and height.
            int imgW = icon.getIconWidth();
            int imgH = icon.getIconHeight();

            jImagePane = new JPanel() {
                private static final long serialVersionUID = -428848039500038703L;

                public void paintComponent(Graphics g) {
                    Dimension d = getSize();
                    // The image is scaled to the pane's current size. Opacity is turned off before
                    // super.paintComponent so the UI delegate does not fill the background over
                    // the image just drawn.
                    g.drawImage(icon.getImage(), 0, 0, d.width, d.height, null);
                    setOpaque(false);
                    super.paintComponent(g);
                }
            };

            jImagePane.setSize(new Dimension(imgW, imgH));
            jImagePane.setPreferredSize(new Dimension(imgW, imgH));
        }

        return jImagePane;
    }

    /**
     * This method initializes jStatusPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJStatusPane() {
        if (jStatusPane == null) {
            JProgressBar sProgress = getJSplashProgress();
            // Progress bar is fixed at 18 pixels high, with its width taken from the settings.
            sProgress
                    .setSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
            sProgress.setPreferredSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
            sProgress.setMaximumSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));

            jStatusText = new JLabel();
            jStatusText.setText("Initializing...");
            jStatusText.setFont(new Font("Dialog", Font.PLAIN, 12));
            jStatusText.setForeground(m_splashSettings.getTextColor());

            jStatusPane = new JPanel();
            jStatusPane.setLayout(new GridBagLayout());
            // Row 0 holds the label, stretched horizontally. Row 1 holds the progress bar with
            // fill NONE, so it keeps its 18-pixel preferred size. Both rows have weight 1.0 and
            // share any extra height.
            jStatusPane
                    .add(
                            jStatusText,
                            new GridBagConstraints(
                                    0,
                                    0,
                                    1,
                                    1,
                                    1.0,
                                    1.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0),
                                    0,
                                    0));
            jStatusPane.add(sProgress, new GridBagConstraints(0, 1, 1, 1,
                    1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            jStatusPane.setSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
            jStatusPane
                    .setPreferredSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
            // Transparent, so the splash image shows behind the text and bar.
            jStatusPane.setOpaque(false);
        }
        return jStatusPane;
    }

    /**
     * This method initializes jSplashProgress
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJSplashProgress() {
        if (jSplashProgress == null) {
            jSplashProgress = new JProgressBar();
            jSplashProgress.setValue(0);
        }
        return jSplashProgress;
    }

    /**
     * Provides a means to update the status text on the splash window
     * 
     * @param a_status
     *            (text to update the status label with)
     */
    public void setSplashStatus(final String a_status) {
        // Posted with invokeLater so the worker thread can call this; updates are applied on the
        // event thread in the order they were posted.
        Runnable updateStatus = new Runnable() {

            public void run() {
                jStatusText.setText(a_status);
            }

        };
        SwingUtilities.invokeLater(updateStatus);
    }

    /**
     * Provides a means to update the progress bar position
     * 
     * @param a_progress
     *            (value less that 100 to update the progress bar with)
     *  
     */
    public void setSplashProgress(final int a_progress) {
        // Also posted to the event thread. The bar keeps its default 0 to 100 range, and the
        // workflow only sends values in that range.
        Runnable updateProgress = new Runnable() {

            public void run() {
                jSplashProgress.setValue(a_progress);
            }

        };
        SwingUtilities.invokeLater(updateProgress);
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
        // pack sizes the frame to the content pane's preferred size, and a null argument to
        // setLocationRelativeTo centers it on the screen.
        getContentPane().add(getJContentPane());
        pack();
        setLocationRelativeTo(null);
        toFront();
    }

    /**
     * This method shows the splash window and waits for the splash workflow
     * to finish.
     */
    public static synchronized void invokeBlocking(JFrame owner,
            Skin a_Skin, NetChecker a_NetChecker) {
        // Static synchronized, so a second caller waits until the first caller's workflow has
        // released it.
        if (SPLASH_WINDOW == null) {
            SPLASH_WINDOW = new SplashWindow(owner, a_Skin,
                    a_NetChecker);
        }
        
        // Only the first launch makes the frame visible; later calls run the workflow without
        // showing it.
        if (firstLaunch)
        {
	        // Display the frame
        	SPLASH_WINDOW.setVisible(true);
        }

        // Start the splash workflow
        SPLASH_WINDOW.launchWorkflow();
    }

    private void launchWorkflow() {
        splashWorkflow = new SplashWorkflow(m_netChecker, this,
                		m_Skin);
        // The workflow runs on its own thread so that the event thread stays free to paint status
        // updates and run modal dialogs.
        Thread t = new Thread(splashWorkflow);
        // Wait for workflow to finish before proceeding; it is started under
        // its lock so that its notify cannot come before the wait
        try {
            synchronized (splashWorkflow) {
                t.start();
                // wait releases the workflow's lock, which run needs for its notify. An interrupt
                // is swallowed and makes this return early.
                splashWorkflow.wait();
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Disposes the splash and clears the singleton, so the next invokeBlocking builds a new
     * window.
     */
    public static synchronized void reportBrowserUp() {
        if (SPLASH_WINDOW != null) {
            SPLASH_WINDOW.dispose();
            SPLASH_WINDOW = null;
        }
    }

    /**
     * Runs one check, then, while the result is a proxy error, shows the proxy login dialog and
     * checks again, at most 3 times. With proxy errors every time, the dialog appears 3 times and
     * the check runs 4 times; the last result stands.
     */
    public static void performNetCheck(SplashWindow splashWindow,
            NetChecker a_netChecker, Skin a_Skin) {
        a_netChecker.doNetCheck();
        int retryTime = 0;
        while (a_netChecker.wasProxyError() && retryTime < 3) {
            ++retryTime;

            // Preferences are loaded fresh from the skin's folder on every pass.
            PreferenceHolder holder = new PreferenceHolder(a_Skin.getFolderName());
            holder.load();

            Frame frame = null;
            // The dialog gets a Frame owner only when the splash has a Frame parent; otherwise it
            // gets null.
            Container parent = splashWindow.getParent();
            if (parent instanceof Frame) {
                frame = (Frame) parent;
            }

            AuthenticationDialog authDlg = new AuthenticationDialog(frame, a_Skin,
                    holder);
            authDlg.pack();
            SwingUtil.setToScreenCenter(authDlg);
            authDlg.setVisible(true);
            authDlg.toFront();

            // The worker waits here until the dialog is closed.
            splashWindow.modalItself(authDlg);

            // Cancelling marks the check as failed and stops retrying, so run skips every update
            // step.
            if (authDlg.isCancel()) {
                g_logger.debug("Proxy authentication setting canceled");
                a_netChecker.setError(true);
                break;
            }
            a_netChecker.doNetCheck();
        }
    }

    /**
     * This class encapsulates the retrieval of update information and the
     * download/verification/install of the patch files as necessary.
     */
    private static class SplashWorkflow implements Runnable,
            IDownloadTransferWatcher {

        /**
         * Logger for this class.
         */
        private static final Logger g_logger = Logger.getLogger(SplashWorkflow.class);

        /**
         * Start and end of the progress band that download callbacks map into. Both are static and
         * shared by all workflow instances: updateSupportList sets 20 to 30, and patchSoftware
         * moves them to 30 to 85.
         */
        private static int DOWNLOAD_START_PERCENT = 20;

        private static int DOWNLOAD_END_PERCENT = 30;

        private NetChecker m_netChecker;

        /**
         * Bytes received and bytes expected for the current transfer; together they give
         * getTransferPercentage.
         */
        private long transferCount;

        private long transferLength;

        /**
         * Current transfer number and total transfer count, shown in the status text as "index /
         * count".
         */
        private int downloadIndex;

        private int downloadCount;

        /**
         * Fractions of the band (0.0 to 1.0) covered by the current transfer. Each new transfer
         * begins where the previous one ended.
         */
        private double transferBeginPercent;

        private double transferEndPercent;

        /**
         * Set by reportStartDownloadPhase, cleared by cancelDownloads, and read through
         * checkDownloadInterlock.
         */
        private boolean downloadInterlock;

        private SplashWindow m_SplashWindow = null;

        private Skin m_Skin;

        public SplashWorkflow(NetChecker a_Checker,
                SplashWindow splashWindow, Skin a_Skin) {
            m_netChecker = a_Checker;
            m_SplashWindow = splashWindow;
            m_Skin = a_Skin;
        }

        public Skin getSkin() {
            return m_Skin;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {

            // Order of steps: network check, optional update prompt, support list update, patch,
            // then notify the waiting launcher. Progress moves through 10, the 20 to 30 and 30 to
            // 85 bands, 90 on failure, and 100.
            m_SplashWindow
                    .setSplashStatus(MessageTranslator.getText(
                            m_SplashWindow.getCurrentSkin(),
                            "SplashDoNetcheck"));
            m_SplashWindow.setSplashProgress(10);
            // When network checking is disabled, wasError below reports whatever state the
            // passed-in checker already holds.
            if (ClientProperties.isEnableNetCheck()) {
                SplashWindow.performNetCheck(m_SplashWindow, m_netChecker, m_Skin);
            }

            g_logger
                    .debug("Netcheck finished with " + (m_netChecker.wasError() ? "error" : "no error"));
            // if an error occured on the net check - don't try updating
            // - just log what's going on and launch
            if (m_netChecker.wasError()) {
                m_SplashWindow
                        .setSplashStatus(MessageTranslator
                                .getText(
                                        m_SplashWindow.getCurrentSkin(),
                                        "SplashNetcheckFailed"));
                m_SplashWindow.setSplashProgress(90);
            } else {
                g_logger
                        .debug("Netcheck enabled in client.properties");
                PreferenceHolder holder = new PreferenceHolder(
                        getSkin().getFolderName());
                holder.load();
                boolean bContinueUpdate = true;

                // Cleared only on this no-error path, so after a failed check the prompt can still
                // appear on a later launch.
                if (SplashWindow.firstLaunch) {
                    SplashWindow.firstLaunch = false;
                    if (holder.isShowUpdatePrompt()) {
                         
                        UpdatePromptDialog dialog = new UpdatePromptDialog(
                                m_Skin, holder);
                        dialog.setVisible(true);
                        dialog.toFront();
                        // Blocks the worker until the prompt is closed.
                        SPLASH_WINDOW.modalItself(dialog);
                        // Declining the prompt leads to System.exit(-1) below, so the launcher
                        // never resumes.
                        if (!dialog.isOk()) 
                        {
                            bContinueUpdate = false;
                        } 
                        else 
                        {
                            // save data to prefs - as they could
                            // have disabled the skipUpdatePrompt box
                            holder.save();
                        }
                    }
                }
                // if everything checks out from the NetCheck - do the Update
                if (bContinueUpdate) 
                {
                	// When support files were downloaded or deleted, the skin service is reset so
                	// later lookups see the new files. The patch step runs either way.
                	if (updateSupportList())
                	{
                		// Force to refresh Skin cache
                		ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
                        skinService.resetSkin( m_Skin );
                	}
                    // May never return, because a successful patch download restarts the process.
                    patchSoftware();
                } else {
                    System.exit(-1);
                }
            }
            // Wakes launchWorkflow. The final "SplashDone" status is posted after this, so the
            // caller may resume before it appears.
            synchronized (this) {
                this.notify();
            }
            m_SplashWindow
                    .setSplashStatus(MessageTranslator.getText(
                            m_SplashWindow.getCurrentSkin(), "SplashDone"));
            m_SplashWindow.setSplashProgress(100);
        }

        /**
         * Returns true when the support list changed: either the download's result or, when no
         * patch is offered, deleteFiles' result. On any exception it returns false after showing a
         * failure message at 30.
         */
        private boolean updateSupportList() {

            boolean bUpdated = false;
            
            // Reset on every run, because these fields are static and patchSoftware leaves them at
            // 30 and 85.
            DOWNLOAD_START_PERCENT = 20;
            DOWNLOAD_END_PERCENT = 30;

            m_SplashWindow
            .setSplashStatus(MessageTranslator.getText(
                    m_SplashWindow.getCurrentSkin(),
                    "SplashUpdateCheck"));

            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
            
            // we are going to check for support list updates - so start
            String vendor = m_Skin.getSkinName();

            // Downloader is keyed by the skin name and the skin's folder name.
            SupportDownloader supportDownloader = new SupportDownloader(vendor, m_Skin.getFolderName());
            try 
            {
               	if (supportDownloader.isPatchAvailable()) 
            	{
            		// Start the download
            		bUpdated = supportDownloader.downloadPatch(this);
            	}
            	else
            	{
            		bUpdated = supportDownloader.deleteFiles();
            	}
               
            } catch (Exception e) {
            	// if an exception occurred - log it
                // attempt to perform a NetCheck.
                g_logger.error("Error checking for updates", e);
                // Running the check again tells a network outage ("SplashNetcheckFailed") apart
                // from some other failure ("ErrorPhaseFailure").
                m_netChecker.doNetCheck();
    			
                if (m_netChecker.wasError()) {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                } else {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                }
            }
            
            return bUpdated;
        }

        /**
         * Check if a patch is available and download the patch file if there is
         * any. The method will run the patch process if the patch.zip is
         * available after the downloading patch phase.
         */
        private void patchSoftware() {
            g_logger.debug("start to check patch update");
            // The patch band starts where the support band ended. Halfway through a single
            // transfer with full weight, the bar shows 30 + 50*55/100 = 57.
            DOWNLOAD_START_PERCENT = DOWNLOAD_END_PERCENT;
            DOWNLOAD_END_PERCENT = 85;
			m_SplashWindow.toFront();
            m_SplashWindow
                    .setSplashStatus(MessageTranslator
                            .getText(
                                    m_SplashWindow.getCurrentSkin(),
                                    "SplashUpdateCheck"));

            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);

            try {
                String vendor = m_Skin.getSkinName();
                PatchDownloader patchDownloader = new PatchDownloader(vendor,
                        new DownloadCache(vendor));
                boolean patchAvailable = patchDownloader.isPatchAvailable();
                g_logger
                        .debug("patch for " + vendor + " is " + (patchAvailable ? "available." : "not available."));
                if (patchAvailable) {
                	// Patching needs all four: a library folder that exists and is writable, admin
                	// privilege from the registry wrapper, and system privilege.
                	AccessPrivilege accessService = new AccessPrivilege();
                    RegistryWrapper registryService = new RegistryWrapper();
                    File updatePath = (new PackagePath())
                            .getLibraryFolder();
					boolean hasPermission = registryService.hasAdminPrivilege();
					boolean hasSystemPermission  = accessService.hasSystemPrivilege();
                    boolean hasAccess = true;
                    if ((null == updatePath) ||
                    	(!updatePath.canWrite()) || 
                    	(!hasPermission) ||
                    	(!hasSystemPermission)
                    	) {
                        hasAccess = false;
                    }
                    // Without access, a modal error box is shown, with null as parent so it is
                    // centered on screen, and the process exits once it is dismissed.
                    if (hasAccess == false) {
                        Skin skin = m_SplashWindow.getCurrentSkin();
                        String message = MessageTranslator.getText(
                                skin, "LabelAdminToUpdate");
                        // Windows gets an extra paragraph from "LabelAdminToUpdateVista".
                        if (OSUtil.isWindowsOS()) 
                        {
                            message += "\n\n" + MessageTranslator.getText(
                                    skin, "LabelAdminToUpdateVista");
                        }
                        String title = MessageTranslator.getText(
                                skin, "LabelAppName");
                        int type = JOptionPane.ERROR_MESSAGE;
                        JOptionPane.showMessageDialog(null, message, title,
                                type);
                        g_logger
                                .error("Don't have enough privilege to patch application.");
                        System.exit(-1);
                    }
                    // This workflow is passed as the watcher, so its callbacks below drive the
                    // status text and bar during the download.
                    boolean downloaded = patchDownloader
                            .downloadPatch(this);
                    // After a successful download, restartApp normally ends the process. If it
                    // returns, or if the download reports false, control goes back to run.
                    if (downloaded) {
                        // success in downloading patch file, launch the patch
                        // process
                        this.m_SplashWindow
                                .setSplashStatus(MessageTranslator
                                        .getText(
                                                m_SplashWindow
                                                        .getCurrentSkin(),
                                                "SplashRestart"));
                        // Holds the restart message on screen for 3 seconds.
                        Thread.sleep(3000); // display message for a short time
                        this.m_SplashWindow.restartApp();
                    } 
                } else { // patch not available
                    // No patch: the bar jumps to the band's end, 85.
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "SplashLaunchContinue"));
                    m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
                }
            } catch (PatchException e) {
                g_logger.error("Error checking for updates", e);
                // attempt to perform a NetCheck.
                m_netChecker.doNetCheck();
                if (m_netChecker.wasError()) {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                } else {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            } catch (java.lang.Exception e) {
            	// if an exception occurred - log it
                // attempt to perform a NetCheck.
                g_logger.error("Error checking for updates", e);
                m_netChecker.doNetCheck();
    			
                if (m_netChecker.wasError()) {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                } else {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            }
            catch (java.lang.Error e) {
            	// if an exception occurred - log it
                // attempt to perform a NetCheck.
                g_logger.error("Error checking for updates", e);
                m_netChecker.doNetCheck();
    			
                if (m_netChecker.wasError()) {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "SplashNetcheckFailed"));
                    m_SplashWindow.setSplashProgress(90);
                } else {
                    m_SplashWindow
                            .setSplashStatus(MessageTranslator
                                    .getText(
                                            m_SplashWindow
                                                    .getCurrentSkin(),
                                            "ErrorPhaseFailure"));
                    m_SplashWindow.setSplashProgress(90);
                }
            }            
        }

        /**
         * This method is called by the web download object the start of the
         * 'download patch' phase. The method saves the number of downloads to
         * be performed during this phase and updates the Status displayed by
         * the splash window.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#reportStartDownloadPhase(int)
         */
        public void reportStartDownloadPhase(int numberOfDownloads) {
            // Opens the interlock and resets the band fractions to 0, so the first
            // initializeTransfer starts at the bottom of the band.
            this.downloadInterlock = true;
            this.downloadCount = numberOfDownloads;
            this.transferBeginPercent = 0.0;
            this.transferEndPercent = 0.0;
            m_SplashWindow
                    .setSplashStatus(MessageTranslator
                            .getText(
                                    m_SplashWindow.getCurrentSkin(),
                                    "SplashDownloadUpdates")
                            + "...");
            m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
        }

        /**
         * This method is called by the web download object to reset the
         * transfer count and indicate the expected number of transfer bytes for
         * a given transfer request being processed (e.g., zip patch).
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#initializeTransfer(int, double, long)
         */
        public void initializeTransfer(int downloadNumber, double downloadWeight,
                long downloadLength) {
            // Chains the fractions: with weights 0.25 and 0.75, the first transfer covers 0 to
            // 0.25 and the second 0.25 to 1.0. If the weights add up to 1.0, the last transfer
            // ends at the top of the band.
            this.transferCount = 0;
            this.transferLength = downloadLength;
            this.transferBeginPercent = this.transferEndPercent;
            this.transferEndPercent = this.transferBeginPercent + downloadWeight;
            this.downloadIndex = downloadNumber;
        }

        /**
         * This method is called by the web download object to indicate transfer
         * count units of bytes from the current transfer have been downloaded.
         * The update status displayed by the splash window is updated to
         * reflect the current download progress.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#incrementTransferCount(int)
         */
        public void incrementTransferCount(int incrementAmount) {
            // Progress is recomputed and posted on every increment.
            this.transferCount += incrementAmount;
            updateDownloadStatus(getTransferPercentage());
        }

        /**
         * This method is called by the web download object to indicate an
         * expected patch is not available for download and there was no
         * failure, i.e., a do nothing patch result. The update status displayed
         * is updated to indicate 100% completion.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#skipDownload()
         */
        public void skipDownload() {
            // Treats the current transfer as complete, so the bar moves to that transfer's end
            // fraction.
            updateDownloadStatus(1.00);
        }

        /**
         * This method is used to provide the current download transfer progress
         * to the web download object as a percentage "completed" value.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#getTransferPercentage()
         */
        public double getTransferPercentage() {
            // Returns a fraction, not a percent: 500 of 2000 bytes gives 0.25. A zero or unknown
            // length gives 0 instead of dividing by zero.
            double percentTransferred = 0.0;
            if (this.transferLength != 0) {
                percentTransferred = (double) this.transferCount
                        / this.transferLength;
            }
            return percentTransferred;
        }

        /**
         * Update the download status on the splash window taking into
         * consideration any information from previous downloads that have been
         * completed.
         * 
         * @param transferPercent
         *            fraction of the current transfer that is done
         */
        private void updateDownloadStatus(double transferPercent) {
            // Worked example: fraction 0.5, range 0.25 to 1.0, band 30 to 85. The text shows
            // "50%", the mapped fraction is 0.25 + 0.5*0.75 = 0.625, truncated to 62, and the bar
            // gets 30 + 62*55/100 = 64 with integer division.
            long transferPercentLong = (long) (transferPercent * 100.0);
            String percentTransferredString = (Long
                    .toString(transferPercentLong) + "%");
            double scaledTranslatedPercent = calculateScaledTranslatedPercent(
                    transferPercent, this.transferBeginPercent,
                    this.transferEndPercent);
            double spPercent = scaledTranslatedPercent * 100.0;
            long spPercentRounded = (long) spPercent;
            long splashPercentLong = DOWNLOAD_START_PERCENT
                    + (spPercentRounded * (DOWNLOAD_END_PERCENT - DOWNLOAD_START_PERCENT))
                    / 100;
            int splashPercent = (int) splashPercentLong;
            m_SplashWindow.setSplashStatus(MessageTranslator
                    .getText(m_SplashWindow.getCurrentSkin(),
                            "SplashDownloadUpdates")
                    + " ("
                    + this.downloadIndex
                    + " / "
                    + this.downloadCount
                    + ", "
                    + percentTransferredString + ")...");
            m_SplashWindow.setSplashProgress(splashPercent);
        }

        /**
         * Linear map of a 0 to 1 fraction onto the range: start + fraction * (end - start).
         */
        private static double calculateScaledTranslatedPercent(
                double transferPercent, double rangeStartPercent,
                double rangeEndPercent) {
            double scaledPercent = transferPercent
                    * (rangeEndPercent - rangeStartPercent);
            double translatedPercent = rangeStartPercent + scaledPercent;
            return translatedPercent;
        }

        /**
         * This method is called by the web download object to indicate that the
         * installation phase of the processing is starting. The update status
         * displayed by the splash window is updated to reflect the current
         * status.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#reportStartInstallPhase()
         */
        public void reportStartInstallPhase() {
            // The install phase is shown at the band's end.
            m_SplashWindow
                    .setSplashStatus(MessageTranslator
                            .getText(
                                    m_SplashWindow.getCurrentSkin(),
                                    "SplashInstallUpdates"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
        }

        /**
         * This method is called by the web download object to indicate that the
         * patch processing is complete. No action is performed by the splash
         * window workflow.
         * 
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#reportEndPatchProcess()
         */
        public void reportEndPatchProcess() {
            // nothing to be done
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#checkDownloadInterlock()
         */
        public boolean checkDownloadInterlock() {
            // Stays false after cancelDownloads until the next reportStartDownloadPhase opens it
            // again.
            return downloadInterlock;
        }

        /**
         * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#cancelDownloads()
         */
        public void cancelDownloads() {
            downloadInterlock = false;
        }

    }

    /**
     * Added to the splash by modalItself. Clicking the splash while a dialog is up raises the
     * dialog again, unless the splash is iconified.
     */
    public class MainFrameHandler extends WindowAdapter {
        public void windowActivated(WindowEvent e) {
            g_logger.debug("window activated");
            Object o = e.getSource();
            if (null == o) {
                return;
            }
            // toFront only acts on JFrame or JDialog instances, so a dialog of another type is not
            // raised.
            if (SplashWindow.this == o
                    && (SplashWindow.this.getExtendedState() & Frame.ICONIFIED) != Frame.ICONIFIED)
                toFront(m_Dialog);
        }
    }

    /**
     * Added to the dialog by modalItself. It keeps the dialog in front, iconifies and restores the
     * splash along with it, and releases the waiting worker when the dialog closes.
     */
    public class ModalDialogHandler extends WindowAdapter {
        public void windowDeactivated(WindowEvent e) {
            g_logger.debug("window deactivated");
            Object o = e.getSource();
            // When the dialog is a JFrame: if it was iconified, the splash is iconified too;
            // otherwise it is brought back to front.
            if (o instanceof JFrame) {
                JFrame frame = (JFrame) o;

                boolean isIconified = (frame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED;
                if (isIconified) {
                    SplashWindow.this.setExtendedState(Frame.ICONIFIED);
                } else {
                    toFront(o);
                }
            }
        }

        public void windowActivated(WindowEvent e) {
            g_logger.debug("window activated");
            JFrame mainFrame = SplashWindow.this;
            // Activating the dialog while the splash is iconified restores the splash.
            boolean isIconified = (mainFrame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED;
            if (isIconified) {
                toFront(mainFrame);
            }
        }

        /**
         * AWT fires windowClosed only after the dialog is disposed, not when it is merely hidden.
         * Clearing the flag and notifying under the lock releases modalItself.
         */
        public void windowClosed(WindowEvent e) {
            g_logger.debug("window closed");
            synchronized (m_DialogLock) {
                setThreadPaused(false);
                m_DialogLock.notify();
            }
        }
    }

    /**
     * Restores an iconified JFrame to NORMAL before raising it. JDialogs are just raised; null and
     * other types are ignored.
     */
    private void toFront(Object obj) {
        if (obj == null)
            return;
        if (obj instanceof JFrame) {
            JFrame frame = (JFrame) obj;
            boolean isIconified = (frame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED;
            if (isIconified) {
                frame.setExtendedState(Frame.NORMAL);
            }
            frame.toFront();
        } else if (obj instanceof JDialog) {
            JDialog dialog = (JDialog) obj;
            dialog.toFront();
        }
    }

    /**
     * Restart this app.
     */
    public void restartApp() {
        // 1. load the configuration file from the application root
        // 2. get the relaunch helper and the launcher command line
        // 3. if necessary, write command line to file
        // 4. launch the helper, which relaunches the application
        // 5. exit the current process

        final String LB_CMD = "launchbrowser.cmd";
        // Both files are written to the library folder through PackagePath; "1000" is the content
        // written to startdelay.cmd.
        final String SD_CMD = "startdelay.cmd";
        final String START_DELAY = "1000";
        String launcher = null;
        String helper = null;

        // load configuration data
        ConfigurationLoader loader = loadApplicationConfiguration();
        // If the configuration cannot be loaded, this returns without exiting, and the workflow
        // goes on to notify and launch.
        if (null != loader) {
            launcher = loader.getLauncher();
            helper = loader.getHelper();
        } else {
            g_logger.error("fail to load configuration file.");
            return;
        }

        // A configuration missing the launcher or the helper exits the process at once.
        if ((null == launcher) || (null == helper)) {
            g_logger.error("can not find launcher or helper in configuration file.");
            g_logger
                    .debug("exit programm for restarting.");
            System.exit(-1);
            return;
        }

        // new fileop object to handle library path
        PackagePath fop = new PackagePath();
        // we'll need to remove the old relaunch command line
        String libFileName = null;
        String fileContent = null;
        libFileName = LB_CMD;
        fileContent = null;
        // Both files are written before any OS branch runs, so they exist even on an unsupported
        // OS.
        fop.createFileInLibraryFolder(libFileName, fileContent);
        libFileName = SD_CMD;
        fileContent = START_DELAY;
        fop.createFileInLibraryFolder(libFileName, fileContent);

        if (OSUtil.isWindowsOS()) {
            // Windows command line: the helper path in double quotes, followed by the launcher
            // path in double quotes as its argument.
            String cmd = String.valueOf('\"') + helper + String.valueOf('\"')
                    + " " + String.valueOf('\"') + launcher
                    + String.valueOf('\"');
            g_logger.debug("command line (Win): " + cmd);
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(cmd);

                try {
                    // Blocks until the helper process ends, so this process exits only after the
                    // helper has returned.
                    proc.waitFor();
                } catch (InterruptedException ie) {
                    g_logger
                            .error("InterruptedException occurs. " + ie.getMessage());
                }
            } catch (IOException io) {
                g_logger.error("IOException occurs. " + io.getMessage());
            }
        } else if (OSUtil.isMacOsx()) {
            // Mac OS X: the launcher command is written to patchhelper.cmd, then the helper is
            // started with "open" without waiting for it.
            if (createCommandFile(launcher)) {
                String[] cmd = { "open", helper };
                g_logger.debug("command line (Mac): open \""
                        + cmd[1] + "\"");
                try {
                    Runtime rt = Runtime.getRuntime();
                    rt.exec(cmd);
                } catch (IOException io) {
                    g_logger.error("IOException occurs. " + io.getMessage());
                }
            } else {
                g_logger.error("fail to create command file.");
            }
        } else {
            g_logger.error("unsupported OS.");
        }

        g_logger
                .debug("exit programm for restarting.");
        // Exits with -1 in every OS branch, even when starting the helper failed.
        System.exit(-1);
    }

    /**
     * Writes command to patchhelper.cmd in the Java root, replacing any existing content. Returns
     * true only on Mac OS X after a successful write; null or empty input, any other OS, a missing
     * or read-only folder, or a read-only file gives false.
     */
    private static boolean createCommandFile(String command) {
        String filePath = null;
        File destinationDirectory = null;
        File destinationFile = null;

        if ((null == command) || ("".equals(command))) {
            return false;
        }

        if (OSUtil.isMacOsx()) {
            filePath = new PackagePath().getJavaRoot();

            if (null != filePath) {
                destinationDirectory = new File(filePath);
                if (destinationDirectory.canWrite()) {
                    try {
                        destinationFile = new File(destinationDirectory,
                                "patchhelper.cmd");
                        if (destinationFile.exists()
                                && !destinationFile.canWrite()) {
                            // No privileges to write to this file
                            g_logger
                                    .error("don't have 'write' permission on file " + destinationFile.getAbsolutePath());
                            return false;
                        }
                        FileWriter fw = new FileWriter(destinationFile);

                        fw.write(command);
                        fw.close();

                        g_logger.debug("command file created: "
                                + destinationFile.getAbsolutePath());
                    } catch (IOException ie) {
                        g_logger.error("IOException occurs. " + ie.getMessage());
                        return false;
                    }
                    return true;
                } else {
                    g_logger.error("don't have 'write' permission on folder "
                            + filePath);
                    return false;
                }
            } else {
                g_logger.error("can not find Java_Root folder.");
                return false;
            }
        }
        return false;
    }

    /**
     * @return correctly initialized loader, or null if there were errors
     */
    public static ConfigurationLoader loadApplicationConfiguration() {
        // Reads Configuration.cfg from the application root. Returns the loader only when load
        // succeeds; a missing root, a failed load, or an IOException from resolving the canonical
        // path all give null.
        final String configurationFileName = "Configuration.cfg";
        
        try {
        	File currDir= (new PackagePath()).getApplicationRoot();
        	if ( null != currDir )
        	{
	           	File configFile = new File(currDir, configurationFileName);
	            ConfigurationLoader loader = new ConfigurationLoader();
				if (loader.load(configFile.getCanonicalPath())) {
				    return loader;
				} 
        	}
        	else
        	{
        		// This failure goes to standard output, not to the logger.
        		System.out.println("Fail to locate application configuration file.");
        	}
        } catch (IOException ie) {
            return null;
        }
        return null;
    }
}
