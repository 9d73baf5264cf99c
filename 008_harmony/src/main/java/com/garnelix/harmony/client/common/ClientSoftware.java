/*
 * Reports the client's version, build, platform and user-agent text. The major, minor and tertiary
 * numbers come first from this package's manifest specification version, split on dots by the
 * nested Version class. Each part falls back on its own to a ClientProperties key when the
 * manifest has no value or lacks that part, and build info falls back the same way from the
 * implementation version. A second set of getters reads the version the client was first installed
 * with from InitClientProperties. getUpdatedFromVersion substitutes a fixed per-platform string
 * when that file was not loaded, and generateUserAgentString combines all of these with skin, OS
 * and locale details.
 */
package com.garnelix.harmony.client.common;

import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.util.OSUtil;

import java.util.StringTokenizer;

import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.pref.JRexPreference;

public final class ClientSoftware {
    private ClientSoftware() {
    }

    public static int getMajorVersion() {
        int majorVer = -1;
        // getPackage can return null, and the manifest may omit the attribute; in either case
        // majorVer stays -1 and the property fallback below is used.
        Package pkg = ClientSoftware.class.getPackage();
        if (pkg != null) {
            String specVersion = pkg.getSpecificationVersion();
            if (specVersion != null) {
                Version ver = new Version(specVersion);
                majorVer = ver.getMajor();
            }
        }

        // If ClientProperties was not loaded, the fallback also returns -1, so callers can still
        // receive -1.
        if (majorVer == -1) {
            majorVer = ClientProperties.getIntProperty("client.version.major");
        }
        return majorVer;
    }

    public static int getMinorVersion() {
        int minorVer = -1;
        Package pkg = ClientSoftware.class.getPackage();
        if (pkg != null) {
            String specVersion = pkg.getSpecificationVersion();
            if (specVersion != null) {
                Version ver = new Version(specVersion);
                minorVer = ver.getMinor();
            }
        }

        if (minorVer == -1) {
            minorVer = ClientProperties.getIntProperty("client.version.minor");
        }
        return minorVer;
    }

    public static int getTertiaryVersion() {
        int tertiaryVer = -1;
        Package pkg = ClientSoftware.class.getPackage();
        if (pkg != null) {
            String specVersion = pkg.getSpecificationVersion();
            if (specVersion != null) {
                Version ver = new Version(specVersion);
                tertiaryVer = ver.getMicro();
            }
        }

        // A two-part specification version such as "7.1" yields micro -1 from Version, so only
        // this part falls back to the client.version.tertiary property.
        if (tertiaryVer == -1) {
            tertiaryVer = ClientProperties.getIntProperty("client.version.tertiary");
        }
        return tertiaryVer;
    }

    public static String getBuildInfo() {
        String buildInfo = null;
        Package pkg = ClientSoftware.class.getPackage();
        if (pkg != null) {
            String implVersion = pkg.getImplementationVersion();
            if (implVersion != null) {
                buildInfo = implVersion;
            }
        }

        if (buildInfo == null) {
            buildInfo = ClientProperties.getStringProperty("client.version.build");
        }
        return buildInfo;
    }

    public static String getVersionAsString() {
        // Each getter re-reads the manifest; when neither it nor the properties supply values, the
        // result is "-1.-1.-1".
        StringBuffer buff = new StringBuffer();
        buff.append(Integer.toString(getMajorVersion()));
        buff.append(".");
        buff.append(Integer.toString(getMinorVersion()));
        buff.append(".");
        buff.append(Integer.toString(getTertiaryVersion()));
        return buff.toString();
    }

    /**
     * Keeps only major and minor, so a full version of "7.1.3" becomes "7.1".
     */
    public static String getVersionAsShortString() {
        StringBuffer buff = new StringBuffer();
        buff.append(Integer.toString(getMajorVersion()));
        buff.append(".");
        buff.append(Integer.toString(getMinorVersion()));
        return buff.toString();
    }



    public static String getClientSoftwareTypeAsString() {
        String ret = null;
        String prop = null;
        // get system type
        prop = System.getProperty("os.name");
        // Produces "name (arch version):Java" from the JVM's os.name, os.arch and os.version
        // system properties.
        ret = prop + " (";
        //get processor type
        prop = System.getProperty("os.arch");
        ret += prop + " ";
        // get os version
        prop = System.getProperty("os.version");
        ret += prop + "):Java";
        return ret;
    }

