/*
 * Downloads each patch image listed under /Patch/Download in the patch XML into a temporary
 * folder, checks it against its MD5 checksum, and then runs the optional installer through an
 * external forker executable before ending the JVM. patchProcess drives the flow: it reads the
 * overall TotalSize, then calls downloadProcess once per entry, which resolves a contained target
 * path, skips files whose checksum already matches, and otherwise fetches over HTTP with stored
 * cookies and streams the body in chunks. Progress, skips and phase changes all go to the
 * IDownloadTransferWatcher passed in. The watcher's interlock is checked before each download and
 * after every chunk, and a false result aborts the whole patch with a PatchException.
 */
package com.garnelix.harmony.client.patcher;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.common.web.transfer.HttpClientHelper;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The only instance state is the canonical client home and the forker path, which is read from
 * ClientProperties when each instance is constructed; each patch run passes everything else as
 * arguments.
 */
public class Patcher
{
    /**
     * The timeout for the download process.
     */
    private final static int DOWNLOAD_TIMEOUT = 100;


	/*
	 * Constructor
	 */
	public Patcher()
	{
		/*
		 * Use the current directory as the client home
		 */
		File clientHomeRelative = new File( "." );
		try
		{
			// Resolves "." against the process working directory, so the home depends on where the
			// client was started.
			clientHome = clientHomeRelative.getCanonicalFile();
		}
		catch( IOException fail )
		{
			//
			// Fall back to the relative path provided
			//
			clientHome = new File( "." );
		}
	}


