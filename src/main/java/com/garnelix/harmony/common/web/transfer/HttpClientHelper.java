/*
 * Static helpers that point a commons-httpclient HttpClient at the proxy stored in preferences and
 * attach cookies to its state. Every preference path ends in updatePreferencesToHttpClient(client,
 * preferences), whether the holder comes from the default store, a skin's folder or the caller.
 * When a proxy is enabled it sets host and port on the client's host configuration and, if
 * authentication is required, registers NTCredentials for that proxy in any realm. Failures are
 * logged and printed, never thrown to the caller.
 */
package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

public class HttpClientHelper {
    private static final Logger g_logger = Logger.getLogger(HttpClientHelper.class);

    /**
     * Static methods that apply preferences to the HttpClient
     * 
     * @param httpClient
     */
    public static void updatePreferencesToHttpClient(HttpClient httpClient) {

        PreferenceHolder preferences = new PreferenceHolder();
        preferences.load();

        updatePreferencesToHttpClient(httpClient, preferences);

    }

    /**
     * Static methods that apply preferences to the HttpClient
     * 
     * @param httpClient
     * @param preferences
     */
    public static void updatePreferencesToHttpClient(HttpClient httpClient,
            PreferenceHolder preferences) {
        try {

            // With the proxy disabled the client is left as it was; an existing proxy setting is
            // not removed.
            if (preferences.isShouldUseProxy()) {

                String proxyHost = preferences.getProxyHost();
                int proxyPort = 0;

                try {
                    // An unparsable or missing port leaves proxyPort at 0, which is still passed
                    // to setProxy and AuthScope.
                    proxyPort = Integer.parseInt(preferences.getProxyPort());
                } catch (NumberFormatException nfe) 
                {
                    // ignore it
                }

                String proxyUserId = preferences.getUserId();
                String proxyPassword = preferences.getPassword();
                String proxyDomainName = preferences.getDomainName();

                HostConfiguration hostConfig = httpClient
                        .getHostConfiguration();

                // Updates the client's own HostConfiguration, then sets it back on the client.
                hostConfig.setProxy(proxyHost, proxyPort);

                httpClient.setHostConfiguration(hostConfig);

                // If specified, do authentication now
                if (preferences.isRequireAuthentication()) {
                    // Scoped to this proxy host and port in any realm; NTCredentials takes the
                    // proxy host as its host argument and the stored domain name, which the dialog
                    // may have saved as empty.
                    httpClient.getState().setProxyCredentials(
                            new AuthScope(proxyHost, proxyPort,
                                    AuthScope.ANY_REALM),
                            new NTCredentials(proxyUserId, proxyPassword,
                                    proxyHost, proxyDomainName));
                }
            }

        } catch (Exception e) {
        	// Any exception, including runtime ones from the preference getters, is only logged
        	// and printed, so the client may be left partly configured.
        	g_logger.error("Exception on updatePreferencesToHttpClient: " + e.getMessage());
            System.out.println("Exception on updatePreferencesToHttpClient: " + e.getMessage());
        }
    }

    /**
     * Applies the preferences of the vendor's skin to the HttpClient
     * 
     * @param vendor name of the skin
     * @param httpClient
     */
    public static void updateHttpClientSettings(String vendor, HttpClient httpClient) {
        // The skin's folder name selects which preference set is loaded.
        PreferenceHolder preferences = new PreferenceHolder(new Skin(vendor).getFolderName());
        preferences.load();

        updatePreferencesToHttpClient(httpClient, preferences);
    }

    /**
     * Applies the preferences to the HttpClient
     * 
     * @param httpClient
     * @param preferences
     */
    public static void updateHttpClientSettings(HttpClient httpClient, PreferenceHolder preferences) {
        updatePreferencesToHttpClient(httpClient, preferences);
    }

    /**
     * cookies must be non-null because its length is read; the "compatibility" cookie policy is
     * set even when the array is empty.
     */
    public static void setCookiesToHttpClient(HttpClient httpClient, Cookie[] cookies) {
        // Set the compatibility cookie policy, then attach the cookies
        httpClient.getParams().setCookiePolicy("compatibility");

        if (cookies.length <= 0)
            return;

        HttpState state = httpClient.getState();

        // Attach cookie
        for (int i = 0; i < cookies.length; i++)
            state.addCookie(cookies[i]);
    }
}
