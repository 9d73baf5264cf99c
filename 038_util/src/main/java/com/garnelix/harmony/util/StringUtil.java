package com.garnelix.harmony.util;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *
 * String utilities
 * 
 */
public class StringUtil {

	/**
	 * 
	 * Checks if the passed in string can be parsed as an integer
	 * (decimal, binary, octal or hex).
	 * @param i_value
	 * @return true if it matches an integer
	 */
	public static boolean isInteger(String i_value) {
		boolean result = true;
		try {
			// Only NumberFormatException is caught, so a null value still throws
			// NullPointerException out of parseLongString.
			parseIntString(i_value);
		} catch (NumberFormatException e) {
			result = false;
		}

		return result;
	}

	/**
	 * 
	 * Checks if the passed in string can be parsed as a long
	 * 
	 * @param i_value
	 * @return true if it matches a long
	 */
	public static boolean isLong(String i_value) {
		boolean result = true;
		try {
			parseLongString(i_value);
		} catch (NumberFormatException e) {
			result = false;
		}

		return result;
	}

	/**
	 * 
	 * Generates a sentence from an array of strings
	 * 
	 * @param i_array - array of strings to convert
	 * @return the resultant sentence
	 */
	public static String sentenceFromArray(String[] i_array) {
		// The parts are joined with single spaces. commons-lang turns null elements into empty
		// strings and returns null for a null array.
		return StringUtils.join(i_array, " ");
	}

	/**
	 * 
	 * Provides a method of converting a string to a return value.
	 * This function caters for decimal, binary signed (b..), octal (o...)
	 * and hex (0x...) values
	 * @param i_value
	 * @return int value encoded in the string
	 */
	public static int parseIntString(String i_value) {
		long value = parseLongString(i_value);
		// Values are parsed as long first so that out-of-range input is reported rather than
		// silently truncated. Example: "0xFFFFFFFF" parses to 4294967295, which is above
		// Integer.MAX_VALUE, so it throws.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new NumberFormatException("Value out of int range: " + i_value);
		return (int) value;
	}

	/**
	 * 
	 * Provides a method of converting a string to a return value.
	 * This function caters for decimal, binary signed (b..), octal (o...)
	 * and hex (0x...) values
	 * @param i_value
	 * @return value encoded in the string
	 */
	public static long parseLongString(String i_value) {
		/*
		* Convert the string to lowercase so that hex can be specified with 'x' values otherwise
		* parseInt provides an exception which object to capitalized 'x' values.
		*/
		long value = -1;
		// Only the prefix test uses the lowercased copy; the digits are taken from the original
		// string. Long.parseLong accepts upper-case hex digits, so "0X1F" gives 31. A sign must
		// follow the prefix: "b-101" gives -5, while "-0x10" falls to the decimal branch and
		// throws NumberFormatException.
		String test = i_value.toLowerCase();
		if (test.startsWith("0x")) {
			// Hex value
			value = Long.parseLong(i_value.substring(2), 16);
		} else if (test.startsWith("b")) {
			// Binary value
			value = Long.parseLong(i_value.substring(1), 2);
		} else if (test.startsWith("o")) {
			// Octal value
			value = Long.parseLong(i_value.substring(1), 8);
		} else {
			// Default value to decimal value
			value = Long.parseLong(i_value);
		}

		return value;
	}

	/**
	 * 
	 * Converts all escape sequences of the type '\n' to '\n' - ignores any special character.
	 * @param i_input - string to convert
	 * @return resultant string with all escaped characters
	 */
	public static String resolveNewlines(String i_input) {
		// The regex matches a backslash followed by 'n', and the replacement is a real newline
		// character. Example: the six characters a\nbc become "a", a line break and "bc".
		String result = i_input.replaceAll("\\\\n", "\n");
		result = result.replaceAll("\\n", "\n");

		return result;
	}

	/**
	 * 
	 * Indicates whether a String is 'empty'.
	 *
	 * @param str - the String to check.
	 * @return true if the String is null or has zero length - Note a String consisting of spaces is not 'Empty'
	 */
	public static boolean isEmpty(String str) {
		return (str == null || "".equals(str));
	}

	/**
	 * 
	 * Determine if a string is blank - not using regular expressions.
	 * @param str
	 * @return true if the trimmed string is not char 0 in length
	 */
	public static boolean containsText(String str) {
		// Unlike isEmpty, whitespace-only input counts as no text: "  " gives false here and
		// isEmpty("  ") is also false.
		return (str != null && str.trim().length() != 0);
	}

	/**
	 * 
	 * Compares two Strings and returns true if they match. If both are null then this method return TRUE.
	 *
	 * @param str1 - the first String to compare.
	 * @param str2 - the second String to compare.
	 * @return true if both are null or both are equal
	 */
	public static boolean nullSafeEqual(String str1, String str2) {
		// A null first string with a non-null second falls through to false.
		if (str1 == null && str2 == null)
			return true;
		else if (str1 != null)
			return str1.equals(str2);

		return false;
	}

