package com.garnelix.harmony.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 
 *
 * <b>Synopsis:</b>
 * Retrieves localization data for hard coded strings in configuration data
 * 
 * <b>Description:</b>
 * When a text string needs to be localized, it is stored as
 * <String LocaleId=""><Text ID="">This is a message</Text><Trans/><s>Step 1</s><s>Do Something</s></String>
 * (%#% is a parameter substitution token)
 * 
 * When this is returned to the front end, the 'Trans' element will have child XML attached. The number of child
 * XML elements specifies the number of parameters [0 = no parameters].
 * This unit will check for an external file named &lt;String Table Name&gt;+'p'.
 * If found, it is used in place of the standard file.
 * 
 * 
 */
public class Localizations extends HashMap {

	private static final long serialVersionUID = -1471326502550318258L;

	/**
	 * localizeXml does just that - it translates all the loca strs
	 * contained within an XML structure.
	 *
	 * The existing Xsl translator is used.
	 * 
	 * @param i_localeId - the locale to use
	 * @param i_fileName - xml file containing loca strs to be translated
	 * 
	 * @return the loca str applied Xml
	 */
	public static Element localizeXml(String i_localeId, String i_fileName) {
		// With assertions disabled, an unreadable file reaches localizeXml as null and fails there
		// with NullPointerException.
		Element data = loadLocalizedFile(i_fileName);
		return localizeXml(i_localeId, data);
	}

	/**
	 * localizeXml does just that - it translates all the loca strs
	 * contained within an XML structure.
	 *
	 * The existing Xsl translator is used.
	 * 
	 * @param i_localeId - the locale to use
	 * @param i_data - xml data containing loca strs to be translated
	 * 
	 * @return the loca str applied Xml
	 */
	public static Element localizeXml(String i_localeId, Element i_data) {
		// This changes the caller's element: it keeps the LocaleId attribute afterwards.
		// translateXslTemplate carries root attributes into the transformed copy, so the
		// stylesheet can read the locale there.
		DomUtil.addElementAttribute(i_data, "LocaleId", i_localeId);
		return DomUtil.translateXslTemplate(
		        getLocalizedFileName("S:/Harmony/Data/Xsl/Utility/TranslateXml.xsl"),
		        i_data);
	}

	/**
	 * loadLocalizedFile - loads and parses the specified i_fileName. If
	 * the a matched localized file exists, it will be loaded instead of the
	 * standard file.
	 * 
	 * @param i_fileName - the xml file to load information from.
	 * 
	 * @return the parsed xml data.
	 */
	public static Element loadLocalizedFile(String i_fileName) {
		Element data = DomUtil.loadXmlDocument(new File(getLocalizedFileName(i_fileName)));
		assert null != data;
		return data;
	}

	/**
	 * 
	 * loadLocalizedFile - loads and parses the specified i_fileName. If
	 * the data file is localized, a localized version of the file will be
	 * loaded instead of the standard file.
	 * 
	 * @param i_fileName - the xml translation data to load information from.
	 * @param i_xslFileName - the xsl file transform to use.
	 * 
	 * @return the parsed xml data.
	 */
	public static Element loadConvertLocalizedFile(String i_fileName, String i_xslFileName) {
		assert null != i_xslFileName : "File name path is expected";
		// Both the data file and the stylesheet are resolved through getLocalizedFileName, so
		// either may be replaced independently.
		Element data = DomUtil.loadXmlDocument(new File(getLocalizedFileName(i_fileName)));
		assert null != data;
		return DomUtil.translateXslTemplate(getLocalizedFileName(i_xslFileName), data);
	}

	/**
	 * 
	 * Returns a localized version of the file provided - the result of this function
	 * should be used with any reading/writing operations.
	 * 
	 * @param i_fileName - name of the file to test
	 * @return String - name of the file to use for reading/writing.
	 */
	public static String getLocalizedFileName(String i_fileName) {
		// Example: "Strings.xml" is read from "Strings.xmlp" when that file exists, otherwise from
		// "Strings.xml" itself.
		String name = i_fileName + "p";
		File file = new File(name);
		if (!file.exists()) {
			name = i_fileName;
		}

		return name;
	}

	/**
	 * 
	 * Replace the parameters in the string.
	 * Parameters are denoted with %n% where n is its position in the list starting
	 * with 1.
	 * 
	 * @param i_input - the string to apply parameters to.
	 * @param i_parameters - the parameters to apply to the string. (must be strings)
	 * 
	 * @return string with all parameters substituted.
	 */
	protected static String replaceParameters(String i_input, List i_parameters) {
		String result = i_input;
		int index = 1;
		for (Iterator it = i_parameters.iterator(); it.hasNext();) {
			// This is a literal replacement, not a regex. Example: "%1% of %2%" with ["3", "5"]
			// gives "3 of 5". Tokens are replaced in list order, so a parameter containing "%2%"
			// is itself replaced in the next round. A non-String element throws
			// ClassCastException.
			result = result.replace("%" + index + "%", (String) it.next());
			index++;
		}

		return result;
	}

}