	/*
	 * Patch the client software
	 */
    @SuppressWarnings("unchecked")
	public void patchProcess( String vendor, String userAgent, Element patchData, IDownloadTransferWatcher transferWatcher, String targetFolderName ) throws PatchException
        {
	        //
			// Traverse the patch data to see what we need to download
			//
            List downloadSequence = patchData.selectNodes( "/Patch/Download" );
	        // The absolute XPath is evaluated from the document root, not relative to patchData,
	        // so this finds Download entries only under a root element named Patch.
	        int numberOfDownloads = downloadSequence.size();
	        
			//
			// Make sure we have the correct data
			//
	        if ( numberOfDownloads <= 0 )
			{
				// A patch with no download entries is rejected even if it carries an Install
				// section, so the watcher never sees the start of a download phase.
				throw new PatchException( "Error retrieving download XML from patch data" );
			}
			
	        //
	        // Retrieve total size for overall weighting
	        //
	        transferWatcher.reportStartDownloadPhase( numberOfDownloads );
	        long totalSize = 0;
	        try
	        {
	        	// TotalSize is read as a direct child of patchData and becomes the denominator of
	        	// every per-download weight; for example, Size 250 with TotalSize 1000 gives a
	        	// weight of 0.25.
	        	totalSize = Long.parseLong( patchData.element( "TotalSize" ).getText() );
	        }
	        catch( NumberFormatException fail )
	        {
	        	throw new PatchException( "Unable to parse total size", fail );
	        }
	        
	        //
			// Download each file sequentially
			//
	        int downloadIndex = 0;
			for( Iterator it = downloadSequence.iterator(); it.hasNext(); )
			{
			    Node downloadNode = (Node)it.next();
			    // The index is incremented before the node type test, so numbering starts at 1 and
			    // stays in step with the position in the list.
			    downloadIndex++;
			    
                if ( downloadNode.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element downloadData = (Element)downloadNode;
                    // Downloads run one after another; a PatchException from any entry ends the
                    // loop and skips the install phase.
                    downloadProcess( vendor, userAgent, downloadIndex, totalSize, downloadData, transferWatcher, targetFolderName );
                }
			}
			
			//
			// Traverse the patch data to see what we need to install
			//
			transferWatcher.reportStartInstallPhase();
            // The install phase is reported to the watcher before checking whether an Install
            // element exists at all.
            Node installDataNode = patchData.selectSingleNode( "/Patch/Install" );
            
            //
            // If installation step is required, start installation process
            // Otherwise, notify listeners patch process is complete
            //
            Element installData = null;
            if ( (installDataNode != null) && (installDataNode.getNodeType() == Node.ELEMENT_NODE) )
            {
                installData = (Element)installDataNode;
                // installProcess ends the JVM through launchApplication, so reportEndPatchProcess
                // is only sent when there is nothing to install.
                installProcess( installData, targetFolderName );
            }
            else
            {
                transferWatcher.reportEndPatchProcess();
            }
        }



  
    /*
     * Locate the patch target pathname
     */
    private File locateTarget( Element imageData, String folderName ) throws PatchException, IOException
    {
        //
        // Retrieve the image name from the patch 
        //
        String imageName = imageData.element( "ImageName" ).getText();
            
        //
        // Create the patch image path from the image name
        //
        File tempDir = null;
        try
        {
            // The folder from OSService is preferred; if it cannot be found, the JVM's
            // java.io.tmpdir is used. The final layout is <temp>/<folderName>/patch/<ImageName>.
            tempDir = new File( OSService.getSpecialFolder(OSService.TEMPORARY) );
        }
        catch( IOException e )
        {
            g_logger.warn( "Fail to locate temp folder by OSService", e );
            tempDir = new File( System.getProperty( "java.io.tmpdir" ) );
        }
        File downloadHome = new File(tempDir, folderName);
        File patchDirectory = new File( downloadHome, "patch" );
		if ( !patchDirectory.isDirectory() )
		{
            // Create the directory if it does not exist
		    patchDirectory.mkdirs();
			// mkdirs may return false when the directory appears by another route, so the result
			// is judged by a second isDirectory test instead.
			if ( !patchDirectory.isDirectory() )
			{
				throw new PatchException( "Cannot access patch download directory" );
			}
		}
	    File patchPathname = new File( patchDirectory, imageName );
	    // Rejects image names that escape the patch directory. With /tmp/app/patch as the
	    // directory, "../x.exe" resolves to /tmp/app/x.exe and fails, and the trailing separator
	    // also stops a sibling such as /tmp/app/patch2 from passing the prefix test.
	    if ( !patchPathname.getCanonicalPath().startsWith( patchDirectory.getCanonicalPath() + File.separator ) )
	    {
	        throw new IOException( "Invalid image name " + imageName );
	    }
	    
        return( patchPathname );
    }

    
    /*
     * Verify a patch by its checksum
     */
    private boolean verifyDownload( File downloadTarget, Element patchData )
    {
        // The Checksum text must equal the string produced by Md5Checksum exactly, because
        // checkHaveValidPatch compares with String.equals, so letter case and surrounding
        // whitespace count.
        String md5Checksum = patchData.element( "Checksum" ).getText();
        return( checkHaveValidPatch( downloadTarget, md5Checksum ) );
    }


    /*
     *  Check if we have a valid patch
     */
    private boolean checkHaveValidPatch( File patchPathname, String md5Checksum )
    {
		String existingChecksum = Md5Checksum.getFileChecksum( patchPathname );
		return( existingChecksum.equals( md5Checksum ) );	
    }


