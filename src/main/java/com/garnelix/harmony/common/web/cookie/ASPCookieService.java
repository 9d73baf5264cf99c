/*
 * Keeps cookies per host: a HashMap from URL host to a TreeMap from cookie name to Cookie. Raw
 * strings, request Cookie headers and response Set-Cookie headers all end up as ';'-separated text
 * that a StringTokenizer splits into name=value tokens. Header elements are first rebuilt into
 * such text by getCookieString(HeaderElement). Each parsed cookie is stored through updateCookie,
 * replacing any earlier cookie of the same name for that host. Readers turn a host's map back into
 * one header string or into an array of Cookie copies, and the three setter methods are
 * synchronized on the service.
 */
package com.garnelix.harmony.common.web.cookie;

import com.garnelix.harmony.common.services.AbstractService;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

public class ASPCookieService extends AbstractService implements ICookieService {
    // Header name
    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_SET_COOKIE = "Set-Cookie";

    // Attribute name
    private static final String COOKIE_COMMENT = "comment";
    /**
     * Compared with compareToIgnoreCase in updateResponseCookies, so the mixed casing of these
     * attribute names does not matter.
     */
    private static final String COOKIE_DOMAIN = "domain";
    private static final String COOKIE_EXPIRES = "expires";
    private static final String COOKIE_MAX_AGE = "Max-Age";
    private static final String COOKIE_PATH = "Path";
    private static final String COOKIE_SECURE = "secure";
    private static final String COOKIE_VERSION = "version";

    // Property member variables
    private Map m_HostCookies = new HashMap();

    /*
     * (non-Javadoc)
     *
     * @see com.garnelix.harmony.common.services.AbstractService#getVersion()
     */
    public int getVersion() {
        return 1;
    }

    /**
     * Returns the host's name-to-Cookie map, or null when url is null or nothing is stored for
     * that host; hosts that differ only by port share one map because only getHost() is used.
     */
    private Map getCookie(URL url) {
        if (url != null) {
            return (Map) m_HostCookies.get(url.getHost());
        } else {
            return null;
        }
    }

    /**
     * A null url is ignored, so nothing is stored.
     */
    private void setCookie(URL url, Map cookie) {
        if (url != null) {
            m_HostCookies.put(url.getHost(), cookie);
        }
    }

    /**
     * Null or empty text is ignored; otherwise each ';'-separated token becomes a cookie with path
     * "/" and the URL's host as domain, so url must be non-null here.
     */
    public synchronized void setCookieString(URL url, String cookies) {
        if (cookies != null && cookies.length() > 0) {
            updateCookieString(url, cookies);
        }
    }

    public synchronized void setCookiesUsingRequestHeader(URL url,
            Header header) {
        if (header != null) {
            String name = header.getName();
            // Exact, case-sensitive match: a header with any other name is skipped without
            // clearing anything.
            if (HEADER_COOKIE.equals(name)) {
                // Clearing first makes the stored cookies for this host mirror the request header
                // instead of merging with earlier ones.
                clearCookies(url);
                HeaderElement[] headerElements = header.getElements();
                for (int i = 0; i < headerElements.length; i++) {
                    HeaderElement headerElement = headerElements[i];
                    String value = getCookieString(headerElement);
                    updateRequestCookies(url, value);
                }
            }
        }
    }

    public synchronized void setCookiesUsingResponseHeader(URL url,
            Header header) {
        if (header != null) {
            String name = header.getName();
            // Unlike the request path, nothing is cleared, so Set-Cookie values add to or
            // overwrite existing cookies by name.
            if (HEADER_SET_COOKIE.equals(name)) {
                HeaderElement[] headerElements = header.getElements();
                for (int i = 0; i < headerElements.length; i++) {
                    HeaderElement headerElement = headerElements[i];
                    String value = getCookieString(headerElement);
                    updateResponseCookies(url, value);
                }
            }
        }
    }

