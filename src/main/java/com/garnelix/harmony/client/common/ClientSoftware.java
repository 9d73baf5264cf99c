/*
 * Reports the client's version, build, platform and user agent string. Each version part is read
 * first from this package's manifest (specification and implementation version) and, when that
 * gives -1 or null, from ClientProperties. The version of the earlier install comes from
 * InitClientProperties instead. The string builders call the getters again on every call, so
 * nothing is cached and each call reparses the manifest version.
 */
package com.garnelix.harmony.client.common;

import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.util.OSUtil;

import java.util.StringTokenizer;

public final class ClientSoftware
{
    public static class Version
    {
        int major=0;
        int minor=0;
        int micro=0;

        /**
         * Splits a dotted version string into up to three ints, and any part that is absent
         * becomes -1: "8.1" gives 8, 1, -1. A non-numeric part such as "8.x" makes new Integer
         * throw NumberFormatException.
         */
        Version(String ver)
        {
            StringTokenizer st = new StringTokenizer(ver, ".");
            major = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
            minor = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
            micro = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
        }

        public int getMajor()
        {
            return major;
        }

        public int getMinor()
        {
            return minor;
        }

        public int getMicro()
        {
            return micro;
        }
    }
    
    private ClientSoftware()
    {

    }
    
    /**
     * Takes the first part of the manifest specification version. With no package, no version or
     * no such part, the -1 triggers the client.version.major lookup, which is also -1 when
     * client.properties did not load.
     */
    public static int getMajorVersion()
    {
        int majorVer = -1;
        Package classPackage =  ClientSoftware.class.getPackage();
        if(classPackage != null)
        {
            String specVersion = classPackage.getSpecificationVersion();
            if(specVersion != null)
            {
                Version ver = new Version(specVersion);
                majorVer = ver.getMajor();
            }
        }
        
        if(majorVer == -1)
        {
            majorVer = ClientProperties.getIntProperty("client.version.major");
        }
        
        return majorVer;
    }
    
    /**
     * Same lookup as getMajorVersion for the second part, falling back to client.version.minor.
     */
    public static int getMinorVersion()
    {
        int minorVer = -1;
        Package classPackage =  ClientSoftware.class.getPackage();
        if(classPackage != null)
        {
            String specVersion = classPackage.getSpecificationVersion();
            if(specVersion != null)
            {
                Version ver = new Version(specVersion);
                minorVer = ver.getMinor();
            }
        }
        
        if(minorVer == -1)
        {
            minorVer = ClientProperties.getIntProperty("client.version.minor");
        }
        
        return minorVer;
    }
    
    /**
     * Same lookup for the third part; a two-part manifest version such as "8.1" leaves micro at
     * -1, so client.version.tertiary is used.
     */
    public static int getTertiaryVersion()
    {
        int tertiaryVer = -1;
        Package classPackage =  ClientSoftware.class.getPackage();
        if(classPackage != null)
        {
            String specVersion = classPackage.getSpecificationVersion();
            if(specVersion != null)
            {
                Version ver = new Version(specVersion);
                tertiaryVer = ver.getMicro();
            }
        }
        
        if(tertiaryVer == -1)
        {
            tertiaryVer = ClientProperties.getIntProperty("client.version.tertiary");
        }
        
        return tertiaryVer;
    }
    
    /**
     * Uses the manifest implementation version, else client.version.build. The result is null when
     * neither exists, and then appears as "null" in the user agent.
     */
    public static String getBuildInfo()
    {
        String buildInfo = null;
        Package classPackage =  ClientSoftware.class.getPackage();
        if(classPackage != null)
        {
            String implVersion = classPackage.getImplementationVersion();
            if(implVersion != null)
            {
                buildInfo = implVersion;
            }
        }
        
        if(buildInfo == null)
        {
            buildInfo = ClientProperties.getStringProperty("client.version.build");
        }
        
        return buildInfo;
    }

    /**
     * Joins the three parts, e.g. 8, 1 and 2 give "8.1.2"; a part with no source shows as -1.
     */
    public static String getVersionAsString()
    {
        return Integer.toString(getMajorVersion()) + "." + Integer.toString(getMinorVersion()) + "." + Integer.toString(getTertiaryVersion());
    }

    /**
     * Get just the short version of the client as string WITHOUT Build String
     * @return
     */
    public static String getVersionAsShortString()
    {
        return   Integer.toString(getMajorVersion()) + "." + Integer.toString(getMinorVersion());
    }

    /**
     * Example: os.name "Linux", os.arch "amd64" and os.version "5.4" give "Linux (amd64
     * 5.4):Java".
     */
    public static String getClientSoftwareTypeAsString()
    {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String osVer  = System.getProperty("os.version");

        return osName + " (" + osArch + " " + osVer + "):Java";
    }

   // use InitClientProperties for init version information
    public static int getInitMajorVersion()
    {
        return InitClientProperties.getIntProperty("initclient.version.major");


    }

    public static int getInitMinorVersion()
    {
        return InitClientProperties.getIntProperty("initclient.version.minor");


    }

    public static int getInitTertiaryVersion()
    {
        return InitClientProperties.getIntProperty("initclient.version.tertiary");


    }

    public static String getInitBuildInfo()
    {
        return InitClientProperties.getStringProperty("initclient.version.build");
    }

    /**
     * Gives four dot-separated parts, the last being the build string. With
     * initsettings.properties not loaded it would read "-1.-1.-1.null", which
     * getUpdatedFromVersion avoids by checking isValid first.
     */
    public static String getInitVersionAsString()
    {
        return Integer.toString(getInitMajorVersion()) + "." + Integer.toString(getInitMinorVersion())
            + "." + Integer.toString(getInitTertiaryVersion()) + "." + getInitBuildInfo();
    }


    /**
     * For previous releases, return the previous version number.
     * @return version number of updated from release or a default version
     */
    public static String getUpdatedFromVersion() {      
        // A loaded init file wins; the fixed per-platform strings below are used only when it is
        // missing.
        if(InitClientProperties.isValid()) {             
            return ClientSoftware.getInitVersionAsString();
        }
        // New install or if the initsetting are still missing for whatever reason:
        // default to a fixed version per platform
        return (OSUtil.isMacOsx())?"7.0.0.20":"7.0.0.19";
    }
    

/*
 * Builds the user agent string from the client version, build, updated-from version,
 * skin, operating system and language.
 */
    public static String generateUserAgentString(final IMessageTranslatorService i_MessageTranslatorService)
    {

       // Generate the user agent string    
        String mozillaVersion  = "rv: 1.8.0.2";
        String userAgentString = "HarmonyBrowser/"+ClientSoftware.getVersionAsString()+" (Build "+getBuildInfo()+"; UpdatedFrom "+ClientSoftware.getUpdatedFromVersion()+"; Skin "+i_MessageTranslatorService.getCurrentSkin().getWebSkinName()+    
                                 "; "+System.getProperty("os.name")+" "+System.getProperty("os.version")+"; "+System.getProperty("os.arch")+"; "+i_MessageTranslatorService.getCurrentLocale().getLanguage()+"; "+mozillaVersion+") Gecko/20060125 JavaFX/8.0.222";
       
        Boolean browserUI = false;
       // Alternative user agent for a Safari-based UI, currently disabled
        if(browserUI)
        {
        	return "Mozilla/5.0 (Macintosh; Intel Mac OS X) AppleWebKit/606.1 (KHTML, like Gecko) JavaFX/11 Safari/606.1 HarmonyBrowser 8.0; Skin logitech; Mac OS X 10.14.5; x86_64; JavaFX";
        }
        return userAgentString;
    }
}
