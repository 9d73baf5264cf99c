/*
 * Looks up user-facing text in the "text.updatertext" resource bundle through one lazily created
 * shared instance, first loaded for the JVM default locale. setVendor reads a language code from
 * that vendor's user preferences node and, when it is non-empty, reloads the bundle through
 * updateLocale. The bundle is held in a static field, so every caller sees the locale chosen last.
 */
package com.garnelix.harmony.updater.message;

import com.garnelix.harmony.updater.util.LogUtil;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

public class UpdaterMessageTranslator
{
	//	Constants
	private static final String UpdaterTextBundlePath = "text.updatertext";
	private static final String PREF_DEFAULT_LANGUAGE = "DefaultLanguage";
	
	//	Attributes
	private static ResourceBundle m_UpdaterText;
	
	private static UpdaterMessageTranslator m_instance;
	
	private UpdaterMessageTranslator()
	{
	    Locale defaultLocale = Locale.getDefault();
	    logString("DefaultLocale: " + defaultLocale.getDisplayName());
	    m_UpdaterText = ResourceBundle.getBundle(UpdaterTextBundlePath, defaultLocale);
	}
	
	/**
	 * The first call builds the instance, and with it the bundle. Later calls reuse it.
	 */
	public static UpdaterMessageTranslator getInstance()
	{
		if(m_instance == null)
		{
			m_instance = new UpdaterMessageTranslator();
		}
		return m_instance;	
	}
	
	public String getText(String key)
	{
		// ResourceBundle.getString throws MissingResourceException when the key is absent.
		return m_UpdaterText.getString(key);
	}
	
	public void updateLocale(Locale locale)
	{
	    m_UpdaterText = ResourceBundle.getBundle(UpdaterTextBundlePath, locale);
	    // This changes the default locale for the whole JVM, not only for this class.
	    Locale.setDefault(locale);
	}
	
	public void setVendor(String vendor)
	{
	    if(vendor != null)
	    {
	        logString("setVendor: vendor=" + vendor);
	        Preferences pref = Preferences.userRoot().node(vendor);
	        String lang = pref.get(PREF_DEFAULT_LANGUAGE, "");	
	        if(null != lang && ! lang.equals(""))
	        {
	            logString("setVendor: lang=" + lang);
	            // The Locale has a language only, so a stored value of "de" yields German with no
	            // country part.
	            Locale locale = new Locale(lang);
	            updateLocale(locale);
	        }
	        else
	        {
	            logString("setVendor: invalid lang");
	        }
	    }
	    else
	    {
	        logString("setVendor: invalid vendor");
	    }
	}
	
	 /**
     * Output general information this program prints.
     * 
     * @param line - info string
     */
   private static void logString(String line) {
        LogUtil.logString(UpdaterMessageTranslator.class, line);
    }

}