    /**
     * Rebuilds the element as text for the tokenizer-based parsers: name[=value], then ";
     * name[=value]" for each parameter, omitting "=" when a value is null or empty. For example,
     * element SID with value abc and parameters path=/x and secure gives "SID=abc; path=/x;
     * secure".
     */
    private String getCookieString(HeaderElement headerElement) {
        String value;
        value = headerElement.getValue();
        NameValuePair[] parameters = headerElement.getParameters();
        StringBuffer buffer = new StringBuffer();
        buffer.append(headerElement.getName());
        if (value != null && value.length() > 0) {
            buffer.append("=").append(value);
        }
        if (parameters != null) {
            NameValuePair parameter;
            for (int j = 0; j < parameters.length; j++) {
                parameter = parameters[j];
                value = parameter.getValue();
                buffer.append("; ");
                buffer.append(parameter.getName());
                if (value != null && value.length() > 0) {
                    buffer.append("=").append(value);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Joins the host's cookies in TreeMap key order as "name=value", or as the bare name when the
     * value is empty, separated by "; "; a=1 and b with an empty value give "a=1; b". With no
     * cookies for the host the result is the empty string.
     */
    public String getCookieString(URL url) {
        StringBuffer cookies = new StringBuffer();
        Map cookie = getCookie(url);
        if (cookie != null) {
            Iterator p = cookie.keySet().iterator();
            while (p.hasNext()) {
                String key = (String) p.next();
                Cookie thisCookie = (Cookie) cookie.get(key);
                String value = thisCookie.getValue();
                if (cookies.length() != 0) {
                    cookies.append("; ");
                }
                if (value.length() > 0) {
                    cookies.append(key).append("=").append(value);
                } else {
                    cookies.append(key);
                }
            }
        }
        return cookies.toString();
    }

    /**
     * Never returns null: an unknown host or null url gives an empty array. Each element is a new
     * Cookie carrying only comment, domain, name, path and value, so secure and version keep the
     * Cookie defaults; order follows the TreeMap's sorted names.
     */
    public Cookie[] getCookies(URL url) {
        Map cookieMap = getCookie(url);
        if (cookieMap != null) {
            int count = 0;
            Cookie[] cookies = new Cookie[cookieMap.size()];
            Iterator p = cookieMap.keySet().iterator();
            while (p.hasNext()) {
                String key = (String) p.next();
                Cookie cookie = (Cookie) cookieMap.get(key);
                cookies[count] = new Cookie();
                cookies[count].setComment(cookie.getComment());
                cookies[count].setDomain(cookie.getDomain());
                cookies[count].setName(cookie.getName());
                cookies[count].setPath(cookie.getPath());
                cookies[count].setValue(cookie.getValue());
                count++;
            }
            return cookies;
        } else {
            return new Cookie[0];
        }
    }

    /**
     * Removes the whole host entry; with a null url getCookie returns null, so nothing is touched.
     */
    public void clearCookies(URL url) {
        Map cookie = getCookie(url);
        if (cookie != null) {
            m_HostCookies.remove(url.getHost());
        }
    }

    private void updateCookieString(URL url, String cookies) {
        if (cookies == null) {
            return;
        }

        StringTokenizer cookieParameter = new StringTokenizer(cookies, ";");

        String path;
        path = "/";

        String domain;
        domain = url.getHost();

        // initialize all values for a cookie
        while (cookieParameter.hasMoreElements()) {
            String pair = cookieParameter.nextToken();

            String name = getName(pair);
            String value = getValue(pair);

            // cookie
            Cookie cookie = new Cookie();
            cookie.setName(name);
            cookie.setValue(value);

            cookie.setPath(path);
            cookie.setDomain(domain);

            updateCookie(url, name, cookie);
        }
    }

    /**
     * Handles request-style text where attributes follow the cookie they belong to: $Path and
     * $domain set the pending cookie's path and domain, and a new plain name stores the pending
     * cookie before starting the next. For "$Version=1; a=1; $Path=/x; b=2", a is stored with path
     * /x when b is reached, then b is stored at the end with path "/"; both get version 1.
     */
    private void updateRequestCookies(URL url, String cookies) {
        if (cookies == null) {
            return;
        }

        StringTokenizer cookieParameter = new StringTokenizer(cookies, ";");

        String cookieName = null;

        String path;
        path = "/";

        String domain;
        domain = url.getHost();

        String cookieValue = null;
        int version = 0;

        // initialize all values for a cookie
        while (cookieParameter.hasMoreElements()) {
            String pair = cookieParameter.nextToken();

            String name = getName(pair);
            String value = getValue(pair);

            // attributes start with a $
            if (name.startsWith("$")) {
                if (name.compareToIgnoreCase("$Path") == 0) {
                    path = value;
                } else if (name.compareToIgnoreCase("$domain") == 0) {
                    domain = value;
                } else if (name.compareToIgnoreCase("$version") == 0) {
                    // An unparsable version leaves the previous version in place.
                    try {
                        version = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        ;
                    }
                }
            } else {
                if (cookieName != null) {
                    Cookie previous = new Cookie();
                    previous.setName(cookieName);
                    previous.setValue(cookieValue);
                    previous.setVersion(version);
                    previous.setPath(path);
                    previous.setDomain(domain);
                    updateCookie(url, cookieName, previous);
                    // Path and domain are reset for the next cookie, but version is not, so one
                    // $Version applies to every later cookie in the string.
                    path = "/";
                    domain = url.getHost();
                }
                cookieName = name;
                cookieValue = value;
            }
        }

        // cookie
        Cookie cookie = new Cookie();
        cookie.setName(cookieName);
        cookie.setValue(cookieValue);
        cookie.setVersion(version);

        cookie.setPath(path);
        cookie.setDomain(domain);

        // Stores the last pending cookie, which no later name would otherwise flush.
        updateCookie(url, cookieName, cookie);
    }

    /**
     * Treats one Set-Cookie element as a single cookie. Recognised attribute names fill its fields
     * in any order, and every other token becomes the cookie's name and value, so when several
     * such tokens appear the last one wins. Expires and Max-Age are read past without effect.
     */
    private void updateResponseCookies(URL url, String cookies) {
        if (cookies == null) {
            return;
        }

        /*
         * Cookies in response look more complicated. They got a lot of
         * attributes COOKIE_DOMAIN, COOKIE_PATH, ... and mixed together with
         * cookies in a single line, separated only by semicolon. Tokens ends
         * with ";". So have to consider this condition carefully.
         */

        StringTokenizer pairs = new StringTokenizer(cookies, ";");

        String cookieName = null;

        String path;
        path = "/";

        String domain;
        domain = url.getHost();

        String cookieValue = null;
        String comment = null;
        boolean secure = false;
        int version = 0;

        // initialize all values for a cookie
        while (pairs.hasMoreElements()) { // key=value pair
            String pair = pairs.nextToken();

            // name
            String name = getName(pair);

            // value
            String value = getValue(pair);

            if (name.compareToIgnoreCase(COOKIE_PATH) == 0) {
                path = value;
            } else if (name.compareToIgnoreCase(COOKIE_EXPIRES) == 0
                    || name.compareToIgnoreCase(COOKIE_MAX_AGE) == 0) {
                // Ignore this feature, do nothing
            } else if (name.compareToIgnoreCase(COOKIE_DOMAIN) == 0) {
                domain = value;
            } else if (name.compareToIgnoreCase(COOKIE_SECURE) == 0) {
                secure = Boolean.valueOf(value).booleanValue();
            } else if (name.compareToIgnoreCase(COOKIE_VERSION) == 0) {
                try {
                    version = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    ;
                }
            } else if (name.compareToIgnoreCase(COOKIE_COMMENT) == 0) {
                comment = value;
            } else {
                cookieName = name;
                cookieValue = value;
            }
        }

        // cookie
        Cookie cookie = new Cookie();
        cookie.setName(cookieName);
        cookie.setValue(cookieValue);
        cookie.setSecure(secure);
        cookie.setPath(path);
        cookie.setDomain(domain);
        cookie.setVersion(version);
        cookie.setComment(comment);

        updateCookie(url, cookieName, cookie);
    }

    /**
     * Returns the text before the first '=', trimmed; StringTokenizer skips leading delimiters, so
     * "=x" yields "x".
     */
    private String getName(String equation) {
        StringTokenizer pair = new StringTokenizer(equation, "=");
        return pair.nextToken().trim();
    }

    /**
     * Returns everything after the first '=', trimmed, so "a=b=c" gives "b=c". The value is empty
     * unless text sits on both sides of an '=': "a=" and a bare "secure" both give an empty
     * string.
     */
    private String getValue(String equation) {
        StringTokenizer pair = new StringTokenizer(equation, "=");
        if (pair.countTokens() > 1) {
            return equation.substring(equation.indexOf('=') + 1).trim();
        } else {
            return "";
        }
    }

    /**
     * Creates the host's TreeMap on first use; putting under an existing name replaces that cookie
     * whatever its path or domain, so a host holds at most one cookie per name.
     */
    private void updateCookie(URL url, String name, Cookie cookie) {
        Map cookieMap = getCookie(url);
        if (cookieMap == null) {
            cookieMap = new TreeMap();
            setCookie(url, cookieMap);
        }

        cookieMap.put(name, cookie);
    }
}
