package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

/**
 * Implementation of the ITransfer interface used to transfer data over HTTP and
 * HTTPS. This class makes use of the Apache HttpClient package
 * (http://jakarta.apache.org/commons/httpclient/).
 * 
 * @see com.garnelix.harmony.common.web.transfer.ITransfer
 * @see <A HREF="http://jakarta.apache.org/commons/httpclient/">HttpClient</A>
 */
public class HttpTransfer implements ITransfer
{

	/*
	 * Private log4j category used to dump messages.
	 */
	private static final Logger g_logger = Logger
			.getLogger(HttpTransfer.class);
	/* string constant */
	private static final String AMP = "&";

	/**
	 * Matched against caller headers ignoring case, and used to read back the request's single
	 * Cookie header.
	 */
	private static final String COOKIE = "Cookie";
	/**
	 * default wait time when get data, unit: ms
	 */
	private static final int DEFAULT_WAIT_TIME = 0;
	/*
	 * Instance variables.
	 */
	/**
	 * time out.
	 */
	private int m_Timeout = DEFAULT_WAIT_TIME;

	/**
	 * Sent as User-Agent only when not null.
	 */
	private String m_UserAgent;

	/**
	 * skin instance
	 */
	private Skin m_Skin;

	/**
	 * Constructor used to instansiate an instance of this class.
	 * 
	 * @param i_UserAgent
	 *            The UserAgent string provided by the web-service method call
	 * @param i_Skin
	 *            skin instance.
	 */
	public HttpTransfer(String i_UserAgent, Skin i_Skin)
	{
		m_UserAgent = i_UserAgent;
		m_Skin = i_Skin;
	}

	/**
	 * get timeout in milliseconds
	 */
	public int getTimeoutInMilliseconds()
	{
		return m_Timeout;
	}

	/**
	 * set timeout in milliseconds
	 */
	public void setTimeoutInMilliseconds( int i_Timeout )
	{
		// Used as both socket and connection timeout from the next request on. The default 0 means
		// HttpClient waits without limit.
		m_Timeout = i_Timeout;
	}

	/**
	 * This version of the transfer methods performs a request to the specified
	 * URL with the list of headers passed in string format with each header on
	 * a different line terminated by the line separater, and using dataparts
	 * created from the Map of TransferOptions passed in.
	 * 
	 * @param i_Url
	 *            The URL the get request is to be made against.
	 * @param i_Headers
	 *            The header fields used to make the request, with each header
	 *            on a different line and terminated by the line separator.
	 * @param i_PostData
	 *            Map of TransferOptions to be converted into datapart for use
	 *            with the post data.
	 * @return TransferResult object representing the success or failure of the
	 *         call, returned data and any transfer error messages.
	 * @see #com.garnelix.harmony.common.web.transfer.TransferOption
	 * @see #com.garnelix.harmony.common.web.transfer.TransferResult
	 */
	public TransferResult transfer( String i_Url, String i_Headers,
			Map i_PostData )
	{
		// Cookies are used, and the preferences of m_Skin are loaded.
		return transfer( i_Url, i_Headers, i_PostData, true );
	}

	public TransferResult transfer( String i_Url, String i_Headers,
			Map i_PostData, PreferenceHolder preferences )
	{
		return transfer( i_Url, i_Headers, i_PostData, true, preferences );
	}

	/**
	 * This version of the transfer methods performs a request to the specified
	 * URL with the list of headers passed in string format with each header on
	 * a different line terminated by the line separater, and using dataparts
	 * created from the Map of TransferOptions passed in.
	 * 
	 * @param i_Url
	 *            The URL the get request is to be made against.
	 * @param i_Headers
	 *            The header fields used to make the request, with each header
	 *            on a different line and terminated by the line separator.
	 * @param i_PostData
	 *            Map of TransferOptions to be converted into datapart for use
	 *            with the post data.
	 * @param useCookie -
	 *            use the cookie with this request or not
	 * @return TransferResult object representing the success or failure of the
	 *         call, returned data and any transfer error messages.
	 * @see #com.garnelix.harmony.common.web.transfer.TransferOption
	 * @see #com.garnelix.harmony.common.web.transfer.TransferResult
	 */
	public TransferResult transfer( String i_Url, String i_Headers,
			Map i_PostData, boolean useCookie )
	{
		// m_Skin must not be null here.
		PreferenceHolder preferences = new PreferenceHolder(
			m_Skin.getSkinName() );
		preferences.load();
		return transfer( i_Url, i_Headers, i_PostData, useCookie, preferences );
	}

