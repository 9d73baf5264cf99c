/*
 * Embeds a JavaFX WebView in a Swing panel for one skin and passes client operation events to the
 * page as queued BrowserUIEvents. loadURL trims the URL and calls initBrowser. initBrowser clears
 * the panel on the Swing thread and builds the WebView, event dispatcher and load listeners on the
 * JavaFX thread. It also restores saved cookies into the JVM-wide CookieManager, then blocks the
 * caller until the first load ends. The operation callbacks forward events only while m_eventQueue
 * exists, and abortSession stops and clears it. Cookies move between the CookieManager, the skin's
 * PreferenceHolder (as JSON) and an ICookieService, and a Timer-based task reports
 * driver-permission changes on macOS 10.15.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.ui.AbstractMainFrame;
import com.garnelix.harmony.client.ui.AbstractPanel;
import com.garnelix.harmony.client.ui.IPanelWatcher;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.preferences.IPreferenceChangeListener;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.common.web.transfer.AuthenticationType;
import com.garnelix.harmony.common.web.transfer.HttpHelper;
import com.garnelix.harmony.common.web.transfer.ProxyAuthenticationTypeFinder;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * A wrapper class for the embedded browser
 */
public class BrowserPanel extends AbstractPanel {
   private static final long serialVersionUID = -6230554915367640411L;
   private static final Logger g_logger = Logger.getLogger(BrowserPanel.class);

   /**
    * Used only to fetch the authentication types offered by a proxy host and port, in
    * setAuthIdentity and updateSettingsToPreferences.
    */
   private ProxyAuthenticationTypeFinder m_ProxyAuthenticationFinder = new ProxyAuthenticationTypeFinder();

   /**
    * When any of ui elements are pressed notify them
    */
   private IUIActionPerformer m_actionPerformer = null;

   private boolean m_useChrome = true;

   /**
    * Read once from ClientProperties in the constructor; getButton, setState and getState send
    * nothing when it is false.
    */
   private boolean m_useLiveConnect = true;

   /**
    * Progress sink handed to each DownloaderWorkflow that onReceiveDnld creates.
    */
   private IDownloadTransferWatcher m_DownloadProgress = null;

   /**
    * While non-null, onReceiveDnld ignores further patch data instead of starting a second
    * download.
    */
   private DownloaderWorkflow m_Downloader = null;

   /**
    * abortSession loads the session-abandon page only when this differs from -1.
    */
   private int m_PeerWindow = -1;

   private TitleCorrecter m_TitleCorrecter = new TitleCorrecter();

   /**
    * Passed to the ProgressEventListener that each initBrowser call attaches to the load worker.
    */
   private IBrowserPageListener m_pageLoadListener = null;

   /**
    * One instance is kept so that disposeBrowser removes the same listener object that initBrowser
    * registered.
    */
   private PreferencesChangeHandler m_PreferencesChangeHandler = new PreferencesChangeHandler();

   /**
    * This member is set when the browser is initialized
    */
   private IEventDispatcher m_eventQueue = null;

   /**
    * A composite is held so that addButtonListener and removeButtonListener can change the
    * listener set after the EventDispatcher has captured this reference.
    */
   private CompositeHtmlUIButtonListener m_buttonListener = null;

   private StreamListener m_StreamListener = null;

   /**
    * Created on the JavaFX thread in initBrowser and stays null until that task runs, which is why
    * refreshDisplay checks it.
    */
   private WebView webView = null;
   
   private WebEngine webEngine = null;
   
   /**
    * Installed by the constructor as the JVM-wide default CookieHandler, so the WebView and other
    * java.net traffic share this store; constructing another BrowserPanel replaces the default.
    */
   private CookieManager cookieManager;

   /**
    * Built from the skin's message translator and applied to every web engine before its first
    * load.
    */
   private String m_UserAgent;

   private String m_ProfileName;
   
   /**
    * updateSettingsToPreferences queries the proxy for authentication types only when this is
    * true.
    */
   private boolean m_UpdateAuth = false;

