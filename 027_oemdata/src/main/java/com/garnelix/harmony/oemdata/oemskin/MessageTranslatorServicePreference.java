package com.garnelix.harmony.oemdata.oemskin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * Message translator class that reads the remote values, the application path
 * and the application name from the Preferences node of the skin.
 */
public class MessageTranslatorServicePreference extends MessageTranslatorServiceImp {
    /**
     * Constructor
     */
    public MessageTranslatorServicePreference(Skin i_Skin, Locale i_Locale) {
        // The superclass constructor calls the empty reloadLocale below, so no bundles or remote
        // properties are loaded for this instance.
        super(i_Skin, i_Locale);
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#reloadLocale(java.util.Locale)
     */
    public void reloadLocale(Locale i_Locale) {
    }

	/**
	 * Does nothing; the settings are read from the Preferences node.
	 */
	public void saveRemoteSettings(Preferences pPrefs) {
	}
	
	public void clearRemoteSettings(Preferences pPrefs) {

	}

	/**
	 * Get remote value form the Preferences node.
	 * @param key
	 * @return
	 */
	protected String getRemoteValue(String key) {
	    // Each call reads the node afresh, so changed preferences take effect without a reload. A
	    // missing key yields null, which callers treat as absent.
	    Preferences pref = Preferences.userNodeForPackage(ISkinService.class).node(this.getCurrentSkin().getSkinName());
	    String value = pref.get(key, null);
		return value;
	}

	/**
	 * Get the remote value from generic.
	 * @param key
	 * @return String value
	 */
	protected String getGenericRemoteValue(String key) {
		// Always null, so getPort's generic fallback returns -1.
		return null;
	}

    /* (non-Javadoc)
     * @see com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getApplicationPath()
     */
    public String getApplicationPath() {
        Preferences pref = Preferences.userNodeForPackage(ISkinService.class).node(this.getCurrentSkin().getSkinName());
        String value = pref.get("Path", "");

        try {
            // The stored value is decoded again, so a '+' or a %-escape in it is changed once
            // more.
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }

        return value;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getApplicationName()
	 */
	public String getApplicationName() {
        Preferences pref = Preferences.userNodeForPackage(ISkinService.class).node(this.getCurrentSkin().getSkinName());
        // Returns "" when the key is missing from the node.
        String value = pref.get("Vendor.App.Name", "");

		return value;
	}
}
