/*
 * Fetches content that the browser page points at and routes it by its HTTP content type to the
 * action performer or to the panel. downLoadAsync builds a full URL from a relative path, runs
 * downLoadContent on a one-thread pool and waits for it. downLoadContent uses the inner
 * HttpClientRequest to GET the bytes with the panel's user agent and the cookie service's cookies,
 * then performAction picks the handler. When a tutor download starts a learning operation, this
 * object is passed as its listener. learningStarted and learningEnded then attach and detach a
 * callback that turns the page's Skip and Exit controls into calls on that operation.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.ILearningOperation;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.common.web.transfer.HttpHelper;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Timer;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class StreamListener implements ILearningOperationListener {

	private final BrowserPanel panel;

	private IUIActionPerformer m_actionPerformer;

	/**
	 * Non-null only between learningStarted and learningEnded. It also guards against a second
	 * learningStarted adding another button listener.
	 */
	private IHtmlUiButtonListener m_learningCallback;

	private static final String BASE_URL_PREFIX = "/EasyZapper/New/";

	/**
	 * Computed once when the class loads, so relative paths are always resolved against the
	 * protocol and host read at that moment.
	 */
	private static final String BASE_URL = ClientProperties.getProtocol()
			+ ClientProperties.getHost();

	private static final Logger g_logger = Logger.getLogger(StreamListener.class);

	StreamListener(BrowserPanel panel, IUIActionPerformer i_actionPerformer) {
		this.panel = panel;
		m_actionPerformer = i_actionPerformer;
	}

	@SuppressWarnings("deprecation")
	private void performAction(byte[] bytes, String mimeType, String requestURI) {
		try {
			Skin skin = this.panel.getSkin();
			if (null != mimeType) {
				if (mimeType.equals("")) {
					EZHex ezHex = new EZHex(bytes);
					m_actionPerformer.onStartUpdate(skin, panel.getUnit(),
							ezHex);
				} else if (mimeType.equals("application/x-easyzapper-hex")) {
					EZHex ezHex = new EZHex(bytes);
					m_actionPerformer.onStartUpdate(skin, panel.getUnit(),
							ezHex);
				} else if (mimeType.equals("application/x-easyzapper-tutor")) {
					EZTut ezTut = new EZTut(bytes);
					m_actionPerformer.onStartLearn(skin, panel.getUnit(), ezTut,
							this);
				} else if (mimeType.equals("application/x-easyzapper-upgrade")) {
					EZUpgrade ezUp = new EZUpgrade(bytes);
					m_actionPerformer.onStartUpgrade(skin, panel.getUnit(),
							ezUp);
				} else if (mimeType.equals("application/harmony-firmware")) {
					// Firmware and config payloads go to a temp file first because
					// HarmonyConfigFile is built from a File. The prefix hfw or hcu names that
					// file.
					File file = createTempFile("hfw", bytes);
					HarmonyConfigFile configFile = new HarmonyConfigFile(file);
					m_actionPerformer.onStartUpgrade(skin, panel.getUnit(),
							configFile);
				} else if (mimeType.equals("application/harmony-config")) {
					File file = createTempFile("hcu", bytes);
					HarmonyConfigFile configFile = new HarmonyConfigFile(file);
					m_actionPerformer.onStartUpdate(skin, panel.getUnit(),
							configFile);
				} else if (mimeType.equals("application/harmony-openlink")) {
					// The body is read as a UTF-8 URL and opened in an external browser.
					String url = new String(bytes, "UTF-8");
					BrowserLauncher.launchBrowserNew(url);
				} else if (mimeType.equals("application/octet-stream")) {
					/*
					 * The web site identifies the EZHex and EZUpgrade data with
					 * a mime-type of application/octet-stream, so check the URL
					 * to differentiate these and handle natively.
					 */
					if (requestURI.indexOf("EZUp") > -1) {
						// The markers are checked in this order, so a URL containing both EZUp and
						// EZHex is handled as an upgrade. A URL with none of them is ignored.
						EZUpgrade ezUp = new EZUpgrade(bytes);
						m_actionPerformer.onStartUpgrade(skin, panel.getUnit(),
								ezUp);
					} else if (requestURI.indexOf("EZHex") > -1) {
						EZHex ezHex = new EZHex(bytes);
						m_actionPerformer.onStartUpdate(skin, panel.getUnit(),
								ezHex);
					} else if (requestURI.indexOf("EZTut") > -1) {
						EZTut ezTut = new EZTut(bytes);
						m_actionPerformer.onStartLearn(skin, panel.getUnit(),
								ezTut, this);
					}
				} else if (mimeType.equals("application/x-easyzapper-dnldinfo")) {
					try {
						// The body is parsed as XML and its root element goes to the panel. A
						// parse failure becomes an "Error in patch data" operation error instead
						// of reaching the outer catch.
						ByteArrayInputStream b = new ByteArrayInputStream(bytes);
						SAXReader xmlReader = new SAXReader();
						// Keep the downloaded patch data from pulling in external entities
						try {
							xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						} catch (SAXException e) {
							// If the parser rejects a feature, the failure is only logged and
							// parsing still goes ahead.
							g_logger.debug(e.getMessage());
						}
						org.dom4j.Document patchDataDocument = xmlReader
								.read(b);
						Element patchData = patchDataDocument
								.getRootElement();
						panel.onReceiveDnld(patchData);
					} catch (DocumentException e) {
						panel.operationError(new OperationEvent(this, panel.getUnit(),
								null, "Error in patch data"));
					}
				} else if (mimeType.equals("application/x-easyzapper-dnldstop")) {
					panel.onCancelDownload();
				} else if (mimeType
						.equals("application/x-easyzapper-closeme")) {
					closeApplication();
				}
			}
		} catch (IOException e) {
			panel.operationError(new OperationEvent(this, panel.getUnit(),
					null, e.getMessage()));
		}
	}

	private File createTempFile(String type, byte[] bytes) throws IOException,
			FileNotFoundException {
		// The file gets the given prefix and the suffix tmp, and it holds exactly the downloaded
		// bytes.
		File file = File.createTempFile(type, "tmp");
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes);
		stream.close();
		return file;
	}

	/**
	 * Hides the panel's window at once. Then, on a new thread, it calls the panel's exit hook and,
	 * only in patcher mode, asks the action performer to exit the application.
	 */
	private void closeApplication() {
		Window window = SwingUtil.getWindow(this.panel);
		if (window != null) {
			window.setVisible(false);
		}
		Runnable r = new Runnable() {
			public void run() {
				if (StreamListener.this.panel != null) {
					StreamListener.this.panel.onPanelExit();
				}
				if (ClientProperties.isRunInPatcherMode()) {
					m_actionPerformer.onExitApplication(null);
				}
			}
		};
		new Thread(r).start();
	}

	public void learningStarted(ILearningOperation learningOperation) {
		if (this.m_learningCallback == null) {
			this.m_learningCallback = new LearningOperationUserCallback(
					learningOperation);
			this.panel.addButtonListener(this.m_learningCallback);
			this.m_learningCallback.startPolling();
		}
	}

	public void learningEnded(ILearningOperation learningOperation) {
		if (this.m_learningCallback != null) {
			this.panel.removeButtonListener(this.m_learningCallback);
			this.m_learningCallback.stopPolling();
			this.m_learningCallback = null;
		}
	}

	/**
	 * Connects the HTML page's Skip and Exit controls to the running learning operation, both
	 * through direct clicks and through a poll of the page state every second.
	 */
	private class LearningOperationUserCallback implements
			IHtmlUiButtonListener {
		private Timer m_timer = null;

		private ILearningOperation m_learningOperation;

		LearningOperationUserCallback(ILearningOperation learningOperation) {
			this.m_learningOperation = learningOperation;
		}

		public void onStateChange(String i_state, String i_value) {
			// A state acts only when its value is exactly "True"; any other value is ignored.
			if ("Skip".equals(i_state)) {
				if ("True".equals(i_value)) {
					this.m_learningOperation.attemptToSkip();
				}
			} else if ("Exit".equals(i_state) && "True".equals(i_value)) {
				this.m_learningOperation.attemptToExit();
			}
		}

		public void onClick(String buttonName) {
			if ("Skip".equals(buttonName)) {
				this.m_learningOperation.attemptToSkip();
			} else if ("Exit".equals(buttonName)) {
				this.m_learningOperation.attemptToExit();
			}
		}

		public void startPolling() {
			// Stopping first keeps a repeated start from leaving an earlier timer running.
			stopPolling();
			Action statePollAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					StreamListener.this.panel.getState("Skip");
					StreamListener.this.panel.getState("Exit");
				}
			};
			// The Swing Timer fires on the event dispatch thread every 1000 ms until stopPolling
			// stops it.
			this.m_timer = new Timer(1000, statePollAction);
			this.m_timer.start();
		}

		public void stopPolling() {
			if (this.m_timer != null) {
				this.m_timer.stop();
				this.m_timer = null;
			}
		}
	}

	public void downLoadAsync(final String path) {

		Callable<Void> callable = new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				String requestURL = path;
				if (!path.contains("http://") && !path.contains("https://")){
					requestURL = path.contains(BASE_URL_PREFIX) ? BASE_URL + path :  BASE_URL + BASE_URL_PREFIX + path;
				}
				downLoadContent(requestURL);
				return null;
			}
		};
		// Each call gets a fresh single-thread pool. future.get blocks the caller until the
		// download and its dispatch finish, and any exception from them is only logged. The pool
		// is shut down in every case.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		try {
			Future<Void> future = pool.submit(callable);
			future.get();
		} catch (InterruptedException | ExecutionException e) {
			g_logger.debug("downLoadContent: InterruptedException");
		} finally {
			pool.shutdown();
		}
	}

	private void downLoadContent(String requestURL) {
		HttpClientRequest clientRequest = new HttpClientRequest(requestURL);
		// A null result means the request failed, and nothing is dispatched. The content type is
		// null when the response had no Content-Type header, and performAction then does nothing.
		byte[] bytes = clientRequest.getMethod();
		if (null != bytes) {
			System.out.println("response body----->   " + bytes);
			performAction(bytes, clientRequest.getContentType(), requestURL);
		}
	}

	/**
	 * Performs one GET per instance; getContentType has a value only after getMethod has read a
	 * Content-Type header.
	 */
	public class HttpClientRequest {

		private String url;
		private String mContentType;

		HttpClientRequest(String httpUrl) {
			this.url = httpUrl;
		}

		private void setContentType(String contentType) {
			this.mContentType = contentType;
		}

		public String getContentType() {
			return this.mContentType;
		}

		/**
		 * Returns the whole response body, or null on a protocol or I/O error. The body is
		 * returned whatever the status code is.
		 */
		public byte[] getMethod() {
			ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
			URL target = null;
			try {
				target = HttpHelper.getURL(url);
				g_logger.debug("url: " + target.toExternalForm());
			} catch (MalformedURLException mue) {
				g_logger.error(mue.getMessage());
			}
			HttpClient httpClient = new HttpClient();
			HttpMethod method = null;
			try {
				method = new GetMethod(target.toExternalForm());
				method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
						new DefaultHttpMethodRetryHandler());
				method.setFollowRedirects(true);
				method.setRequestHeader("User-Agent",
						StreamListener.this.panel.getUserAgent());
				ICookieService cookieService = (ICookieService) ServiceManager
						.getInstance().getService(ICookieService.class);
				// Cookies the cookie service holds for this URL are copied into the client before
				// the request is sent.
				HttpClientHelper.setCookiesToHttpClient(httpClient,
						cookieService.getCookies(target));
				int responseCode = httpClient.executeMethod(method);
				// The sent and received cookies are stored back into the cookie service only on
				// status 200 or 302.
				if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					cookieService.setCookiesUsingRequestHeader(target,
							method.getRequestHeader("Cookie"));
					cookieService.setCookiesUsingResponseHeader(target,
							method.getResponseHeader("Set-Cookie"));
				}
				Header header = method.getResponseHeader("Content-Type");
				if (null != header) {
					setContentType(header.getValue());
					g_logger.debug("Mime Type------> " + header.getValue());
				}
				InputStream pInput = method.getResponseBodyAsStream();
				// Copies the stream one byte at a time into the in-memory buffer until it returns
				// -1.
				int reads = pInput.read();
				while (reads != -1) {
					responseBody.write(reads);
					reads = pInput.read();
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
				g_logger.error(e.getMessage());
				return null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				g_logger.error(ioe.getMessage());
				return null;
			} finally {
				// The connection is released on both the success and the error paths.
				if (method != null) {
					method.releaseConnection();
				}
			}
			return responseBody.toByteArray();
		}
	}
}
