/*
 * Holds one ResourceBundle named text.text for the whole process and returns localized strings
 * from it. The bundle is loaded for the default locale on the first getInstance call. updateLocale
 * replaces it, and setVendor does so when the user preferences under remotecontrol/<vendor> hold a
 * DefaultLanguage value.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

public class MessageTranslator {

	private static final String TextBundlePath = "text.text"; 
	
	 //---------------------------
    // Constant values
    private static final String COMMON_NODE = "remotecontrol";
   
    private static final String PREF_DEFAULT_LANGUAGE = "DefaultLanguage";
	
	/**
	 * Static, so a locale change through updateLocale also affects the existing instance.
	 */
	private static ResourceBundle m_TextResources;
	 
    private static MessageTranslator m_instance;

	private MessageTranslator() 
	{
		 Locale defaultLocale = Locale.getDefault(); 
		 if ( m_TextResources == null )
			 m_TextResources = ResourceBundle.getBundle(TextBundlePath, defaultLocale);
	}

	public static MessageTranslator getInstance()
	{
		if ( m_instance == null )
			m_instance = new MessageTranslator();
		return m_instance;
	}
	
	/**
	 * Call getInstance or updateLocale first so the bundle is loaded; a missing key throws
	 * MissingResourceException from the bundle.
	 */
	public String getText(final String key)
	{
		return ( m_TextResources.getString(key) );
	}
	
	public static void updateLocale(Locale locale)
	{
	    m_TextResources = ResourceBundle.getBundle(TextBundlePath, locale);   
	}
	
	public static void setVendor(String vendor)
	{
		// Check if the Vendor has a specific language we need to set
		
		Preferences pref = Preferences.userRoot().node(COMMON_NODE).node(vendor);
		// An empty default means no preference, which keeps the current bundle; a stored "fr", for
		// example, loads the bundle for Locale fr.
		String lang = pref.get(PREF_DEFAULT_LANGUAGE, "");
		
		// If there is not one, then we leave the default 
		if ( lang.equals("") == false )
		{
		    MessageTranslator.updateLocale( new Locale(lang) ); 
		}
	}
	
}
