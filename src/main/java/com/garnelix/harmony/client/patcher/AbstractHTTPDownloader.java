/*
 * Base for downloaders that fetch a patch description as XML over HTTP and then pull individual
 * files into a local folder. retrievePatchConfig fetches the configured URL and treats a reply
 * whose root is Nothing as no patch. downloadXmlFile performs the GET and can save the body to
 * disk before parsing it. downloadFile skips files that are already present with a matching MD5,
 * and otherwise streams them through transferStream, which copies on a worker thread while the
 * caller watches for stalls. The HttpClient, progress watcher, total size and transfer flags are
 * instance state shared by these calls, so a subclass sets the watcher and total size before
 * downloading files.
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
import java.net.URL;

import org.apache.commons.httpclient.Header;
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
import org.xml.sax.SAXException;

public abstract class AbstractHTTPDownloader {

    protected static final Logger g_logger = Logger.getLogger(AbstractHTTPDownloader.class);
	private static final String TAG_NOTHING = "Nothing";
	public static final String TAG_SIZE = "size";
	public static final String TAG_DOWNLOAD_CAPITAL = "Download";
    /**
     * Attempts per file; downloadFile throws only when the attempt index reaches DOWNLOAD_RETRY -
     * 1, which is the third attempt when this is 3.
     */
    protected static final int DOWNLOAD_RETRY = 3;
    protected static final int BUFFER_SIZE = 8192;    // buffer size in bytes
    /**
     * Stall limit: transferStream gives up when no bytes have arrived for this long, not when the
     * whole transfer takes longer.
     */
    protected static final int DOWNLOAD_TIMEOUT = 5000; // timeout in millisecond
    
    private long m_TotalSize = 0;
    private IDownloadTransferWatcher m_Progress = null;
    private String m_UpgradeUrlString = null;
    /**
     * Shared by XML and file downloads; only the vendor-only constructor applies HttpClientHelper
     * settings to it.
     */
    private HttpClient m_HttpClient = new HttpClient();
    /**
     * Written by the worker thread in transferStream and read by the waiting thread; all three are
     * reset at the start of each transfer, so they describe only the most recent one.
     */
    private boolean m_DownloadDone = false;
    private long m_DownloadFileLength = 0;
    private long m_TimeStamp = 0;
	protected String m_Vendor;

    /**
     * Unlike the vendor-only constructor, this one leaves the HttpClient with its default
     * settings.
     */
    protected AbstractHTTPDownloader(String vendor, String upgradeUrlString) {
    	m_Vendor = vendor;
        m_UpgradeUrlString = upgradeUrlString;
    }

    protected AbstractHTTPDownloader(String vendor) {
    	m_Vendor = vendor;
    	HttpClientHelper.updateHttpClientSettings(vendor, m_HttpClient);
    }

    protected void setUpgradeUrlString(String upgradeUrlString) {
    	m_UpgradeUrlString = upgradeUrlString;
    }
    
    public long getTotalSize() {
        return m_TotalSize;
    }

    protected void setTotalSize(long i_TotalSize) {
        m_TotalSize = i_TotalSize;
    }

    public IDownloadTransferWatcher getProgress() {
        return m_Progress;
    }

    protected void setProgress(IDownloadTransferWatcher i_Progress) {
        m_Progress = i_Progress;
    }

    public String getUpgradeUrlString() {
        return m_UpgradeUrlString;
    }

    abstract public boolean downloadPatch(IDownloadTransferWatcher i_Progress)
    	throws PatchException;
    
    /**
     * Performs a full HTTP fetch of the patch configuration each time it is called.
     */
    public boolean isPatchAvailable() throws PatchException {
        return retrievePatchConfig() != null;
    }

    /**
     * Retrieves the patch configuration, or null if no patch is available.
     */
    protected Element retrievePatchConfig()
		throws PatchException {
	Element patchData = null;

	// With no URL configured there is no patch, and the network is not contacted.
	if (null == m_UpgradeUrlString) return null;
	    
	String tagNothing = "/" + TAG_NOTHING;
	patchData = downloadXmlFile(m_UpgradeUrlString, m_Vendor, null, "");
	// The absolute XPath /Nothing matches only when the document root is named Nothing, so a
	// server reply of <Nothing/> yields null here.
	if (null != patchData && null != patchData.selectSingleNode(tagNothing)) {
        g_logger.debug("client software patch is not available.");
		patchData = null;
	} else {
        g_logger.debug("client software patch is available.");
	}
	
	return patchData;
    }

    /**
     * Returns the root element of the XML served at urlString, or null when the status is not 200.
     * With a folder, the body is first saved as folder/fileName and then reparsed from that file;
     * without a folder, it is parsed straight from the response. Transport and parse failures are
     * logged and rethrown as PatchException, and the connection is released in every case.
     */
    protected Element downloadXmlFile(String urlString, String vendor, File folder, String fileName)
			throws PatchException {
    	Element patchData = null;

    	HttpMethod getMethod = null;
	Document patchDataDocument = null;
	InputStream responseStream = null;

	// Contact URL in order to download patch configuration file.
	if (null != urlString) {
	    g_logger.debug("contact URL " + urlString
			   + " for patch configuration.");
	}

	try {
	    getMethod = new GetMethod(urlString);

		// The user agent is built from the vendor's skin, independently of the shared HttpClient
		// settings.
		getMethod.setRequestHeader("User-Agent", getUserAgent(vendor));

	    m_HttpClient.executeMethod(getMethod);

	    if (getMethod.getStatusCode() == HttpStatus.SC_OK) {
		SAXReader xmlReader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
		    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
		    g_logger.warn("Unable to configure XML parser. " + e.getMessage());
		}

		responseStream = getMethod.getResponseBodyAsStream();

		if (null != folder) {
		    File file = new File(folder, fileName);
		    FileOutputStream fileStream = new FileOutputStream(file);

		    // The copy runs through transferStream, which also reports bytes to the progress
		    // watcher, so setProgress must already have been called when a folder is passed.
		    transferStream(responseStream, fileStream);

		    // Closing before rereading ensures the written bytes are on disk when the parser opens
		    // the file.
		    fileStream.close();

		    patchDataDocument = xmlReader.read(new FileInputStream(file));		    
		} else {
		    patchDataDocument = xmlReader.read(responseStream);
		    String doc = patchDataDocument.toString();
		    System.out.println(doc);
		}

		patchData = patchDataDocument.getRootElement();
	    }
	} catch (HttpException e) {
	    g_logger.error("HttpException occurs. " + e.getMessage());

	    throw new PatchException(e);
	} catch (IOException e) {
	    g_logger.error("IOException occurs. " + e.getMessage());

	    throw new PatchException(e);
	} catch (DocumentException e) {
	    g_logger.error("DocumentException occurs. " + e.getMessage());

	    throw new PatchException(e);
	} finally {
	    if (null != getMethod) {
		getMethod.releaseConnection();
	    }

	    if (null != responseStream) {
		try {
		    responseStream.close();
		} catch (IOException e) {
		}
	    }
	}

	return patchData;
    }

    /**
     * Creates a fresh SkinServiceImp instead of going through the service manager, so only the
     * vendor name is needed.
     */
    protected String getUserAgent(String vendor) {
	assert null != vendor;
	ISkinService skinService = new SkinServiceImp();

	IMessageTranslatorService messageService = skinService
	    .getMessageTranslatorService(new Skin(vendor));

	return ClientSoftware.generateUserAgentString(messageService);
    }

    /**
     * Returns the bytes now on disk for this file. The result is 0 for a non-200 status or a
     * non-positive Content-Length, and -1 on any exception or failed copy. A failure on the last
     * permitted attempt (retry equal to DOWNLOAD_RETRY - 1) becomes a PatchException instead of
     * -1.
     */
    protected long downloadFile(int index, int retry, URL url, String name, 
    		String checksum, File folder) throws PatchException {
    	long length = 0;

    	HttpMethod getMethod = null;
	InputStream responseStream = null;
	FileOutputStream fileStream = null;

	try {
		File destFile = new File(folder, name);
		// Rejects names that resolve outside the folder, such as ../x, by comparing canonical
		// paths; the appended separator stops a sibling such as folder2 from passing the prefix
		// test.
		if (!destFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name " + name);
		}
		boolean exists = destFile.exists() && destFile.isFile();
		boolean checksumEq = exists ? Md5Checksum.isChecksumCorrect(destFile, checksum): false;
		// A cached file with a correct checksum counts as downloaded, and its whole length is
		// reported at once with weight length / total size; for example, 2 MB of an 8 MB patch
		// gives 0.25.
		if (exists && checksumEq) {
			length = destFile.length();
			m_Progress.initializeTransfer(index, length / (double)m_TotalSize, length);
			m_Progress.incrementTransferCount((int)length);
		} else {
			getMethod = new GetMethod(url.toExternalForm());
		    m_HttpClient.executeMethod(getMethod);
	    
		    if (getMethod.getStatusCode() == HttpStatus.SC_OK) {
			Header contentLength = getMethod.getResponseHeader("Content-Length");
	
			try {
			    // If the Content-Length header is absent, getValue is called on null; the
			    // resulting NullPointerException lands in the generic catch and yields -1.
			    length = Long.parseLong(contentLength.getValue());
			} catch (NumberFormatException e) {
			    g_logger.error("NumberFormatException occurs.");
			}
	
			if (length > 0) {
			    m_Progress.initializeTransfer(index, length / (double)m_TotalSize, length);
			    responseStream = getMethod.getResponseBodyAsStream();
			    fileStream = new FileOutputStream(destFile);
			    // Here we transfer the data from responseStream to fileStream.
			    length = transferStream(responseStream, fileStream);
	
			    if (length > 0) {
					g_logger.debug("file " + destFile.getAbsolutePath() + " downloaded.");
			    }
			}
		    }
	    }
	} catch (HttpException e) {
	    length = -1;
	    g_logger.error("HttpException occurs. " + e.getMessage());
	} catch(Exception e) {
		length = -1;
		g_logger.error("Exception occurs. " + e.getMessage());
	} finally {
	    if (null != getMethod) {
		if (length < 0) {
			g_logger.debug("abort GetMethod request due to transferStream function fails");
			// Aborting closes the connection rather than returning a half-read response to the
			// client's connection pool.
			getMethod.abort();
		}
		
		getMethod.releaseConnection();
	    }

	    if (null != responseStream) {
		try {
		    responseStream.close();
		} catch (IOException e) {
			g_logger.error("IOException occurs when closing response stream. " + e.getMessage());
		}
	    }

	    if (null != fileStream) {
	    	try {
	    		fileStream.close();
	    	} catch (IOException e) {
				g_logger.error("IOException occurs when closing output stream. " + e.getMessage());
	    	}
	    }
	    
	    // With DOWNLOAD_RETRY 3, failures on retry 0 and 1 return -1 so the caller can try again,
	    // while a failure on retry 2 throws.
	    if (length < 0 && retry >= DOWNLOAD_RETRY - 1) {
	    	throw new PatchException("Fail to download file " + name);
	    }
	}

	return length;
    }

    /**
     * Copies inputStream to outputStream on a separate thread while this thread waits on it.
     * Returns the byte count, or -1 when the input is null, the copy throws, or no data arrives
     * for DOWNLOAD_TIMEOUT ms. A null outputStream only counts the bytes, and every chunk is also
     * reported to the progress watcher.
     */
    protected long transferStream(final InputStream inputStream,
    		final OutputStream outputStream) {
	long datasize = 0;

	if (null == inputStream)
	    return -1;

	Thread r = new Thread() {
		public void run() {
		    try {
		    	m_DownloadDone = false;
		    	m_DownloadFileLength = 0;
		    	// Refreshed after each chunk as well, so the waiting loop measures idle time since
		    	// the last read.
		    	m_TimeStamp = System.currentTimeMillis();
		    	byte[] buffer = new byte[BUFFER_SIZE];
		    	while (true) {
		    		int len = inputStream.read(buffer);
		    		if (len < 0) {
		    			break;
		    		}
		    		m_Progress.incrementTransferCount(len);
					m_DownloadFileLength += len;
					
					if (outputStream != null) {
						outputStream.write(buffer, 0, len);
					}
		    		
		    		m_TimeStamp = System.currentTimeMillis();
		    		
		    		synchronized (this) {
		    			notify();
		    		}
		    	}
		    	
		    	// Set only when the stream reaches end of input; any exception leaves it false,
		    	// and the method then returns -1.
		    	m_DownloadDone = true;
		    } catch(Exception e) {
		    	g_logger.error("Exception occurs in download thread. " + e.getMessage());
		    } finally {
		    	synchronized (this) {
		    		notify();
		    	}
		    }
		}
	};
	
	r.start();
	
	// The outer loop only repeats the wait after an InterruptedException.
	while(true) {
		try {
			long newTimeStamp = 0;
			do {
				if (!r.isAlive()) break;
				newTimeStamp = System.currentTimeMillis();
				r.join(DOWNLOAD_TIMEOUT);
			} while (!m_DownloadDone && Math.abs(m_TimeStamp - newTimeStamp) <= DOWNLOAD_TIMEOUT);
			break;
		} catch (InterruptedException e) {
		}
	}

	if (!m_DownloadDone && r.isAlive()) {
		g_logger.warn("file download timeout (" + String.valueOf(DOWNLOAD_TIMEOUT / 1000)
				+ " seconds), try to interrupt download thread.");
		// Interrupting a thread does not unblock a read on a classic java.io stream; the method
		// returns -1 either way without waiting further.
		r.interrupt();
	}
		
	datasize = m_DownloadDone ? m_DownloadFileLength : -1;

	return datasize;
    }
};
