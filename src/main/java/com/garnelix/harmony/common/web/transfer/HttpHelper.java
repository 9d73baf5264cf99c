package com.garnelix.harmony.common.web.transfer;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {
    private static final String HTTP_PORT = ":80";
    private static final String HTTPS_PORT = ":443";

    /**
     * Static methods only.
     */
    private HttpHelper() {
    }

    /**
     * This method inserts an explicit port number if possible
     * 
     * @param i_url
     * @return URL including port number
     */
    public static URL getURL(String i_url) throws MalformedURLException {
        String modUrl = insertDefaultPort(i_url);

        return new URL(modUrl);
    }

    /**
     * Private static method to insert port number
     * 
     * @param i_Url
     * @return URL with port explicitly defined
     */
    private static String insertDefaultPort(String i_Url) {
        int index = 0;
        String defaultPort = HTTP_PORT;

        // Index just past the scheme, where the host search starts. Any other scheme starts at 0
        // and is checked against ":80".
        if (i_Url.startsWith("http://")) {
            index = 8;
        } else if (i_Url.startsWith("https://")) {
            index = 9;
            defaultPort = HTTPS_PORT;
        }

        // Now need to see whether a port number is specified
        if (i_Url.lastIndexOf(defaultPort) <= 0 && !hasPort(i_Url, index)) {
            // Now we have to tag on the port number

            int portPos = i_Url.indexOf('/', index);
            if (portPos < 0) {
                // Need to append one
                portPos = i_Url.length();
            }

            i_Url = i_Url.substring(0, portPos) + defaultPort
                    + i_Url.substring(portPos, i_Url.length());
        }

        return i_Url;

    }

    private static boolean hasPort(String i_Url, int index) {
        // True when a ':' comes after the index and before the first '/', or before the end if
        // there is none.
        int end = i_Url.indexOf('/', index);
        if (end < 0) {
            end = i_Url.length();
        }
        int colon = i_Url.indexOf(':', index);
        return colon >= 0 && colon < end;
    }

}
