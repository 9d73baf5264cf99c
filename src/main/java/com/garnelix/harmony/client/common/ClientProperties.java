package com.garnelix.harmony.client.common;

import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.util.language.LanguageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class contains the Properties for the Client Application.
 * 
 */

public final class ClientProperties
{

    /** The Logger. */
    private final static Logger LOGGER = Logger.getLogger(ClientProperties.class);

    /**
     * Loaded from the classpath root.
     */
    private static final String CLIENT_PROPERTIES = "/client.properties";
    
    /** The properties object. */
    private static Properties m_Props = new Properties();
       
    /** if the properties file was loaded or not */
    private static boolean isValid = false; 
    
    /** helper variable for webaccess */
    private static IWebHostService webHostService = (IWebHostService)ServiceManager.getInstance().getService(IWebHostService.class);
    
    
    /** Load the properties from the properties file.
     */
    
    static
    {
        // A missing resource or a failed load leaves isValid false. The getters then return their
        // defaults: true for booleans, null for strings and -1 for ints.
        final InputStream is = ClientProperties.class.getResourceAsStream(CLIENT_PROPERTIES);
        if (is != null)
        {
        	try
        	{
                // Load the properties from the properties file.
        		m_Props.load(is);
        				        		     		
        		// validate the file
        		isValid = true;
        	}
        	catch (IOException e)
        	{
        		LOGGER.error("Could not load application properties file", e);
        	}     
        }
    }
    
    /** No instantiation. */
    private ClientProperties()
    {

    }
    
    /**
     * Get the URL string to navigate to on start up
     * @return, String, the Default URL
     */
    public static String getDefaultUrl()
    {
    	String locale = LanguageUtil.translateLanguageIDFromLocale(Locale.getDefault());
    	
    	// Parts are joined with no separator, so the protocol must carry its own "://". A null
    	// locale leaves out the Language parameter.
    	return getProtocol()+getHost()+webHostService.getDefaultUrl()+(null != locale? "?Language="+locale : "");
    }
    
    /** Get the URL string to navigate to when abandoning a session
     * @return, String, the Session Abandon URL
     */
    public static String getSessionAbandonUrl()
    {
    	return getProtocol()+getHost()+webHostService.getSessionAbandonUrl();
    }

    /** Get the URL string to navigate to on support on error
     * @return, String, the Support URL
     */
    public static String getSupportUrl()
    {
    	return getProtocol()+getHost()+webHostService.getSupportUrl();
    }

    /** Get the URL string to navigate to, to get the name server IP address
     * @return, String, the name server URL
     **/
    public static String getNameServerUrl()
    {
    	return getProtocol()+getHost()+webHostService.getNameServerUrl();
    }

    /** Get the URL string used for the network check
     * @return, String, the net check URL
     **/
    public static String getNetCheckUrl()
    {
    	return getProtocol()+getHost()+webHostService.getNetcheckUrl();
    }
    
    /** Get the Host name or IP address
     * @return, String, the IP address
     **/
    public static String getHost()
    {
        return webHostService.getHost();
    }

    /** Get the protocol (either Http:// or Https://)
     * @return, String, the protocol
     **/
    public static String getProtocol()
    {
    	return webHostService.getProtocol();
    }

	public static boolean isRunInPatcherMode() {
		return getBooleanProperty("client.patcherMode");
	}
	
	public static boolean isUseChrome() {
        return getBooleanProperty("client.useChrome");
    }
	
	public static boolean isUseHTMLUI() {
        return getBooleanProperty("client.usehtmlui");
    }
	
	public static boolean isEnableNetCheck() {
	    return getBooleanProperty("client.netcheck.enable");
	}

	public static String getPatcherExecutable()
    {
        return getStringProperty("client.patcher.forker.executable");
    }

	
	/**
	 * Defaults to true only when the file was not loaded. When it was loaded, a missing key or any
	 * value other than "true" (case ignored) gives false.
	 */
	private static boolean getBooleanProperty(final String key) {
	    boolean property = true;
        if (isValid)
        {
            property = Boolean.valueOf(m_Props.getProperty(key));
        }
        return property;
    }
    
    /**
     * public method for getting string properties
     * @param key
     * @return
     */
    public static String getStringProperty(final String key)
    {
        String property = null;
        if (isValid)
        {
            property = m_Props.getProperty(key);
        }
        return property;
    }
    
    /**
     * public method for getting int properties
     * @param key
     * @return
     */
    public static int getIntProperty(final String key)
    {
        int property = -1;
        if (isValid)
        {
           // A missing or non-numeric value throws NumberFormatException.
           property = Integer.parseInt(m_Props.getProperty(key));
        }
        return property;
    }

}
