package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ProxyAuthenticationTypeFinder
{

	/**
	 * Try connecting to the host of the web host service through the proxy and
	 * compute the authentication types the proxy machine supports
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 * @return a map of the authentication types supported. The keys of the map
	 *         are the strings
	 *         <ul>
	 *         <li>"Basic" - Basic Authentication type.</li>
	 *         <li>"Digest" - Digest Authentication type.</li>
	 *         <li>"NTLM" - NTLM type.</li>
	 *         </ul>
	 * @throws HttpException
	 * @throws IOException
	 */
	public Map getAuthenticationTypes( String proxyHost, int proxyPort )
			throws HttpException, IOException
	{
		Map proxyTypes = new HashMap();
		HttpClient httpClient = new HttpClient();
		// allow circular redirects
		httpClient.getParams().setParameter(
			HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, Boolean.TRUE );
		ServiceManager manager = ServiceManager.getInstance();
		IWebHostService webHostService = (IWebHostService)manager
			.getService( IWebHostService.class );
		HttpMethod getMethod = new GetMethod( webHostService.getProtocol()
				+ webHostService.getHost() );
		// make HttpClient use single cookie header for sending request
		getMethod.getParams()
			.setParameter( HttpMethodParams.SINGLE_COOKIE_HEADER, Boolean.TRUE );
		HostConfiguration hostConfig = httpClient.getHostConfiguration();
		hostConfig.setProxy( proxyHost, proxyPort );
		// Limits connection setup to 1000 ms.
		httpClient.getParams().setIntParameter(
			HttpConnectionParams.CONNECTION_TIMEOUT, 1 * 1000 );
		httpClient.setHostConfiguration( hostConfig );
		try
		{
			httpClient.executeMethod( getMethod );
			// Any status other than 407 returns an empty map, so an empty result also covers a
			// proxy that asks for no authentication.
			if( getMethod.getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED )
			{
				try
				{
					// If the 407 response has no Proxy-Authenticate header, this throws and the
					// catch below leaves the map empty.
					HeaderElement[] headers = ( getMethod
						.getResponseHeader( "Proxy-Authenticate" ) )
						.getElements();
					for( int i = 0; i < headers.length; i++ )
					{
						String proxyType = headers[i].getName();
						// HeaderElement splits at '=', so an element like Basic realm="x" has the
						// name "Basic realm" and the realm as its value. The match ignores case.
						if( "Basic realm"
							.compareToIgnoreCase( proxyType ) == 0 )
						{
							String value = headers[i].getValue();
							// Keys are AuthPolicy constants, so a repeated scheme keeps only its
							// last realm.
							proxyTypes.put( AuthPolicy.BASIC,
								new AuthenticationType( AuthPolicy.BASIC,
										value ) );
						}
						else if( "DIGEST realm"
							.compareToIgnoreCase( proxyType ) == 0 )
						{
							String value = headers[i].getValue();
							proxyTypes.put( AuthPolicy.DIGEST,
								new AuthenticationType( AuthPolicy.DIGEST,
										value ) );
						}
						else if( "NTLM"
							.equals( proxyType ) )
						{
							proxyTypes.put( AuthPolicy.NTLM,
								new AuthenticationType( AuthPolicy.NTLM ) );
						}
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			if( getMethod != null )
			{
				getMethod.releaseConnection();
			}
		}
		return proxyTypes;
	}
}
