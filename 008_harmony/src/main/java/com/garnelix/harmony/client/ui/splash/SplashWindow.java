/*
 * Shows an undecorated splash frame during client startup and drives the startup work behind it.
 * invokeBlocking keeps one static window, shows it unless the last patch check found no patch,
 * then starts a SplashWorkflow on its own thread and blocks the caller until that workflow signals
 * it. The workflow runs a net check, then optionally shows an update prompt, downloads the support
 * list and checks for and downloads a client patch, restarting the application when a patch is
 * downloaded. Dialogs the worker opens are held modal by modalItself, which parks the worker
 * thread on m_DialogLock until ModalDialogHandler sees the dialog close. Status text and progress
 * values from the worker are posted to the Swing event thread, and download progress is mapped
 * into a band of the progress bar.
 */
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
 * Startup splash screen window and controller. Displayed during client startup.
 */
public class SplashWindow extends JFrame
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The single window shared by invokeBlocking, reportBrowserUp and closeSplashWindow;
   * closeSplashWindow sets it back to null, so the next invokeBlocking builds a new one.
   */
  private static SplashWindow s_splashWindow = null;
  /**
   * Three states: null before any patch check has run, then whatever patchSoftware last reported.
   * The window is hidden only when this is FALSE.
   */
  private static Boolean s_patchAvailable = null;
  
  private JPanel jContentPane = null;
  private JPanel jImagePane = null;
  private JPanel jStatusPane = null;
  private JLabel jStatusText = null;
  private JProgressBar jSplashProgress = null;
  /**
   * Static, so it stays true after onBrowserUp even though the window instance itself is
   * discarded; SplashWorkflow.run skips the update steps when it is set.
   */
  private static boolean s_browserUp = false;
  private Skin m_Skin;
  private SplashWorkflow splashWorkflow;
  private NetChecker m_netChecker;
  private SplashSettings m_splashSettings;
  /**
   * The dialog currently held modal by modalItself, or null. MainFrameHandler raises it whenever
   * the splash frame is activated.
   */
  private Window m_Dialog;
  /**
   * Monitor the worker thread waits on in modalItself; ModalDialogHandler.windowClosed notifies
   * it.
   */
  private Object m_DialogLock = new Object();
  /**
   * Guards against a lost wake-up. If the dialog closes between setThreadPaused(true) and the
   * synchronized block, windowClosed clears this flag, and modalItself then skips the wait instead
   * of blocking forever.
   */
  private boolean m_ThreadPaused = false;
  
  private static final Logger s_logger = Logger.getLogger(SplashWindow.class);
  
  /**
   * The field order matters: m_splashSettings and m_Skin must be set before initialize(), because
   * the pane builders read both.
   */
  public SplashWindow(Frame frame, Skin i_Skin, NetChecker netChecker)
  {
    super(MessageTranslator.getText(i_Skin, "LabelAppName"));
    updateIcon(i_Skin);
    // Must run before initialize(), because pack() makes the frame displayable and Swing rejects
    // setUndecorated on a displayable frame.
    setUndecorated(true);
    m_splashSettings = new SplashSettings(i_Skin);
    m_Skin = i_Skin;
    m_netChecker = netChecker;
    initialize();
  }
  
  public void updateIcon(Skin i_Skin)
  {
    ImageIcon windowIcon = null;
    
    // Mac OS X uses its own icon resource; every other OS gets the frame icon.
    if (OSUtil.isMacOsx())
    {
      windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgMacIcon");
    }
    else
    {
      windowIcon = MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
    }
    
    // When the skin has no icon resource, the default window icon stays in place.
    if (windowIcon != null)
      setIconImage(windowIcon.getImage());
  }
  
  /**
   * Method getCurrentSkin. Gets the current skin.
   * 
   * @return Skin
   */
  public Skin getCurrentSkin()
  {
    return m_Skin;
  }
  
  public boolean isThreadPaused()
  {
    return m_ThreadPaused;
  }
  
  public void setThreadPaused(boolean paused)
  {
    m_ThreadPaused = paused;
  }
  
  /**
   * Makes a non-modal window act modally for the calling worker thread. It disables the splash
   * frame, keeps the dialog in front through two listeners, and blocks until
   * ModalDialogHandler.windowClosed clears the pause flag and notifies. This must not be called on
   * the event thread, which would then stop dispatching the close event.
   */
  private void modalItself(Window dialog)
  {
    m_Dialog = dialog;
    WindowListener mainFrameHandler = new MainFrameHandler();
    WindowListener modalDialogHandler = new ModalDialogHandler();
    
    this.addWindowListener(mainFrameHandler);
    dialog.addWindowListener(modalDialogHandler);
    setThreadPaused(true);
    setEnabled(false);
    
    synchronized (m_DialogLock)
    {
      // The flag is checked under the lock so that a close that has already happened is not waited
      // for.
      if (isThreadPaused())
      {
        try
        {
          m_DialogLock.wait();
        }
        catch (Exception e)
        {
          // nothing to see here
        }
      }
    }
    // After the wake-up, the splash frame is re-enabled and the temporary listeners are removed,
    // so a later call starts with no stale handlers.
    m_Dialog = null;
    setEnabled(true);
    toFront();
    this.removeWindowListener(mainFrameHandler);
    dialog.removeWindowListener(modalDialogHandler);
  }
  
   /**
   * This method initializes the content pane. It uses absolute positioning so that the status text and progress bar can be placed over the splash image area.
   * @return javax.swing.JPanel
    */
  private JPanel getJContentPane()
  {
    
    if (jContentPane == null)
    {
      int width;
      int height;
      jContentPane = new JPanel();
      jContentPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
      width = m_splashSettings.getSplashWidth();
      height =  m_splashSettings.getSplashHeight();
      jContentPane.setSize(new Dimension(width, height));
      jContentPane.setPreferredSize(new Dimension(width, height));
      // Because there is no layout manager, each child needs an explicit size and location; the
      // setSize calls in getJImagePane and getJStatusPane supply the sizes.
      jContentPane.setLayout(null);
      
      JPanel imagePane = getJImagePane();
      JPanel statusPane = getJStatusPane();
            
      // Swing paints lower-index children on top, so adding the status pane first keeps the text
      // and bar drawn over the splash image.
      jContentPane.add(statusPane);
      jContentPane.add(imagePane);
      
      // The bevel border's insets are added so that the configured positions are measured from
      // inside the border.
      Insets insets = jContentPane.getInsets();
          
      imagePane.setLocation(insets.left+ m_splashSettings.getSplashImageXPosition(), 
                            insets.top  + m_splashSettings.getSplashImageYPosition());
      
      statusPane.setLocation(insets.left + m_splashSettings.getStatusXPosition(), 
                             insets.top  + m_splashSettings.getStatusYPosition());
       
    }
    return jContentPane;
  }

 
  private JPanel getJImagePane()
  {
    if (jImagePane == null)
    {
      // The icon is final so the anonymous panel can capture it; the panel's natural size is the
      // image's own size.
      final ImageIcon icon= MessageTranslator.createImageIcon(m_Skin, "ImgSplash");
      int width = icon.getIconWidth();
      int height = icon.getIconHeight();
    
      jImagePane = new JPanel()
      {
        private static final long serialVersionUID = -428848039500038703L;

        @Override
        public void paintComponent(Graphics g)
        {
          Dimension d = getSize();
          // Draws the image stretched to the pane's current size, so a pane resized elsewhere
          // still fills with the whole image.
          g.drawImage(icon.getImage(), 0, 0, d.width, d.height, null);
          // Clearing opacity before super.paintComponent stops the UI delegate from filling the
          // background over the image just drawn.
          setOpaque(false);
          super.paintComponent(g);
        }
      };
      jImagePane.setSize(new Dimension(width,height));
      jImagePane.setPreferredSize(new Dimension(width,height));  
    }
    return jImagePane;
  }
 
 
 
 private JPanel getJStatusPane()
 {
    if (jStatusPane == null)
    {
      JProgressBar progressBar = getJSplashProgress();
      // The bar is fixed at 18 pixels high, with a width taken from the splash settings; the NONE
      // fill below keeps it at this width inside the grid.
      progressBar.setSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
      progressBar.setPreferredSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
      progressBar.setMaximumSize(new Dimension(m_splashSettings.getStatusProgressWidth(), 18));
    
      jStatusText = new JLabel();
      jStatusText.setText("Initializing...");
      jStatusText.setFont(new Font("Dialog", Font.PLAIN, 12));
      jStatusText.setForeground(m_splashSettings.getTextColor());

      jStatusPane = new JPanel();
      
      jStatusPane.setLayout(new GridBagLayout());
      // Row 0 holds the label, stretched horizontally; row 1 holds the progress bar, anchored
      // top-left.
      jStatusPane.add(jStatusText, new GridBagConstraints(0, 0, 1, 1, 1.0,
          1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
              0), 0, 0));
      
      jStatusPane.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1.0,
          1.0, GridBagConstraints.NORTHWEST, 
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      jStatusPane.setSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
      jStatusPane.setPreferredSize(new Dimension(m_splashSettings.getStatusWidth(), m_splashSettings.getStatusHeight()));
      // A transparent status pane lets the splash image show around the label and bar.
      jStatusPane.setOpaque(false);
    }
    return jStatusPane;
  }

  /**
   * This method initializes jSplashProgress
   * 
   * @return javax.swing.JProgressBar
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
   * This method is to update the status text displayed on the splash screen. This text will change as the different steps in
   * starting up the the client are performed.
   * 
   * @param string a String to display indicating the current progress.
   */
  public void setSplashStatus(final String string)
  {
    // Called from the worker thread, so the label change is posted to the event thread; updates
    // apply later, in the order they were posted.
    Runnable r = new Runnable()
    {
      public void run()
      {
        jStatusText.setText(string);
      }
    };

    SwingUtilities.invokeLater(r);
  }

  /**
   * This method set the current value of the progress bar. As the value increases the progress bar will be updated on screen.
   * 
   * @param i an int value specifying the new value of the progress bar
   */
  public void setSplashProgress(final int i)
  {
    // Posted to the event thread like setSplashStatus; the workflow's values run from 0 to 100.
    Runnable r = new Runnable()
    {
      public void run()
      {
        jSplashProgress.setValue(i);
      }
    };

    SwingUtilities.invokeLater(r);
  }

  /**
   * This method initializes this
   */
  private void initialize()
  {
    this.getContentPane().add(getJContentPane());
    // pack() sizes the frame to the content pane's preferred splash size, and
    // setLocationRelativeTo(null) then centres it on the screen.
    pack();
    setLocationRelativeTo(null);
    toFront();
  }

  // decides whether the splash window is shown on the next invokeBlocking call
  public static void setPatchAvailable(boolean patchAvailable)
  {
    s_patchAvailable = patchAvailable;
  }
  
  /**
   * Synchronized on the class and blocking until the workflow notifies. Because the class lock
   * stays held while launchWorkflow waits, a concurrent reportBrowserUp cannot run until this
   * returns.
   */
  public static synchronized void invokeBlocking(final JFrame frame, Skin i_Skin, NetChecker netChecker)
  {
    if (s_splashWindow == null)
    {
      s_splashWindow = new SplashWindow(frame, i_Skin, netChecker);
    }

    // For example, after patchSoftware has reported no patch, a later call runs the workflow with
    // the window hidden.
    if ((s_patchAvailable == null) || s_patchAvailable.booleanValue())
    {
      s_splashWindow.setVisible(true);
    }
    
    s_splashWindow.launchWorkflow();
  }

  private void launchWorkflow()
  {
    // A new workflow is made for each call; launchWorkflow waits on it, and its run method
    // notifies it after the net-check and update steps.
    splashWorkflow = new SplashWorkflow(m_netChecker, this, m_Skin);
    Thread splashThread = new Thread(splashWorkflow);
    try
    {
      synchronized(splashWorkflow)
      {
        splashThread.start(); // under the lock, so its notify comes after the wait
        // wait releases the workflow's monitor, which lets the worker enter its synchronized(this)
        // block and notify.
        splashWorkflow.wait();
      }
    }
    catch (InterruptedException e)
    {
      //do nothing
    }
  }
  
  /**
   * Method reportBrowserUp. Here to tell us when the browser is up and the splash screen is no longer needed and should be closed
   * down immediately
   */
  public static synchronized void reportBrowserUp()
  {
    if (s_splashWindow != null)
    {
      s_splashWindow.onBrowserUp();
    }
  }

  /**
   * Not synchronized. It disposes the frame and clears the singleton so that a later
   * invokeBlocking starts with a fresh window.
   */
  public static void closeSplashWindow()
  {
    if (s_splashWindow != null)
    {
      s_splashWindow.dispose();
      s_splashWindow = null;
    }
  }

  public boolean isBrowserUp()
  {
    return s_browserUp;
  }

  private void onBrowserUp()
  {
    // The flag is set before closing, so a running workflow that checks isBrowserUp afterwards
    // skips its update steps.
    s_browserUp = true;
    closeSplashWindow();
  }

  /**
   * Method performNetCheck. Does a net check and, while a proxy error is reported, asks the user for proxy settings
   * through the authentication dialog, up to three times or until the user cancels.
   * 
   * @param splashWindow a SplashWindow that will own the Authentication dialog
   * @param netChecker a NetChecker used to do the net checks
   * @param skin a Skin object
   */
  public static void performNetCheck(SplashWindow splashWindow, NetChecker netChecker, Skin skin)
  {
    netChecker.doNetCheck();

    // Counts prompts, not checks. With three proxy errors in a row and no cancel, the user sees
    // three dialogs and doNetCheck runs four times in all.
    int maxRetry = 3;

    for (int retry = 0; netChecker.wasProxyError() && retry < maxRetry; retry++)
    {
      // Preferences are reloaded on each pass, so every dialog starts from whatever is currently
      // saved for this skin.
      PreferenceHolder preferences = new PreferenceHolder(skin.getSkinName());

      preferences.load();

      Frame frame = null;
      // The dialog gets a Frame owner only when the splash window's parent is a Frame; otherwise
      // it is created with a null owner.
      Container container = splashWindow.getParent();

      if (container instanceof Frame)
        frame = (Frame) container;

      AuthenticationDialog dialog = new AuthenticationDialog(frame, skin, preferences);

      dialog.pack();
      SwingUtil.setToScreenCenter(dialog);
      dialog.setVisible(true);
      dialog.toFront();
      // Blocks this worker thread until the dialog is closed, so isCancel is read only after the
      // user has answered.
      splashWindow.modalItself(dialog);

      // A cancel ends the loop without another check, so wasProxyError still reflects the last
      // failed check for the caller.
      if (dialog.isCancel() == true)
      {
        break;
      }
      else
      {
        netChecker.doNetCheck();
      }
    }
  }
  
  /**
   * restart client application. 
   */
  public void restartApp()
  {
    // When the configuration cannot be loaded, the method only logs and returns, and the process
    // keeps running. Once the configuration has loaded, the method reaches System.exit on every
    // path, including the paths where launcher or helper is missing or the OS is unsupported.
    ConfigurationLoader loader = loadApplicationConfiguration();
    if (null != loader)
    {
      String launcher = loader.getLauncher();
      String helper = loader.getHelper();
      
      if (null != launcher && null != helper)
      {
        // process should sleep a little time to release resource
        new PackagePath().createFileInLibraryFolder("launchbrowser.cmd", null);
        new PackagePath().createFileInLibraryFolder("startdelay.cmd", "1000");
    
        // Windows runs the helper with the launcher path as a quoted argument and waits for the
        // helper to finish. Mac OS X first writes the launcher into a command file and then starts
        // the helper through "open" without waiting.
        if (OSUtil.isWindowsOS())
        {
          String cmdLine = "\"" + helper + "\"" + " " + "\"" + launcher + "\"";
          
          s_logger.debug("command line (Win): " + cmdLine);
          try
          {
            Runtime runtime = Runtime.getRuntime();
            Process helperProcess = runtime.exec(cmdLine);
            try
            {
              helperProcess.waitFor();
            }
            catch (InterruptedException ie)
            {
              s_logger.error("InterruptedException occurs. " + ie.getMessage());
            }
          }
          catch (IOException e)
          {
            s_logger.error("IOException occurs. " + e.getMessage());
          }        
        }
        else if (OSUtil.isMacOsx())
        {
          // must create a command file firstly, then execute the command file as launch client
          if (createCommandFile(launcher))
          {
            String[] cmdLine = new String[] { "open", helper };
            s_logger.debug("command line (Mac): open \"" + cmdLine[1] + "\"");
            try
            {
              Runtime runtime = Runtime.getRuntime();
              runtime.exec(cmdLine);
            }
            catch (IOException e)
            {
              s_logger.error("IOException occurs. " + e.getMessage());
            }
          }
          else
          {
            s_logger.error("fail to create command file."); 
          }
        }
        else
        {
          s_logger.error("unsupported OS.");
        }
      }
      else
      {
        // configuration file don't contain launcher or helper info
        s_logger.error("can not find launcher or helper in configuration file.");
      }
      
      // exit programm for restart purpose.
      s_logger.debug("exit programm for restarting.");
      // A nonzero status ends the current client so that the helper started above can bring up the
      // patched version.
      System.exit(-1);
    }
    else
    {
      // fail to load configuration file, do nothing!!!
      // just message log
      s_logger.error("fail to load configuration file.");
    }
  }
  
  /**
   * Returns true only when every precondition holds: a non-empty launcher, Mac OS X, a known Java
   * root folder that is writable, and an existing patchhelper.cmd that is itself writable. Every
   * other path logs a message and returns false.
   */
  private static boolean createCommandFile(String launcher)
  {
    if (null != launcher && !"".equals(launcher) && OSUtil.isMacOsx())
    {
      String folder = new PackagePath().getJavaRoot();
      
      if (null != folder)
      {
        File dir = new File(folder);
        if (dir.canWrite())
        {
          try
          {
            File file = new File(dir, "patchhelper.cmd");
            if (file.exists())
            {
              if (!file.canWrite())
              {
                s_logger.error("don't have 'write' permission on file " + file.getAbsolutePath());
                return false;
              }
            }
            
            // FileWriter truncates any existing file, so the command file holds only the launcher
            // text after this call.
            FileWriter fw = new FileWriter(file);
            fw.write(launcher);
            fw.close();
            
            s_logger.debug("command file created: " + file.getAbsolutePath());
            return true;
          }
          catch (IOException e)
          {
            s_logger.error("IOException occurs. " + e.getMessage());
          }
        }
        else
        {
          s_logger.error("don't have 'write' permission on folder " + folder);
        }
      }
      else
      {
        s_logger.error("can not find Java_Root folder.");
      }
    }
    
    return false;
  }

  /**
   * Load configuration file.
   * 
   * @return configuration file.
   */
  public static ConfigurationLoader loadApplicationConfiguration()
  {
    try
    {
      // Each failure is reported as null: no application root, a load that returns false, or an
      // IOException while resolving the canonical path.
      File curr = new PackagePath().getApplicationRoot();
      if (null == curr)
      {
        System.out.println("Fail to locate application configuration file.");
        return null;
      }

      File config = new File(curr, "configuration.cfg");

      ConfigurationLoader loader = new ConfigurationLoader();
      if (loader.load(config.getCanonicalPath()))
      {
        return loader;
      }
      else
      {
        return null;
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }
  
  /**
   * Restores an iconified JFrame before raising it, because toFront alone does not de-iconify. A
   * JDialog is only raised, and null or any other type is ignored.
   */
  private void toFront(Object object)
  {
    if (object != null)
    {
      if (object instanceof JFrame)
      {
        JFrame frame = (JFrame) object;
        
        if ((frame.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED)
          frame.setExtendedState(JFrame.NORMAL);
        
        frame.toFront();
      } else if (object instanceof JDialog)
      {
        JDialog dialog = (JDialog)object;
        dialog.toFront();
      }
    }
  }
    
  /**
   * Runs the startup steps on a worker thread and, as the download watcher, turns transfer
   * callbacks into progress-bar values. It shares state with the outer window only through that
   * window's public methods and its modal helper.
   */
  private static class SplashWorkflow implements Runnable, IDownloadTransferWatcher
  {

    private static final Logger s_logger = Logger.getLogger(SplashWorkflow.class);
    
    private NetChecker m_netChecker;
    
    private SplashWindow m_SplashWindow = null;
    
    /**
     * Start of the progress-bar band for the current download phase. It is static and mutable:
     * updateSupportList sets the band to 20 through 30, and patchSoftware moves it to 30 through
     * 85.
     */
    private static int DOWNLOAD_START_PERCENT = 20;
    
    /**
     * End of the progress-bar band; reportStartInstallPhase and the error paths of
     * updateSupportList jump straight to it.
     */
    private static int DOWNLOAD_END_PERCENT = 30;
    
    /**
     * Bytes counted so far for the current transfer; initializeTransfer sets it back to zero.
     */
    private long transferCount;
    
    private long transferLength;

    private int downloadIndex;
    
    private int downloadCount;
    
    /**
     * The fraction of the whole download phase, from 0.0 to 1.0, at which the current transfer
     * begins. Together with transferEndPercent it is chained from one transfer to the next.
     */
    private double transferBeginPercent;
    
    private double transferEndPercent;
    
    /**
     * True from reportStartDownloadPhase until cancelDownloads, and reported through
     * checkDownloadInterlock.
     */
    private boolean downloadInterlock;
    
    private Skin m_Skin;
    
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
      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
      "SplashDoNetcheck"));
      // 10 marks the start of the net check; 90 marks a failed check, and 100 marks the end.
      m_SplashWindow.setSplashProgress(10);
      performNetCheck(m_SplashWindow, m_netChecker, m_Skin);
      s_logger.debug("Netcheck finished with " + (m_netChecker.wasError() ? "error" : "no error"));
      
      // A failed net check skips every update step and goes straight to releasing the waiting
      // caller.
      if (m_netChecker.wasError())
      {
        m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
        "SplashNetcheckFailed"));
        m_SplashWindow.setSplashProgress(90);
      } else if (ClientProperties.isEnableNetCheck() && !m_SplashWindow.isBrowserUp())
      {
          s_logger.debug("Netcheck enabled in client.properties"); 
          // Update work happens only when the net check is enabled in the client properties and
          // the browser is not already up; otherwise the run moves directly to the notify.
          PreferenceHolder prefs = new PreferenceHolder(getSkin().getSkinName());
          prefs.load();
          
          boolean continueUpdate = true;
          
          if (prefs.isShowUpdatePrompt())
          {
            UpdatePromptDialog dlg = new UpdatePromptDialog(m_Skin, prefs);
            
            dlg.setVisible(true);
            dlg.toFront();
            // Uses the static singleton rather than m_SplashWindow to hold the prompt modal; the
            // worker is blocked here until the prompt is closed.
            SplashWindow.s_splashWindow.modalItself(dlg);
            
            
            // A declined prompt ends the whole process with status -1; preferences are saved only
            // when the prompt is accepted.
            if (dlg.isOk() == false)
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
            // Order matters: patchSoftware derives its band start from the DOWNLOAD_END_PERCENT
            // that updateSupportList leaves behind.
            updateSupportList();
              
            patchSoftware();
          }
          else
          {
            System.exit(-1);
          }
      }
      
      // Releases launchWorkflow's wait. The SplashDone status and the value 100 are posted after
      // this, so invokeBlocking may return before they appear.
      synchronized(this)
      {
        notify();
      }
      
      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                              "SplashDone"));
      m_SplashWindow.setSplashProgress(100);
    }

    private void updateSupportList()
    {
      // The statics are reset here because patchSoftware leaves them at 30 and 85, and their
      // values carry over to the next workflow instance.
      DOWNLOAD_START_PERCENT = 20;
      DOWNLOAD_END_PERCENT = 30;
      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                "SplashUpdateCheck"));
      m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
      String vendor = m_Skin.getSkinName();
      SupportDownloader downloader = new SupportDownloader(vendor, m_Skin.getFolderName());
      
        try
        {
          // When no support update is available, the local support files are deleted and the band
          // is left at its start value.
          if (downloader.isPatchAvailable() == false)
          {
            downloader.deleteFiles();
            return;
          }
          downloader.downloadPatch(this);
        }
        catch(Exception e)
        {
          s_logger.error("Error checking for updates", e);
          // After a failure the net check is rerun only to choose the message: a network problem
          // or a general phase failure. The bar moves to the band end in both cases.
          m_netChecker.doNetCheck();
          if (m_netChecker.wasError())
          {
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                     "SplashNetcheckFailed"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
          }
          else
          {
            m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
            "ErrorPhaseFailure"));
            m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
          }
        }
        
    }
    
    private void patchSoftware()
    {
      s_logger.debug("start to check patch update");
      // Picks up where the support list left off, which is normally 30, so the patch band covers
      // 30 through 85 of the bar.
      DOWNLOAD_START_PERCENT = DOWNLOAD_END_PERCENT;
      DOWNLOAD_END_PERCENT = 85;
      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                               "SplashUpdateCheck"));
      m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
      try
      {
        String vendor = m_Skin.getSkinName();
        PatchDownloader downloader = new PatchDownloader(vendor, new DownloadCache(vendor));
        boolean patchAvailable = downloader.isPatchAvailable();
        // Recorded so that the next invokeBlocking call shows the splash only when a patch was
        // found.
        SplashWindow.setPatchAvailable(patchAvailable);
        s_logger.debug("patch for " + vendor + " is " + (patchAvailable ? "available." : "not available.")); 
        if (patchAvailable)
        {
        	// user must have administrator privilege to perform update
					AccessPrivilege acc = new AccessPrivilege();
					RegistryWrapper reg = new RegistryWrapper();
					
					File libDir = new PackagePath().getLibraryFolder();
					
					// Three checks must all pass: a writable library folder, admin privilege from
					// the registry, and system privilege. If any one fails, the user sees an error
					// box and the process exits.
					boolean accessLibFolder = (null != libDir)?libDir.canWrite():false;
					boolean hasAdminPrivilege 	= reg.hasAdminPrivilege();
					boolean hasSystemPrivilege = acc.hasSystemPrivilege();
					
					if (!accessLibFolder || !hasAdminPrivilege || !hasSystemPrivilege)
					{
            // prompt user for the reason
            
            Skin skin = m_SplashWindow.getCurrentSkin();
  
            String info = MessageTranslator.getText(skin, "LabelAdminToUpdate");
            
            // On Windows a second message text is appended, separated by a blank line.
            if (OSUtil.isWindowsOS())
            {
              // if OS is Windows, append some more info as Vista UAC.
              info = info + "\n\n" + MessageTranslator.getText(skin, "LabelAdminToUpdateVista");
            }
            
						String title = MessageTranslator.getText(skin, "LabelAppName");
							
						// A null parent centres the box on the screen instead of tying it to the
						// splash frame.
						JOptionPane.showMessageDialog(null, info, title, JOptionPane.ERROR_MESSAGE);
						s_logger.error("Don't have enough privilege to patch application.");
						System.exit(-1);	// client should exit now.
					}
					// patch downloaded, restart client to apply patch
					if (downloader.downloadPatch(this))
					{
						// When the download reports success, the restart status is shown, the
						// thread sleeps for 3000 ms, and restartApp runs; that call exits the
						// process unless loading the configuration fails. When the download
						// reports false, the status and bar stay as the last watcher callback left
						// them.
						m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
																												 "SplashRestart"));
						Thread.sleep(3000);
			
						//	restartClient patched application.
						m_SplashWindow.restartApp();
					}
				}
				else
				{
          // No patch: the bar jumps to the band end, which is normally 85.
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
          "SplashLaunchContinue"));
          m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
				}
      }
      catch(PatchException e)
      {
        // PatchException, any other Exception (including an interrupted sleep) and any Error are
        // all handled the same way: a fresh net check picks the message, and the bar is set to 90.
        s_logger.error("Error checking for updates", e);
        m_netChecker.doNetCheck();
        if (m_netChecker.wasError())
        {
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "SplashNetcheckFailed"));
          m_SplashWindow.setSplashProgress(90);
        }
        else
        {
          
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "ErrorPhaseFailure"));
          
          m_SplashWindow.setSplashProgress(90);          
        }
      }
      catch(Exception e)
      {
        s_logger.error("Error checking for updates", e);
        m_netChecker.doNetCheck();
        if (m_netChecker.wasError())
        {
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "SplashNetcheckFailed"));
          m_SplashWindow.setSplashProgress(90);
        }
        else
        {
          
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "ErrorPhaseFailure"));
          
          m_SplashWindow.setSplashProgress(90);          
        }
      }
      catch(Error e)
      {
        s_logger.error("Error checking for updates", e);
        m_netChecker.doNetCheck();
        if (m_netChecker.wasError())
        {
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "SplashNetcheckFailed"));
          m_SplashWindow.setSplashProgress(90);
        }
        else
        {
          
          m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                   "ErrorPhaseFailure"));
          
          m_SplashWindow.setSplashProgress(90);          
        }
      }
    
    }

    public void reportStartDownloadPhase(int numberOfDownloads)
    {
      // Resets the per-transfer fractions so that the first initializeTransfer starts from 0.0 of
      // this phase.
      downloadInterlock = true;
      downloadCount = numberOfDownloads;
      transferBeginPercent = 0.0;
      transferEndPercent = 0.0;
      
      m_SplashWindow.setSplashStatus( MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                                "SplashDownloadUpdates") + "...");
      
      m_SplashWindow.setSplashProgress(DOWNLOAD_START_PERCENT);
    }

    public void initializeTransfer(int transferNumber, double transferWeight, long transferLength)
    {
      transferCount = 0;
      this.transferLength = transferLength;
      // Each transfer takes the range after the previous one. For example, weights 0.25 and 0.75
      // give ranges 0.0 to 0.25 and then 0.25 to 1.0.
      transferBeginPercent = transferEndPercent;
      transferEndPercent = transferBeginPercent + transferWeight;
      this.downloadIndex = transferNumber;
    }

    public void incrementTransferCount(int count)
    {
      transferCount += count;
      updateDownloadStatus(getTransferPercentage());
    }
    
    /**
     * Reports the skipped transfer as fully done, which moves the bar to the end of that
     * transfer's range.
     */
    public void skipDownload()
    {
      updateDownloadStatus(1);
    }

    public double getTransferPercentage()
    {
      // Returns a fraction from 0.0 to 1.0, not a percentage. With a zero transferLength the
      // double division gives NaN or Infinity instead of throwing.
      double percentTransferred = (double) transferCount / transferLength;
      
      return percentTransferred;
    }

    private void updateDownloadStatus(double transferPercent)
    {
      // Only the label uses the raw per-transfer percentage. The bar value is derived through the
      // phase range and the band.
      long transferPercentLong = (long) (transferPercent * 100.0);
      String percentTransferredString = Long.toString(transferPercentLong) + "%";

      double stPercent =
        calculateScaledTranslatedPercent(transferPercent, transferBeginPercent,
                                         transferEndPercent) * 100.0;

      long stPercentRounded = (long) stPercent;

      // Worked example with band 30 to 85, transfer range 0.25 to 1.0 and half the bytes received:
      // stPercent is (0.25 + 0.5 * 0.75) * 100 = 62.5, truncated to 62. The bar value is 30 + 62 *
      // 55 / 100 = 30 + 34 = 64 with integer division, and the label shows 50%.
      long splashPercentLong =
        (DOWNLOAD_START_PERCENT + (stPercentRounded
                                   * (DOWNLOAD_END_PERCENT - DOWNLOAD_START_PERCENT) / 100));
      
      int splashPercent = (int) splashPercentLong;

      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                               "SplashDownloadUpdates") + " ("
                                     + downloadIndex + " / " + downloadCount + ", "
                                     + percentTransferredString + ")...");
      m_SplashWindow.setSplashProgress(splashPercent);
    }

    private static double calculateScaledTranslatedPercent(double transferPercent,
                                                           double transferBeginPercent,
                                                           double transferEndPercent)
    {
      // Linear interpolation: a transferPercent of 0 gives the begin value and 1 gives the end
      // value. Inputs outside 0 to 1 are not clamped.
      double scaledPercent = transferPercent * (transferEndPercent - transferBeginPercent);

      double translatedPercent = transferBeginPercent + scaledPercent;

      return translatedPercent;
    }

    public void reportStartInstallPhase()
    {
      m_SplashWindow.setSplashStatus(MessageTranslator.getText(m_SplashWindow.getCurrentSkin(),
                                                               "SplashInstallUpdates"));
      // Installation reuses the band end, so the bar sits at its top value while files are
      // applied.
      m_SplashWindow.setSplashProgress(DOWNLOAD_END_PERCENT);
    }

    public void reportEndPatchProcess()
    {
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#checkDownloadInterlock()
     */
    public boolean checkDownloadInterlock()
    {
      return downloadInterlock;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.client.patcher.IDownloadTransferWatcher#cancelDownloads()
     */
    public void cancelDownloads()
    {
      // Clears the flag that checkDownloadInterlock reports; the next reportStartDownloadPhase
      // sets it again.
      downloadInterlock = false;
    }
    
  }
  
  /**
   * Added to the splash frame only while modalItself holds a dialog, so that activating the splash
   * brings the held dialog back on top.
   */
  public class MainFrameHandler extends WindowAdapter
  {
    public MainFrameHandler()
    {
      
    }
    
    @Override
    public void windowActivated(WindowEvent e)
    {
      s_logger.debug("window activated");
      
      Object source = e.getSource();
      if (null != source)
      {
        // Acts only on events from this splash frame. If it is iconified, the dialog is left where
        // it is.
        JFrame frame = SplashWindow.this;
        if (frame == source)
        {
          int extendedState = frame.getExtendedState();
          
          if ((extendedState & JFrame.ICONIFIED) != JFrame.ICONIFIED)
          {
            // if splash is not iconified set dialog to front
            toFront(m_Dialog);
          }
        }
      }
    }
  }
 
  /**
   * Added to the held dialog. It keeps the splash frame's iconified state in step with the dialog,
   * and its windowClosed wakes the blocked worker.
   */
  public class ModalDialogHandler extends WindowAdapter
  {
    public ModalDialogHandler()
    {
      
    }
    
    @Override
    public void windowActivated(WindowEvent e)
    {
      s_logger.debug("window activated");
      
      JFrame frame = SplashWindow.this;
      
      // When the user activates the dialog while the splash is iconified, the splash is restored
      // and raised as well.
      if ((frame.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED)
      {
        
        toFront(frame);
      }
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
      s_logger.debug("window deactivated");
      Object object = e.getSource();
      
      // Acts only when the deactivated window is a JFrame. If that frame is iconified, the splash
      // is iconified too; otherwise the frame is raised again so it keeps focus.
      if (object instanceof JFrame)
      {
        JFrame frame = (JFrame) object;
        
        if ((frame.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED)
        {
          SplashWindow.this.setExtendedState(JFrame.ICONIFIED);
        } else
        {
          toFront(object);
        }
      }
    }

    /**
     * windowClosed fires after the dialog is disposed, not when it is merely hidden, so the worker
     * stays blocked until the dialog is disposed.
     */
    @Override
    public void windowClosed(WindowEvent e)
    {
      s_logger.debug("window closed");
      synchronized(m_DialogLock)
      {
        // The flag is cleared before notify, under the same lock, so a modalItself call that has
        // not reached its wait yet will skip it.
        setThreadPaused(false);
        m_DialogLock.notify();
      }
    }
  }

}
