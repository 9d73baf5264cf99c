/*
 * Converts between the three-letter language codes used by this application and two-letter codes
 * such as those from Locale.getLanguage, using two fixed tables that mirror each other for the
 * fifteen listed languages.
 */
package com.garnelix.harmony.util.language;

import java.util.Locale;

/**
 * 
 * This utility maintains mapping between 2 character language identifiers
 * and 3 character language identifiers.
 */
public class LanguageUtil
{
    /**
     * Returns the equivalent 2 character language identifier for a given
	 * 3 character language identifier.
     * @param langID3Chars  3 character language identifier
     * @return  equivalent 2 character character language identifier
     */
    public static String getLangIDIn2Chars(String langID3Chars)
    {
        // The input is the default result, so null and empty strings come back unchanged.
        String locale = langID3Chars; //just return the same thing by default
        
		if ((null==langID3Chars) || ("".equals(langID3Chars)) )
			return locale;
		// the mapping is hardcoded
		if (langID3Chars.equals("deu"))
			locale = "de";
		else if (langID3Chars.equals("enu"))
			locale = "en";
		else if (langID3Chars.equals("esp"))
			locale = "es";
		else if (langID3Chars.equals("fra"))
			locale = "fr";
		else if (langID3Chars.equals("jpn"))
			locale = "ja";
        else if (langID3Chars.equals("dan"))
            locale = "da";
		else if (langID3Chars.equals("nld"))
			locale = "nl";
		else if (langID3Chars.equals("fin"))
			locale = "fi";
		else if (langID3Chars.equals("eel"))
			locale = "el";
		else if (langID3Chars.equals("ita"))
			locale = "it";
		else if (langID3Chars.equals("nor"))
			locale = "no";
		else if (langID3Chars.equals("plk"))
			locale = "pl";
		else if (langID3Chars.equals("ptg"))
			locale = "pt";
		else if (langID3Chars.equals("rus"))
			locale = "ru";
		else if (langID3Chars.equals("sve"))
			locale = "sv";
		else
		{
			// Unlisted codes are cut to their first two characters, so "kor" gives "ko" and a
			// one-character "x" stays "x". Matching is case-sensitive, so "DEU" also ends up here
			// and gives "DE".
			int len = (langID3Chars.length()>=2)?2:langID3Chars.length();
			locale = langID3Chars.substring(0,len);
		}
        
        return locale;
    }

  /**
   * Maps a locale's language to its three-letter code, or returns null when the language is empty
   * or not in the table. The locale must be non-null, since getLanguage is called on it directly.
   */
  public static String translateLanguageIDFromLocale(Locale locale)
  {
    String languageIDFromWeb = locale.getLanguage();
    String resultLocale = null;

    // Locale.getLanguage returns an empty string for a locale without a language, such as
    // Locale.ROOT.
    if (null == languageIDFromWeb || "".equals(languageIDFromWeb))
    	return resultLocale;

    // the mapping is hardcoded; unknown languages yield null
    if (languageIDFromWeb.equals("de"))
        resultLocale = "deu";
    else if (languageIDFromWeb.equals("en"))
        resultLocale = "enu";
    else if (languageIDFromWeb.equals("es"))
        resultLocale = "esp";
    else if (languageIDFromWeb.equals("fr"))
        resultLocale = "fra";
    else if (languageIDFromWeb.equals("ja"))
        resultLocale = "jpn";
    else if (languageIDFromWeb.equals("da"))
        resultLocale = "dan";
    else if (languageIDFromWeb.equals("nl"))
        resultLocale = "nld";
    else if (languageIDFromWeb.equals("fi"))
        resultLocale = "fin";
    else if (languageIDFromWeb.equals("el"))
        resultLocale = "eel";
    else if (languageIDFromWeb.equals("it"))
        resultLocale = "ita";
    else if (languageIDFromWeb.equals("no"))
        resultLocale = "nor";
    else if (languageIDFromWeb.equals("pl"))
        resultLocale = "plk";
    else if (languageIDFromWeb.equals("pt"))
        resultLocale = "ptg";
    else if (languageIDFromWeb.equals("ru"))
        resultLocale = "rus";
    else if (languageIDFromWeb.equals("sv"))
        resultLocale = "sve";

    // For example, Locale.GERMAN gives "deu", while Locale.KOREAN gives null.
    return resultLocale;
  }

}
