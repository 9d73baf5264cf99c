package com.garnelix.harmony.common.web.transfer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Find the proxy authentication type(s) used by a specified proxy
 * 
 * A proxy can use a variety of authentication technologies. This class will 
 * find (connect to proxy and get the challenge from it) the authentication 
 * technologies used by a specified proxy. The supported technologies are 
 * 
 * 1) Basic
 * 2) Digest
 * 3) NTLM
 * 
 * Sample Usage:
 * 
 * <code>
   ProxyAuthenticationTypeFinder finder = new ProxyAuthenticationTypeFinder();
   Map proxyAuthenticationTypes = finder.getAuthenticationTypes("10.11.20.220",8080);
   
   if(proxyAuthenticationTypes != null)
   {
       Iterator iterator = proxyAuthenticationTypes.values().iterator();
       int counter = 0;
       while(iterator.hasNext())
       {
           AuthenticationType authenticationType = (AuthenticationType)
            iterator.next();
           System.out.println( authenticationType);
       }
   }
   </code>
 * 
 */
public class ProxyAuthenticationTypeFinder
{
	public ProxyAuthenticationTypeFinder()
	{
	}

	/**
	 * Sends one GET through the proxy and reads its Proxy-Authenticate challenge. Returns an empty
	 * map unless the status is 407. Keys are "Basic", "Digest" and "NTLM". Connection failures
	 * propagate as IOException.
	 */
	public Map getAuthenticationTypes(String proxyHost, int proxyPort) throws HttpException, IOException
	{
		Map proxyTypes = new HashMap();
		
		/** Use Commons HttpClient to connect to the proxy. We are going to use 
		 * the getMethod to connect to the proxy and access a URL. We aren't 
		 * that concerned about a valid URL.
		 */
		HttpClient httpClient = new HttpClient();

	 	httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);
		
		// Only routing through the proxy matters here; the target's own response is ignored.
		HttpMethod getMethod = new GetMethod("http://www.service.example");
		// support unparsable cookie header
	    getMethod.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);

		HostConfiguration hostConfig = httpClient.getHostConfiguration();
		
		hostConfig.setProxy(proxyHost,proxyPort);
		
		// 1000 ms connect timeout; no read timeout is set.
		httpClient.getParams().setIntParameter("http.connection.timeout", 1000);
		
		httpClient.setHostConfiguration(hostConfig);
	
		try
		{
			httpClient.executeMethod(getMethod);
			
			// Get the authentication headers
			if(getMethod.getStatusCode() == 407)
			{
				try
				{
					// A 407 without this header makes getResponseHeader return null; the
					// NullPointerException is caught below and the map stays empty.
					HeaderElement[] headers= getMethod.getResponseHeader("Proxy-Authenticate").getElements();
					
					for (int i = 0; i < headers.length; i++)
					{
						String proxyType = headers[i].getName();
						
						// HeaderElement takes everything before "=" as the name, so "Basic
						// realm=\"x\"" yields name "Basic realm" and value "x". Basic and Digest
						// match ignoring case; NTLM needs exact case.
						if("Basic realm".compareToIgnoreCase(proxyType)==0)
						{
							String value = headers[i].getValue();
							
							proxyTypes.put("Basic",new AuthenticationType("Basic",value));
						}
						else if("DIGEST realm".compareToIgnoreCase(proxyType)==0)
						{
							String value = headers[i].getValue();
							
							proxyTypes.put("Digest",new AuthenticationType("Digest",value));
						}
						else if("NTLM".equals(proxyType))
						{
							proxyTypes.put("NTLM",new AuthenticationType("NTLM"));									
						}
					}
				}
				catch(Exception e)
				{
					// Types collected before the failure are still returned.
					e.printStackTrace();
				}
			}		
		}
		finally{
		    if (getMethod != null){
		        getMethod.releaseConnection();
		    }
		}

		return proxyTypes;
	}
}