    /*
     * Download a binary
     */
    private void downloadProcess( String vendor, String userAgent, int downloadIndex, long totalSize, 
    							  Element downloadData, IDownloadTransferWatcher transferWatcher, String targetFolderName ) 
    	throws PatchException
    {
    	//
        // Retrieve the URL for download from the patch
        //
        URL downloadURL = null;
        long downloadSize = 0;
        try
        {
            String downloadUrlString = downloadData.element( "DownloadUrl" ).getText();
            downloadURL = new URL( downloadUrlString );
            g_logger.debug( "Downloading from: " + downloadURL );
        }
        catch( MalformedURLException fail )
        {
            throw new PatchException( "Unable to parse download URL", fail );
        }
        
        double downloadWeight = 0;
        try
        {
        	downloadSize = Long.parseLong( downloadData.element( "Size" ).getText() );
        	// The division is done in double, so a TotalSize of zero gives Infinity (or NaN when
        	// Size is also zero) rather than an exception.
        	downloadWeight = (double)downloadSize / (double)totalSize;
        }
        catch( NumberFormatException fail )
        {
        	throw new PatchException( "Unable to parse download weight", fail );
        }

        //
        // Determine the target location for the download
        //
        File downloadTarget = null;
        try
        {
            // Reuses locateTarget, so a download with an unsafe ImageName fails here before any
            // network traffic.
            downloadTarget = locateTarget( downloadData, targetFolderName );
            g_logger.debug( "Patch file download target: " + downloadTarget.getCanonicalPath()  );
        }
        catch( IOException fail )
        {
            throw new PatchException( "Unable to create valid path from image name", fail );
        }
        
        //
        // Check if the download may proceed
        //
        if( !transferWatcher.checkDownloadInterlock() )
        {
            // The interlock is consulted before the file system or network is touched, so a
            // cancelled patch leaves existing files as they are.
            throw new PatchException( "Download cancelled" );    
        }
        
        try
        {
	        // There are three cases: a missing file is downloaded, an existing file with a bad
	        // checksum is deleted and downloaded again, and a matching file is skipped.
	        if ( !downloadTarget.exists() )
	        {
	            //
	            // If the file does not exist, download it
	            //
	            downloadFile( vendor, userAgent, downloadIndex, downloadWeight, downloadURL, downloadTarget, transferWatcher );
	            if ( !verifyDownload( downloadTarget, downloadData ) )
	            {
	                // A mismatched download stays on disk; on the next run the second branch finds
	                // it, deletes it and fetches it again.
	                throw new PatchException( "Checksum mismatch" );
	            }
	            g_logger.debug( "Download complete" );
	        }
	        else if ( !verifyDownload( downloadTarget, downloadData ) )
	        {
	            //
	            // If the file exists, but has the wrong checksum delete it and download
	            //
	            downloadTarget.delete();
	            // FileOutputStream truncates the target anyway, so the download still starts from
	            // an empty file if the delete above fails.
	            downloadFile( vendor, userAgent, downloadIndex, downloadWeight, downloadURL, downloadTarget, transferWatcher );
	            if ( !verifyDownload( downloadTarget, downloadData ) )
	            {
	                throw new PatchException( "Checksum mismatch" );
	            }
	            g_logger.debug( "Download complete" );
	        }
	        else
	        {
	            //
	            // We have the correct download already archived, skip it
	            //
	            transferWatcher.initializeTransfer( downloadIndex, downloadWeight, 0 );
	            // Skipped files are still initialised with their weight and a length of 0, so the
	            // overall progress moves past them.
	            transferWatcher.skipDownload();
	        }
        }
        catch( PatchException fail )
        {
        	// Only logs and rethrows; no partial file is removed here.
        	g_logger.debug( "Encountered an error during download" );
        	throw fail;
        }
        
        //
        // Download complete, prompt user for installation
        //
        g_logger.debug( "Download complete, prompting user to install" );
    }


