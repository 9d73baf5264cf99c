package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.Md5Checksum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.log4j.Logger;

/**
 * Downloads the files of an update over HTTP into a temporary folder, using
 * the proxy settings of the skin's preferences. The folder is removed with
 * cleanTempFolder().
 */
public class HttpDownloader
{
	private static final Logger g_logger = Logger
			.getLogger( HttpDownloader.class );

	/**
	 * number of times a download is tried
	 */
	private static final int MAXIMUM_DOWNLOAD_RETRY = 3;

	/**
	 * buffer size in bytes
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * connection and socket timeout in milliseconds
	 */
	private static final int DOWNLOAD_TIMEOUT = 30000;

	/**
	 * name of the skin whose preferences hold the proxy settings
	 */
	private String m_SkinName;

	/**
	 * temporary folder of the downloaded files, created on the first download
	 */
	private File m_TempFolder = null;

	/**
	 * @param i_SkinName
	 *            name of the skin whose preferences hold the proxy settings
	 */
	public HttpDownloader( String i_SkinName )
	{
		m_SkinName = i_SkinName;
	}

	/**
	 * @return the number of times a download should be tried
	 */
	public int getMaximumDownloadRetry()
	{
		return MAXIMUM_DOWNLOAD_RETRY;
	}

	/**
	 * Downloads a file into the temporary folder. A file of that name already
	 * there with the right checksum is not downloaded again.
	 * 
	 * @param i_Progress
	 *            progress of the download
	 * @param i_Retry
	 *            number of the try, 0 for the first
	 * @param i_Url
	 *            URL of the file
	 * @param i_Name
	 *            name of the file
	 * @param i_Checksum
	 *            MD5 checksum of the file
	 * @param i_Size
	 *            size of the file in bytes
	 * @param i_Skin
	 *            skin of the operation; its preferences give the proxy settings,
	 *            the skin of the constructor is used if it is null
	 * @return the downloaded file, or null if it could not be downloaded
	 * @throws IOException
	 *             if the temporary folder can not be made or written
	 */
	public File downloadTempFile( IProgressContext i_Progress, int i_Retry,
			URL i_Url, String i_Name, String i_Checksum, int i_Size, Skin i_Skin )
			throws IOException
	{
		// The folder is made on the first call and reused. Making it is the only IOException this
		// method throws.
		File destFile = new File( getTempFolder(), i_Name );
		// A file already here whose checksum does not match is overwritten, or deleted if this
		// download fails.
		if( destFile.isFile()
			&& Md5Checksum.isChecksumCorrect( destFile, i_Checksum ) )
		{
			g_logger.debug( "file " + destFile.getAbsolutePath()
					+ " already downloaded." );
			i_Progress.setProgressAsPercentage( 100 );
			return destFile;
		}
		g_logger.debug( "download " + i_Url + " (try " + ( i_Retry + 1 ) + ")" );

		// Each call uses a new client, so downloads never share a connection.
		HttpClient httpClient = new HttpClient();
		// A skin given here wins over the skin given to the constructor.
		String skinName = ( i_Skin != null ) ? i_Skin.getSkinName() : m_SkinName;
		HttpClientHelper.updateHttpClientSettings( skinName, httpClient );
		httpClient.getParams().setSoTimeout( DOWNLOAD_TIMEOUT );
		httpClient.getParams().setIntParameter(
			HttpConnectionParams.CONNECTION_TIMEOUT, DOWNLOAD_TIMEOUT );

		GetMethod getMethod = new GetMethod( i_Url.toExternalForm() );
		getMethod.setFollowRedirects( true );
		InputStream responseStream = null;
		FileOutputStream fileStream = null;
		boolean downloaded = false;
		try
		{
			httpClient.executeMethod( getMethod );
			// Any status but 200 gives null, other 2xx codes included.
			if( getMethod.getStatusCode() != HttpStatus.SC_OK )
			{
				g_logger.error( "download of " + i_Url + " failed: "
						+ getMethod.getStatusLine() );
				return null;
			}
			responseStream = getMethod.getResponseBodyAsStream();
			if( responseStream == null )
			{
				return null;
			}
			// From here on an IOException is logged and gives null instead of being thrown.
			fileStream = new FileOutputStream( destFile );
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			int len;
			while( ( len = responseStream.read( buffer ) ) >= 0 )
			{
				fileStream.write( buffer, 0, len );
				total += len;
				// With i_Size 0 or less only the final 100% is reported. Reading 4096 of 8192
				// bytes reports 0.5; a body longer than i_Size stays at 1.0.
				if( i_Size > 0 )
				{
					i_Progress.setProgressAsFraction( Math.min( 1.0,
						( (double)total ) / i_Size ) );
				}
			}
			i_Progress.setProgressAsPercentage( 100 );
			downloaded = true;
			g_logger.debug( "file " + destFile.getAbsolutePath()
					+ " downloaded, " + total + " bytes." );
		}
		catch( IOException e )
		{
			g_logger.error( "download of " + i_Url + " failed: "
					+ e.getMessage() );
		}
		finally
		{
			if( !downloaded )
			{
				// Aborting closes a connection whose body was not read to the end, instead of
				// returning it for reuse.
				getMethod.abort();
			}
			getMethod.releaseConnection();
			if( responseStream != null )
			{
				try
				{
					responseStream.close();
				}
				catch( IOException e )
				{
				}
			}
			// The stream is closed before the delete below, because an open file can not be
			// deleted on every platform.
			if( fileStream != null )
			{
				try
				{
					fileStream.close();
				}
				catch( IOException e )
				{
				}
			}
			if( !downloaded )
			{
				// This also removes an older file of that name that failed the checksum check.
				destFile.delete();
			}
		}
		return downloaded ? destFile : null;
	}

	/**
	 * Removes the temporary folder and the files downloaded into it.
	 */
	public void cleanTempFolder()
	{
		if( m_TempFolder != null )
		{
			// Only plain files are removed; this class never makes subfolders.
			File[] files = m_TempFolder.listFiles();
			if( files != null )
			{
				for( int i = 0; i < files.length; i++ )
				{
					if( !files[i].delete() )
					{
						g_logger.warn( "could not delete "
								+ files[i].getAbsolutePath() );
					}
				}
			}
			// A failed delete is not reported. Resetting the field makes the next download create
			// a new folder.
			m_TempFolder.delete();
			m_TempFolder = null;
		}
	}

	private File getTempFolder() throws IOException
	{
		if( m_TempFolder == null )
		{
			// createTempFile reserves a unique name, and the file is then replaced by a directory
			// of the same name.
			File folder = File.createTempFile( "download", "" );
			if( !folder.delete() || !folder.mkdir() )
			{
				throw new IOException( "could not create temporary folder "
						+ folder.getAbsolutePath() );
			}
			m_TempFolder = folder;
		}
		return m_TempFolder;
	}
}