	/**
	 * This version of the transfer methods performs a request to the specified
	 * URL with the list of headers passed in string format with each header on
	 * a different line terminated by the line separater, and using dataparts
	 * created from the Map of TransferOptions passed in.
	 * 
	 * @param i_Url
	 *            The URL the get request is to be made against.
	 * @param i_Headers
	 *            The header fields used to make the request, with each header
	 *            on a different line and terminated by the line separator.
	 * @param i_PostData
	 *            Map of TransferOptions to be converted into datapart for use
	 *            with the post data.
	 * @param useCookie
	 *            use the cookie with this request or not
	 * @param preferences
	 *            Proxy information
	 * @return TransferResult object representing the success or failure of the
	 *         call, returned data and any transfer error messages.
	 * @see #com.garnelix.harmony.common.web.transfer.TransferOption
	 * @see #com.garnelix.harmony.common.web.transfer.TransferResult
	 * @see com.garnelix.harmony.common.preferences.PreferenceHolder
	 */
	public TransferResult transfer( String i_Url, String i_Headers,
			Map i_PostData, boolean useCookie, PreferenceHolder preferences )
	{
		// for peformance calculation.
		long startMillis = 0;
		long endMillis = 0;
		// These checks run only with assertions on. Otherwise a null i_Headers means no headers,
		// and a null i_PostData throws NullPointerException out of this method.
		assert( i_Headers != null );
		assert( i_PostData != null );
		if( g_logger.isDebugEnabled() )
		{
			startMillis = System.currentTimeMillis();
		}
		URL target = null;
		// Starts as a failure. Only a complete response with status 200 sets it to true below.
		TransferResult pReturnValue = new TransferResult( false );
		try
		{
			// Adds the default port when none is given. A malformed URL returns
			// ERROR_MALFORMED_URL without sending anything.
			target = HttpHelper.getURL( i_Url );
		}
		catch( MalformedURLException xcp )
		{
			handleExceptionMessage( pReturnValue, xcp, HttpResponse.ERROR_MALFORMED_URL );
			return pReturnValue;
		}
		HttpHeader hh = new HttpHeader( i_Headers );
		HttpResponse pHttpResponse = new HttpResponse();
		HttpClient httpClient = new HttpClient();
		HttpMethod method = null;
		try
		{
			// Any post data makes this a POST; an empty map makes it a GET.
			if( !i_PostData.isEmpty() )
			{
				method = new PostMethod( target.toExternalForm() );
				// HttpClient does not follow redirects for a POST on its own, so a 302 comes back
				// to the caller, with its cookies still stored below.
				method.setFollowRedirects( false );
			}
			else
			{
				method = new GetMethod( target.toExternalForm() );
				method.setFollowRedirects( true );
			}
			// make HttpClient use single cookie header for sending request
			method.getParams().setParameter(
				HttpMethodParams.SINGLE_COOKIE_HEADER, Boolean.TRUE );
			// set user agent
			if( m_UserAgent != null )
			{
				method.setRequestHeader( "User-Agent", m_UserAgent );
				if( g_logger.isDebugEnabled() )
				{
					g_logger.debug( "User agent string: " + m_UserAgent );
				}
			}
			// Proxy and timeouts must be on the client before it executes.
			updatePreferencesToHttpClient( httpClient, preferences );
			ICookieService cookieService = (ICookieService)ServiceManager
				.getInstance()
				.getService( ICookieService.class );
			// Stored cookies for the target are cleared once, at the first Cookie header, so the
			// caller's cookies replace them. Names differing only in case are separate keys here,
			// and each is added after that single clear.
			boolean clearCookie = true;
			for( Iterator it = hh.getHeaderKeys().iterator(); it.hasNext(); )
			{
				String keyname = (String)it.next();
				String keyvalue = hh.getHeaderItem( keyname );
				// Cookie headers never go on the request directly. With useCookie false they are
				// dropped.
				if( keyname.compareToIgnoreCase( COOKIE ) == 0 )
				{
					if( useCookie )
					{
						if( clearCookie )
						{
							cookieService.clearCookies( target );
							clearCookie = false;
						}
						// set cookie string
						cookieService.setCookieString( target, keyvalue );
						if( g_logger.isDebugEnabled() )
							g_logger.debug( "Set cookie string" );
					}
				}
				else
				{
					// A later header of the same name replaces this one.
					method.setRequestHeader( keyname, keyvalue );
					if( g_logger.isDebugEnabled() )
						g_logger.debug( "Set request header: " + keyvalue );
				}
			}
			// getCookies must not return null; an empty array only sets the cookie policy.
			if( useCookie )
			{
				// set ALL the cookies to request's header.
				HttpClientHelper.setCookiesToHttpClient( httpClient,
					cookieService.getCookies( target ) );
			}
			if( !i_PostData.isEmpty() && method instanceof PostMethod )
			{
				PostMethod postMethod = (PostMethod)method;
				String postOptions = getParametersFromTransferOptions( i_PostData );
				// Stays null when the caller gave no Content-Type. The body is encoded as UTF-8
				// either way.
				String contentType = null;
				// pick up the content type from request headers
				Header header = method.getRequestHeader( "Content-Type" );
				if( header != null )
				{
					contentType = header.getValue();
				}
				postMethod.setRequestEntity( new StringRequestEntity(
					postOptions, contentType, "UTF-8" ) );
				if( g_logger.isDebugEnabled() )
				{
					g_logger.debug( "Set request entity: " + postOptions );
				}
			}
			// execute HTTP method
			int responseCode = httpClient.executeMethod( method );
			String responseMsg = method.getStatusText();
			if( g_logger.isDebugEnabled() )
			{
				String respCode = String.valueOf( responseCode );
				g_logger.debug( "Response: " + respCode + ", " + responseMsg );
			}
			// store the cookies of the request and the response
			if( ( responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_MOVED_TEMPORARILY )
					&& useCookie )
			{
				// Stored only for 200 and 302. SINGLE_COOKIE_HEADER makes all sent cookies one
				// Cookie header, so one read gets them all.
				cookieService
					.setCookiesUsingRequestHeader( target, method
						.getRequestHeader( COOKIE ) );
				cookieService.setCookiesUsingResponseHeader( target, method
					.getResponseHeader( "Set-Cookie" ) );
			}
			// debug information.
			if( responseCode == HttpStatus.SC_MOVED_TEMPORARILY )
			{
				// Only 302 is logged, at error level.
				Header header = method.getResponseHeader( "Location" );
				if( header != null )
				{
					String url = header.getValue();
					g_logger.error( "Moved " + url );
				}
			}
			// The status line and headers must reach HttpResponse before the body, or it can not
			// parse the status.
			addFakeHttpVersionHeader( pHttpResponse, method, responseCode,
				responseMsg );
			InputStream pInput = method.getResponseBodyAsStream();
			boolean Finished = false;
			byte[] Data = new byte[1024];
			while( !Finished )
			{
				// A null stream counts as an empty body. With this buffer read gives -1 at the
				// end, which ends the loop.
				int NumBytes = pInput != null ? pInput.read( Data ) : -1;
				if( NumBytes > 0 )
				{
					pHttpResponse.addData( ByteUtil.getStringFromBytes( Data,
						0, NumBytes ) );
				}
				else
				{
					Finished = true;
					// Code and message are only set after the whole body is read; on an exception
					// they come from handleExceptionMessage.
					pReturnValue.setTransferCode( responseCode );
					pReturnValue.setTransferMessage( responseMsg );
				}
			}
		}
		catch( ProtocolException xcp )
		{
			// HttpClient's ProtocolException is an IOException, so it has to be caught first.
			handleExceptionMessage( pReturnValue, xcp, HttpResponse.ERROR_MAINTENANCE_PAGE );
			return pReturnValue;
		}
		catch( IOException xcp )
		{
			handleExceptionMessage( pReturnValue, xcp, HttpResponse.ERROR_GENERAL_ERROR );
			return pReturnValue;
		}
		finally
		{
			if( method != null )
			{
				// Runs on every path, thrown exceptions included, so the connection always goes
				// back to its manager.
				method.releaseConnection();
			}
		}
		if( pHttpResponse.isValidResponse() )
		{
			pReturnValue.setResult( true );
			// An empty body leaves the returned data unset.
			if( pHttpResponse.getContentLength() > 0 )
			{
				pReturnValue.setReturnedData( pHttpResponse.getBody() );
			}
		}
		if( g_logger.isDebugEnabled() )
		{
			endMillis = System.currentTimeMillis();
			g_logger.debug( "transfer: time consumed: "
					+ ( endMillis - startMillis ) + " ms, "
					+ ( i_PostData.isEmpty() ? "get method, " : "post method, " ) );
		}
		return pReturnValue;
	}

