package com.garnelix.harmony.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides the values of the last init release (version information of the
 * initial setup) from a properties file.
 *
 * 
 */

public class InitClientProperties
{
    /** The Logger. */
    private final static Logger LOGGER = Logger.getLogger(ClientProperties.class);

    private static final String CLIENT_PROPERTIES = "initsettings.properties";
    
    /** The properties object. */
    private static Properties PROPS = new Properties();
    
    /** if the properties file was loaded or not */
    private static boolean IS_VALID = false; 

    
    static 
    {
        // The leading slash makes the name absolute from the classpath root. If the file is
        // absent, the stream is null and IS_VALID stays false.
        final InputStream is = ClientProperties.class.getResourceAsStream("/" + CLIENT_PROPERTIES);
        if (is != null)
        {
        	try
        	{
                // Load the properties from the properties file.
        		PROPS.load(is);
        				        		     		
        		// validate the file
        		IS_VALID = true;
        	}
        	catch (IOException e)
        	{
        		LOGGER.error("Could not load application properties file", e);
        	}     
        }
    }
    
    /** No instantiation. */
    private InitClientProperties()
    {

    }
    

    /**
     * returns true if the loaded properties are valid, otherwise false
     * 
     * @return true if the properties are valid, otherwise false
     */
    public static boolean isValid() {
    	return IS_VALID;
    }
    
    /**
     * public method for getting string properties
     * @param key
     * @return
     */
    public static String getStringProperty(final String key)
    {
        // Returns null when the file was not loaded or the key is absent.
        String property = null;
        if (IS_VALID)
        {
            property = PROPS.getProperty(key);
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
        if (IS_VALID)
        {
           // -1 is returned only when the file was not loaded. A missing key or a non-numeric
           // value makes parseInt throw NumberFormatException.
           property = Integer.parseInt(PROPS.getProperty(key));
        }
        return property;
    }   

}
