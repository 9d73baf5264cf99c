package com.garnelix.harmony.starter;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

public class StarterMessageTranslator {
	
	private static final String starterTextBundlePath = "text.startertext";
	
	private static final String COMMON_NODE = "remotecontrol";
    /** Default preference for language that indicates which language will be used on remote. */
    private static final String PREF_DEFAULT_LANGUAGE = "DefaultLanguage";
	
	private static ResourceBundle m_starterText;
	
	private static StarterMessageTranslator m_instance;
	
	private StarterMessageTranslator() 
	{
		// The bundle is static and shared by all callers, so a locale already set through
		// updateLocale or setVendor is kept when the first instance is created.
		if (m_starterText == null)
		{
			Locale defaultLocale = Locale.getDefault();
			m_starterText = ResourceBundle.getBundle(starterTextBundlePath,
					defaultLocale);
		}
	}
	
	public static StarterMessageTranslator getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new StarterMessageTranslator();
		}
		return m_instance;
	}
	
	
	public String getText(String key)
	{
		return m_starterText.getString(key);
	}

	/** Update underline resource bundle.
	 * @param locale - the locale used to update.
	 */
	public static void updateLocale(Locale locale) 
	{
		m_starterText = ResourceBundle.getBundle(starterTextBundlePath,
				locale);
	}
	
	/** Update language according to the vendor name. 
	 * @param vendor - name of vendor to get preferences node.
	 */
	public static void setVendor(String vendor)
	{
		// Reads DefaultLanguage from the user node remotecontrol/<vendor>. A missing or empty
		// value leaves the current bundle unchanged.
		Preferences pref = Preferences.userRoot().node(COMMON_NODE).node(vendor);
		String lang= pref.get(PREF_DEFAULT_LANGUAGE, "");
		if (!lang.equals(""))
		{
			updateLocale(new Locale(lang));
		}
	}
}