   /**
    * Created lazily by RemoteDetectionTask.schedule and dropped by cancel; all scheduled tasks
    * share it.
    */
   private Timer m_timer = null;
   /**
    * 20000 ms, so a scheduled detection task fires 20 seconds after operationOnSetInstruction
    * unless an event cancels it first.
    */
   private final long delayMillis = 20000;

   /**
    * Compared by isBelcarraUnit against the current unit's skin id.
    */
   private final static int[] belcarraSkinIds = {49, 52, 53, 60, 61, 62, 63, 64};

   private final RemoteDetectionTask m_remoteDetectionTask = new RemoteDetectionTask();

   /**
    * Associate the skin and listener to this browser
    *
    * @param skin                  skin object
    * @param i_actionPerformer     broadcast messages to listeners
    * @param i_panelWatcher        callback to update a panel and connector
    * @param i_buttonListener      listener for clicks on htmlui button
    * @param i_pageloadlistener    to receive page load notifications
    */
   public BrowserPanel( Skin skin,
                        final IUIActionPerformer i_actionPerformer,
                        IPanelWatcher i_panelWatcher,
                        final IHtmlUiButtonListener i_buttonListener,
                        IBrowserPageListener i_pageloadlistener ) {
      // The superclass stores the skin, action performer and panel watcher before this class reads
      // the skin's name.
      super(skin, i_actionPerformer, i_panelWatcher);
      g_logger.debug("Contructing browser for " + skin.getSkinName());
      // Checked only when assertions are enabled; without them a null performer is stored as
      // given.
      assert( i_actionPerformer != null );
      m_actionPerformer = i_actionPerformer;
      m_pageLoadListener = i_pageloadlistener;
      // The caller's listener is wrapped so that more listeners can be added later without
      // rebuilding the dispatcher.
      final CompositeHtmlUIButtonListener compositeButtonListener =
         new CompositeHtmlUIButtonListener();
      compositeButtonListener.addHtmlUIButtonListener(i_buttonListener);
      m_buttonListener = compositeButtonListener;
      setBackground(Color.BLACK);
      setLayout( new BorderLayout() );
      m_DownloadProgress = new DownloadProgressImpl( this );
      m_useChrome = ClientProperties.isUseChrome();
      m_useLiveConnect = ClientProperties.isUseHTMLUI();

      // The skin service supplies the message translator that the user-agent string is generated
      // from.
      final ISkinService skinService = (ISkinService)
         ServiceManager.getInstance().getService(ISkinService.class);
      final IMessageTranslatorService messageService =
         skinService.getMessageTranslatorService(skin);
      m_UserAgent = ClientSoftware.generateUserAgentString(messageService);
      m_ProfileName = "browser - " + skin.getSkinName();
      g_logger.debug("Browser panel constructed.");

      // A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL keeps
      // cookies from every domain.
      cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(cookieManager);

   }

   /*
    * (non-Javadoc)
    *
    * @see com.garnelix.harmony.client.ui.AbstractPanel#setSkin(com.garnelix.harmony.oemdata.oemskin.Skin)
    */
   public void setSkin( Skin skin ) {
      // Captured before super.setSkin replaces it, so the comparison below sees the previous skin.
      Skin oldSkin = this.getSkin();
      super.setSkin(skin);
      // Calls equals on the new skin, so a null argument throws. Re-setting an equal skin keeps
      // the session; a different skin aborts it and may load the abandon page.
      if( !skin.equals(oldSkin) ) {
         abortSession(true);
      }
   }

   public String getUserAgent() {
      return m_UserAgent;
   }

   public void addButtonListener( final IHtmlUiButtonListener buttonListener ) {
      m_buttonListener.addHtmlUIButtonListener(buttonListener);
   }

   public void removeButtonListener( final IHtmlUiButtonListener buttonListener ) {
      m_buttonListener.removeHtmlUIButtonListener(buttonListener);
   }

