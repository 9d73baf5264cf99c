/*
 * Downloads a client patch into a DownloadCache folder. The constructor builds the patch-query URL
 * from the web host service. downloadPatch fetches that query and follows its
 * Patch/Download/DownloadUrl to an XML manifest, which it saves as download.xml. From the manifest
 * it picks the platform section for the running OS, reads the total size, and fetches each listed
 * file with checksum-verified retries. Files marked special are copied into application folders
 * only after every entry has succeeded.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.updater.patch.DownloadCache;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class PatchDownloader extends AbstractHTTPDownloader {

    protected static final Logger g_logger = Logger
	    .getLogger(PatchDownloader.class);
    private static final String TAG_PATCH_CAPITAL = "Patch";

    private DownloadCache m_FileCache = null;

    /**
     * Uses the vendor-only base constructor so the shared HttpClient gets the vendor's settings;
     * the query URL is fixed here once.
     */
    public PatchDownloader(String vendor, DownloadCache cache) {
		super(vendor);

		m_FileCache = cache;
    	
		IWebHostService webHostService = (IWebHostService) ServiceManager.getInstance()
				.getService(IWebHostService.class);
	
		String upgradeUrlString = webHostService.getProtocol() + webHostService.getPatcherHost()
				+ webHostService.getPatcherUrl();
		upgradeUrlString = webHostService.updateHost(upgradeUrlString);
		setUpgradeUrlString(upgradeUrlString);
    }

    /**
     * Returns true only when the manifest has a section for this OS with a size element and every
     * non-registry file downloads with a matching checksum. A missing URL, cache folder, manifest
     * or platform section returns false without throwing.
     */
    public boolean downloadPatch(IDownloadTransferWatcher i_Progress)
	    throws PatchException {

	// Must precede downloadXmlFile, because saving download.xml reports bytes to this watcher.
	setProgress(i_Progress);

	boolean result = false;

	URL url = getPatchConfigUrl();
	if (null == url || null == m_FileCache) {
	    return result;
	}
	if (!m_FileCache.isDirExist()) {
		m_FileCache.mkDir();
	}
	// Checked again because mkDir may not manage to create the folder.
	if (!m_FileCache.isDirExist()) {
		return false;
	}

	File tmpFolder = m_FileCache.getDir();
	Element xmlData = downloadXmlFile(url.toExternalForm(), m_Vendor, tmpFolder, "download.xml");
	if (null == xmlData)  return result;

	// group elements according to platform and got elements for current platform
	Element platformElement = null;
	List platforms = xmlData.selectNodes("platform");
	Iterator it = platforms.iterator();
	while(it.hasNext()) {
		Element pf = (Element)it.next();
		String os = pf.attributeValue("os");
		if (null == os) continue;
		os = os.toLowerCase();
        // The first matching section wins, and on an OS that is neither Mac OS X nor Windows none
        // matches; os="Windows-x86" lowercases to windows-x86 and matches on Windows.
        if ((OSUtil.isMacOsx() && os.startsWith("mac")) ||
            (OSUtil.isWindowsOS() && os.startsWith("windows"))) {
			platformElement = pf;
			break;
		}
	}
	if (null == platformElement) {
		return false;
	}
	
	// get total size of download
	Element sizeElement = (Element) platformElement.selectSingleNode(AbstractHTTPDownloader.TAG_SIZE);
	if (null == sizeElement) {
		return false;
	}
	String size = sizeElement.getText();
	// A non-numeric size throws NumberFormatException out of this method; the 1024*1024 fallback
	// applies only when getText returns null.
	long totalSize = (null != size) ? Long.parseLong(size.trim()) : 1024*1024;
	setTotalSize(totalSize);

	// get files to be download
	List fileNodes = platformElement.selectNodes("element");
	result = downloadFiles(fileNodes, tmpFolder);

	return result;
    }

    /**
     * Returns the manifest URL only when the server offers a patch, the reply has /Patch/Download,
     * its DownloadUrl parses, and its file part ends in .xml in any case; otherwise it returns
     * null.
     */
    private URL getPatchConfigUrl() 
		throws PatchException {
	URL url = null;

	Element patch = retrievePatchConfig();
	if (null != patch) {
	    String tagDownloadNode = "/" + TAG_PATCH_CAPITAL + "/" + TAG_DOWNLOAD_CAPITAL;
	    Element downloadNode = (Element) patch
		    .selectSingleNode(tagDownloadNode);
	    if (null != downloadNode) {
		String urlString = downloadNode.element("DownloadUrl")
			.getText();
		try {
		    url = new URL(urlString);
		} catch (MalformedURLException e) {
		    g_logger.error("MalformedURLException occurs (" + urlString
			    + ").");
		}
	    } else {
		g_logger
			.error("Can't find " + tagDownloadNode + " node in returned data from website");
	    }

	    if (null != url) {
		String fileName = url.getFile();
		// getFile includes the query string, so a URL such as .../manifest.xml?v=2 is rejected.
		if (!fileName.toLowerCase().endsWith(".xml")) {
		    url = null;
		}
	    } else {
		g_logger
			.error("Can't find or fail to parse download url for patch config info");
	    }
	}

	return url;
    }

    /**
     * Walks the manifest entries in order and gives each a 1-based index for the watcher; registry
     * entries are skipped but still use up an index. The loop stops with false at the first entry
     * that lacks name, url or checksum or that exhausts its retries, and a malformed url also
     * yields false.
     */
    private boolean downloadFiles(List elements, File folder)
	    throws PatchException {
	int index = 1;
	boolean result = true;
	try {
	    HttpClient httpClient = new HttpClient();
	    HttpClientHelper.updateHttpClientSettings(m_Vendor, httpClient);

	    Map specialFiles = new HashMap();

	    getProgress().reportStartDownloadPhase(elements.size());

	    for (Iterator p = elements.iterator(); p.hasNext();) {
		Element elem = (Element) p.next();

		String type = elem.attributeValue("type");
		if (null != type && "registry".equals(type)) {
		    index++;
		    continue;
		}

		Element nameElement = elem.element("name");
		Element urlElement = elem.element("url");
		Element checksumElement = elem.element("checksum");
		if (null == nameElement || null == urlElement
			|| null == checksumElement) {
		    g_logger
			    .error("invalid patch tag (missing name/url/checksum).");
		    result = false;
		    break;
		}
		String name = nameElement.getText();
		String url = urlElement.getText();
		String checksum = checksumElement.getText();
		String dir = ".";

		Element dirElement = elem.element("dir");
		if (null != dirElement) {
		    dir = dirElement.getText();
		}

		int retry = 0;
		URL downloadURL = new URL(url);
		// Both -1 from downloadFile and a checksum mismatch use up an attempt; a 0-length result
		// still goes to the checksum test, which decides whether it is retried.
		while (retry < DOWNLOAD_RETRY) {
		    long length = downloadFile(index, retry, downloadURL, name, checksum, folder);
		    if (length < 0) {
		    	retry++;
		    } else {
		    	File newFile = new File(folder, name);
			    boolean correct = Md5Checksum.isChecksumCorrect(
					    	newFile, checksum);
			    if (!correct) {
			    	g_logger.error("file " + name + "downloaded with checksum error.");
			    	retry++;
			    } else {
			    	g_logger.debug("file " + url + " downloaded.");
				    if (null != type && "special".equals(type)) {
						// Keyed by file, so each special file keeps the dir text from its own
						// entry.
						specialFiles.put(newFile, dir);
					}
				    
				    break;
			    }
		    }
		}

		// Reached only when every attempt failed without downloadFile throwing, for example
		// through repeated checksum mismatches.
		if (retry == DOWNLOAD_RETRY) {
		    g_logger.error("fail to download " + url
			    + ". Exceed retry limit (" + String.valueOf(
			    DOWNLOAD_RETRY) + ").");
		    result = false;
		    break;
		}
		index++;
	    }

	    // Reported after a failed entry too, whenever the loop ended without an exception.
	    getProgress().reportStartInstallPhase();
	    if (result) {
	    	copySpecialFiles(specialFiles);
	    }
	} catch (MalformedURLException e) {
	    result = false;
	}

	return result;
    }

    /**
     * Resolves each entry's dir through PackagePath against the application root and copies the
     * file there under its own name. An unresolvable dir, or a destination that is not an existing
     * folder, is logged and skipped, and copy failures are logged without stopping the loop.
     */
    private void copySpecialFiles(Map specialFiles) {
	PackagePath pack = new PackagePath();
	String curr = pack.getApplicationRoot().getAbsolutePath();

	for (Iterator t = specialFiles.entrySet().iterator(); t.hasNext();) {
	    Map.Entry entry = (Map.Entry) t.next();
	    File srcFile = (File) entry.getKey();
	    String dir = (String) entry.getValue();
	    String destDir = pack.parsePath(dir, curr);

	    if (null != destDir) {
		File destFolder = new File(destDir);
		if (destFolder.exists() && destFolder.isDirectory()) {
		    File destFile = new File(destFolder, srcFile.getName());
		    boolean result = FileUtil.copyFile(srcFile, destFile);
		    if (!result) {
			g_logger.error("fail to copy file "
				+ srcFile.getAbsolutePath() + " to "
				+ destFile.getAbsolutePath());
		    } else {
			g_logger.debug("file " + srcFile.getAbsolutePath()
				+ " copied to " + destFile.getAbsolutePath());
		    }
		} else {
		    g_logger.error("invalid destination folder "
			    + destFolder.getAbsolutePath());
		}
	    } else {
		g_logger.error("invalid destination dir " + dir);
	    }
	}
    }
}
