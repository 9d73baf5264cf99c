/*
 * Fetches an XML manifest from the support URL, reads its total size and its list of Download
 * entries, and downloads each listed file, checking each against its MD5 checksum. downloadPatch
 * drives the work, and downloadFiles handles each entry in order, stopping at the first failure.
 * getStoredFolder chooses where a file goes: device.properties goes to the application root, and
 * every other name goes to a per-user remote folder. isInsideFolder rejects names that would
 * resolve outside that folder. deleteFiles removes two property files from the same locations.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSService;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class SupportDownloader extends AbstractHTTPDownloader {
	
	protected static final Logger g_logger = Logger.getLogger(SupportDownloader.class);
	private String m_folderName;

	public SupportDownloader(String vendor, String folderName) {
		this(vendor, folderName, ClientProperties.getSupportUrl());
	}

	private SupportDownloader(String vendor, String folderName, String upgradeURLString) {
		super(vendor, upgradeURLString);
		m_folderName = folderName;
	}	
		
	@Override
	public boolean downloadPatch(IDownloadTransferWatcher watcher) throws PatchException {
		setProgress(watcher);
		boolean result = false;
		// A null manifest element skips the download and leaves the result false.
		Element patchElement = downloadXmlFile(getUpgradeUrlString(), m_Vendor, null, "");
		if (null != patchElement) {
			Element sizeElement = patchElement.element("size");
			if (null == sizeElement) {
				return false;
			}
			String size = sizeElement.getText();
			// If the size text is null, the total falls back to 0x100000 (1,048,576). Text that
			// Long.parseLong cannot read throws NumberFormatException out of this method.
			long totalSize = null != size ? Long.parseLong(size.trim()) : 0x100000;
			setTotalSize(totalSize);
			List fileNodes = patchElement.elements("Download");
			result = downloadFiles(fileNodes);
		}
		return result;
	}

	/**
	 * Returns false when an entry lacks name, url or checksum, when a name escapes its folder,
	 * when every attempt on an entry fails, or when a URL is malformed. Files finished before the
	 * failure stay on disk. An empty list returns true.
	 */
	private boolean downloadFiles(List elements) throws PatchException {
		boolean result = true;
		try {
			HttpClient httpClient = new HttpClient();
			HttpClientHelper.updateHttpClientSettings(m_Vendor, httpClient);
			Iterator i = elements.iterator();
			while (i.hasNext()) {
				Element downloadElement = (Element) i.next();
				Element nameElement = downloadElement.element("name");
				Element urlElement = downloadElement.element("url");
				Element checksumElement = downloadElement.element("checksum");
				if (null == nameElement || null == urlElement || null == checksumElement) {
					result = false;
					return result;	
				}
				String name = nameElement.getText();
				String url = urlElement.getText();
				String checksum = checksumElement.getText();
				URL downloadURL = new URL(url);
				// index counts the entries finished so far and is passed to downloadFile.
				// retryCount starts again at zero for each entry.
				int index = 0;
				int retryCount = 0;
				File folder = getStoredFolder(name);
				// The name is checked before any bytes are fetched, so a name such as "../x" that
				// canonicalises outside the target folder is refused.
				if (!isInsideFolder(folder, name)) {
					g_logger.error("file name " + name + " resolves outside the download folder.");
					result = false;
					return result;
				}
				// A negative length and a checksum mismatch each use up one attempt. A good file
				// breaks out with retryCount below DOWNLOAD_RETRY. For example, with a limit of 3,
				// three failures leave retryCount at 3, and the check below reports that.
				while (retryCount < DOWNLOAD_RETRY) {
					long fileLength = downloadFile(index, retryCount, downloadURL, name, checksum, folder);
					if (fileLength < 0) { 
						retryCount++;
						continue;
					}
					else {
						File newFile = new File(folder, name);
						boolean correct = Md5Checksum.isChecksumCorrect(newFile, checksum);
						if (correct) {
							g_logger.debug("file " + url + " downloaded.");
							break;
						}
						else {
							g_logger.error("file " + name + "downloaded with checksum error.");
							retryCount++;
							continue;
						}
					}
				} // end of file download while
				if (retryCount == DOWNLOAD_RETRY) {
					result = false;
					return result;
				}
				index++;
			} // end of download file list while
		}
		catch (MalformedURLException malformed) {
			result = false;
		}
		return result;
	}

	/**
	 * The trailing separator stops a sibling such as "/a/remote2" from passing as inside
	 * "/a/remote". With a null folder, the name is resolved against the current directory. Any
	 * IOException from canonicalisation counts as outside.
	 */
	private static boolean isInsideFolder(File folder, String name) {
		try {
			String basePath = (folder != null ? folder : new File("")).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String targetPath = new File(folder, name).getCanonicalPath();
			return targetPath.startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * For names other than device.properties, the base is the APP_DATA folder, or user.home if
	 * that lookup throws. mkdir creates only the last level, "remote". The method returns null
	 * when the base folder does not exist, even if the remote folder cannot be created.
	 */
	private File getStoredFolder(String fileName) {
		if (!fileName.equals("device.properties")) {
			String userFolder = null;
			try {
				userFolder = OSService.getSpecialFolder(OSService.APP_DATA);
			}
			catch (Exception e) {
				g_logger.error("Fail to locate the folder by OSService", e);
				userFolder = System.getProperty("user.home");
			}
			File userFile = new File(userFolder);
			if (userFile.exists()) {
				File oemFolder = new File(userFolder + File.separator + m_folderName
						+ File.separator + "remote");
				if (!oemFolder.exists())
					oemFolder.mkdir();	
				return oemFolder;
			}
			else return null;
		}
		else return new PackagePath().getApplicationRoot();
	}
	
	/**
	 * Returns the result of the last delete attempted: remote.properties if it exists, otherwise
	 * device.properties, and false if neither exists. getStoredFolder may create the remote folder
	 * as a side effect.
	 */
	public boolean deleteFiles(){
		String fileToBeDeleted = null;
		boolean fileDeleted = false;
		
		fileToBeDeleted = "device.properties";
		File file = new File(getStoredFolder(fileToBeDeleted), fileToBeDeleted);
		if(file.exists()) {
			fileDeleted = file.delete();
		}
		
		fileToBeDeleted = "remote.properties";
		file = new File(getStoredFolder(fileToBeDeleted), fileToBeDeleted);
		if(file.exists()) {
			fileDeleted = file.delete();
		}
		
		return fileDeleted;
	}

}
