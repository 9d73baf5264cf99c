package com.garnelix.harmony.common.http.remote;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This class is responsible for fetching a resource using an http get call
 */
public class RemoteResourceLocator
{
	private static final int DEFAULT_HTTP_PORT = 80;

	private String m_Address;
	private int m_Port;
	private HttpClient m_HttpClient;

	/**
	 * Constructor
	 * 
	 * @param i_Address -
	 *            remote address
	 * @param i_Port -
	 *            remote port
	 */
	public RemoteResourceLocator(String i_Address, int i_Port)
	{
		m_Address = i_Address;
		m_Port = i_Port;
		setHttpClientConfiguration();
	}

	/**
	 * Constructor - set default http port
	 * 
	 * @param i_Address -
	 *            remote address
	 */
	public RemoteResourceLocator(String i_Address)
	{
		m_Address = i_Address;
		m_Port = DEFAULT_HTTP_PORT;
		setHttpClientConfiguration();
	}

	/**
	 * This method is responsible to fetch the resource from the specific input
	 * protocolpath
	 * 
	 * @param i_protocolPath -
	 *            protocol path from which the resource is to be fetched
	 * @return string representing the resource
	 * @throws RemoteResourceLocatorException -
	 *             In case of any error this exception is thrown
	 */
	public String getResourceFromPath(String i_protocolPath) throws RemoteResourceLocatorException
	{
		// The path is appended to the host URL exactly as given, with no separator added, so it
		// should start with a slash.
		GetMethod getResource = new GetMethod(new StringBuffer().append(m_HttpClient.getHostConfiguration().getHostURL()).append(i_protocolPath).toString());

		try
		{
			m_HttpClient.executeMethod(getResource);

			// Any status other than 200 counts as a failure, including other 2xx codes. The
			// message carries the path and the code, e.g. "RRL_HTTP_/a_404".
			if (getResource.getStatusCode() != HttpStatus.SC_OK)
			{
				throw new RemoteResourceLocatorException(new StringBuffer().append("RRL_HTTP_").append(i_protocolPath).append("_").append(
						getResource.getStatusCode()).toString());
			}

			// The body is read before the connection is released, because releasing hands the
			// connection back for reuse.
			String resource = getResource.getResponseBodyAsString();
			getResource.releaseConnection();

			return resource;
		}
		catch (HttpException e)
		{
			throw new RemoteResourceLocatorException(new StringBuffer().append("RRL_HttpException_").append(i_protocolPath).toString(), e);
		}
		catch (IOException e)
		{
			throw new RemoteResourceLocatorException(new StringBuffer().append("RRL_IOException_").append(i_protocolPath).toString(), e);
		}
	}

	/** Set http client configuration */
	private void setHttpClientConfiguration()
	{
		m_HttpClient = new HttpClient();
		m_HttpClient.getHostConfiguration().setHost(m_Address, m_Port, "http");
		// The value is 18000 ms, or 18 seconds. It limits only how long it takes to open a
		// connection, not how long reads may take.
		m_HttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(18000);	
	}

}