   // Initializes browser instance and waits until the first page load has ended
   private void initBrowser(String url) {
      // Built on the calling thread and given its scene later from the JavaFX thread.
      final JFXPanel fxPanel = new JFXPanel();

      System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");

      BrowserPanel panel = this;
      // Counted down once by initListener when the first load reaches a terminal state; the caller
      // waits on it at the end of this method.
      CountDownLatch latchToWaitForJavaFx = new CountDownLatch(1);

      // SUCCEEDED, FAILED and CANCELLED all end the wait, so a failed page still unblocks the
      // caller; SCHEDULED and RUNNING are ignored.
      ChangeListener<Worker.State> initListener = new ChangeListener<Worker.State>() {
         @Override
         public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
               if ((newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED )
                       && latchToWaitForJavaFx != null) {
                  latchToWaitForJavaFx.countDown();
               }
         }
      };
      g_logger.debug("showBrowser:initBrowser" + url);
      // Queued on the Swing event thread before the JavaFX task starts, so it runs ahead of the
      // panel.add that the task queues later and clears any earlier browser component.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            panel.removeAll();
            g_logger.debug("initBrowser: removeAll executed");
         }
      });
      // Every WebView and WebEngine step must run on the JavaFX Application Thread, so
      // construction and loading are posted here.
      Platform.runLater(new Runnable() {
         @Override
         public void run() {
            Stage stage = new Stage();
            Group root = new Group();
            Scene scene = new Scene(root);

            webView = new WebView();
            webView.setContextMenuEnabled(false);
            webView.autosize();
            // Starts at the 1024x768 resolution size; refreshDisplay changes it later to the
            // frame's dimension.
            webView.setPrefSize(AbstractMainFrame.RESOLUTION_1024_768.getWidth(),
                                                             AbstractMainFrame.RESOLUTION_1024_768.getHeight());
            webEngine = webView.getEngine();
            root.getChildren().add(webView);

            stage.setScene(scene);
            fxPanel.setScene(scene);

            // Set before load so that the first request already carries the client's user agent.
            webEngine.setUserAgent(m_UserAgent);
            // Swing components may only be changed on the event thread, so the panel is filled
            // from there.
            SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                  panel.add(fxPanel);
               }
            });

            final SupportDialog supportDialog = new SupportDialog(panel);

            // A new dispatcher replaces the reference on every initBrowser. Because it is assigned
            // on the JavaFX thread, operation events arriving earlier find null and are logged as
            // dropped.
            m_eventQueue = new EventDispatcher(BrowserPanel.this, m_buttonListener);

            // Attached before webEngine.load so that the first load's state changes cannot be
            // missed.
            webEngine.getLoadWorker().stateProperty().addListener(initListener);

            // getEventQueue() already returns the dispatcher assigned a few lines above, since
            // both run in this same task.
            ChangeListener<Worker.State> progressListener = new ProgressEventListener(panel, panel.getSkin(),
                    getEventQueue(),m_pageLoadListener, m_actionPerformer);
            webEngine.getLoadWorker().stateProperty().addListener(progressListener);

            // Restores cookies that getBrowserCookieString saved for this skin folder. Values of
            // length 0 or 1 are skipped, so an empty or one-character string restores nothing.
            PreferenceHolder preferences = new PreferenceHolder(panel.getSkin().getFolderName());
            preferences.load();
            if(preferences.getCookies() != null && preferences.getCookies().length() > 1) {
               try {
                 // On a URISyntaxException only the stack trace is printed, and the page still
                 // loads without the restored cookies.
                 CookieUtils.writeCookies(cookieManager, new URI(url), preferences.getCookies());
               } catch (URISyntaxException ex) {
                 ex.printStackTrace();
               }
            }
            webEngine.load(url);
         }
      });
      // Registers the change handler so that later preference changes call updateNetworkSettings.
      PreferenceHolder preferenceHolder = new PreferenceHolder(getSkin().getFolderName());
      preferenceHolder.addPreferenceChangeListener(m_PreferencesChangeHandler);
      updateUserPreferences();
      try {
        // Blocks the calling thread until the first load ends. This method must not run on the
        // JavaFX Application Thread, because the task that loads the page could never run while
        // that thread waits.
        latchToWaitForJavaFx.await();
        // Only the first load is watched by the latch; the progress listener stays attached for
        // later navigation.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            webView.getEngine().getLoadWorker().stateProperty().removeListener(initListener);
          }
        });
      } catch (InterruptedException e) {
        // If interrupted, the method returns without waiting, and initListener stays attached to
        // the load worker.
        g_logger.debug("initBrowser: InterruptedException" );
      }
   }

   /**
    * Returns the web engine of the browser.
    *
    * @return WebEngine
    */
   public WebEngine getJSWindow() {
      // Null until the JavaFX task of the first initBrowser has run.
      return webEngine;
   }

   /**
    * Joins name=value pairs from every stored cookie with no separator, so cookies a=1 and b=2
    * give "a=1b=2"; an empty store gives "".
    */
   private String getCookies() {
     String cookies = "";
     for(HttpCookie cookie:cookieManager.getCookieStore().getCookies()) {
       cookies += cookie.getName() + "=" + cookie.getValue();
     }
     return cookies;
   }

   /**
    * get cookie string from service
    *
    * @param url
    *          browser url
    * @return string of cookie's
    */
   public String getCookieStringFromService(URL url) {
      // Any failure, and a missing service, both yield null, so callers must handle null as well
      // as a string.
      try {
         final ICookieService service =
            (ICookieService)ServiceManager.getInstance().getService(ICookieService.class);
         if( service == null ) {
            return null;
         }
         return service.getCookieString(url);
      } catch(Exception e) {
         g_logger.error("getCookieStringFromService: exception occurs. " + e.getMessage());
         return null;
      }
   }

   /**
    * Set cookie string to service
    *
    * @param url
    *          browser url
    * @param browserCookie
    */
   public void setCookieStringToService(URL url,
                                        String browserCookie) {
      final ICookieService service =
         (ICookieService)ServiceManager.getInstance().getService(ICookieService.class);
      // The service's cookies for this URL are cleared first, so afterwards it holds only the
      // browser's string; without a service, nothing happens.
      if( service != null ) {
         service.clearCookies(url);
         service.setCookieString(url, browserCookie);
      }
    
   }

   public String getBrowserCookieString(URL url){
      List<HttpCookie> cookies = null;
      try {
        // url.toURI() runs before any null check, so a null or unconvertible URL is caught below
        // and returns null.
        cookies = cookieManager.getCookieStore().get(url.toURI());
        final StringBuffer buffer = new StringBuffer();

        for (int i = 0;i < cookies.size();i++) {
          HttpCookie cookie = cookies.get(i);
          final String domain = cookie.getDomain();

          if (url != null &&
                  (url.getHost()).equals(domain) &&
                  cookie.getValue() != null &&
                  cookie.getName() != null) {
            buffer.append(cookie.getName()).append("=").append(cookie.getValue());
            // The separator depends on the position in the full cookie list, not on the position
            // among the cookies kept.
            if (i != cookies.size() -1) {
              buffer.append("; ");
            }
          }
        }

        // As a side effect, the whole cookie store is serialized and saved to this skin's
        // preferences, where initBrowser restores it; a null or one-character JSON result is not
        // saved.
        String cookieJson = CookieUtils.getAllCookies(cookieManager);
        PreferenceHolder preferences = new PreferenceHolder(getSkin().getFolderName());
        preferences.load();
        if(cookieJson != null && cookieJson.length() > 1){
          preferences.setCookies(cookieJson);
          preferences.save();
        }
        return buffer.toString();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
   }

   public void setBrowserCookieString(String cookieString){

   }

   // Update user preferences for browser sub-sytem
   private void updateUserPreferences() {
      // Network settings are currently the only browser preference applied here.
      updateNetworkSettings();
   }

   /**
    * Update Nework settings like proxy
    */
   public void updateNetworkSettings() {
   }


    /**
     * Exceptions from the proxy lookup are logged and not rethrown, despite the throws clause.
     */
    private void setAuthIdentity(String proxyHost, int proxyPort, String userName, String password,String domainName) throws Exception {
      try {
         // The lookup returns a map keyed by authentication type; only its values are walked.
         final Map proxyTypes = m_ProxyAuthenticationFinder.getAuthenticationTypes(
            proxyHost, proxyPort );
         final Iterator it = proxyTypes.values().iterator();
         while( it.hasNext() ) {
            final AuthenticationType type = (AuthenticationType)it.next();
         }
      } catch( HttpException e ) {
        g_logger.error("setAuthIdentity: HttpException occurs. " + e.getMessage());
      } catch( IOException e ) {
        g_logger.error("setAuthIdentity: IOException occurs. " + e.getMessage());
      }
   }

   /**
    * After settings have changed apply these settings here to our browser
    */
   public void updateSettingsToPreferences(){
      // Obtain proxy setting from the preference store
      PreferenceHolder preferences = new PreferenceHolder(
      getSkin().getFolderName() );
      // A fresh holder is loaded from the skin folder on each call, so the latest saved proxy
      // settings are read.
      preferences.load();

      if( preferences.isShouldUseProxy() ) {
         String proxyHost = preferences.getProxyHost();
         // Stays 0 when the stored port is not a number; for example, "80a" leaves the port at 0.
         int proxyPort = 0;
         try {
            proxyPort = Integer.parseInt(preferences.getProxyPort());
         } catch(NumberFormatException e) {
         }
         // The network lookup happens only when m_UpdateAuth is true; every failure is logged and
         // the method still returns normally.
         if(m_UpdateAuth) {
            try {
               final Map proxyTypes = m_ProxyAuthenticationFinder.getAuthenticationTypes(
                  proxyHost, proxyPort );
               final Iterator it = proxyTypes.values().iterator();
               while( it.hasNext() ) {
                  final AuthenticationType type = (AuthenticationType)it.next();
               }
            } catch( HttpException e ) {
              g_logger.error("updateSettingsToPreferences: HttpException occurs. " + e.getMessage());
            } catch( IOException e ) {
              g_logger.error("updateSettingsToPreferences: IOException occurs. " + e.getMessage());
            }
            catch( Exception e ) {
              g_logger.error("updateSettingsToPreferences: JRexException occurs. " + e.getMessage());
            }
         }
      }
   }

   public void disposeBrowser() {
      g_logger.debug("disposeBrowser: enter");
      // The handler removed here is the same instance that initBrowser registered through another
      // holder for this skin folder.
      final PreferenceHolder preferenceHolder =
         new PreferenceHolder(getSkin().getFolderName());
      preferenceHolder.removePreferenceChangeListener(m_PreferencesChangeHandler);
    }


   /**
    * Loads a URL synchronously
    * @param myURL URL to be loaded in to the browser
    */
   public void loadURL(String myURL) throws Exception {
      // The default flag is 0.
      loadURL(myURL, 0);
   }

   public void loadURL(String myURL, int flag)
      throws Exception{
      g_logger.debug("loadURL: enter (" + myURL +")");
      // Surrounding spaces are trimmed first, so a blank URL returns without rebuilding the
      // browser.
      myURL = myURL.trim();
      if ( "".equals(myURL) ) {
            return;
      }

      // Each load rebuilds the WebView and dispatcher and blocks until that load succeeds, fails
      // or is cancelled.
      initBrowser(myURL);
      }

   public void abortSession( boolean i_loadAbortSessionPage ) {
      g_logger.debug("abortSession: enter");
     // The abandon page loads only when a peer window is set and the caller asks for it; otherwise
     // only the dispatcher is stopped.
     if( m_PeerWindow != -1 && i_loadAbortSessionPage ) {
          // The load runs on its own thread, because loadURL blocks on the JavaFX load latch.
          Runnable r = new Runnable() {
           public void run() {
             final String url = ClientProperties.getSessionAbandonUrl();
             try {
               // Failures while loading the abandon page are logged, and the cookie clearing below
               // still runs.
               loadURL(url);
             } catch (Exception jre) {
               g_logger.error("abortSession: JRexException occurs. " + jre.getMessage());
             }
             // After the abandon page loads, the service's cookies for that URL are cleared.
             final ICookieService service = (ICookieService)ServiceManager.
             getInstance().getService(ICookieService.class);
             if(service != null){
               URL target = null;
              try {
                 target = HttpHelper.getURL(url);
                 service.clearCookies(target);
               } catch (MalformedURLException e) {
                 g_logger.error("abortSession: MalformedURLException occurs. " + e.getMessage());
                 e.printStackTrace();
               }
             }
            }
          };
          Thread thread = new Thread(r);
          thread.start();
          try {
            // join makes abortSession wait until the abandon page has loaded and the cookies are
            // cleared, and then it pauses another 100 ms.
            thread.join();
            Thread.sleep(100);
          } catch (InterruptedException e1) {
            // do nothing
          }
     }

     // The dispatcher is stopped and dropped in every case, so later operation events are logged
     // as dropped until the next initBrowser.
     if( m_eventQueue != null ) {
       m_eventQueue.stop();
       m_eventQueue = null;
     }
   }


   public void refresh() {
   }

   public void refreshDisplay(final Dimension dimension) {
      // Resizing runs on the JavaFX thread and does nothing before initBrowser has created the
      // WebView.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          if (webView == null) {
            return;
          }
          webView.autosize();
          webView.setPrefSize(dimension.getWidth(),
                  dimension.getHeight());
        }
      });
   }

   public String getCurrentUrl() {
      // Always returns null.
      String currentUrl = null;
      return currentUrl;
   }

   public void loadHTMLInputStream( InputStream inputStream )
      throws Exception {
   }

   public void updateUIState() {
   }


   /*
    * (non-Javadoc)
    *
    * @see com.garnelix.harmony.client.ui.AbstractPanel#exit()
    */
   public void exit() {
   }

   public DownloaderWorkflow getDownloader() {
      return m_Downloader;
   }

   public void setDownloader( DownloaderWorkflow downloaderWorkflow ) {
      m_Downloader = downloaderWorkflow;
   }

   /**
    * Synchronized with onCancelDownload on this panel. Only the first patch-data message starts a
    * workflow while m_Downloader is set.
    */
   synchronized void onReceiveDnld( Element patchData ) {
      if( getDownloader() == null ) {
         final DownloaderWorkflow downloader =
            new DownloaderWorkflow( patchData, m_DownloadProgress, this );
         // Stored before start, so a concurrent caller waiting on the monitor already sees a
         // downloader and does not start a second one.
         setDownloader(downloader);
         downloader.start();
      }
   }

   /**
    * Does nothing when no download exists, and it leaves m_Downloader set after cancelling.
    */
   synchronized void onCancelDownload() {
      final DownloaderWorkflow downloader = getDownloader();
      if( downloader != null ) {
         downloader.cancelDownload();
      }
   }

   boolean isUseLiveConnect() {
      return m_useLiveConnect;
   }

   public IEventDispatcher getEventQueue() {
      return m_eventQueue;
   }

   public void getButton() {
      // With live connect off, the request is silently ignored; with it on but no dispatcher, it
      // is logged as dropped.
      if( m_useLiveConnect ) {
         if(m_eventQueue != null) {
            m_eventQueue.enqueue( new BrowserUIEvent( "GetButton", "blah" ) );
         } else {
            g_logger.warn("getButton message dropped.");
         }
      }
   }

   public void setState( String stateName, String value ) {
      if( m_useLiveConnect ) {
         if(m_eventQueue != null) {
            // The state name and value travel together as a two-element array payload.
            m_eventQueue.enqueue( new BrowserUIEvent( "SetState",
                    new String[] {stateName, value} ) );
         } else {
            g_logger.warn("SetState message dropped.");
         }
      }
   }

   public void getState( String stateName ) {
      if( m_useLiveConnect ) {
         if(m_eventQueue != null) {
            m_eventQueue.enqueue( new BrowserUIEvent( "GetState", stateName) );
          } else {
            g_logger.warn("GetState message dropped.");
         }
      }
   }

   public void operationStarted( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationStarted");
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         // Events from background operations are not shown to the page; an event without an
         // operation counts as foreground.
         if ( operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnStart", "Got OnStart"));
         }
      }
      else{
         g_logger.warn("operationStarted message dropped.");
      }
      // Cancelling also reports the driver permission as blocked (true), so every start ends any
      // pending detection.
      m_remoteDetectionTask.cancel();
   }

   public void operationError( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationError " + event.getMessage());
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnError", event.getMessage()));
         }
      }
      else{
         g_logger.warn("operationError message dropped.");
      }
      // Errors end any pending detection the same way as a start does.
      m_remoteDetectionTask.cancel();
   }

   public void operationOnProgress( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationOnProgress"
              + event.getProgress());
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            // Progress is sent as its decimal string form.
            m_eventQueue.enqueue(new BrowserUIEvent("OnProgress",
                    String.valueOf(event.getProgress())));
         }
      }
      else{
         g_logger.warn("operationOnProgress message dropped.");
      }
   }

   public void operationEvent( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationEvent " + event.getMessage());
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnEvent", event.getMessage()));
         }
      }
      else{
         g_logger.warn("operationEvent message dropped.");
      }
   }

   public void operationIdle( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationIdle");
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnIdle", "got OnIdle"));
         }
      }
      else{
         g_logger.warn("operationIdle message dropped.");
      }
   }

   public void operationOnLogInformation( OperationEvent event ){
      g_logger.debug("BrowserPanel:operationOnLogInformation "
           + event.getMessage());
      if( m_eventQueue != null ) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnLogInformation",
                   event.getMessage()));
          }
      } else {
         g_logger.warn( "operationOnLogInformation message dropped." );
      }
      // Log information also ends pending detection and reports blocked (true).
      m_remoteDetectionTask.cancel();
   }

   public void operationOnSetInstruction( OperationEvent event ){
      g_logger.debug("BrowserPanel:operationOnSetInstruction "
         + event.getMessage());
      if( m_eventQueue != null ) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnSetInstruction",
               event.getMessage()));
         }
      } else {
         g_logger.warn( "operationOnSetInstruction message dropped." );
      }
      // Only on macOS 10.15 does an instruction start the 20-second detection. If no start, error
      // or log event cancels it first, the page receives OnDriverPermissionChanged false.
      if (isCatalina()) {
         m_remoteDetectionTask.schedule();
      }
   }

   public void operationOnFinish( OperationEvent event ){
      g_logger.debug("BrowserPanel:operationOnFinish");
      if(m_eventQueue != null) {
         final IOperation operation = event.getOperation();
         if (operation == null || !operation.isBackgoundOperation()) {
            m_eventQueue.enqueue(new BrowserUIEvent("OnFinish", "got OnFinish"));
         }
      }
      else{
         g_logger.warn("operationOnFinish message dropped.");
      }
   }

   public void operationUnitChanged( OperationEvent event ) {
      g_logger.debug("BrowserPanel:operationUnitChanged "
            + event.isConnected());
      // No background-operation filter applies here; every unit change is forwarded.
      if(m_eventQueue != null) {
         m_eventQueue.enqueue(new BrowserUIEvent("OnUnitsChanged",
                 String.valueOf(event.isConnected())));
      }
      else{
         g_logger.warn("operationUnitChanged message dropped.");
      }
   }

  /**
   * Also called from the Timer thread and from RemoteDetectionTask.cancel, so events can reach the
   * dispatcher from threads other than the caller's.
   */
  public void operationDriverPermissionChanged( Boolean blocked ) {
    g_logger.debug("BrowserPanel:operationDriverPermissionChanged "
        + blocked);
    if(m_eventQueue != null) {
      m_eventQueue.enqueue(new BrowserUIEvent("OnDriverPermissionChanged",
              String.valueOf(blocked)));
    }
    else {
      g_logger.warn("OnDriverPermissionChanged message dropped.");
    }
  }

   private class PreferencesChangeHandler implements IPreferenceChangeListener {
      /**
       * Any preference change re-applies the network settings.
       */
      public void preferenceChanged() {
         updateNetworkSettings();
      }
   }

   private class TitleCorrecter implements PropertyChangeListener {
      public void propertyChange( final PropertyChangeEvent evt ) {
         // Only title changes that start with the fixed seven-character prefix are rewritten;
         // other titles are left alone.
         if( "title".equals(evt.getPropertyName()) ) {
            String newTitle = (String)evt.getNewValue();
            if( newTitle.indexOf("JRex - ") == 0 ) {
               final String title;
               // A title longer than seven characters keeps everything after the prefix, and a
               // title that is exactly the prefix becomes "".
               if( newTitle.length() > 7 ) {
                  title = newTitle.substring(7);
               } else {
                  title = "";
               }
               final Object object = evt.getSource();
               // The change applies only when the event source is a JFrame.
               if( object instanceof JFrame ) {
                  final JFrame frame = ((JFrame)object);
                  frame.setTitle(title);
               }
            }
         }
      }
   }

  public void operationOnUnexpectedDisconnect( OperationEvent event ) {
    // Only logs the event; nothing is sent to the page.
    g_logger.debug("UpdatePanel:operationOnUnexpectedDisconnect " + event.isConnected());
  }

  private Boolean isMac() {
    // Case-insensitive check that the os.name property contains "mac".
    return System.getProperty("os.name").toLowerCase().contains("mac");
  }


  /**
   * Returns Optional.of(true) when the unit's skin id is in belcarraSkinIds; when no id matches,
   * the returned reference is null rather than an Optional.
   */
  private Optional<Boolean> isBelcarraUnit() {
    Optional <Boolean> belcarraUnit = null;

    for (int skinId : belcarraSkinIds) {
      if (skinId == getUnit().getSkinId()) {
        belcarraUnit = Optional.of(true);
        break;
      }
    }

    return belcarraUnit;
  }

  /**
   * True on a Mac whose os.version contains "10.15"; for example, "10.15.7" matches and "11.0"
   * does not.
   */
  private Boolean isCatalina(){
    return
        isMac() && System.getProperty("os.version").contains("10.15");
  }

  private class RemoteDetectionTask {
    private void schedule() {

      // The task runs on the Timer's background thread and reports permission as not blocked
      // (false).
      TimerTask task = new TimerTask() {
         public void run() {
           g_logger.debug("BrowserPanel:task: executed");
             BrowserPanel.this.operationDriverPermissionChanged(false);
         }
       };
      // A cancelled Timer cannot take new tasks, so a new one is created after each cancel.
      if (m_timer == null){
        m_timer = new Timer();
      }
      // Repeated calls before a cancel add more tasks to the same timer, and each one fires after
      // its own delay.
      m_timer.schedule(task, delayMillis );
      g_logger.debug("BrowserPanel:scheduled");
    }

    private void cancel() {
      if (m_timer != null) {
        // Timer.cancel discards every pending task at once.
        m_timer.cancel();
        m_timer = null;
      }
      g_logger.debug("BrowserPanel:task: cancelled");
      // Reports blocked (true) even when no task was scheduled, so every cancelling event also
      // sends this to the page.
      BrowserPanel.this.operationDriverPermissionChanged(true);
    }

    private Boolean hasScheduled() {
      // Stays true after a task has fired, until cancel drops the timer.
      return m_timer != null;
    }
  }
}
