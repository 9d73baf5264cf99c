package com.garnelix.harmony.updater.message;

import com.garnelix.harmony.updater.util.LogUtil;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * The UpdaterMessageTranslator class is a singleton which offers user-friendly message translation. 
 * It contains a message map with key/value = message-tag/translated-wording.
 *
 */

public class UpdaterMessageTranslator
{
  private static final String UpdaterTextBundlePath = "text.updatertext";
  private final static String PREF_DEFAULT_LANGUAGE = "DefaultLanguage";
  
  private static ResourceBundle m_UpdaterText = null;
  /**
   * The instance is created on the first getInstance call, and the bundle is static, so
   * updateLocale affects every caller.
   */
  private static UpdaterMessageTranslator m_instance = null;
  
  /**
   * Private constructor of UpdaterMessageTranslator.
   */
  
  private UpdaterMessageTranslator()
  {
    super();
    Locale defaultLocale = Locale.getDefault();
    logString("DefaultLocale: " + defaultLocale.getDisplayName());
    // getBundle throws MissingResourceException when no bundle matches the default locale.
    m_UpdaterText = ResourceBundle.getBundle(UpdaterTextBundlePath, defaultLocale);
  }
  
  /**
   * Public method for accessing UpdaterMessageTranslator object.
   * @return UpdaterMessageTranslator object.
   */
  
  public static UpdaterMessageTranslator getInstance()
  {
    if(null == m_instance)
      m_instance = new UpdaterMessageTranslator();
    return m_instance;
  }
  
  /**
   * Public method to translate certain message tag to user-friendly wording.
   * @param key - message tag.
   * @return user-friendly wording for given message tag.
   */
  
  public String getText(String key)
  {
    // An unknown key throws MissingResourceException rather than returning null.
    return m_UpdaterText.getString(key);
  }
  
  /**
   * Reset resource bundle according to location setting.
   * @param locale - Locale object
   */
  
  public void updateLocale(Locale locale)
  {
    m_UpdaterText = ResourceBundle.getBundle(UpdaterTextBundlePath, locale);
    // The bundle is loaded first, so a failed lookup leaves the JVM default locale unchanged.
    Locale.setDefault(locale);
  }
  
  /**
   * Set customer vendor. The value of DefaultLanguage key in the vendor-specific preferences
   * will be used as customer's default language. Otherwise, the factory-default settings are used.
   * @param vendor - vendor name.
   */

  public void setVendor(String vendor)
  {
	if(null != vendor)
	{
      logString("setVendor: vendor=" + vendor);
      // node() creates the vendor node if it does not exist, and a vendor containing "/" is
      // treated as a path.
      Preferences pref = Preferences.userRoot().node(vendor);
      // The empty default makes a missing key behave like an empty value.
      String lang = pref.get(PREF_DEFAULT_LANGUAGE, "");
      if(null != lang && !lang.equals(""))
      {
        logString("setVendor: lang=" + lang);
        // This gives a language-only locale, for example "de" becomes Locale("de") with no
        // country.
        updateLocale(new Locale(lang));
      }
      else
        logString("setVendor: invalid lang");
  	}
  	else
  	{
      logString("setVendor: invalid vendor");
  	}
  	
  }

  private static void logString(String line)
  {
    LogUtil.logString(UpdaterMessageTranslator.class, line);
  }

}
