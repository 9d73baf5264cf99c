package com.garnelix.harmony.util.network;

/**
 * Checks the form of host names and IP addresses typed by the user, e.g. for the proxy settings.
 */
public class NetworkNameValidator
{
    private static final int MAX_HOSTNAME_LENGTH = 253;
    private static final int MAX_LABEL_LENGTH = 63;

    /**
     * Check if the string is a host name as RFC 1123 allows it: labels of 1 to 63 letters, digits and hyphens,
     * neither starting nor ending with a hyphen, separated by dots, 253 characters at most. The last label must not be
     * all digits, so that a mistyped IP address is no host name.
     * 
     * @param i_name the host name
     * @return true if the name is a valid host name, else false
     */
    public static boolean isValidHostname(String i_name)
    {
        if (i_name == null)
        {
            return false;
        }
        // One trailing dot, the fully qualified form, is allowed: "example.com." is checked as
        // "example.com".
        String name = i_name.endsWith(".") ? i_name.substring(0, i_name.length() - 1) : i_name;
        // The 253 limit applies after the trailing dot is removed.
        if (name.length() == 0 || name.length() > MAX_HOSTNAME_LENGTH)
        {
            return false;
        }
        // Limit -1 keeps trailing empty strings, so "a..b", ".a" or "a.." produce an empty label
        // and are rejected.
        String[] labels = name.split("\\.", -1);
        for (int i = 0; i < labels.length; i++)
        {
            if (!isValidLabel(labels[i]))
            {
                return false;
            }
        }
        return !isAllDigits(labels[labels.length - 1]);
    }

    /**
     * Check if the string is an IPv4 address in dotted decimal form: four numbers from 0 to 255 separated by dots.
     * 
     * @param i_address the address
     * @return true if the address is a valid IP address, else false
     */
    public static boolean isValidIPAddress(String i_address)
    {
        if (i_address == null)
        {
            return false;
        }
        // Limit -1 keeps empty trailing parts, so "1.2.3." gives four parts with an empty last one
        // and is rejected.
        String[] parts = i_address.split("\\.", -1);
        if (parts.length != 4)
        {
            return false;
        }
        for (int i = 0; i < parts.length; i++)
        {
            // The length check runs first because isAllDigits accepts "". Three digits at most
            // keeps parseInt from overflowing. Leading zeros pass, e.g. "010" reads as 10.
            if (parts[i].length() == 0 || parts[i].length() > 3 || !isAllDigits(parts[i]))
            {
                return false;
            }
            if (Integer.parseInt(parts[i]) > 255)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidLabel(String i_label)
    {
        if (i_label.length() == 0 || i_label.length() > MAX_LABEL_LENGTH)
        {
            return false;
        }
        if (i_label.charAt(0) == '-' || i_label.charAt(i_label.length() - 1) == '-')
        {
            return false;
        }
        for (int i = 0; i < i_label.length(); i++)
        {
            char c = i_label.charAt(i);
            // Only ASCII letters, digits and hyphens are allowed; underscores and non-ASCII
            // letters are rejected.
            boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-';
            if (!valid)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty string.
     */
    private static boolean isAllDigits(String i_text)
    {
        for (int i = 0; i < i_text.length(); i++)
        {
            if (i_text.charAt(i) < '0' || i_text.charAt(i) > '9')
            {
                return false;
            }
        }
        return true;
    }
}
