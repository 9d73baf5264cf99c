/*
 * Loads client.properties from the classpath root once, when the class is first used, and answers
 * typed lookups from it. When the file was not found or failed to load, each lookup returns a
 * fixed default instead. It also builds server page URLs by joining the protocol and host of the
 * registered web host service with fixed paths, so those methods need that service to be
 * registered in ServiceManager before they run. The default URL also carries a language query
 * built from the JVM default locale.
 */
package com.garnelix.harmony.client.common;

import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class ClientProperties {
    private static final Logger LOGGER = Logger.getLogger(ClientProperties.class);
    private static final String CLIENT_PROPERTIES = "client.properties";

    /**
     * Filled once by the static block; isValid records whether that load succeeded, and every
     * getter checks it before reading.
     */
    private static Properties m_Props = new Properties();
    private static boolean isValid = false;

    static {
        // The leading slash resolves the name from the classpath root rather than this package; a
        // missing resource leaves isValid false and logs nothing.
        InputStream is = ClientProperties.class.getResourceAsStream("/" + CLIENT_PROPERTIES);
        if (is != null) {
            try {
                m_Props.load(is);
                isValid = true;
            } catch (IOException e) {
                LOGGER.error("Could not load application properties file", e);
            }
        }
    }

    private ClientProperties() {
    }

    public static String getDefaultUrl() {
        String userLoginPageFileName = "/EasyZapper/New/ProcLogin/Start.asp";
        String userLoginPageQueryString = "";
        String userLoginPageLanguage = "";
        // Maps the default locale's language to a three-letter id: "en" becomes "enu", giving
        // "?Language=enu". Any language not in the table yields null, and then no query is added.
        String locale = ClientLanguages.translateLanguageIDFromLocale(Locale.getDefault());
        //Add user language to url if not null. 
        if (null != locale){
        	userLoginPageLanguage = "?Language="+locale;
        }
        
        // The parts are joined with no separators, so the protocol and host values must already
        // form a complete prefix for the path.
        String ret = getProtocol() + getHost() + userLoginPageFileName + userLoginPageLanguage + userLoginPageQueryString ;
        return ret;
    }

    public static String getSessionAbandonUrl() {
        String sessionAbandonPageFileName = "/Easyzapper/SessionAbandon.asp";
        String sessionAbandonPageQueryString = "";
        String sessionAbandonPageUrl =
                getProtocol() + getHost() + sessionAbandonPageFileName + sessionAbandonPageQueryString;
        return sessionAbandonPageUrl;
    }

    public static String getSupportUrl() {
        String supportPageFileName = "/EasyZapper/New/UpgradeSupport.asp";
        String supportPageQueryString = "";
        String ret = getProtocol() + getHost() + supportPageFileName + supportPageQueryString ;
        return ret;
    }
    
    public static String getNameServerUrl() {
        String nameServerFileName = "/EasyZapper/New/NameServer.asp";
        String nameServerQueryString = "";
        String ret = getProtocol() + getHost() + nameServerFileName + nameServerQueryString ;
        return ret;
    }    

    public static String getHost() {
    	ServiceManager serviceManager = ServiceManager.getInstance();
    	// The service is looked up again on every call rather than cached, and getProtocol repeats
    	// the same lookup.
    	IWebHostService webHost = (IWebHostService) serviceManager.getService(IWebHostService.class);
    	return webHost.getHost();
    }
    
    public static String getProtocol() {
    	ServiceManager serviceManager = ServiceManager.getInstance();
    	IWebHostService webHost = (IWebHostService) serviceManager.getService(IWebHostService.class);
    	return webHost.getProtocol();
    }

    /**
     * @return If the application is running in patcher mode or not
     */
    public static boolean isRunInPatcherMode() {
        return getBooleanProperty("client.patcherMode");
    }

    public static boolean isUseChrome() {
    	return getBooleanProperty("client.useChrome");
    }
    
    public static boolean isUseHTMLUI() {
        return getBooleanProperty("client.usehtmlui");
    }

    public static boolean isEnableNetCheck () {
        return getBooleanProperty("client.netcheck.enable");
    }


    /**
     * Defaults to true when the file was not loaded, but a loaded file without the key gives
     * false, because Boolean.valueOf(null) is false.
     */
    private static boolean getBooleanProperty(String property) { boolean value = true;
        if (isValid) {
            value = Boolean.valueOf(m_Props.getProperty(property)).booleanValue();
        }
        return value;
    }

    public static String getStringProperty(String property) {
        String value = null;
        if (isValid) {
            value = m_Props.getProperty(property);
        }
        return value;
    }

    /**
     * Returns -1 when the file was not loaded; with a loaded file, an absent or non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static int getIntProperty(String property) {
        int value = -1;
        if (isValid) {
            value = Integer.parseInt(m_Props.getProperty(property));
        }
        return value;
    }

}
