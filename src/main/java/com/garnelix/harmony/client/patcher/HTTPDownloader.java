package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.util.Md5Checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This class is an abstract class to retrieve a patch file from a HTTP server.
 */
public abstract class HTTPDownloader {
    
    /**
     * The number of retry when an error occurs while downloading a 
     * patch file.
     */
    protected static final int DOWNLOAD_RETRY = 3;
    
    /**
     * The buffer size used to copy up to 8kb at a time while downloading the 
     * patch file.
     */
    protected static final int BUFFER_SIZE = 8192;
    
    /**
     * The maximum time out, in milliseconds.
     */
    protected static final int DOWNLOAD_TIMEOUT = 5000;

    /** Logger used by this class. */
    protected static final Logger g_logger = Logger.getLogger(HTTPDownloader.class);
    
    /** Total download length */
    private long m_TotalSize = 0;
    
    /** Used to keep track of download progress */
    private IDownloadTransferWatcher m_Progress = null;
    
    /** URL to download upgrade file from */
    private String m_UpgradeUrlString = null;

    /** used when retrieving the patch */
    private HttpClient m_HttpClient = new HttpClient();

    /** whether the download is done */    
    private boolean m_DownloadDone = false;
    
    /** the length of the downloaded file */    
    private long m_DownloadFileLength = 0;
    
    /** timestamp of the last data received during the download */    
    private long m_TimeStamp = 0;
    
    
    /**
     * Constructs a <code>HTTPDownloader</code> using the given parameters.
     * 
     * @param upgradeUrlString the URL where the patch can be downloaded. 
     */
    protected HTTPDownloader(String upgradeUrlString) {
        super();
        // The client gets the stored preferences before any request. A null URL makes
        // retrievePatchConfig report no patch.
        m_UpgradeUrlString = upgradeUrlString;
        
        // Configuring HttpClient
        HttpClientHelper.updatePreferencesToHttpClient(m_HttpClient);
    }

    
    /**
     * Gets the total size of the patch file.
     * 
     * @return the total size of the patch file.
     */
    public long getTotalSize() {
        return m_TotalSize;
    }

    /**
     * Sets the total size of the patch file.
     * 
     * @param sz the total size of the patch file.
     */
    protected void setTotalSize(long sz) {
        m_TotalSize = sz;
    }

    /**
     * Gets the progress object used to keep track of 
     * transferred data.
     * 
     * @return the progress object used to keep track of 
     *         transferred data, or <code>null</code> if it 
     *         was not set.
     */
    public IDownloadTransferWatcher getProgress() {
        return m_Progress;
    }

    /**
     * Sets the progress object used to keep track of 
     * transferred data.
     * 
     * @param progress the progress object used to keep track of 
     *                 transferred data.
     */
    protected void setProgress(IDownloadTransferWatcher progress) {
        m_Progress = progress;
    }


    /**
     * Gets the URL to download upgrade file from.
     * 
     * @return the URL to download upgrade file from.
     */
    public String getUpgradeUrlString() {
        return m_UpgradeUrlString;
    }

    /**
     * Retrieves the patch file to update all binaries managed by 
     * the Patch library.
     * 
     * @param swVendor the software vendor normally based on the configuration
     *        file registry entry.
     * @param watcher used to keep track of 
     *                transferred data.
     * @return <code>true</code> if a patch file was downloaded, or
     *         <code>false</code> otherwise.
     * @throws PatchException if any error occurred while downloading the 
     *         patch file.
     */
    public abstract boolean downloadPatch(String swVendor, IDownloadTransferWatcher watcher) throws PatchException;

