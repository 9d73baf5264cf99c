/*
 * Downloads patch files for the current operating system into a download cache and copies some of
 * them into the application tree. The constructor builds the upgrade URL from /patcher.properties
 * and the web host service. downloadPatch fetches the patch configuration, follows its DownloadUrl
 * to an XML manifest saved as download.xml, and picks the platform block that matches the OS. It
 * then hands that block's entries to downloadFiles, which fetches each one with up to three
 * attempts and an MD5 check and reports progress to the watcher set at the start. copySpecialFiles
 * runs only when every entry succeeded.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.updater.patch.DownloadCache;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is used for download oem customization files from designated url.
 */
public class PatchDownloader extends AbstractHTTPDownloader {

    protected static final Logger g_logger = Logger.getLogger(PatchDownloader.class);

    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root,
     * not from this class's package.
     */
    private static final String PATCHER_PROPERTIES_FILE = "/patcher.properties";

    private static final String TAG_PATCH_CAPITAL = "Patch";

    /**
     * Holds the folder that receives downloads; when it is null, downloadPatch returns false
     * without fetching any file.
     */
    private DownloadCache m_FileCache = null;

    /**
     * The upgrade URL is settled once, here: the property value is appended to the client protocol
     * and host, then rewritten by the web host service before it is stored.
     */
    public PatchDownloader(String vendor, DownloadCache cache) {
        super(vendor);
        m_FileCache = cache;
        Properties patcherProperties = new Properties();
        try {
            patcherProperties.load(PatchDownloader.class.getResourceAsStream(PATCHER_PROPERTIES_FILE));
        } catch (IOException e) {
            g_logger.error("IOException occurs in loading /patcher.properties. " + e.getMessage());
        }

        String upgradeUrlString = patcherProperties.getProperty("patcher.version.url");
        // An empty value is treated like a missing one: it is logged and not prefixed with
        // protocol and host.
        if (null != upgradeUrlString && !"".equals(upgradeUrlString)) {
            upgradeUrlString = ClientProperties.getProtocol() + ClientProperties.getHost() + upgradeUrlString;
        } else {
            g_logger.error("invalid 'patcher.version.url' property");
        }
        IWebHostService webHostService = (IWebHostService)ServiceManager.getInstance().getService(IWebHostService.class);
        upgradeUrlString = webHostService.updateHost(upgradeUrlString);
        setUpgradeUrlString(upgradeUrlString);
    }

    /**
     * Returns true only when a config URL, a usable cache folder, a manifest, a matching platform
     * with a size, and every file download all succeed; any missing step returns false.
     */
    public boolean downloadPatch(IDownloadTransferWatcher watcher) throws PatchException {
        setProgress(watcher);

        boolean result = false;
        URL url = getPatchConfigUrl();
        if (null == url || null == m_FileCache) {
            return result;
        }

        // Create the folder if needed, then check again, so a failed mkDir ends with false instead
        // of downloading into a folder that does not exist.
        if (!m_FileCache.isDirExist()) {
            m_FileCache.mkDir();
        }
        if (!m_FileCache.isDirExist()) {
            return false;
        }
        File tmpFolder = m_FileCache.getDir();

        // The manifest is stored in the cache folder as download.xml, and its root element is what
        // is searched below.
        Element xmlData = downloadXmlFile(url.toExternalForm(), m_Vendor, tmpFolder, "download.xml");
        if (null == xmlData) {
            return result;
        }

        Element platformElement = null;
        List platforms = xmlData.selectNodes("platform");
        Iterator platformIterator = platforms.iterator();
        while (platformIterator.hasNext()) {
            Element pf = (Element)platformIterator.next();
            String os = pf.attributeValue("os");
            if (null == os) {
                continue;
            }
            os = os.toLowerCase();
            // The first platform whose lowercased os attribute has the right prefix wins, so
            // "Windows7" or "MacOSX" both match. Platforms with no os attribute are skipped, and
            // on any other OS nothing matches.
            if ((OSUtil.isMacOsx() && os.startsWith("mac")) || (OSUtil.isWindowsOS() && os.startsWith("windows"))) {
                platformElement = pf;
                break;
            }
        }
        if (null == platformElement) {
            return false;
        }
        Element sizeElement = (Element)platformElement.selectSingleNode("size");
        if (null == sizeElement) {
            return false;
        }
        String size = sizeElement.getText();
        // The size text is trimmed and parsed, so " 2048 " gives 2048. The 1M fallback is used
        // only when getText returns null, and text that is not a number throws
        // NumberFormatException out of this method.
        long totalSize = (null != size) ? Long.parseLong(size.trim()) : 1024 * 1024; // 1M
        setTotalSize(totalSize);
        List fileNodes = platformElement.selectNodes("element");

        result = downloadFiles(fileNodes, tmpFolder);

        return result;
    }

