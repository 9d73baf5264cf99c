/*
 * Downloads the files a patch description lists, checks each against its expected checksum, and
 * then hands an installer image to an external launcher before ending the client process.
 * patchProcess reads the XML, passes each Download element to downloadProcess, and then passes the
 * Install element, if there is one, to installProcess. All files land in a patch directory under
 * the system temp directory, and locateTarget resolves every file name there. An
 * IDownloadTransferWatcher is called throughout to report phases and byte counts. The same
 * watcher's interlock lets a cancel stop work before a file starts or between buffers.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.util.Md5Checksum;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Applies a patch: downloads the patch files, verifies them, and runs the installer step.
 */
public class Patcher {

	private static final Logger g_logger = Logger.getLogger(Patcher.class);
	private static final int DOWNLOAD_TIMEOUT = 100;
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Must be declared above the static block, because static initializers run in textual order
	 * and the block loads into this object.
	 */
	private static Properties patcherProperties = new Properties();
	private static final String PATCHER_PROPERTIES_FILE = "patcher.properties";
	private File clientHome;
	/**
	 * Instance initializer, so it reads the property only after the class's static block has
	 * already loaded the file.
	 */
	private String forkerExecutable = Patcher.patcherProperties.getProperty("patcher.forker.executable");
	public static final long downloadUpdateResolution = 4096L;

	static {
		try {
			// Runs once, when the class loads; if loading throws an IOException, it is only logged
			// and the properties stay empty.
			patcherProperties.load(Patcher.class.getClassLoader().getResource(PATCHER_PROPERTIES_FILE).openStream());
		}
		catch (IOException e) {
			g_logger.error("Could not load configuration properties file", e);
		}
	}

	public Patcher() {
		File clientHomeRelative = new File(".");
		try {
			// Resolves "." to an absolute path once, falling back to the relative file if
			// resolution fails.
			clientHome = clientHomeRelative.getCanonicalFile();
		}
		catch (IOException e) {
			clientHome = new File(".");
		}
	}