    public static int getInitMajorVersion() {
        // These read the installed-from version only from initsettings.properties, with no
        // manifest lookup, and return -1 or null when that file was not loaded.
        int majorVerFromFile = InitClientProperties.getIntProperty("initclient.version.major");
        return majorVerFromFile;
    }

    public static int getInitMinorVersion() {
        int minorVerFromFile = InitClientProperties.getIntProperty("initclient.version.minor");
        return minorVerFromFile;
    }

    public static int getInitTertiaryVersion() {
        int teritaryVerFromFile = InitClientProperties.getIntProperty("initclient.version.tertiary");
        return teritaryVerFromFile;
    }

    public static String getInitBuildInfo() {
        String buildVerFromFile = InitClientProperties.getStringProperty("initclient.version.build");
        return buildVerFromFile;
    }

    public static String getInitVersionAsString() {
        StringBuffer buff = new StringBuffer();
        buff.append(Integer.toString(getInitMajorVersion()));
        buff.append(".");
        buff.append(Integer.toString(getInitMinorVersion()));
        buff.append(".");
        buff.append(Integer.toString(getInitTertiaryVersion()));
        buff.append(".");
        // getInitBuildInfo may return null, which StringBuffer appends as the text "null".
        buff.append(getInitBuildInfo());
        return buff.toString();
    }

    public static String getUpdatedFromVersion() {
        String originalVersionNumberString = null;
        // Only the file's load status is checked, so a loaded file that lacks a version key makes
        // getIntProperty throw NumberFormatException while the string is built.
        if (InitClientProperties.isValid()) {
            originalVersionNumberString = getInitVersionAsString();
        } else {
            // initsettings.properties could not be loaded; use a fixed version per platform
            if (OSUtil.isMacOsx()) {
                originalVersionNumberString = "7.0.0.20"; 
            } else {
                originalVersionNumberString = "7.0.0.19";
            }
        }
        return originalVersionNumberString;
    }


    public static String generateUserAgentString(IMessageTranslatorService i_MessageTranslatorService) {


        JRexPreference prefs = JRexPreference.getInstance();
        // Kept as the value when the preference read below fails.
        String mozilla = "rv: 1.8.0.2";
        // A JRexException, or an UnsatisfiedLinkError raised when the native library behind the
        // preference service is not loaded, is swallowed, so the user agent can still be built.
        try {
            mozilla = prefs.getCharPref("general.useragent.misc");
        } catch (JRexException jrexe) {
        } catch (java.lang.UnsatisfiedLinkError jrexerr) {
        }

        // Fields follow a fixed order: name and version, then build, updated-from version, skin,
        // OS name and version, architecture, language and the preference value inside the
        // parentheses, then a fixed trailing token.
        String userAgentString = "";
        userAgentString += "HarmonyBrowser";
        userAgentString += "/" + ClientSoftware.getVersionAsString();
        userAgentString += " (";
        userAgentString += "Build " + ClientSoftware.getBuildInfo() + "; ";
        userAgentString += "UpdatedFrom " + ClientSoftware.getUpdatedFromVersion() + "; ";
        // Skin and language both come from the translator argument, so it must not be null.
        userAgentString += "Skin " + i_MessageTranslatorService.getCurrentSkin().getWebSkinName() + "; ";
        userAgentString += System.getProperty("os.name") + " " + System.getProperty("os.version") + "; ";
        userAgentString += System.getProperty("os.arch") + "; ";
        userAgentString += i_MessageTranslatorService.getCurrentLocale().getLanguage() + "; ";
        userAgentString += mozilla;
        userAgentString += ")";
        userAgentString += " Gecko/20060125";

        return userAgentString;
    }

    /**
     * Splits a dotted version into up to three integer parts; any part that is missing becomes -1,
     * and tokens after the third are ignored.
     */
    static public class Version {

        int major = 0;
        int minor = 0;
        int micro = 0;

        Version(String ver) {
            StringTokenizer st = new StringTokenizer(ver, ".");
            // The Integer constructor throws NumberFormatException for a non-numeric token such as
            // "7a"; the boxed result is unboxed into the int field.
            major = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
            minor = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
            micro = st.hasMoreTokens() ? new Integer((String)st.nextElement()) : -1;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getMicro() {
            return micro;
        }
    }
}
