package com.garnelix.harmony.client.common;

import java.util.Locale;

/**
 * Converts between Harmony 3-letter language ids and 2-letter language codes. The two tables are
 * meant to mirror each other, so a language added to one needs adding to the other.
 */
public class ClientLanguages {

    /**
     * This method is passed a standard 3-letter Harmony language id and returns a 2-letter code.
     * <p/>If the 3-letter code is not handled or translated then by default the first 2 characters of the 3-letter code will be used i.e. enu -> en
     *
     * @param languageIDFromWeb the 3-letter Harmony language id
     * @return the 2-letter language code, or null for an empty id or "def"
     */
    public static String translateLanguageID (String languageIDFromWeb) {
        // A null or empty id also returns null. Matching is case-sensitive.
        String ret = null;
        if (null != languageIDFromWeb && !"".equals(languageIDFromWeb)){
            if (languageIDFromWeb.equals("enu")){
                ret = "en";
            }
            else if (languageIDFromWeb.equals("fra")){
                ret = "fr";
            }
            else if (languageIDFromWeb.equals("esp")){
                ret = "es";
            }
            else if (languageIDFromWeb.equals("deu")){
                ret = "de";
            }
            else if (languageIDFromWeb.equals("jpn")){
                ret = "ja";
            }
            else if (languageIDFromWeb.equals("dan")){
                ret = "da";
            }
            else if (languageIDFromWeb.equals("nld")){
                ret = "nl";
            }
            else if (languageIDFromWeb.equals("fin")){
                ret = "fi";
            }
            else if (languageIDFromWeb.equals("eel")){
                ret = "el";
            }
            else if (languageIDFromWeb.equals("ita")){
                ret = "it";
            }
            else if (languageIDFromWeb.equals("nor")){
                ret = "no";
            }
            else if (languageIDFromWeb.equals("plk")){
                ret = "pl";
            }
            else if (languageIDFromWeb.equals("ptg")){
                ret = "pt";
            }
            else if (languageIDFromWeb.equals("rus")){
                ret = "ru";
            }
            else if (languageIDFromWeb.equals("sve")){
                ret = "sv";
            }
            else if (languageIDFromWeb.equals("def")){
                // Listed explicitly so "def" yields null rather than falling through to "de".
                ret = null;
            }
            else{//Default to 2 character code
                // For example "kor" gives "ko". An unlisted one-character id throws
                // StringIndexOutOfBoundsException here.
                ret = languageIDFromWeb.substring(0, 2);
            }
        }
        return ret;
    }
    
    
    /**
     * This method is passed a locale and returns a Harmony 3-letter Language ID code for its 2-letter language
     *
     * @param locale the locale whose language is translated
     * @return the 3-letter Harmony language id, or null if the language is not handled
     */
    public static String translateLanguageIDFromLocale (Locale locale) {
    	// The locale must not be null. getLanguage returns a lowercase code, or an empty string
    	// when the locale has no language.
    	String languageIDFromWeb = locale.getLanguage();
    	String ret = null;
        // Unlike the reverse mapping there is no fallback: any unlisted language returns null.
        if (null != languageIDFromWeb && !"".equals(languageIDFromWeb)){
            if (languageIDFromWeb.equals("en")){
                ret = "enu";
            }
            else if (languageIDFromWeb.equals("fr")){
                ret = "fra";
            }
            else if (languageIDFromWeb.equals("es")){
                ret = "esp";
            }
            else if (languageIDFromWeb.equals("de")){
                ret = "deu";
            }
            else if (languageIDFromWeb.equals("ja")){
                ret = "jpn";
            }
            else if (languageIDFromWeb.equals("da")){
                ret = "dan";
            }
            else if (languageIDFromWeb.equals("nl")){
                ret = "nld";
            }
            else if (languageIDFromWeb.equals("fi")){
                ret = "fin";
            }
            else if (languageIDFromWeb.equals("el")){
                // Greek maps to "eel", matching the reverse table, so "el" round-trips.
                ret = "eel";
            }
            else if (languageIDFromWeb.equals("it")){
                ret = "ita";
            }
            else if (languageIDFromWeb.equals("no")){
                ret = "nor";
            }
            else if (languageIDFromWeb.equals("pl")){
                ret = "plk";
            }
            else if (languageIDFromWeb.equals("pt")){
                ret = "ptg";
            }
            else if (languageIDFromWeb.equals("ru")){
                ret = "rus";
            }
            else if (languageIDFromWeb.equals("sv")){
                ret = "sve";
            }
        }
        return ret;
    }
}