    /**
     * Returns null when the patch config is absent, has no /Patch/Download node, or holds a
     * DownloadUrl that is malformed or does not name an .xml file.
     */
    private URL getPatchConfigUrl() throws PatchException {
        URL url = null;
        Element patch = retrievePatchConfig();
        if (null != patch) {
            String tagDownloadNode = "/" + TAG_PATCH_CAPITAL + "/" + "Download";
            Element downloadNode = (Element)patch.selectSingleNode(tagDownloadNode);
            if (null != downloadNode) {
                String urlString = downloadNode.element("DownloadUrl").getText();
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    g_logger.error("MalformedURLException occurs (" + urlString + ").");
                }
            } else {
                g_logger.error("Can't find " + tagDownloadNode + " node in returned data from website");
            }

            if (null != url) {
                String fileName = url.getFile();
                if (!fileName.toLowerCase().endsWith(".xml")) {
                    url = null;
                }
            } else {
                g_logger.error("Can't find or fail to parse download url for patch config info");
            }
        }

        return url;
    }

    /**
     * index counts entries from 1, including skipped registry entries, so the number passed to
     * downloadFile matches the entry's position in the list.
     */
    private boolean downloadFiles(List elements, File folder) throws PatchException {
        int index = 1;
        boolean result = true;
        try {
            HttpClient httpClient = new HttpClient();
            HttpClientHelper.updateHttpClientSettings(m_Vendor, httpClient);
            // Maps each verified special file to its target dir text; a later entry with the same
            // name replaces the earlier dir.
            Map specialFiles = new HashMap();

            // The announced count is the full list size, registry entries included.
            this.getProgress().reportStartDownloadPhase(elements.size());

            Iterator elementIterator = elements.iterator();
            while (elementIterator.hasNext()) {
                Element elem = (Element)elementIterator.next();
                String type = elem.attributeValue("type");
                // Registry entries still advance index, which keeps later entries numbered by
                // their position.
                if (null != type && "registry".equals(type)) {
                    // currently not download registry file so skip registry tag.
                    index++;
                    continue;
                }
                Element nameElement = elem.element("name");
                Element urlElement = elem.element("url");
                Element checksumElement = elem.element("checksum");
                // One entry without name, url or checksum stops the whole loop, and the entries
                // after it are not fetched.
                if (null == nameElement || null == urlElement || null == checksumElement) {
                    g_logger.error("invalid patch tag (missing name/url/checksum).");
                    result = false;
                    break;
                }
                String name = nameElement.getText();
                String url = urlElement.getText();
                String checksum = checksumElement.getText();

                // With no dir child, "." is passed to PackagePath.parsePath for special files.
                String dir = ".";
                Element dirElement = elem.element("dir");
                if (null != dirElement) {
                    dir = dirElement.getText();
                }

                int retryCount = 0;
                URL downloadURL = new URL(url);
                // Each entry gets at most three attempts. A negative length from downloadFile or
                // an MD5 mismatch uses one up, so failure, mismatch and then success downloads the
                // entry on the third try.
                while (retryCount < 3) {
                    long fileLength = downloadFile(index, retryCount, downloadURL, name, checksum, folder);
                    if (fileLength < 0) {
                        retryCount++;
                    } else {
                        File newFile = new File(folder, name);
                        boolean correct = Md5Checksum.isChecksumCorrect(newFile, checksum);
                        if (!correct) {
                            g_logger.error("file " + name + "downloaded with checksum error.");
                            retryCount++;
                            continue;
                        } else {
                            g_logger.debug("file " + url + " downloaded.");
                            if (null != type && "special".equals(type)) {
                                specialFiles.put(newFile, dir);
                            }
                            break;
                        }
                    }
                }
                // The count can only reach 3 when every attempt failed, because a verified
                // download breaks out with 0, 1 or 2.
                if (retryCount == 3) {
                    g_logger.error("fail to download " + url + ". Exceed retry limit (" + 3 + ").");
                    result = false;
                    break;
                }
                index++;
            }

            // The install phase is reported even after a failed entry. A malformed URL jumps to
            // the catch and skips this call.
            this.getProgress().reportStartInstallPhase();

            if (result) {
                // copy special files to right folder
                copySpecialFiles(specialFiles);
            }
        } catch (MalformedURLException e) {
            result = false;
        }

        return result;
    }

    /**
     * Each destination is resolved with PackagePath.parsePath against the application root's
     * absolute path. A file is copied under its own name only when that path resolves to an
     * existing directory, and failures are logged without stopping the other copies.
     */
    private void copySpecialFiles(Map specialFiles) {
        PackagePath pack = new PackagePath();
        String curr = pack.getApplicationRoot().getAbsolutePath();
        Iterator entryIterator = specialFiles.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            File srcFile = (File)entry.getKey();
            String dir = (String)entry.getValue();
            String destDir = pack.parsePath(dir, curr);
            if (null == destDir) {
                g_logger.error("invalid destination dir " + dir);
                continue;
            }
            File destFolder = new File(destDir);
            // The destination folder is never created here, so a missing folder just skips that
            // file.
            if (!destFolder.exists() || !destFolder.isDirectory()) {
                g_logger.error("invalid destination folder " + destFolder.getAbsolutePath());
                continue;
            }
            File destFile = new File(destFolder, srcFile.getName());
            boolean result = FileUtil.copyFile(srcFile, destFile);
            if (!result) {
                g_logger.error("fail to copy file " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
            } else {
                g_logger.debug("file " + srcFile.getAbsolutePath() + " copied to " + destFile.getAbsolutePath());
            }
        }
    }

}
