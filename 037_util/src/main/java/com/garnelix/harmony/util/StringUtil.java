package com.garnelix.harmony.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

 /**
  * Test a string to see if it conforms to the pattern for an integer.
  * @param i_value The string to test.
  * @return A boolean, true if the string is an integer,
  *          or false otherwise.
  */
 public static boolean isInteger(String i_value)
 {
  // A null input is not caught here: it throws NullPointerException instead of returning false.
  // Hex "0x", binary "b" and octal "o" prefixes count as integers.
  boolean Result;

  Result = true;

  try
  {
   // Only the NumberFormatException matters; the parsed value is thrown away.
   StringUtil.parseIntString(i_value);
  }
  catch (NumberFormatException e)
  {
   Result = false;
  }

  return(Result);
 }

	/**
	 * Test a string to see if it conforms to the pattern for a long.
	 * @param i_value The string to test.
	 * @return A boolean, true if the string is a long, or false otherwise.
	 */
	public static boolean isLong(String i_value) {
		boolean Result = true;

		try {
			// The same prefixes as parseLongString are accepted, so "0x1f" and "b101" are longs.
			StringUtil.parseLongString(i_value);
		}
		catch (NumberFormatException e) {
			Result = false;
		}

		return (Result);
	}

	/**
	 * Test a string to see if it conforms to the pattern for a double.
	 * @param i_value The string to test.
	 * @return A boolean, true if the string is a double, or false otherwise.
	 */
	public static boolean isDouble(String i_value) {
		boolean Result = true;

		try {
			// Double.parseDouble also accepts "NaN", "Infinity", exponents and surrounding
			// whitespace, so all of these return true.
			StringUtil.parseDoubleString(i_value);
		}
		catch (NumberFormatException e) {
			Result = false;
		}

		return (Result);
	}

 /**
  * This method translates an array of string words into a sentence
  * @param i_array The original array of words in the sentence
  */
 public static String sentenceFromArray(String[] i_array)
 {
    // Commons Lang returns null for a null array and writes null elements as empty strings.
    return StringUtils.join(i_array, " ");
 }

 public static int parseIntString(String i_value)
 {
  // Parsed as a long first so the radix prefixes apply and overflow is caught: "0xFFFFFFFF" is
  // 4294967295, above Integer.MAX_VALUE, and is rejected instead of wrapping to -1.
  long value = parseLongString(i_value);
  if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
   throw new NumberFormatException("Value out of int range: " + i_value);
  return((int)value);
 }

 public static long parseLongString(String i_value)
 {
  long value = -1;
  // The prefix test is case-insensitive through the lowercased copy, but the digits are cut from
  // the original string. Examples: "0x1F" = 31, "b101" = 5, "o17" = 15. A sign before the prefix,
  // as in "-0x10", falls through to base 10 and fails. Null input throws NullPointerException.
  String Test = i_value.toLowerCase();

  if (Test.startsWith("0x"))
  {
   //it's in hex, so parse accordingly
   value = Long.parseLong(i_value.substring(2), 16);
  }
  else if (Test.startsWith("b"))
  {
   //it's in binary, so parse accordingly
   value = Long.parseLong(i_value.substring(1), 2);
  }
  else if (Test.startsWith("o"))
  {
   //it's in octal, so parse accordingly
   value = Long.parseLong(i_value.substring(1), 8);
  }
  else
  {
   //it's in base 10, so you know what to do
   value = Long.parseLong(i_value);
  }

  return(value);
 }

 public static double parseDoubleString(String i_value)
 {
  return(Double.parseDouble(i_value));
 }

 /**
  * Replace occurances of "\\n" (escaped newline) with a newline.
  */
 public static String resolveNewlines(String i_input) {
   if (null == i_input) {
     return i_input;
   }
   // The regex matches a backslash followed by 'n', so the two characters "\n" become one newline
   // character.
   String result = i_input.replaceAll("\\\\n", "\n");
   result = result.replaceAll("\\n", "\n");
   return result;
 }

	/**
	 * <p>
	 * Checks if a string is null or empty.
	 * </p>
	 *
	 * <p>
	 * Use {@link #containsText(String)} to also treat whitespace-only
	 * strings as having no content.
	 * </p>
	 *
	 * @see #containsText(String)
	 *
	 * @param str
	 *          the string to check.
	 * @return <tt>true</tt> if the string is null or empty, and <tt>false</tt>
	 *         otherwise.
	 */
	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}

	/**
	 * <p>
	 * Checks if a string has some non-whitespace content.
	 * </p>
	 *
	 * @see #isEmpty(String)
	 *
	 * @param str
	 *          the string to check.
	 * @return <tt>true</tt> if the string is not null, and is not empty and is not
	 *         composed of whitespace, and <tt>false</tt> otherwise.
	 */
	public static boolean containsText(String str) {
		// String.trim only strips characters up to U+0020, so a string of non-breaking spaces
		// still counts as text.
		return str != null && str.trim().length() != 0;
	}

	/**
	 * <p>
	 * Checks if two strings are {@link Object#equals(Object) equals}, performing
	 * a null-safe check.
	 * </p>
	 *
	 * <p>
	 * This is a convenience method.
	 * </p>
	 *
	 * @param first
	 *          Nullable string.
	 * @param second
	 *          Nullable string
	 * @return <tt>true</tt> if both strings are null, or if the first is
	 *         non-null, and <tt>first.equals(second) == true</tt>.
	 */
	public static boolean nullSafeEqual(String first, String second) {
		if (first == null && second == null) {
			return true;
		}
		if (first != null) {
			return first.equals(second);
		}
		return false;

	}

	/**
	 * Return an empty string in place of a null string.
	 */
	public static String emptyIfNull(String value) {
		return (value == null) ? "" : value;
	}

 /**
  * Splits a string on the first occurence of the given splitter string.
  * Returns null if the given splitter is not present in the given string.
  * Example: splitString ("ABC=DEF", "=") -> { "ABC", "DEF" }
  */
 public static String[] splitString(String i_String, String i_Splitter)
 {
  String[] ReturnValue;
  int SplitPos;

  // Only the first occurrence splits: "A=B=C" gives { "A", "B=C" }. An empty splitter matches at 0
  // and gives { "", whole string }.
  SplitPos = i_String.indexOf(i_Splitter);
  if (SplitPos >= 0)
  {
   ReturnValue = new String[2];
   ReturnValue[0] = i_String.substring(0, SplitPos);
   ReturnValue[1] = i_String.substring(SplitPos + i_Splitter.length(), i_String.length());
  }
  else
  {
   ReturnValue = null;
  }

  return ReturnValue;
 }

 public static String[] tokenizeString(String i_String, String i_Token)
 {
  // i_Token is a regular expression, so "|" or "." split on every character unless passed through
  // makeLiteralRegexPattern. Trailing empty tokens are dropped: "a,b,," gives { "a", "b" }.
  String[] ReturnValue = i_String.split(i_Token);
  return(ReturnValue);
 }

 public static String removePrefix(String i_String, String i_Prefix)
 {
  // The assert only runs with -ea. Without it the prefix length is cut regardless, so callers must
  // check matchPrefix first.
  assert(matchPrefix(i_String, i_Prefix));
  return(i_String.substring(i_Prefix.length(), i_String.length()));
 }

 public static boolean matchPrefix(String i_String, String i_Prefix)
 {
  if (i_String.startsWith(i_Prefix))
  {
   return(true);
  }
  else
  {
   return(false);
  }
 }

 public static boolean matchSuffix(String i_String, String i_Suffix)
 {
  if (i_String.endsWith(i_Suffix))
  {
   return(true);
  }
  else
  {
   return(false);
  }
 }

 public static String removeSuffix(String i_String, String i_Suffix)
 {
  // Without -ea a suffix longer than the string makes substring throw
  // StringIndexOutOfBoundsException.
  assert(matchSuffix(i_String, i_Suffix));
  return(i_String.substring(0,
         i_String.length() - i_Suffix.length()));
 }

 /**
  * This method regex'ifies a string by escaping reg-ex reserved chars.
  *
  * \ [ ] . + ( ) { } * ? | &
  *
  * @param i_name
  * @return regex literal string
  */
 public static String makeLiteralRegexPattern(String i_name)
 {

  String name = i_name;

  // The backslash must be escaped first. Every later step inserts backslashes, and a later
  // backslash pass would escape those too. Each special character becomes a \xNN escape: "a.b"
  // becomes "a\x2eb", which matches only "a.b".
  name = name.replaceAll("\\x5c", "\\\\x5c");
  name = name.replaceAll("\\x5b", "\\\\x5b");
  name = name.replaceAll("\\x5d", "\\\\x5d");
  name = name.replaceAll("\\x2e", "\\\\x2e");
  name = name.replaceAll("\\x2b", "\\\\x2b");
  name = name.replaceAll("\\x28", "\\\\x28");
  name = name.replaceAll("\\x29", "\\\\x29");
  name = name.replaceAll("\\x7b", "\\\\x7b");
  name = name.replaceAll("\\x7d", "\\\\x7d");
  name = name.replaceAll("\\x2a", "\\\\x2a");
  name = name.replaceAll("\\x3f", "\\\\x3f");
  name = name.replaceAll("\\x7c", "\\\\x7c");
  name = name.replaceAll("\\x26", "\\\\x26");

  return(name);
 }

 /**
  * String.hashCode is computed the same way in every JVM, so the result is the same from run to
  * run.
  */
 public static String getHashString(String i_string)
 {
  // decimal form of the string's hash code, with a leading '-' when negative
  return(new Integer(i_string.hashCode()).toString());
 }

 public static String replace(String target, String from, String to) {
  int start = target.indexOf(from);
  // An empty search string returns the target unchanged. Without this check indexOf("") would
  // match forever and the loop would never end.
  if (start == -1 || from.length() == 0)
   return target;
  int lf = from.length();
  char[] targetChars = target.toCharArray();
  StringBuffer buffer = new StringBuffer();
  int copyFrom = 0;
  while (start != -1)
  {
   buffer.append(targetChars, copyFrom, start - copyFrom);
   buffer.append(to);
   copyFrom = start + lf;
   // Searching resumes after the replaced text, so matches never overlap and "to" is never
   // rescanned: replace("aaa", "aa", "b") gives "ba".
   start = target.indexOf(from, copyFrom);
  }
  buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
  return buffer.toString();
 }

 /**
  * This method takes any string, parses out single and/or double quotes, and
  * returns a string that when used in an XPath expression, will have said
  * tokens.
  * Ex:
  * "Capt'n Crunch"     returns      "\"Capt'n Crunch\""
  * "Something"         returns      "'Something'"
  * "Eat 'em!"          returns      "\"Eat 'em!\""
  * "Those \" buttons"  returns      "'Those \" buttons'"
  * Strings holding both kinds of quote are returned as an XPath concat(...) expression.
  *
  * @param i_string the string to modify
  * @return String the modified string
  *
  */
 public static String modifyStringToHandleQuotesForXPath(String i_string)
 {
  int SingleQuoteLocation = 0;
  int DoubleQuoteLocation = 0;

  // get the first quote in the string
  SingleQuoteLocation = i_string.indexOf("'");
  DoubleQuoteLocation = i_string.indexOf("\"");

  // An XPath 1.0 string literal cannot contain its own delimiter, so text with both quote kinds
  // has to be built with concat.
  if (SingleQuoteLocation >= 0 && DoubleQuoteLocation >= 0)
  {
   String workingString = i_string;
   String finalString = "concat(";

   // need to do a concat string
   while (workingString.length() > 0)
   {
    // Each piece runs up to the later of the two first quotes and is wrapped in the other quote
    // kind. That later index is at least 1, so every pass shortens workingString. Example: a'b"c
    // gives concat("a'b",'"c').
    if (SingleQuoteLocation >= 0 && DoubleQuoteLocation >= 0)
    {
     if (SingleQuoteLocation > DoubleQuoteLocation)
     {
      finalString += "'" + workingString.substring(0, SingleQuoteLocation) + "',";
      workingString = workingString.substring(SingleQuoteLocation);
     }
     else
     {
      finalString += "\"" + workingString.substring(0, DoubleQuoteLocation) + "\",";
      workingString = workingString.substring(DoubleQuoteLocation);
     }
    }
    else if (SingleQuoteLocation >= 0 && DoubleQuoteLocation < 0)
    {
     finalString += "\"" + workingString + "\"";
     workingString = "";
    }
    else if (SingleQuoteLocation < 0)
    {
     finalString += "'" + workingString + "'";
     workingString = "";
    }

    // Positions are recomputed relative to the remaining text, which now starts with a quote.
    SingleQuoteLocation = workingString.indexOf("'");
    DoubleQuoteLocation = workingString.indexOf("\"");
   }

   finalString += ")";

   return finalString;

  }

  else if (SingleQuoteLocation >= 0 && DoubleQuoteLocation < 0)
  { // the quote we found was a single quote, so return a double-quote char
   return("\"" + i_string + "\"");
  }

  // otherwise, presume a double quote, or no quotes in the string, return a single
  return("'" + i_string + "'");
 }
}