    /**
     * Checks if a patch file is available.
     * <p>This method is used prior to the method {@link #downloadPatch(String, IDownloadTransferWatcher)},
     * in order to be able to display a dialog to the user indicating that 
     * a patch file is being downloaded.
     * 
     * @param swVendor the software vendor normally based on the configuration
     *        file registry entry.
     * @return <code>true</code> if a patch file is available to be 
     *         downloaded using the method {@link #downloadPatch(String, IDownloadTransferWatcher)},
     *         or <code>false</code> otherwise.
     * @throws PatchException if any error occurred while downloading the 
     *         configuration file.
     */
    public boolean isPatchAvailable(String swVendor) throws PatchException {
        // Checked only when assertions are enabled; otherwise a null vendor goes on to
        // getUserAgent.
        assert(null != swVendor);
        
        return null != retrievePatchConfig(swVendor);
    }
    
    /**
     * Retrieves the patch config file to update all binaries managed by 
     * the Patch library. The patch config file lists the URLs of the patch 
     * files.
     * 
     * @param swVendor the software vendor normally based on the configuration
     *        file registry entry.
     * @return the root element of the XML file if there is a patch file, or
     *         <code>null</code> if there is no patch file available.
     * @throws PatchException if any error occurred while downloading the 
     *         patch config file.
     */
    protected Element retrievePatchConfig(String swVendor) throws PatchException {
        // A missing URL means no patch rather than an error.
        if (null == m_UpgradeUrlString) {
            return null;
        }
        
        final String tagNothing = "/Nothing";
        // A null folder parses the response in memory without writing a file.
        Element patchConfig = downloadXmlFile(m_UpgradeUrlString, swVendor, null);
        
        // If there is no patch file, then the config file looks like this:
        //
        // <?xml version="1.0" encoding="UTF-8"?>
        // <Nothing/>
        if ((null != patchConfig) && (null != patchConfig.selectSingleNode(tagNothing))) {
            patchConfig = null;
        }
        return patchConfig;
    }
    
