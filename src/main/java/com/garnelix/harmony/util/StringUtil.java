package com.garnelix.harmony.util;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for common operations on String objects
 */
public class StringUtil
{
    /**
     * Check string value to see if it's an integer.
     * 
     * @param i_value A string value
     * @return true if the value can be parsed, else false
     */
    public static boolean isInteger(String i_value)
    {
        // Only NumberFormatException is caught, so a null value still throws NullPointerException.
        // A value outside the int range gives false.
        boolean result = true;
        try
        {
            StringUtil.parseIntString(i_value);
        }
        catch (NumberFormatException e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Check string value to see if it's a long
     * 
     * @param i_value A string value
     * @return true if the value can be parsed, else false
     */
    public static boolean isLong(String i_value)
    {
        // Only NumberFormatException is caught, so a null value still throws NullPointerException.
        boolean result = true;
        try
        {
            StringUtil.parseLongString(i_value);
        }
        catch (NumberFormatException e)
        {
            result = false;
        }
        return result;
    }
    
    /**
     * Check string to see that it is a double
     * 
     * @param i_value A String value
     * @return true if the value can be parsed, else false
     */
    public static boolean isDouble(String i_value)
    {
        // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these
        // report true. A null value throws NullPointerException rather than returning false.
        boolean result = true;
        try
        {
            StringUtil.parseDoubleString(i_value);
        }
        catch (NumberFormatException e)
        {
            result = false;
        }
        return result;
    }


    /**
     * Convert an array of strings in to one string with space characters between each
     * of the original string array values.
     * 
     * @param i_array String array
     * @return String value
     */
    public static String sentenceFromArray(String[] i_array)
    {
        return StringUtils.join(i_array, " ");
    }

    /**
     * Convert a string into an integer value. This method recognizes a few
     * formatting characters. The following example shows the accepted
     * formats:
     * <ul>
     * <li>461234 = 461234 decimal</li>
     * <li>0x45ff = 0x45ff (17919) hexadecimal</li>
     * <li>b10110101 = 181 Binary format</li>
     * <li>o11741 = 5089 Octal format</li>
     * </ul>
     * 
     * @param i_value A String value to translate
     * @return int
     */
    public static int parseIntString(String i_value)
    {
        // Parsed as long first so an out-of-range value is rejected instead of wrapping. For
        // example, "0xffffffff" is 4294967295, above Integer.MAX_VALUE, and throws.
        long value = StringUtil.parseLongString(i_value);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new NumberFormatException("Value out of int range: " + i_value);
        return (int)value;
    }

    /**
     * Convert a string into a long value, accepting the same formats as parseIntString.
     * 
     * @param i_value A String value to translate
     * @return long
     */
    public static long parseLongString(String i_value)
    {
        long value = -1;
        
        // Only the prefix test is lowercased, so "0X", "B" and "O" are accepted too. Hex digits in
        // either case are handled by Long.parseLong. For example, "b101" is 5 and "o17" is 15. A
        // bare prefix such as "0x" leaves an empty string and throws NumberFormatException.
        String test = i_value.toLowerCase();
        if (test.startsWith("0x"))
        {
            value = Long.parseLong(i_value.substring( 2 ), 16);
        }
        else if (test.startsWith("b"))
        {
            value =  Long.parseLong(i_value.substring( 1 ), 2);
        }
        else if (test.startsWith("o"))
        {
            value =  Long.parseLong(i_value.substring( 1 ), 8);
        }
        else
        {
            // No prefix matched: plain decimal, which may carry a leading minus sign. A minus sign
            // before a prefix, as in "-0x10", ends up here and fails.
            value = Long.parseLong(i_value);
        }
        return value;
    }

    public static double parseDoubleString(String i_value)
    {
        return Double.parseDouble(i_value);
    }
    
    /**
     * Convert instances of '\n' to genuine newlines. I use string replacement to
     * get rid of the newline sequences. If the values are correct, this replaced
     * them before, and if they weren't, then this wont match.
     * 
     * @param i_input String
     * @return String
     */
    public static String resolveNewlines(String i_input)
    {
        if (null == i_input)
            return i_input;
        // The regex \\n matches a backslash followed by n. For example, the four characters a\nb
        // become a, newline, b.
        String result = i_input.replaceAll("\\\\n", "\n");
        result = result.replaceAll("\\n", "\n");
        return result;
    }
    
    /**
     * Checks whether a string is null or empty.
     * 
     * @param str string to validate
     * @return <code>true</code> if the <code>String</code> is <code>null</code> 
     * or zero length
     */    
    public static boolean isEmpty(String str)
    {
    	// Whitespace counts as content here; containsText trims first.
    	return (null == str || str.length() == 0);
    }
    
    public static boolean containsText(String str)
    {
    	// Unlike isEmpty, a whitespace-only string such as "  " gives false.
    	return (str != null && str.trim().length() > 0);
    }
    
    public static boolean nullSafeEqual(String str1, String str2)
    {
    	// Two nulls are equal; a null and a non-null are not.
    	if (str1 == null && str2 == null) return true;
    	if (str1 != null) return str1.equals(str2);
    	return false;
    }
    
    public static String emptyIfNull(String str)
    {
    	return (str ==  null) ? "" : str;
    }

    /**
     * Split a string into two substrings. The first substring will contain
     * the string from the beginning of the string up to but not including the
     * first occurrence of the split string. The second substring will contain
     * the rest of the string after the first occurrence of the split string,
     * not including the split string. For example, if the string is "abcd"
     * and the split string is "bc", then the returned array will contain two
     * strings "a" and "d". If the split string is not found then this method
     * returns null.
     * 
     * @param i_String String to split
     * @param i_Splitter String to split on
     * @return String[] containing the two split sub strings.
     */
    public static String[] splitString(String i_String, String i_Splitter)
    {
        // Only the first occurrence splits. An empty splitter is found at 0 and gives an empty
        // first part and the whole string as the second.
        int SplitPos = i_String.indexOf( i_Splitter );
        if (SplitPos >= 0)
        {
            String[] ReturnValue = new String[2];
            ReturnValue[0] = i_String.substring( 0, SplitPos );
            ReturnValue[1] = i_String.substring( SplitPos + i_Splitter.length(),
                                i_String.length() );
            return ReturnValue;
        }
        return null;
    }

    /**
     * Use the passed in token string as a separator for the string that is
     * passed in.
     * 
     * @param i_String String to split
     * @param i_Token String to use as a token
     * @return String[] of string split by token
     */
    public static String[] tokenizeString(String i_String, String i_Token)
    {
        // The token is a regular expression, so "." splits at every character unless escaped, for
        // example with makeLiteralRegexPattern. Trailing empty parts are dropped: "a,b,," split on
        // "," gives "a" and "b".
        return i_String.split( i_Token );
    }
    
    /**
     * Remove a common prefix string from a string value.
     * 
     * @param i_String The string to remove the prefix from.
     * @param i_Prefix The prefix to remove
     * @return String with the prefix removed.
     */
    public static String removePrefix(String i_String, String i_Prefix)
    {
        // The assert runs only with assertions enabled. Otherwise the first i_Prefix.length()
        // characters are cut whether or not they match.
        assert matchPrefix( i_String, i_Prefix );
        return i_String.substring( i_Prefix.length(), i_String.length() );
    }

    /**
     * Compare to see if the prefix matches the beginning of the string. If it
     * does then it returns true, else it returns false.
     * 
     * @param i_String The string to test for the prefix
     * @param i_Prefix The prefix string to test with
     * @return true if the prefix is an actual prefix, else false.
     */
    public static boolean matchPrefix(String i_String, String i_Prefix)
    {
        if (i_String.startsWith( i_Prefix ))
        {
            return true;
        }
        return false;
    }

    /**
     * Compare to see if the end of the string matches the given suffix.
     * 
     * @param i_String The string to test for the suffix
     * @param i_Suffix The suffix string to test with
     * @return true if the string ends with the suffix, else false.
     */
    public static boolean matchSuffix(String i_String, String i_Suffix)
    {
        if (i_String.endsWith( i_Suffix ))
        {
            return true;
        }
        return false;
    }

    /**
     * Remove a suffix string from a value.
     * 
     * @param i_String The string to remove the suffix from.
     * @param i_Suffix The suffix to remove
     * @return String with the suffix removed.
     */
    public static String removeSuffix(String i_String, String i_Suffix)
    {
        // The assert runs only with assertions enabled. Otherwise the last i_Suffix.length()
        // characters are cut whether or not they match.
        assert matchSuffix( i_String, i_Suffix );
        return i_String.substring( 0, i_String.length() - i_Suffix.length() );
    }


    /**
     * Escapes regex metacharacters in the name as hex escapes so it matches literally.
     */
    public static String makeLiteralRegexPattern(String i_name)
    {
        String name = i_name;
        // Backslash must be escaped first. Done later, it would also escape the backslashes that
        // the other replacements insert. For example, "a.b" becomes a\x2eb, which the regex engine
        // reads as a literal period.
        name = name.replaceAll("\\x5c", "\\\\x5c"); // backslash 
        name = name.replaceAll("\\x5b", "\\\\x5b"); // left square bracket
        name = name.replaceAll("\\x5d", "\\\\x5d"); // right square bracket
        name = name.replaceAll("\\x2e", "\\\\x2e"); // period
        name = name.replaceAll("\\x2b", "\\\\x2b"); // plus
        name = name.replaceAll("\\x28", "\\\\x28"); // left paren
        name = name.replaceAll("\\x29", "\\\\x29"); // right paren
        name = name.replaceAll("\\x7b", "\\\\x7b"); // left brace
        name = name.replaceAll("\\x7d", "\\\\x7d"); // right brace
        name = name.replaceAll("\\x2a", "\\\\x2a"); // asterisk
        name = name.replaceAll("\\x3f", "\\\\x3f"); // question mark
        name = name.replaceAll("\\x7c", "\\\\x7c"); // vertical bar
        name = name.replaceAll("\\x26", "\\\\x26"); // ampersand
        return name;
    }

    /**
     * Returns the hash code of a string as a decimal string.
     * @param i_string -- the String whose hash code is requested
     * @return  the String hash code
     */

    public static String getHashString( String i_string )
    {
        // String.hashCode is a signed int, so the result may start with a minus sign.
        return new Integer(i_string.hashCode()).toString();
    }

    /**
     * Performs a string replace on the input string using the string
     * replacement argument to define the actual replacement.
     *
     * @param target String value to be updated.
     * @param from Subsection of the input String to be replaced.
     * @param to New subsection of the string
     * @return Updated string.
     */
    public static String replace(String target, String from, String to)
    {
        // An empty search string returns the target unchanged, because indexOf would find it at
        // every position. Matching is literal, not a regex.
        int start = target.indexOf(from);
        if (start == -1 || from.length() == 0)
        {
            return target;
        }
        int lf = from.length();
        char[] targetChars = target.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int copyFrom = 0;
        while (start != -1)
        {
            buffer.append(targetChars, copyFrom, start - copyFrom);
            buffer.append(to);
            copyFrom = start + lf;
            // The search resumes after the replaced text, so matches never overlap: replace("aaa",
            // "aa", "b") gives "ba".
            start = target.indexOf(from, copyFrom);
        }
        buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
        return buffer.toString();
    }

    /**
     * Modifies a string to use nice xpath string quotes (concat strings). The passed in string is evaluated to see if
     * it contains single quotes, or double quotes. If it does, then string composed of parts that are concatenated.
     * 
     * If the string does not contain both a single and a double quote, then it will be encased in either single or
     * double quotes based on whether there single or double quotes present in the string.
     * 
     * If the string contains both, then parts of the string will be concatenated. Parts of the string will be surrounded
     * by either single quotes or double quotes. The new string can be used without further modification in an xpath
     * expression.
     * 
     * For example:
     * 
     * passing in
     * 
     * <pre>
     * String in = foo;
     * </pre>
     * 
     * The string would be returned as in this example.
     * 
     * <pre>
     * out = 'foo';
     * </pre>
     * 
     * passing in
     * 
     * <pre>
     * String in = foo &quot;bar&quot;;
     * </pre>
     * 
     * The string would be returned as in this example.
     * 
     * <pre>
     * out = &apos;foo &quot;bar&quot;&apos;;
     * </pre>
     * 
     * passing in
     * 
     * <pre>
     * String in = foo &quot;bar&quot; &apos;ibar&apos;;
     * </pre>
     * 
     * The string would be returned as in this example.
     * 
     * <pre>
     * out = concat(&apos;foo &quot;bar&quot; &apos;,&quot;&apos;ibar&apos;&quot;);
     * </pre>
     * 
     * @param i_string String to be modified for embedded quotes.
     * @return String modified String representation of the input string.
     */
    public static String modifyStringToHandleQuotesForXPath(String i_string)
    {
        // An XPath 1.0 string literal cannot escape its own quote character, so a string holding
        // both kinds must be built with concat(). A null input throws NullPointerException at the
        // indexOf calls.
        String finalString = i_string;
        String workingString;
        int singleQuoteLocation = i_string.indexOf("'");
        int doubleQuoteLocation = i_string.indexOf("\"");

        if ((singleQuoteLocation >= 0) && (doubleQuoteLocation >= 0))
        {
            workingString = i_string;
            finalString = "concat(";

            while (workingString.length() > 0)
            {
                if ((singleQuoteLocation >= 0) && (doubleQuoteLocation >= 0))
                {
                    // Each piece runs up to the first quote of the kind that appears later. That
                    // piece holds only the other kind, so it is wrapped in this one. The cut index
                    // is at least 1, so every pass shortens workingString.
                    if (singleQuoteLocation > doubleQuoteLocation)
                    {
                        finalString += "'" + workingString.substring(0, singleQuoteLocation) + "',";

                        workingString = workingString.substring(singleQuoteLocation);
                    }
                    else
                    {
                        finalString += "\"" + workingString.substring(0, doubleQuoteLocation) + "\",";

                        workingString = workingString.substring(doubleQuoteLocation);
                    }
                }
                else if ((singleQuoteLocation >= 0) && (doubleQuoteLocation < 0))
                {
                    // The rest holds only single quotes, so it goes inside double quotes.
                    finalString += "\"" + workingString + "\"";

                    workingString = "";
                }
                else if (singleQuoteLocation < 0)
                {
                    // The rest holds no single quote, so single quotes are safe.
                    finalString += "'" + workingString + "'";

                    workingString = "";
                }

                singleQuoteLocation = workingString.indexOf("'");
                doubleQuoteLocation = workingString.indexOf("\"");
            }

            finalString += ")";
        }
        else if ((singleQuoteLocation >= 0) && (doubleQuoteLocation < 0))
        {
            // There are only single quotes, so the string is wrapped in double quotes. With no
            // quotes or only double quotes, it is wrapped in single quotes below.
            finalString = "\"" + i_string + "\"";
        }
        else
        {
            finalString = "'" + i_string + "'";
        }

        return finalString;
    }
}
