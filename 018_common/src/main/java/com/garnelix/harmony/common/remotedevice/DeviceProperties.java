/*
 * Loads one key/value configuration when the class initialises and turns numbered entries under a
 * per-device prefix into lists of RemoteSkin objects. The static block fills the shared m_Props
 * once, trying a file on disk before a classpath resource. Every public getter then reads that
 * same Properties through getSkins. Entries come in two numbered series: plain skin ids, and
 * vendor/product id pairs whose numbers may be decimal or 0x-prefixed hex.
 */
package com.garnelix.harmony.common.remotedevice;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the remote skins of each device type from <code>device.properties</code>.
 */
public class DeviceProperties {

    /**
     * Logger Instance
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceProperties.class);

    /**
     * Device properties filename
     */
    public static final String CLIENT_PROPERTIES = "device.properties";

    /**
     * Device properties
     */
    private static Properties m_Props = null;

    static {
        // On macOS the file is looked up in the directory from getJavaRoot, if that directory
        // exists; otherwise, and on other systems, a relative path resolved against the working
        // directory is used. Any exception here is swallowed, leaving gotProperties false so the
        // classpath fallback runs.
        m_Props = new Properties();
        boolean gotProperties = false;
        try {
            File file = null;
            if (OSUtil.isMacOsx()) {
                File osxPath = new File(getJavaRoot());
                if (osxPath.exists()) {
                    file = new File(osxPath, CLIENT_PROPERTIES);
                }
            }
            if (file == null) {
                file = new File(CLIENT_PROPERTIES);
            }
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);
                if (stream != null) {
                    m_Props.load(stream);
                    gotProperties = true;
                }
            }
        } catch (Exception ex) {
            // Quiet
        }
        if (!gotProperties) {
            // Falls back to a copy at the classpath root; if neither source is found, the
            // Properties stays empty and every getter returns an empty list.
            InputStream is = DeviceProperties.class.getResourceAsStream("/" + CLIENT_PROPERTIES); //$NON-NLS-1$
            if (is != null) {
                try {
                    m_Props.load(is);
                } catch (IOException e) {
                    LOGGER.error("Could not load application properties file", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * private constructor
     */
    private DeviceProperties() {
    }

    /**
     * Each of the seven getters differs only in its prefix and builds a fresh list from m_Props on
     * every call.
     */
    public static List getIntrigueSkins() {
        return getSkins("Device.Intrigue"); //$NON-NLS-1$
    }

    public static List getEspressoSkins() {
        return getSkins("Device.Espresso"); //$NON-NLS-1$
    }

    public static List getMochaSkins() {
        return getSkins("Device.Mocha"); //$NON-NLS-1$
    }

    public static List getCappuccinoSkins() {
        return getSkins("Device.Cappuccino"); //$NON-NLS-1$
    }

    public static List getWhiskySkins() {
        return getSkins("Device.Whisky"); //$NON-NLS-1$
    }

    public static List getSugarSkins() {
        return getSkins("Device.Sugar"); //$NON-NLS-1$
    }

    public static List getCognacSkins() {
        return getSkins("Device.Cognac"); //$NON-NLS-1$
    }

    /**
     * Collects the skins numbered <prefix>.Skin1, .Skin2, ... and then the
     * vendor/product pairs numbered <prefix>.VendorId1/.ProductId1, ...
     * Each sequence stops at the first missing or blank entry.
     */
    private static List getSkins(String i_SkinPrefix) {
        String baseSkinStr;
        String skinIdStr;
        List skins = new ArrayList();
        int count = 1;
        baseSkinStr = i_SkinPrefix + ".Skin"; //$NON-NLS-1$
        // Example: with Device.Mocha.Skin1=12, Device.Mocha.Skin2=15 and no Skin3, the loop adds
        // skins 12 and 15 and stops at count 3. A value that fails to parse is logged and skipped,
        // but count still advances, so later numbers are still read.
        while ((skinIdStr = m_Props.getProperty(baseSkinStr + count)) != null && !skinIdStr.trim().equals("")) { //$NON-NLS-1$
            try {
                skins.add(new RemoteSkin(Integer.parseInt(skinIdStr)));
            } catch (NumberFormatException excep) {
                LOGGER.error("Incorrect format on " + baseSkinStr + count
                        + " in device.properties."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            count++;
        }
        String productIdStr;
        String vendorIdStr;
        count = 1;
        String productIdBase = i_SkinPrefix + ".ProductId"; //$NON-NLS-1$
        String vendorIdBase = i_SkinPrefix + ".VendorId"; //$NON-NLS-1$
        // The pair series restarts at 1 and needs both ProductIdN and VendorIdN; a blank or
        // missing VendorIdN ends the whole series, not just that one pair.
        while ((productIdStr = m_Props.getProperty(productIdBase + count)) != null
                && !productIdStr.trim().equals("")) { //$NON-NLS-1$
            if ((vendorIdStr = m_Props.getProperty(vendorIdBase + count)) == null
                    || vendorIdStr.trim().equals("")) { //$NON-NLS-1$
                break;
            }
            try {
                // Pair skins carry skin id -1, while the id-only skins carry -1 vendor and product
                // ids, so both kinds sit in one list and can be told apart.
                skins.add(new RemoteSkin(parseInt(vendorIdStr), parseInt(productIdStr)));
            } catch (NumberFormatException excep) {
                LOGGER
                        .error("Incorrect format on " + baseSkinStr + count + " in device.properties."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            count++;
        }
        return skins;
    }

    /**
     * Get path to java directory on OSX. Return null on other platforms
     * 
     * @return Java root path
     */
    public static String getJavaRoot() {
        // For example, with application.package.root set to /Apps/Remote.app the result is
        // /Apps/Remote.app/Contents/Resources/Java. Without that property the canonical working
        // directory is used, or null if resolving it fails.
        if (OSUtil.isMacOsx()) {
            String res = System.getProperty("application.package.root"); //$NON-NLS-1$
            if (null != res) {
                res += "/Contents/Resources/Java"; //$NON-NLS-1$
            } else {
                try {
                    res = new File(".").getCanonicalPath(); //$NON-NLS-1$
                } catch (IOException e) {
                    // Quiet
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Parse int in base 10 or hex.
     * 
     * @param i_Number
     *            Number to parse
     * @return Integer value
     */
    private static int parseInt(String i_Number) {
        // Only a lowercase 0x prefix selects the hex path through ByteUtil. Anything else,
        // including 0X, goes to Integer.parseInt and may throw NumberFormatException, which
        // getSkins catches and logs.
        if (i_Number.startsWith("0x")) { //$NON-NLS-1$
            return ByteUtil.getIntFromHexString(i_Number);
        } else {
            return Integer.parseInt(i_Number);
        }
    }
}
