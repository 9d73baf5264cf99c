/*
 * Loads initsettings.properties from the classpath root once, at class initialization, and serves
 * string and integer lookups from it. When the file could not be loaded, lookups return null or
 * -1, and isValid lets callers tell a missing file apart from a missing key.
 */
package com.garnelix.harmony.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InitClientProperties {
    private static final Logger LOGGER = Logger.getLogger(ClientProperties.class);
    private static final String CLIENT_PROPERTIES = "initsettings.properties";

    private static Properties PROPS = new Properties();
    private static boolean IS_VALID = false;

    static {
        // The leading slash looks the name up from the classpath root; if the resource is absent,
        // IS_VALID stays false and nothing is logged.
        InputStream is = ClientProperties.class.getResourceAsStream("/" + CLIENT_PROPERTIES);
        if (is != null) {
            try {
                PROPS.load(is);
                IS_VALID = true;
            } catch (IOException e) {
                LOGGER.error("Could not load application properties file", e);
            }
        }
    }

    private InitClientProperties() {
    }

    public static boolean isValid() {
        return IS_VALID;
    }

    public static String getStringProperty(String property) {
        String value = null;
        if (IS_VALID) {
            value = PROPS.getProperty(property);
        }
        return value;
    }

    /**
     * With a loaded file, a missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException rather than return -1.
     */
    public static int getIntProperty(String property) {
        int value = -1;
        if (IS_VALID) {
            value = Integer.parseInt(PROPS.getProperty(property));
        }
        return value;
    }
}