	public void patchProcess(String vendor, String userAgent, Element patchData, IDownloadTransferWatcher transferWatcher, String targetFolderName) throws PatchException {
		// Absolute XPath, evaluated from the document root rather than from patchData, while
		// TotalSize below is read as a direct child of patchData.
		List download = patchData.selectNodes("/Patch/Download");
		int numberOfDownloads = download.size();
		// A patch with no Download elements is rejected even if it has an Install element.
		if (numberOfDownloads > 0) {
			// Move to next state
			transferWatcher.reportStartDownloadPhase(numberOfDownloads);

			long totalSize = 0;
			try {
				totalSize = Long.parseLong(patchData.element("TotalSize").getText());
			}
			catch (NumberFormatException nfe) {
				throw new PatchException("Unable to parse total size", nfe);
			}

			int downloadIndex = 0;
			Iterator it = download.iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				// Incremented before the element check, so the index is the 1-based position in
				// the node list.
				downloadIndex++;
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element)node;
					downloadProcess(vendor, userAgent, downloadIndex, totalSize, e, transferWatcher, targetFolderName);
				}
			}

			// The downloads are complete; run the installer if the patch has one.
			transferWatcher.reportStartInstallPhase();

			Node node = patchData.selectSingleNode("/Patch/Install");
			if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE)) {
				Element e = (Element)node;
				// When an installer exists, executeInstallerImage ends the JVM, so
				// reportEndPatchProcess is reached only for patches without one.
				installProcess(e, targetFolderName);
			}
			else {
				transferWatcher.reportEndPatchProcess();
			}
		}
		else {
			throw new PatchException("Error retrieving download XML from patch data");
		}
	}

	/** Return a File object for the named patch image.
	 */
	private File locateTarget(Element imageData, String folderName) throws PatchException, IOException {
		String imageName = imageData.element("ImageName").getText();
		File tempDir = new File(System.getProperty("java.io.tmpdir"));

		// Use the tempDir/folderName/patch directory
		File downloadHome  = new File(tempDir, folderName);
		File patchDirectory = new File(downloadHome, "patch");
		if (!patchDirectory.isDirectory()) {
			patchDirectory.mkdirs();
			if (!patchDirectory.isDirectory()) {
				throw new PatchException("Cannot access patch download directory");
			}
		}
		File patchPathname = new File(patchDirectory, imageName);
		// Rejects names that resolve outside the patch directory, for example "../x" canonicalizes
		// to tempDir/folder/x, which lacks the ".../patch/" prefix, and the resulting IOException
		// becomes a PatchException in the caller.
		if (!patchPathname.getCanonicalPath().startsWith(patchDirectory.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid image name " + imageName);
		}
		return patchPathname;
	}
	private boolean verifyDownload(File downloadTarget, Element patchData) {
		String md5Checksum = patchData.element("Checksum").getText();
		return checkHaveValidPatch(downloadTarget, md5Checksum);
	}

	private boolean checkHaveValidPatch(File patchPathname, String md5Checksum) {
		String existingChecksum = Md5Checksum.getFileChecksum(patchPathname);
		// Exact, case-sensitive string comparison against the Checksum element's text.
		return existingChecksum.equals(md5Checksum);
	}

	private void downloadProcess(String vendor, String userAgent, int downloadIndex, long totalSize, Element downloadData, IDownloadTransferWatcher transferWatcher, String targetFolderName) throws PatchException {
		URL downloadURL = null;
		File downloadTarget = null;
		long downloadSize = 0L;
		double downloadWeight = 0.0;

		try {
			downloadURL = new URL(downloadData.element("DownloadUrl").getText());
			g_logger.debug("Downloading from: " + downloadURL);
		}
		catch (MalformedURLException murle) {
			throw new PatchException("Unable to parse download URL", murle);
		}
		try {
			downloadSize = Long.parseLong(downloadData.element("Size").getText());
			// This file's share of the whole patch, for example Size 2048 of TotalSize 8192 gives
			// 0.25. A TotalSize of zero yields an infinite or NaN weight rather than an exception,
			// since this is double division.
			downloadWeight = (double)downloadSize / totalSize;
		}
		catch (NumberFormatException nfe) {
			throw new PatchException("Unable to parse download weight", nfe);
		}
		try {
			downloadTarget = locateTarget(downloadData, targetFolderName);
			g_logger.debug("Patch file download target: " + downloadTarget.getCanonicalPath());
		}
		catch (IOException ioex) {
			throw new PatchException("Unable to create valid path from image name", ioex);
		}

		// Check the interlock in case the user has hit cancel.
		if (!transferWatcher.checkDownloadInterlock()) {
			throw new PatchException("Download cancelled");
		}
		try {
			if (downloadTarget.exists()) {
				if (verifyDownload(downloadTarget, downloadData)) {
					// A file already present with the right checksum is reported as a zero-length
					// transfer and skipped, so resumed patches do not download it again.
					transferWatcher.initializeTransfer(downloadIndex, downloadWeight, 0L);
					transferWatcher.skipDownload();
				}
				else {
					// A stale or partial file is removed before downloading it again into the same
					// path.
					downloadTarget.delete();
					downloadFile(vendor, userAgent, downloadIndex, downloadWeight, downloadURL, downloadTarget, transferWatcher);
					if (!verifyDownload(downloadTarget, downloadData)) {
						throw new PatchException("Checksum mismatch");
					}
					g_logger.debug("Download complete");
				}
			}
			else {
				downloadFile(vendor, userAgent, downloadIndex, downloadWeight, downloadURL, downloadTarget, transferWatcher);
				if (!verifyDownload(downloadTarget, downloadData)) {
					throw new PatchException("Checksum mismatch");
				}
				g_logger.debug("Download complete");
			}
		} catch (PatchException e) {
			g_logger.debug("Encountered an error during download");
			throw e;
		}

		g_logger.debug("Download complete, prompting user to install");
	}

	private void downloadFile(String vendor, String userAgent, int downloadIndex, double downloadWeight, URL downloadURL, File patchPathname, IDownloadTransferWatcher transferWatcher) throws PatchException {
		HttpClient httpClient = null;
		HttpMethod getMethod = null;
		InputStream responseStream = null;
		FileOutputStream patchFileStream = null;
		try {
			httpClient = new HttpClient();
			// Lets redirects that revisit a URL continue instead of failing the request.
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);

			getMethod = new GetMethod(downloadURL.toExternalForm());

			// Send all cookies in a single Cookie header
			getMethod.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);

			if (userAgent != null) {
				getMethod.setRequestHeader("User-Agent", userAgent);
			}
			getMethod.setFollowRedirects(true);

			HttpClientHelper.updateHttpClientSettings(vendor,httpClient);

			// Carry the stored cookies over to the request and store the ones exchanged
			ICookieService cookieService = (ICookieService) ServiceManager.getInstance().getService(ICookieService.class);
			// Loads cookies stored for this URL into the client before the request, so the
			// download server sees the session.
			HttpClientHelper.setCookiesToHttpClient(httpClient,cookieService.getCookies(downloadURL));

			int responseCode = httpClient.executeMethod(getMethod);

			g_logger.debug("Download Status: " + getMethod.getStatusLine());

			if (responseCode == HttpStatus.SC_OK) {
				// Cookies are recorded only after a 200 response, from both the sent Cookie header
				// and any Set-Cookie headers received.
				cookieService.setCookiesUsingRequestHeader(downloadURL,getMethod.getRequestHeader("Cookie"));
				cookieService.setCookiesUsingResponseHeader(downloadURL,getMethod.getResponseHeader("Set-Cookie"));

				long contentLength = 0;
				// A missing Content-Length is treated as a server error, because the watcher needs
				// the total to track progress.
				if (getMethod.getResponseHeader("Content-Length") == null) {
					throw new PatchException("HTTP service error");
				}
				try {
					contentLength = Long.parseLong(getMethod.getResponseHeader("Content-Length").getValue());
				}
				catch (NumberFormatException nfe) {
					throw new PatchException("HTTP service error", nfe);
				}
				// Starts progress for this file only once its length is known, so a failed request
				// never initializes a transfer.
				transferWatcher.initializeTransfer(downloadIndex, downloadWeight, contentLength);
				responseStream = getMethod.getResponseBodyAsStream();
				patchFileStream = new FileOutputStream(patchPathname);
				transferStream(responseStream, patchFileStream, transferWatcher);
			}
			else {
				throw new PatchException("Error returned by download server");
			}
		}
		catch (HttpException http) {
			throw new PatchException("HTTP protocol error", http);
		}
		catch (IOException ioe) {
			throw new PatchException("HTTP transport error", ioe);
		}
		finally {
			if (getMethod != null) {
				// Returns the connection first, then closes the response and file streams, each on
				// its own so one failing close does not skip the other.
				getMethod.releaseConnection();
			}
			if (responseStream != null) {
				try {
					responseStream.close();
				}
				catch (IOException ioe) {
					g_logger.error("Error closing response stream", ioe);
				}
			}
			if (patchFileStream != null) {
				try {
					patchFileStream.close();
				}
				catch (IOException ioe) {
					g_logger.error("Error closing response stream", ioe);
				}
			}
		}
	}

	private void installProcess(Element installData, String targetFolderName) throws PatchException {
		File installTarget = null;
		try {
			installTarget = locateTarget(installData, targetFolderName);
			g_logger.debug("Installer image target: " + installTarget.getCanonicalPath());
		}
		catch (IOException ioex) {
			throw new PatchException("Unable to create valid path from image name", ioex);
		}
		String executionParams = installData.element("ImageParams").getText();
		executeInstallerImage(installTarget, executionParams);
		// Reached only if executeInstallerImage returns, which it does not do on success because
		// that method calls System.exit.
		assert(false);
	}

	/**
	 * Hands the installer image to the forker executable, which runs it while the client exits.
	 */
	private void executeInstallerImage(File installTarget, String executionParams) throws PatchException {
		try {
			// Forker path and installer path are each wrapped in double quotes; ImageParams is
			// appended as given, only when non-empty.
			String command = "\"" + forkerExecutable + "\" \"" + installTarget.getCanonicalPath() + "\"";
			if (!executionParams.equals("")) {
				command += " " + executionParams;
			}
			// Blocks until the forker process exits; an interruption is logged and execution still
			// continues to the exit below.
			Runtime.getRuntime().exec(command).waitFor();
		}
		catch (IOException ioe) {
			throw new PatchException("Unable to launch installer image", ioe);
		}
		catch (InterruptedException ie) {
			g_logger.error("forker interrupted");
		}
		g_logger.debug("Installer launched, exiting.");
		// Ends the client so the installer can replace its files; only a launch IOException avoids
		// this.
		System.exit(0);
	}

	/**
	 * Copies the download to the file while the watcher's interlock holds, counting the bytes.
	 */
	private void transferStream(InputStream in, OutputStream out, IDownloadTransferWatcher watcher) throws IOException, PatchException {
		byte[] buf = new byte[BUFFER_SIZE];
		do {
			int len = in.read(buf);
			// A negative read means end of stream, which is the only normal return and leaves the
			// file complete.
			if (len < 0) {
				return;
			}
			out.write(buf, 0, len);
			// Reports each chunk to the watcher before checking the interlock, so a cancel still
			// writes the chunk in progress.
			watcher.incrementTransferCount(len);
		} while (watcher.checkDownloadInterlock());
		// Reached when the interlock is released mid-transfer; the partial file is left in place
		// and later fails verification or is deleted and downloaded again.
		throw new PatchException("Download interlock released");
	}
}
