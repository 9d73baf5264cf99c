package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.io.InputStream;
import java.util.Properties;

public class WebHostServiceImp extends AbstractService implements IWebHostService
{
	
	private static final String	WEB_PROPERTIES	= "/web.properties";

	private static final String	HOST			= "host";
	
	//******************************************************************************************************
    //
    // Instance Variables
    //

    // protocol to use to retrieve data from the security site.
    //
    private String m_Protocol;

    // host name to use to retrieve data from the security site.
    //
    private String m_Host;
    
    //******************************************************************************************************
    //
    // constructor
    //
    /**
     * default constructor for a WebHostServiceImp.
     */
    public WebHostServiceImp()
    {
    	// Runs before any setter can be called, so both getters return non-null values until a
    	// caller sets null.
    	init();
    }

	/**
	 * updateInformation
	 * 	Hook for updating the current host with information from the skin
	 * 
	 * @param _skin
	 */
	public void updateInformation( Skin _skin )
	{
		// does nothing for now.
		//
		return;
	}
	
	/**
	 * updateHost
	 * 	This method is responsible for updating the security site URL found in HTML forms
	 * 	embedded in HTML pages retrieved from the security site.
	 * 
	 * @param _baseURI	- security site URL to replace the existing one with
	 * @return	security site URL
	 */
	public String updateHost( String _baseURI )
	{
		// Returns the URI unchanged; this implementation rewrites nothing.
		return _baseURI;
	}

	public int getVersion()
	{
		return 1;
	}
	
	/**
	 * getProtocol
	 * 	This method returns the protocol to use to retrieve data from the security site
	 * 		ie: http://
	 * 
	 * @return	security site protocol string
	 */
    public String getProtocol()
    {
        return m_Protocol;
    }

    /**
     * setProtocol
     * 	This method sets the security site protocol string
     * 
     * @param	protocol
     */
    public void setProtocol( String protocol )
    {
        m_Protocol = protocol;
    }

    /**
     * getHost
     * 	This method return the security site URL to use when transferring data
     * 
     * @return	security site host
     */
    public String getHost()
    {
        return m_Host;
    }

    /**
     * setHost
     * 	This method sets the host name to use to retrieve data from
     * 		the security site.
     * 
     * @param host
     */
    public void setHost( String host )
    {
        m_Host = host;
    }
    
    private void init()
    {
    	// Returns null when the file is absent, which falls through to the default host.
    	InputStream is = getClass().getResourceAsStream(WEB_PROPERTIES);
 		 		if (null != is)
 		{
 			try
 			{
 		         Properties p = new Properties();
 		         // Any failure while loading is swallowed and leaves m_Host null, so the default
 		         // below applies.
 		         p.load(is);
 				 m_Host = p.getProperty(HOST);
 		          
 			}
 			catch( Exception e)
 			{}	
 	}
 		// A missing key or a whitespace-only value falls back to the default. A non-blank value is
 		// kept untrimmed.
 		if( null == m_Host || 0 == m_Host.trim().length())
 	        m_Host = "service-host.example" ;
 	    // The protocol is never read from the file; it is always set here.
 	    m_Protocol = "http://" ;
    }
}
