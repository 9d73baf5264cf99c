/*
 * Converts the cookies in a CookieManager's store to a pretty-printed Gson JSON list, and loads
 * such a list back into a store.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class CookieUtils {
    public static String getAllCookies(CookieManager cookieManager) {
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(cookies);
    }

    /**
     * Returns quietly on null input or on JSON that parses to null; any exception is printed and
     * swallowed, so cookies added before a failure stay in the store.
     */
    public static void writeCookies(CookieManager cookieManager, URI uri, String json) {
        try {
            if (json == null) return;
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Type type = new TypeToken<List<HttpCookie>>(){}.getType();

            List<HttpCookie> cookiesToLoad = gson.fromJson(json, type);
            if (cookiesToLoad == null) return;

            for (int i = 0; i < cookiesToLoad.size(); i++) {
                HttpCookie cookie = cookiesToLoad.get(i);
                cookieManager.getCookieStore().add(new URI("http://" + cookie.getDomain() + "/"), cookie);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
