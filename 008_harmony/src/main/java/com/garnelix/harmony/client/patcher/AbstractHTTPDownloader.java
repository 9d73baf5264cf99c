/*
 * Fetches a patch description and patch files over HTTP for subclasses, using one shared
 * commons-httpclient instance. isPatchAvailable and retrievePatchConfig download an XML document
 * from the upgrade URL through downloadXmlFile, and a root element named Nothing means no patch.
 * downloadFile fetches one file into a directory unless a copy with the expected MD5 is already
 * there, and transferStream copies the response body on a worker thread that is abandoned if it
 * stalls. Both report byte counts to the progress watcher, weighted against the total size.
 * Subclasses must set the total size and the watcher before downloading, and they implement
 * downloadPatch.
 */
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
import java.io.StringReader;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class AbstractHTTPDownloader
{
    private static final String TAG_NOTHING = "Nothing";
    public static final String TAG_SIZE = "size";
    public static final String TAG_DOWNLOAD_CAPITAL = "Download";

    /**
     * downloadFile treats a retry index of DOWNLOAD_RETRY - 1 (that is 2) or more as the last try.
     * On that try it throws instead of returning -1.
     */
    protected final static int DOWNLOAD_RETRY = 3;
    protected final static int BUFFER_SIZE = 8192;
    /**
     * transferStream gives up once no chunk has arrived within this window, measured from the
     * start of a join slice; its warning reports the window as 5 seconds.
     */
    protected final static int DOWNLOAD_TIMEOUT = 5000; // network time-out in milliseconds
    
    /**
     * Sum of all file sizes in the download. Each file's weight given to the watcher is its length
     * divided by this, e.g. 2000 of 8000 bytes gives 0.25.
     */
    private long m_TotalSize = 0;
    /**
     * downloadFile and transferStream call this without a null check, so it must be set through
     * setProgress before either runs.
     */
    private IDownloadTransferWatcher m_Progress = null;
    
    private String m_UpgradeUrlString = null;
    
    /**
     * One client is reused for every request. Only the vendor-only constructor applies
     * HttpClientHelper settings to it.
     */
    private HttpClient m_HttpClient = new HttpClient();
    
    protected String m_Vendor = null;
    protected static final Logger g_logger = Logger.getLogger(AbstractHTTPDownloader.class);
    /**
     * These three are written by the transferStream worker thread and read by the calling thread
     * to decide whether the copy finished and how long it has been idle.
     */
    private boolean m_DownloadDone = false;
    private long m_DownloadFileLength = 0;
    private long m_TimeStamp = 0;
    
    protected AbstractHTTPDownloader(String i_Vendor, String i_UpdateDownloadUrlString) {
        this.m_Vendor = i_Vendor;
        this.m_UpgradeUrlString = i_UpdateDownloadUrlString;
    }
    
    protected AbstractHTTPDownloader(String i_Vendor) {
        this.m_Vendor = i_Vendor;
        
        HttpClientHelper.updateHttpClientSettings(i_Vendor, this.m_HttpClient);
    }
    
    /**
     * Lets subclasses built with the vendor-only constructor supply the URL later; until then
     * retrievePatchConfig returns null.
     */
    protected void setUpgradeUrlString(String i_UpgradeUrlString)
    {
        this.m_UpgradeUrlString = i_UpgradeUrlString;
    }
    
    public long getTotalSize() {
        return m_TotalSize;
    }
    
    protected void setTotalSize(long i_Value) {
        m_TotalSize = i_Value;
    }
    
    public IDownloadTransferWatcher getProgress() {
        return m_Progress;
    }

    protected void setProgress(IDownloadTransferWatcher i_Value) {
        m_Progress = i_Value;
    }

    public String getUpgradeUrlString()
    {
        return this.m_UpgradeUrlString;
    }  
    
    /**
     * Each call downloads and parses the configuration again; nothing is cached.
     */
    public boolean isPatchAvailable() throws PatchException {
        Element patchData = retrievePatchConfig();           

        return (patchData != null);
    }
    
    protected Element retrievePatchConfig() throws PatchException {
        // Without an upgrade URL there is no patch.
        if (null == m_UpgradeUrlString)
        {
            return null;
        }
        
        Element patchData = null;
        // Absolute XPath that matches only when the document's root element is named Nothing,
        // which is read as no patch.
        String  patchSinglePath = "/" + AbstractHTTPDownloader.TAG_NOTHING;    
        
        // Nothing is saved to disk here because no local directory is passed.
        patchData = downloadXmlFile(m_UpgradeUrlString, m_Vendor, null, "");
        if (null != patchData)
        {
            if (null != patchData.selectSingleNode(patchSinglePath)) {
                g_logger.debug("client software patch is not available.");
                patchData = null;
            } else {
                g_logger.debug("client software patch is available.");
            }
        } else {
            g_logger.debug("client software patch is available.");
        }

        return patchData; 
    }
    
    /**
     * Returns the root element of the document at i_UrlString, or null when the response status is
     * not 200. Transport, I/O and parse errors are logged and rethrown as PatchException. When
     * i_LocalDirectory is given, the body is first saved there under i_LocalFilename and the saved
     * copy is parsed.
     */
    protected Element downloadXmlFile(String i_UrlString, String i_VendorId, File i_LocalDirectory, String i_LocalFilename) 
        throws PatchException {

        Element         returnElement = null;
        HttpMethod      method = null;
        Document        patchDataDocument = null;
        SAXReader       xmlReader = null;
        InputStream     responseBodyStream = null;

        if (null != i_UrlString) {
            g_logger.debug(new StringBuffer().append("contact URL ").append(i_UrlString).append(" for patch configuration.").toString());
        }

        try {
            method = new GetMethod(i_UrlString);
            method.setRequestHeader("User-Agent", getUserAgent(i_VendorId));

            m_HttpClient.executeMethod(method);
            
            if (method.getStatusCode() == HttpStatus.SC_OK) {
                xmlReader = new SAXReader();
                // Do not resolve external entities or DTDs.
                xmlReader.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String i_PublicId, String i_SystemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                responseBodyStream = method.getResponseBodyAsStream();
                if (null != i_LocalDirectory) {
                    // Download the file to the system
                    File outFile = new File(i_LocalDirectory, i_LocalFilename);
                    OutputStream outputStream = new FileOutputStream(outFile);
                    // The output stream is closed before the file is reopened so the parser reads
                    // the complete written content.
                    transferStream(responseBodyStream, outputStream);
                    if (null != outputStream) {
                        outputStream.close();
                        outputStream = null;
                    }
                    // now read in the file.
                    InputStream fileStream = new FileInputStream(outFile);
                    patchDataDocument = xmlReader.read(fileStream);
                } else {
                    patchDataDocument = xmlReader.read(responseBodyStream);
                    String docString = patchDataDocument.toString();
                    System.out.println(docString);
                }
                returnElement = patchDataDocument.getRootElement();
            }
        } catch (HttpException e) {
            g_logger.error(
                new StringBuffer().append("HttpException occurs. ").append(
                    e.getMessage()).toString());
            throw new PatchException(e);
        } catch (IOException e) {
            g_logger.error(new StringBuffer().append(
                "IOException occurs. ").append(e.getMessage()).toString());
            throw new PatchException(e);
        } catch (DocumentException e) {
            g_logger.error(
                new StringBuffer().append("DocumentException occurs. ").append(
                    e.getMessage()).toString());
            throw new PatchException(e);
        } finally {
            // The finally block releases the connection on every path, including after a
            // PatchException is thrown.
            if (null != method) {
                method.releaseConnection();
            }

            if (null != responseBodyStream) {
                try {
                    responseBodyStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        

        return returnElement;
    }
    
    /**
     * Builds the User-Agent header from the vendor's message translator, using its own
     * SkinServiceImp and a Skin made from the vendor id. The assert is checked only when
     * assertions are enabled.
     */
    protected String getUserAgent(String i_Vendor)
    {
        assert(null != i_Vendor);
        
        ISkinService skinService = new SkinServiceImp();
        IMessageTranslatorService messageTranslatorService = skinService.getMessageTranslatorService(new Skin(i_Vendor));
        String userAgent = ClientSoftware.generateUserAgentString(messageTranslatorService);
        return userAgent;
    }

    /**
     * Downloads i_FileUrl into i_OutputFileDestination under i_FileName and returns the byte
     * count. It returns 0 when the Content-Length is not a positive number and -1 on a failure.
     * Failures are logged and returned as -1, except when i_RetryIndex is DOWNLOAD_RETRY - 1 or
     * more, where a PatchException is thrown. With DOWNLOAD_RETRY at 3, indexes 0 and 1 return -1
     * and index 2 throws.
     */
    protected long downloadFile(int i_DownloadIndex, int i_RetryIndex, URL i_FileUrl, String i_FileName, String i_MD5Checksum,
        File i_OutputFileDestination) throws PatchException {

        long fileLength = 0;
        HttpMethod method = null;
        InputStream responseBodyStream = null;
        FileOutputStream outputStream = null;
        
        try {
            File destinationFile = new File(i_OutputFileDestination, i_FileName);
            // Rejects names whose canonical path leaves the destination directory, such as "../x".
            // The IOException is caught below and becomes -1.
            if (!destinationFile.getCanonicalPath().startsWith(i_OutputFileDestination.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name " + i_FileName);
            }
            
            boolean fileExistsAndIsIt = destinationFile.exists() && destinationFile.isFile();
            // The MD5 is checked only when a regular file already exists; a matching copy is not
            // downloaded again.
            boolean fileIsCorrect = fileExistsAndIsIt ? Md5Checksum.isChecksumCorrect(destinationFile, i_MD5Checksum) : false;

            if (!fileExistsAndIsIt || !fileIsCorrect) {
                method = new GetMethod(i_FileUrl.toExternalForm());

                m_HttpClient.executeMethod(method);
                if (method.getStatusCode() == HttpStatus.SC_OK) {
                    try {
                        // A non-numeric Content-Length is logged and leaves fileLength at 0, which
                        // skips the transfer below.
                        fileLength = Long.parseLong(method.getResponseHeader(
                                    "Content-Length").getValue());
                    } catch (NumberFormatException e) {
                        g_logger.error("NumberFormatException occurs.");
                    }

                    if (fileLength > 0) {
                        m_Progress.initializeTransfer(i_DownloadIndex, ((double) fileLength) / ((double) m_TotalSize), fileLength);
                        responseBodyStream = method.getResponseBodyAsStream();
                        outputStream = new FileOutputStream(destinationFile);
                        // fileLength is replaced by the count actually copied, or -1 if the copy
                        // stalled, failed or got a null stream.
                        fileLength = transferStream(responseBodyStream, outputStream);
                        if (fileLength > 0) {
                            g_logger.debug(
                                new StringBuffer().append("file ").append(destinationFile.getAbsolutePath()).append(
                                    " downloaded.").toString());
                        }
                    }
                }
            } else {
                // A verified existing file is reported as transferred in one increment, so its
                // bytes still count toward overall progress.
                fileLength = destinationFile.length();
                m_Progress.initializeTransfer(i_DownloadIndex, ((double) fileLength) / ((double) m_TotalSize), fileLength);
                m_Progress.incrementTransferCount((int) fileLength);
            }            
        } catch (HttpException e) {
            fileLength = -1;
            g_logger.error(
                new StringBuffer().append("HttpException occurs. ").append(
                    e.getMessage()).toString());
        } catch (Exception e) {
            fileLength = -1;
            g_logger.error(new StringBuffer().append(
                "Exception occurs. ").append(e.getMessage()).toString());
        } finally {
            if (null != method) {
                if (fileLength < 0) {
                    g_logger.debug("abort GetMethod request due to transferStream function fails");
                    method.abort();
                }
                method.releaseConnection();
            }

            if (null != responseBodyStream) {
                try {
                    responseBodyStream.close();
                } catch (IOException e) {
                    g_logger.error(
                        new StringBuffer().append(
                            "IOException occurs when closing response stream. ").append(
                            e.getMessage()).toString());
                }
            }

            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    g_logger.error(
                        new StringBuffer().append(
                            "IOException occurs when closing output stream. ").append(
                            e.getMessage()).toString());
                }
            }

            // Thrown from finally, this replaces the -1 return on the last retry.
            if ((fileLength < 0) && (i_RetryIndex >= (DOWNLOAD_RETRY - 1)))
            {
                throw new PatchException(new StringBuffer().append("Fail to download file ").append(i_FileName).toString());
            }
        }

        return fileLength;
    }

    /**
     * Copies i_InputStream to i_OutputStream on a separate thread so a stalled read can be
     * abandoned; a null output only counts bytes. Returns the byte count on completion, or -1 for
     * a null input, a read error or a stall.
     */
    protected long transferStream(final InputStream i_InputStream, final OutputStream i_OutputStream) {
        if (null == i_InputStream) {
            return -1;
        }

        Thread downloadThread = new Thread() {
                public void run() {
                    try {
                        m_DownloadDone = false;
                        m_DownloadFileLength = 0;
                        // m_TimeStamp records when data last arrived and starts at the thread's
                        // start.
                        m_TimeStamp = System.currentTimeMillis();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int readLength = 0;
                        while ((readLength = i_InputStream.read(buffer)) >= 0) {
                            m_Progress.incrementTransferCount(readLength);
                            m_DownloadFileLength += readLength; 
                            
                            if (null != i_OutputStream) {
                                i_OutputStream.write(buffer, 0, readLength);
                            }
                            
                            m_TimeStamp = System.currentTimeMillis();
                            synchronized (this) {
                                this.notify();
                            }
                        }
                        m_DownloadDone = true;
                    } catch (Exception e) {
                        g_logger.error(new StringBuffer().append("Exception occurs in download thread. ").append(e.getMessage()).toString());
                    } finally {
                        synchronized (this) {
                            this.notify();
                        }
                    }
                }
            };
        
        downloadThread.start();
        
        // The caller waits in join slices of DOWNLOAD_TIMEOUT. It keeps waiting only while the
        // copy is unfinished and the last chunk arrived within DOWNLOAD_TIMEOUT of the slice's
        // start. For example, a chunk at 1000 ms and a slice starting at 7000 ms differ by 6000,
        // which exceeds 5000, so waiting stops. An interrupt leaves exit false and restarts the
        // wait while the thread lives.
        boolean exit = false;
        while (!exit && downloadThread.isAlive()) {
            long timeStamp = 0;
            try {
                do {
                    if (!downloadThread.isAlive()) {
                        break;
                    }
                    timeStamp = System.currentTimeMillis();
                    downloadThread.join(DOWNLOAD_TIMEOUT);
                } while (!m_DownloadDone && Math.abs(m_TimeStamp - timeStamp) <= DOWNLOAD_TIMEOUT);
                    
                exit = true;
            } catch (InterruptedException e) {//do nothing
            }
        }

        // A still-running worker is interrupted, but a blocking socket read may not react to this,
        // so the method returns -1 without waiting for the thread to end.
        if (!m_DownloadDone && downloadThread.isAlive()) {
            g_logger.warn(new StringBuffer().append("file download timeout (").append(String.valueOf(DOWNLOAD_TIMEOUT / 1000)).append(" seconds), try to interrupt download thread.").toString());
            downloadThread.interrupt();
        }
        
        // Only a read that reached end of stream counts; bytes from an abandoned or failed copy
        // are discarded as -1.
        return (m_DownloadDone) ? m_DownloadFileLength : -1;
    }

    /**
     * Left to subclasses; the watcher argument is the progress sink they receive.
     */
    public abstract boolean downloadPatch(IDownloadTransferWatcher i_DownloadWatcher) throws PatchException;
}
