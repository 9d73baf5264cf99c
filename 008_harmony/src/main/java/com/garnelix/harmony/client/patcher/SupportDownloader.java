/*
 * Downloads the user support files listed at the support URL from ClientProperties. downloadPatch
 * fetches the XML listing, puts its size into the progress total, and passes each Download child
 * to downloadFiles. downloadFiles fetches each file with up to three attempts and an MD5 check
 * into the folder that getStoredFolder picks for its name. deleteFiles removes device.properties
 * and remote.properties from those same folders.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is used for download user customization files, e.g. device.properties from designed url.
 *
 */
public class SupportDownloader extends AbstractHTTPDownloader {

    protected static final Logger g_logger = Logger.getLogger(SupportDownloader.class);

    /**
     * Name of the subfolder under the user's home that holds the remote folder.
     */
    private String m_folderName;

    public SupportDownloader(String vendor, String folderName) {
        this(vendor, folderName, ClientProperties.getSupportUrl());
    }

    private SupportDownloader(String vendor, String folderName, String upgradeURLString) {
        super(vendor, upgradeURLString);
        m_folderName = folderName;
    }

    public boolean downloadPatch(IDownloadTransferWatcher watcher) throws PatchException {
        setProgress(watcher);
        boolean result = false;
        // No folder or file name is passed for the listing itself, and a null result leaves the
        // method returning false.
        Element patchElement = downloadXmlFile(getUpgradeUrlString(), m_Vendor, null, "");
        if (null != patchElement) {
            Element sizeElement = patchElement.element("size");
            if (null == sizeElement) {
                return false;
            }
            String size = sizeElement.getText();
            long totalSize = (null != size) ? Long.parseLong(size.trim()) : 1024 * 1024; // 1M
            setTotalSize(totalSize);
            // Only direct Download children of the root are taken as file entries.
            List fileNodes = patchElement.elements("Download");
            result = downloadFiles(fileNodes);
        }
        return result;
    }

    @SuppressWarnings( { "unchecked", "unchecked" })
    private boolean downloadFiles(List elements) throws PatchException {
        boolean result = true;
        try {
            HttpClient httpClient = new HttpClient();
            HttpClientHelper.updateHttpClientSettings(m_Vendor, httpClient);

            Iterator elementIterator = elements.iterator();
            while (elementIterator.hasNext()) {
                Element downloadElement = (Element)elementIterator.next();
                Element nameElement = downloadElement.element("name");
                Element urlElement = downloadElement.element("url");
                Element checksumElement = downloadElement.element("checksum");
                // A malformed entry stops all remaining downloads without logging.
                if (null == nameElement || null == urlElement || null == checksumElement) {
                    result = false;
                    break;
                }
                String name = nameElement.getText();
                String url = urlElement.getText();
                String checksum = checksumElement.getText();
                URL downloadURL = new URL(url);

                // index is declared per entry, so every downloadFile call here passes 0.
                int index = 0;
                int retryCount = 0;
                // The folder depends on the file name, so files from one listing can land in
                // different places.
                File folder = getStoredFolder(name);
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
                            break;
                        }
                    }
                }
                // Three failed attempts, whether from a negative length or a checksum mismatch,
                // abort the remaining entries.
                if (retryCount == 3) {
                    result = false;
                    break;
                }
                index++;
            }
        } catch (MalformedURLException e) {
            result = false;
        }

        return result;
    }

    /**
     * device.properties goes to the application root and any other name to user.home/<folder
     * name>/remote. Returns null when the home directory does not exist.
     */
    private File getStoredFolder(String fileName) {
        File oemFolder;
        if (fileName.equals("device.properties")) {
            PackagePath pack = new PackagePath();
            return pack.getApplicationRoot();
        }
        String userFolder = System.getProperty("user.home");
        File userFile = new File(userFolder);
        if (!userFile.exists()) {
            return null;
        }
        userFolder = userFolder + File.separator + m_folderName + File.separator + "remote";
        oemFolder = new File(userFolder);
        // mkdir creates only the last level, so the remote folder is made only when
        // user.home/<folder name> already exists; otherwise a missing folder is returned.
        if (!oemFolder.exists()) {
            oemFolder.mkdir();
        }

        return oemFolder;
    }

    /**
     * The delete results are ignored, so missing files raise no error. Looking up the folder for
     * remote.properties may create the remote folder as a side effect.
     */
    public void deleteFiles() {
        String fileToBeDeleted = "device.properties";
        File folder = getStoredFolder(fileToBeDeleted);
        File file = new File(folder, fileToBeDeleted);
        file.delete();

        fileToBeDeleted = "remote.properties";
        folder = getStoredFolder(fileToBeDeleted);
        file = new File(folder, fileToBeDeleted);
        file.delete();
        return;
    }
}