    /**
     * Downloads an XML file.
     * 
     * @param urlString the URL where the XML file can be downloaded.
     * @param swVendor the software vendor normally based on the configuration
     *        file registry entry.
     * @param download the folder where the XML file should be saved on the 
     *        local file system, or <code>null</code>. If it is <code>null</code>,
     *        then the file will not be saved on the file system, but will still be 
     *        parsed and the root element will be returned from this method.
     * @return the root element of the downloaded XML file, or <code>null</code>
     *         if it could not be retrieved.
     * @throws PatchException if an error occurred while downloading the XML file.
     */
    protected Element downloadXmlFile(String urlString, String swVendor, File download) throws PatchException {
        // Any non-200 status yields null; every exception, parse errors included, becomes a
        // PatchException.
        Element root = null;
        HttpMethod method = null;
        Document patchFile = null;
        InputStream in = null;

        try {
            method = new GetMethod(urlString);
            
            method.setRequestHeader("User-Agent", getUserAgent(swVendor));
            m_HttpClient.executeMethod(method);
            if (method.getStatusCode() == HttpStatus.SC_OK) {
                // There is no separate handling here: a parser that lacks either feature throws
                // SAXException, which the catch below turns into a PatchException, so the request
                // fails instead of parsing with defaults.
                SAXReader reader = new SAXReader();
                // do not resolve external entities from the downloaded document
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                in = method.getResponseBodyAsStream();
                
                if (null != download) {
                    // The saved copy always has this name and is overwritten by each call that
                    // passes a folder.
                    File tmp = new File(download, "download.xml");
                    FileOutputStream fout = new FileOutputStream(tmp);
                    // transferStream reports to the progress watcher, so one must be set before a
                    // folder is passed.
                    transferStream(in, fout);
                    fout.close();
                    patchFile = reader.read(new FileInputStream(tmp));
                }
                else {
                    // read in an in-memory stream as we should be able to pipe this directly
                    // to the XML library...
                    patchFile = reader.read(in);
                }

                root = patchFile.getRootElement();
            }
        }
        catch (HttpException ex) {
            throw new PatchException(ex);
        }
        catch (Exception ex) {
            // Covers everything else, including DocumentException and SAXException from the
            // reader.
            throw new PatchException(ex);
        }
        finally {
            // The connection is released on every path, including parse failures.
            if (null != method) {
                method.releaseConnection();
            }
            
            if (null != in) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                	// nothing to do and nothing to log as this does not have an 
                	// effect on the current failure...
                }
            }
        }
        
        return root;
    }
    
    /**
     * Creates the user agent string to be used when identifying 
     * with the patch server.
     * 
     * @param swVendor the software vendor, cannot be <code>null</code>.
     * @return the user agent string used with the HTTP protocol 
     *         while downloading data from the server.
     */
    protected String getUserAgent(String swVendor) {
        assert(null != swVendor);
        ISkinService skinService = new SkinServiceImp();
        IMessageTranslatorService translator = skinService.getMessageTranslatorService(new Skin(swVendor));
        return ClientSoftware.generateUserAgentString(translator);
    }
    
    /**
     * This function downloads a file from the passed url, then updates
     * the progress object. If the file already exists on the file system
     * with a correct checksum, then it will not be downloaded again.
     *
     * @param index the index of the file being downloaded.
     * @param url the url to download the file from
     * @param fName the local file name to save download file to
     * @param checksum the checksum expected for the file.
     * @param downloadFolder the folder to save the downloaded file to
     * @return the downloaded file length, or -1 if an error occurred.
     * @throws PatchException if an error occurred while downloading the 
     *         requested file.
     */
    protected long downloadFile(
        int index, 
        URL url, 
        String fName, 
        String checksum, 
        File downloadFolder) throws PatchException {
        
        // Unlike the configuration download, a failure here returns -1 instead of throwing, except
        // for HttpException.
        long downloadFileLength = 0;
        HttpMethod method = null;
        InputStream in = null;
        FileOutputStream fos = null;
        
        try {
            File destFile = new File(downloadFolder, fName);
            // Rejects names that resolve outside the folder, such as ../x; the trailing separator
            // also rejects siblings that share the folder's prefix.
            if (!destFile.getCanonicalPath().startsWith(downloadFolder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name " + fName);
            }

            // Check if the file exists, and if it does, check for valid MD5
            // If the MD5 does not match, overwrite the file.
            if (destFile.exists() && destFile.isFile() && Md5Checksum.isChecksumCorrect(destFile, checksum)) {
                // The file already exists on the local drive...
                downloadFileLength = destFile.length();
                m_Progress.initializeTransfer(index, downloadFileLength / m_TotalSize, downloadFileLength);
                m_Progress.incrementTransferCount((int)downloadFileLength);
            }
            else {
                method = new GetMethod(url.toExternalForm());
                m_HttpClient.executeMethod(method);
        
                // Any status other than 200 returns 0 without touching the local file.
                if (method.getStatusCode() == HttpStatus.SC_OK) {
                    long contentLength = 0;
                    try {
                        Header lengthHeader = method.getResponseHeader("Content-Length");
                        // A missing header leaves the length at 0, and the body is still copied.
                        if (null != lengthHeader) {
                            contentLength = Long.parseLong(lengthHeader.getValue());
                        }
                    }
                    catch (NumberFormatException ex) {
                        //invalid content length header in HTTP response, abort
                        throw new PatchException("HTTP service error", ex);
                    }
                    
                    m_Progress.initializeTransfer(index, contentLength / m_TotalSize, contentLength);
                    
                    in = method.getResponseBodyAsStream();
                    // Opening the stream truncates any existing file whose checksum did not match.
                    fos = new FileOutputStream(destFile);
                    // -1 here means the copy failed or stalled; the partial file stays in place.
                    downloadFileLength = transferStream(in, fos);
                }
            }
        }
        catch (HttpException ex) {
            // HTTP protocol errors propagate; everything else becomes -1 below.
            throw new PatchException(ex);
        }
        catch (Exception ex) {
            // This also catches the PatchException thrown for a bad Content-Length and any failure
            // of the progress watcher, so those end as -1 rather than propagating.
            downloadFileLength = -1;
        }
        finally {
            if (null != method) {
                method.releaseConnection();
            }
            if (null != in) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (IOException ex) {
                }
            }
        }
        
        return downloadFileLength;
    }
    
    /**
     * This function reads bytes from the InputStream and writes them to an OutputStream.
     * This is called when reading a file from the HTTP server.
     * 
     * @param in the input stream where data is coming from while downloading 
     *        files.
     * @param out the output stream where data is going to when downloading 
     *        files.
     * @return the total number of bytes written to the output stream, or -1
     *         if the transfer failed or timed out.
     */
    protected long transferStream(final InputStream in, final OutputStream out) {
        // A null input fails at once, before a thread is started.
        if (null == in) {
            return -1;
        }
        
        Thread downloadThread = new Thread() {
        	public void run() {
                try {
                	// Reset per call; these fields are shared, so only one transfer per instance
                	// may run at a time.
                	m_DownloadDone = false;
                	m_DownloadFileLength = 0;
                    m_TimeStamp = System.currentTimeMillis();
                    byte[] buffer = new byte[BUFFER_SIZE]; // allocate byte buffer of size BUFFER_SIZE
                    int bytesRead = 0; // number of bytes read from stream
    
                    for (;;) {
                        // read bytes from this stream.
                        bytesRead = in.read(buffer);
                        // Only a clean end of stream marks the copy done; an exception leaves it
                        // false.
                        if (bytesRead < 0) {
                            // if there's no more data, just break from this loop
                        	m_DownloadDone = true;
                            break;
                        }
                        else {
                            m_Progress.incrementTransferCount(bytesRead);
                        }
                        
                        m_DownloadFileLength += bytesRead;
    
                        if (null != out) {
                            out.write(buffer, 0, bytesRead);
                        }
                        
                        // The watchdog measures silence from this stamp, so it is refreshed after
                        // every chunk written.
                        m_TimeStamp = System.currentTimeMillis();
                        synchronized(this) {
                        	notify();
                        }
                    }
                }
                catch (Exception ex) {
                    g_logger.error("transferStream: ", ex);
                }
                finally {
                	synchronized(this) {
                		notify();
                	}
                }
        	}
        };
        
        downloadThread.start();
        // loop while the download is alive
        while (downloadThread.isAlive()) {
        	// Each pass waits up to DOWNLOAD_TIMEOUT, then stops if the copy is done or the last
        	// chunk is more than DOWNLOAD_TIMEOUT from this pass's start; abs covers chunks that
        	// arrive during the wait. With 5000 ms and the last chunk at time 0, the first pass
        	// starting after 5000 ends the loop, 10 to 15 seconds after that chunk. An interrupt
        	// of this thread only restarts the pass.
        	long timeStamp = System.currentTimeMillis();
	        try {
	            // balance the CPU load by waiting for DOWNLOAD_TIMEOUT ms
	        	downloadThread.join(DOWNLOAD_TIMEOUT);
	            // exit this loop if the download is done or timed out
	            if (m_DownloadDone || (Math.abs(m_TimeStamp - timeStamp) > DOWNLOAD_TIMEOUT)) {
	            	break;
	            }
	
	        }
	        catch (InterruptedException ex) {
	        	// ignore; nothing to do
	        }        	
        }
        
        // if the download is not done and still running, 
        // interrupt the thread
        if (!m_DownloadDone && downloadThread.isAlive()) {
        	// Interrupting alone does not end a blocked stream read, so the input stream is closed
        	// as well.
        	downloadThread.interrupt();
            try {
                // also close the input stream
            	in.close();
            }
            catch (IOException ex) {
            	// ignore; nothing to do
            }
        }
        
        // A thread that ended with an exception or was given up on yields -1.
        return m_DownloadDone? m_DownloadFileLength: -1;
    }
    
}