	/**
	 * Marks the result failed and puts the message and the full stack trace into the transfer
	 * message.
	 */
	private void handleExceptionMessage( TransferResult result, Exception e,
			int transferCode )
	{
		result.setResult( false );
		result.setTransferCode( transferCode );
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream( outstream );
		e.printStackTrace( printStream );
		result.setTransferMessage( "Message : " + e.getMessage() + " "
				+ outstream.toString() );
	}

	/**
	 * A simple method that performs a get request against the URL specified and
	 * returns the HTTP response. Generally used for verifying network
	 * connectiviy or for other simple http operations.
	 * 
	 * @param i_url
	 *            The URL the get request should be made against.
	 * @return The HttpResponse object containing the HTTP response from the
	 *         specified get request.
	 * @see com.garnelix.harmony.common.web.transfer.HttpResponse
	 */

	public HttpResponse simpleHttpGet( String i_url )
	{
		// m_Skin must not be null here.
		PreferenceHolder preferences = new PreferenceHolder(
			m_Skin.getSkinName() );
		preferences.load();
		return simpleHttpGet( i_url, preferences );
	}

	/**
	 * A simple method that performs a get request against the URL specified and
	 * returns the HTTP response. Generally used for verifying network
	 * connectiviy or for other simple http operations.
	 * 
	 * @param i_url
	 *            The URL the get request should be made against.
	 * @param preferences
	 *            Proxy information
	 * @return The HttpResponse object containing the HTTP response from the
	 *         specified get request.
	 * @see com.garnelix.harmony.common.web.transfer.HttpResponse
	 * @see com.garnelix.harmony.common.preferences.PreferenceHolder
	 */
	public HttpResponse simpleHttpGet( String i_url, PreferenceHolder preferences )
	{
		// for peformance calculation.
		long startMillis = 0;
		long endMillis = 0;
		URL target = null;
		assert( i_url != null );
		if( g_logger.isDebugEnabled() )
		{
			startMillis = System.currentTimeMillis();
		}
		HttpResponse pReturn = new HttpResponse();
		try
		{
			g_logger.debug( "url: " + i_url );
			target = HttpHelper.getURL( i_url );
			g_logger.debug( "url: " + target.toExternalForm() );
		}
		catch( MalformedURLException mue )
		{
			g_logger.error( mue.getMessage() );
			// The response is complete with the negative code as status, so getStatus can be
			// called; this method never returns null.
			pReturn.flushPartial( HttpResponse.ERROR_MALFORMED_URL );
			return pReturn;
		}
		// create HttpClient object.
		HttpClient httpClient = new HttpClient();
		HttpMethod method = null;
		try
		{
			method = new GetMethod( target.toExternalForm() );
			method.getParams().setParameter(
				HttpMethodParams.SINGLE_COOKIE_HEADER, Boolean.TRUE );
			method.setFollowRedirects( true );
			// set User Agent
			if( m_UserAgent != null )
			{
				g_logger.debug( "user agent string: " + m_UserAgent );
				method.setRequestHeader( "User-Agent", m_UserAgent );
				g_logger.debug( "User agent string: " + m_UserAgent );
			}
			// set preference to HttpClient, e.g proxy setting
			updatePreferencesToHttpClient( httpClient, preferences );
			// Unlike transfer, stored cookies are always sent and the result always stored.
			ICookieService cookieService = (ICookieService)ServiceManager
				.getInstance()
				.getService( ICookieService.class );
			// set ALL cookies.
			HttpClientHelper.setCookiesToHttpClient( httpClient, cookieService
				.getCookies( target ) );
			int responseCode = httpClient.executeMethod( method );
			String strcode = String.valueOf( responseCode );
			String responseMsg = method.getStatusText();
			g_logger.debug( "response code: " + strcode + ", response message: "
					+ responseMsg );
			// Cookies are stored for 200 and 302 only, as in transfer.
			if( responseCode == HttpStatus.SC_OK
					|| responseCode == HttpStatus.SC_MOVED_TEMPORARILY )
			{
				cookieService
					.setCookiesUsingRequestHeader( target, method
						.getRequestHeader( COOKIE ) );
				cookieService.setCookiesUsingResponseHeader( target, method
					.getResponseHeader( "Set-Cookie" ) );
			}
			// add fake HTTP version header
			addFakeHttpVersionHeader( pReturn, method, responseCode,
				responseMsg );
			InputStream pInput = method.getResponseBodyAsStream();
			boolean Finished = false;
			byte[] Data = new byte[1024];
			while( !Finished )
			{
				int NumBytes = pInput != null ? pInput.read( Data ) : -1;
				if( NumBytes > 0 )
				{
					pReturn.addData( ByteUtil.getStringFromBytes( Data, 0,
						NumBytes ) );
				}
				else
				{
					Finished = true;
					// Marks the response complete with the real response code, whether or not
					// parseData completed it.
					pReturn.flushPartial( responseCode );
				}
			}
		}
		catch( ProtocolException e )
		{
			e.printStackTrace();
			g_logger.error( e.getMessage() );
			// An error gives a complete response with a negative status, not an exception.
			pReturn.flushPartial( HttpResponse.ERROR_MAINTENANCE_PAGE );
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
			g_logger.error( ioe.getMessage() );
			pReturn.flushPartial( HttpResponse.ERROR_GENERAL_ERROR );
		}
		finally
		{
			// Release the connection so that it will be returned to the
			// connection manager and made available for other methods
			if( method != null )
			{
				method.releaseConnection();
			}
		}
		if( g_logger.isDebugEnabled() )
		{
			endMillis = System.currentTimeMillis();
			g_logger.debug( "simpleHttpGet: time consumed: "
					+ ( endMillis - startMillis ) + " ms" );
		}
		return pReturn;
	}