    /*
     * Download a single file over HTTP into the given pathname
     */
    private void downloadFile( String vendor, String userAgent, int downloadIndex, double downloadWeight,
                               URL downloadURL, File patchPathname, IDownloadTransferWatcher transferWatcher )
        throws PatchException
    {
        HttpClient httpClient = null;
        HttpMethod getMethod = null;
        InputStream responseStream = null;
        FileOutputStream patchFileStream = null;
        try
        {
            httpClient = new HttpClient();
            // Circular redirects are allowed because redirects are followed automatically.
            httpClient.getParams().setParameter( "http.protocol.allow-circular-redirects", Boolean.TRUE );
            getMethod = new GetMethod( downloadURL.toExternalForm() );
            getMethod.getParams().setParameter( "http.protocol.single-cookie-header", Boolean.TRUE );
            if ( userAgent != null )
            {
                getMethod.setRequestHeader( "User-Agent", userAgent );
            }
            getMethod.setFollowRedirects( true );
            // Vendor settings are applied after the parameters above and may override them.
            HttpClientHelper.updateHttpClientSettings( vendor, httpClient );

            //
            // Send the stored cookies along with the request
            //
            ICookieService cookieService = (ICookieService)ServiceManager.getInstance().getService( ICookieService.class );
            // Cookies the cookie service holds for this URL are attached before the request is
            // sent.
            HttpClientHelper.setCookiesToHttpClient( httpClient, cookieService.getCookies( downloadURL ) );

            int responseCode = httpClient.executeMethod( getMethod );
            g_logger.debug( "Download Status: " + getMethod.getStatusLine() );
            // Any status other than 200 fails, including other 2xx codes such as 206.
            if ( responseCode != HttpStatus.SC_OK )
            {
                throw new PatchException( "Error returned by download server" );
            }
            // The cookie service is updated only after a 200 response, from both the Cookie header
            // that was sent and the Set-Cookie header that came back.
            cookieService.setCookiesUsingRequestHeader( downloadURL, getMethod.getRequestHeader( "Cookie" ) );
            cookieService.setCookiesUsingResponseHeader( downloadURL, getMethod.getResponseHeader( "Set-Cookie" ) );

            long contentLength;
            // Responses without a Content-Length, such as chunked bodies, are refused because the
            // watcher needs a known length for progress.
            if ( getMethod.getResponseHeader( "Content-Length" ) == null )
            {
                throw new PatchException( "HTTP service error" );
            }
            try
            {
                contentLength = Long.parseLong( getMethod.getResponseHeader( "Content-Length" ).getValue() );
            }
            catch( NumberFormatException fail )
            {
                throw new PatchException( "HTTP service error", fail );
            }
            // The watcher is given this download's index, weight and byte length before any body
            // bytes are counted.
            transferWatcher.initializeTransfer( downloadIndex, downloadWeight, contentLength );

            //
            // Copy the response body into the patch file
            //
            responseStream = getMethod.getResponseBodyAsStream();
            patchFileStream = new FileOutputStream( patchPathname );
            transferStream( responseStream, patchFileStream, transferWatcher );
        }
        catch( HttpException fail )
        {
            throw new PatchException( "HTTP protocol error", fail );
        }
        catch( IOException fail )
        {
            throw new PatchException( "HTTP transport error", fail );
        }
        finally
        {
            // Each close is attempted on its own and its errors are only logged, so an exception
            // thrown from the try block is not replaced by one from cleanup.
            if ( getMethod != null )
            {
                getMethod.releaseConnection();
            }
            if ( responseStream != null )
            {
                try
                {
                    responseStream.close();
                }
                catch( IOException fail )
                {
                    g_logger.error( "Error closing response stream", fail );
                }
            }
            if ( patchFileStream != null )
            {
                try
                {
                    patchFileStream.close();
                }
                catch( IOException fail )
                {
                    g_logger.error( "Error closing response stream", fail );
                }
            }
        }
    }


    /*
     * Run the installer image described by the install data
     */
    private void installProcess( Element installData, String targetFolderName ) throws PatchException
    {
        File installTarget = null;
        try
        {
            // The installer image is resolved in the same patch directory as the downloads, and it
            // is not checked against any checksum here.
            installTarget = locateTarget( installData, targetFolderName );
            g_logger.debug( "Installer image target: " + installTarget.getCanonicalPath() );
        }
        catch( IOException fail )
        {
            throw new PatchException( "Unable to create valid path from image name", fail );
        }
        // ImageParams is passed on unchanged and added to the command line after the image path.
        String executionParams = installData.element( "ImageParams" ).getText();
        executeInstallerImage( installTarget, executionParams );
        // launchApplication ends with System.exit, so this line is reached only if that call
        // returns; with assertions enabled it then raises AssertionError.
        assert false;
    }


    /*
     * Hand the downloaded installer image over to the forker executable,
     * which runs it while the client exits
     */
    private void executeInstallerImage( File installTarget, String executionParams ) throws PatchException
    {
        try
        {
            // forkerExecutable comes from ClientProperties at construction; the forker receives
            // the installer path and is expected to run it while this process ends.
            launchApplication( forkerExecutable, installTarget, executionParams );
        }
        catch( IOException fail )
        {
            throw new PatchException( "Unable to launch installer image", fail );
        }
    }