	/**
	 * This method returns a string with a proper, empty length if it is null.
	 *
	 * This is very useful for readability and formatting.
	 * 
	 * @param str - the string to evaluate.
	 * @return the specified string or "" if  'str' is null.
	 */
	public static String emptyIfNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 
	 * Split a string about a particular substring or character
	 * 
	 * @param i_String - string to split
	 * @param i_Splitter - the sub-string to split about
	 * @return an array containing the substrings, or null if the splitter 
	 *  isn't found
	 */
	public static String[] splitString(String i_String, String i_Splitter) {
		// Only the first occurrence splits. Example: ("a=b=c", "=") gives ["a", "b=c"]. An empty
		// splitter matches at 0 and gives ["", whole string].
		int SplitPos = i_String.indexOf(i_Splitter);
		if (SplitPos >= 0) {
			String[] ReturnValue = new String[2];
			ReturnValue[0] = i_String.substring(0, SplitPos);
			ReturnValue[1] = i_String.substring(SplitPos + i_Splitter.length(), i_String.length());
			return ReturnValue;
		}
		return null;
	}

	/**
	 * 
	 * Tokenize a string about a particular substring or a single character.
	 * @param i_String - string to tokenize
	 * @param i_Token - the regular expression used to separate token.
	 * @return an array containing the substrings
	 */
	public static String[] tokenizeString(String i_String, String i_Token) {
		// i_Token is a regular expression, so "." splits at every character. String.split also
		// drops trailing empty strings: "a,b,," with "," gives ["a", "b"].
		return i_String.split(i_Token);
	}

	/**
	 * 
	 * Return the substring which follows the specified prefix.
	 * 
	 * @param i_String - prefixed string
	 * @param i_Prefix - prefix to remove
	 * @return the post-fixed sub-string
	 */
	public static String removePrefix(String i_String, String i_Prefix) {
		// The assert only runs with -ea; otherwise the first i_Prefix.length() characters are cut
		// whether or not they match.
		assert (matchPrefix(i_String, i_Prefix));

		return i_String.substring(i_Prefix.length(), i_String.length());
	}

	/**
	 * 
	 * Determine if a string matches the specified prefix
	 * 
	 * @param i_String - prefixed string
	 * @param i_Prefix - prefix to remove
	 * @return true if the specified string is prefixed by the specified substring (case sensitive)
	 */
	public static boolean matchPrefix(String i_String, String i_Prefix) {

		if (i_String.startsWith(i_Prefix)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Determine if a string matches the specified suffix (post fix)
	 * 
	 * @param i_String - string with suffix to match
	 * @param i_Suffix - suffix to look for
	 * @return true if the specified string is suffixed by the specified substring
	 */
	public static boolean matchSuffix(String i_String, String i_Suffix) {

		if (i_String.endsWith(i_Suffix)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Remove a specific suffix from a string
	 * 
	 * @param i_String
	 * @param i_Suffix
	 * @return the resultant sub-string
	 */
	public static String removeSuffix(String i_String, String i_Suffix) {
		assert (matchSuffix(i_String, i_Suffix));

		// Example: ("report.xml", ".xml") keeps 10 - 4 = 6 characters, giving "report". A suffix
		// longer than the string throws StringIndexOutOfBoundsException.
		return i_String.substring(0, i_String.length() - i_Suffix.length());
	}

	/**
	 * 
	 * A utility function to make a literal pattern for a regular expression.
	 * We use regular expressions to do exact pattern matching.
	 * So, one must make sure that things like '(' are escaped.
	 * @param i_name
	 * @return the escaped pattern
	 */
	public static String makeLiteralRegexPattern(String i_name) {
		// Escape all the regular expression 'type' characters that might show up
		// so that we don't change any 'patterns' in the string.

		String name = i_name;
		// Each line rewrites one character as a \xhh hex escape of the same code, which the regex
		// engine reads back as that literal character. In replaceAll's replacement text, a doubled
		// backslash yields one literal backslash.
		name = name.replaceAll("\\x5c", "\\\\x5c");
		name = name.replaceAll("\\x5b", "\\\\x5b");
		name = name.replaceAll("\\x5d", "\\\\x5d");
		name = name.replaceAll("\\x2b", "\\\\x2b");
		name = name.replaceAll("\\x28", "\\\\x28");
		name = name.replaceAll("\\x29", "\\\\x29");
		name = name.replaceAll("\\x7b", "\\\\x7b");
		name = name.replaceAll("\\x7d", "\\\\x7d");
		name = name.replaceAll("\\x2a", "\\\\x2a");
		name = name.replaceAll("\\x3f", "\\\\x3f");
		name = name.replaceAll("\\x7c", "\\\\x7c");
		name = name.replaceAll("\\x26", "\\\\x26");

		return name;
	}
}
