/*
 * Reads remote settings from user preferences instead of the skin's properties files. Every lookup
 * goes to the node remotecontrol/<skin name> under the user root, read with the same keys the
 * parent's saveRemoteSettings writes. Saving, clearing and locale reloading do nothing here.
 */
package com.garnelix.harmony.oemdata.oemskin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * This class provides the ability to read remote settings from the
 * preference folder
 */
public class MessageTranslatorServicePreference extends MessageTranslatorServiceImp {
    /**
     * The parent constructor stores the skin and then calls reloadLocale, which dispatches to the
     * empty override, so no bundles or properties files are loaded.
     */
    public MessageTranslatorServicePreference(Skin i_Skin, Locale i_Locale) {
        super(i_Skin, i_Locale);
    }

    /**
     * @param i_Locale
     *            - requested locale.
     */
    @Override
    public void reloadLocale(Locale i_Locale) { }

    @Override
    public void saveRemoteSettings(Preferences pPrefs) { }
    @Override
    public void clearRemoteSettings(Preferences pPrefs) { }


    @Override
    protected String getRemoteValue(String key) {
        Preferences pref = Preferences.userRoot().node(ISkinService.COMMON_NODE).node(getCurrentSkin().getSkinName());
        // A missing key yields null, which getUSBTypes and getSkins treat as the end of the list
        // and getPort treats as -1.
        String value = pref.get(key, null);
        return value;
    }

    @Override
    protected String getGenericRemoteValue(String key) {
        return null;
    }

    @Override
    public String getApplicationPath() {
        Preferences pref = Preferences.userRoot().node(ISkinService.COMMON_NODE).node(getCurrentSkin().getSkinName());
        // An absent "Path" gives an empty string, which decodes unchanged.
        String value = pref.get("Path", "");

        try {
            value = URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // should never happen
        }

        return value;
    }

    @Override
    public String getApplicationName() {
        Preferences pref = Preferences.userRoot().node(ISkinService.COMMON_NODE).node(getCurrentSkin().getSkinName());
        String value = pref.get("Vendor.App.Name", "");
        return value;
    }
}