	/**
	 * set HttpClient's properties from preferences
	 * 
	 * @param httpClient
	 * @param preferences
	 * @see com.garnelix.harmony.common.preferences.PreferenceHolder
	 */

	private void updatePreferencesToHttpClient( HttpClient httpClient,
			PreferenceHolder preferences )
	{
		if( httpClient != null )
		{
			// Timeouts are set after the preference settings.
			HttpClientHelper.updateHttpClientSettings( httpClient, preferences );
			// set socket timeout
			httpClient.getParams().setSoTimeout( m_Timeout );
			// set connection timeout
			httpClient.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, m_Timeout );
			if( g_logger.isDebugEnabled() )
			{
				String timeout = String.valueOf( m_Timeout );
				g_logger.debug( "Set timeout: " + timeout + "ms" );
			}
		}
	}

	/**
	 * method to add fake HTTP version header, and make it into
	 * <bold>HttpResponse</bold> object
	 * 
	 * @param pHttpResponse
	 * @param method
	 * @param responseCode
	 * @param responseMsg
	 */
	private void addFakeHttpVersionHeader( HttpResponse pHttpResponse,
			HttpMethod method, int responseCode, String responseMsg )
	{
		// add fake HTTP version header
		StringBuffer statusLineBuffer = new StringBuffer();
		// Builds, for example, "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n..." so HttpResponse
		// parses a real status line.
		statusLineBuffer.append( "HTTP/1.1" ).append( " " ).append(
			responseCode ).append( " " ).append( responseMsg ).append(
			"\r\n" );
		// copy the content type response header
		statusLineBuffer.append( "Content-Type" ).append( ": " ).append(
			getHeaderField( method, "Content-Type" ) ).append( "\r\n" );
		// copy the content length response header
		statusLineBuffer.append( "Content-Length" ).append( ": " ).append(
			getHeaderField( method, "Content-Length" + " " ) ).append(
			"\r\n" );
		// The empty line ends the header block. HttpResponse then completes when the body reaches
		// the parsed Content-Length, or at once if none was parsed.
		statusLineBuffer.append( "\r\n" );
		pHttpResponse.addData( statusLineBuffer.toString() );
	}

	private String getHeaderField( HttpMethod method, String name )
	{
		if( method != null && name != null )
		{
			// Names are compared ignoring case and the first match wins. A missing header gives
			// "", so its line has no value and getHeadersMap drops it.
			Header[] headers = method.getResponseHeaders();
			for( int i = 0; i < headers.length; i++ )
			{
				if( headers[i].getName().equalsIgnoreCase( name ) )
				{
					return headers[i].getValue();
				}
			}
		}
		return "";
	}

	/**
	 * This method converts the passed in Map of TransferOptions into a string
	 * that can be used as Http post data and returns it to the caller.
	 * 
	 * @param i_Parameters
	 *            Map of TransferOptions to be converted into string that can
	 *            be used as Http post data.
	 * @return The parameter data in a string format.
	 * @see #com.garnelix.harmony.common.web.transfer.TransferOption
	 */
	private static String getParametersFromTransferOptions( Map i_Parameters )
	{
		// The first pass only sizes the buffer. Options "a=1" and "b=2" give "a=1&b=2" with
		// capacity 7; the order is the map's iteration order, and an empty map gives "".
		int sbSize = 0;
		StringBuffer ReturnString = null;
		// pre-calculate the length of the result for the buffer capacity.
		for( Iterator OptionIt = i_Parameters.entrySet().iterator(); OptionIt
			.hasNext(); )
		{
			Map.Entry pEntry = (Map.Entry)OptionIt.next();
			TransferOption pOption = (TransferOption)pEntry.getValue();
			sbSize += ( pOption.getAsFormEncodedString() ).length();
			if( OptionIt.hasNext() )
			{
				sbSize += AMP.length();
			}
		}
		// specify the sbSize as the capacity.
		ReturnString = new StringBuffer( sbSize );
		for( Iterator OptionIt = i_Parameters.entrySet().iterator(); OptionIt
			.hasNext(); )
		{
			Map.Entry pEntry = (Map.Entry)OptionIt.next();
			TransferOption pOption = (TransferOption)pEntry.getValue();
			ReturnString.append( pOption.getAsFormEncodedString() );
			if( OptionIt.hasNext() )
			{
				ReturnString.append( AMP );
			}
		}
		return ReturnString.toString();
	}

	/**
	 * Private class used to handle headers passed in as string. Each header is
	 * expected to end with the line separator token.
	 */
	private class HttpHeader
	{

		private String m_header;

		private Map m_items = new HashMap();

		/**
		 * Each line splits at its first colon; the name keeps its case and spaces, and the value
		 * is trimmed. A line with the colon first or last is dropped, and a repeated name keeps
		 * the last value. "Accept: text/html" gives "Accept" and "text/html".
		 */
		public HttpHeader( String value )
		{
			m_header = value;
			// parse the header to items
			if( m_header != null && m_header.length() > 0 )
			{
				StringTokenizer lines = new StringTokenizer( m_header,
					"\r\n" );
				while( lines.hasMoreElements() )
				{
					String headerLine = lines.nextToken();
					int colon = headerLine.indexOf( ':' );
					if( colon > 0 && colon < headerLine.length() - 1 )
					{
						m_items.put( headerLine.substring( 0, colon ), headerLine
							.substring( colon + 1 ).trim() );
					}
				}
			}
		}

		public String getHeader()
		{
			return m_header;
		}

		public void setHeader( String value )
		{
			m_header = value;
		}

		/**
		 * @return Returns the key of headers
		 */
		public Set getHeaderKeys()
		{
			// Names keep the caller's case.
			return m_items.keySet();
		}

		/**
		 * get the value of the specified key
		 */
		public String getHeaderItem( String key )
		{
			return (String)m_items.get( key );
		}
	}

}
