/*
 * Contract for a per-URL cookie store filled from raw cookie text or from request and response
 * headers, and read back as a header string or Cookie array.
 */
package com.garnelix.harmony.common.web.cookie;

import java.net.URL;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;

public interface ICookieService {
    void setCookieString(URL url, String cookies);

    void setCookiesUsingResponseHeader(URL url, Header newHeader);

    void setCookiesUsingRequestHeader(URL url, Header newHeader);

    String getCookieString(URL url);

    Cookie[] getCookies(URL url);

    void clearCookies(URL url);
}