    /**
     * Launch the downloaded installer
     * 
     * @param launcherPath
     * @param downloadTarget
     * @param params
     *            application specific additional params
     */
    private void launchApplication(String launcherPath, File downloadTarget, String params) throws IOException {
        // For example, launcher C:\f.exe, target C:\t\a.exe and params "/S" give "C:\f.exe"
        // "C:\t\a.exe" /S, with both paths quoted and the params left unquoted.
        String cmd_string = "\"" + launcherPath + "\" \"" + downloadTarget.getCanonicalPath() + "\"";
        // An empty params string adds nothing, so the command line has no trailing space.
        if (!params.equals("")) {
            cmd_string += " " + params;
        }
        Runtime rt = Runtime.getRuntime();
        Process application = rt.exec(cmd_string);

        try {
            // The client blocks until the forker process exits; an interrupt is only logged, and
            // the exit below still happens.
            application.waitFor();
        } catch (InterruptedException e) {
            g_logger.error("forker interrupted");
        }

        g_logger.debug("Installer launched, committing suicide.");
        // Ends the whole JVM with status 0, so nothing after patchProcess in the caller runs once
        // an install is launched.
        System.exit(0);
    }

    /**
     * 
     * @param in
     * @param out
     * @param watcher
     *            watch interlock flag
     * @throws IOException
     */
    private void transferStream(InputStream in, OutputStream out, IDownloadTransferWatcher watcher) throws IOException,
            PatchException {
        long startTime = 0;
        long endTime = 0;
        int len;
        // BUFFER_SIZE is 8192 bytes, so each read delivers at most one 8 KiB chunk to the file and
        // the watcher.
        byte[] buf = new byte[BUFFER_SIZE];
        do {
            // remember time
            if (g_logger.isDebugEnabled())
                startTime = System.currentTimeMillis();

            len = in.read(buf);

            if (g_logger.isDebugEnabled()) {
                // slow internet access detection
                endTime = System.currentTimeMillis();

                // Timing is measured only when debug logging is on; a read taking over 100 ms is
                // logged as slow.
                long time_span = endTime - startTime;
                // time threshold
                if (time_span > 100) {
                    // getTransferPercentage is treated as a fraction, so 0.42 is reported as 42%.
                    int percent = (int) (watcher.getTransferPercentage() * 100);
                    g_logger.debug("Alert: slow Internet connection at " + percent + "%. "
                            + "Data segment received in " + (time_span) + " ms.");
                }
            }

            // End of stream is the only way out of this method without an exception.
            if (len < 0)
                return;

            out.write(buf, 0, len);

            // Progress is reported per chunk after the write, so the watcher's count never runs
            // ahead of the bytes on disk.
            watcher.incrementTransferCount(len);

        } while (watcher.checkDownloadInterlock());

        // if we broke of the download loop then throw exception
        throw new PatchException("Download interlock released");
    }

    /**
     * Copies one byte per read call until end of stream, with no buffering, and closes neither
     * stream.
     */
    private void dumpStream(InputStream in, OutputStream out) throws IOException {
        int c;
        while ((c = in.read()) != -1)
            out.write(c);
    }

    
	/**
	 * Shared by all instances and used for the debug, warning and error messages above.
	 */
	private static final Logger g_logger = Logger.getLogger( Patcher.class );
	
	/*
	 * The client installation home.
	 */
	private File clientHome;
	
	/*
	 * Pathname to the patcher executable
	 */
	private String forkerExecutable = ClientProperties.getPatcherExecutable();
	
	/**
	 * 1 << 13 is 8192; downloadUpdateResolution is derived from it as half, 4096 bytes.
	 */
	private final static int BUFFER_SIZE = (1 << 13);

	/*
	 * Number of bytes downloaded since
	 * last statistics update
	 */
	public final static long downloadUpdateResolution = BUFFER_SIZE/2L;
}
