package com.garnelix.harmony.util;

/**
 * Utility class telling which operating system the program runs on, read from the system properties
 * "os.name" and "os.version".
 */
public class OSUtil
{
    /**
     * Check if the OS is Mac OS X.
     * 
     * @return true when the current OS is Mac OS X, else false
     */
    public static boolean isMacOsx()
    {
        // Lower-casing makes the prefix match case-insensitive.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.startsWith("mac os x");
    }

    /**
     * Check if the OS is Windows. All Windows versions are treated the same, whatever it is xp, vista and so on.
     * 
     * @return true when the current OS is Windows, else false
     */
    public static boolean isWindowsOS()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.startsWith("windows");
    }

    /**
     * Check if the OS is Mac OS X 10.5 (Leopard) or a later version, whose tools differ from those of 10.4
     * (Tiger) and 10.3 (Panther).
     * 
     * @return true when the current OS is Mac OS X 10.5 or later, else false
     */
    public static boolean isLeopard()
    {
        if (!isMacOsx())
        {
            return false;
        }
        // split takes a regex, so the dot is escaped; a bare "." would match every character.
        // "10.5.8" gives true, "10.4.11" gives false, and "11.2" gives true.
        String[] parts = System.getProperty("os.version").split("\\.");
        int major = parseVersionPart(parts, 0);
        int minor = parseVersionPart(parts, 1);
        return major > 10 || (major == 10 && minor >= 5);
    }

    /**
     * Reads the leading digits of one part of a version string.
     * 
     * @param i_parts the version string split at its dots
     * @param i_index index of the part to read
     * @return the number, or 0 if the part is missing or starts with no digit
     */
    private static int parseVersionPart(String[] i_parts, int i_index)
    {
        if (i_index >= i_parts.length)
        {
            return 0;
        }
        String part = i_parts[i_index];
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
        {
            end++;
        }
        // Reads only leading digits, so "5b" gives 5. A digit run beyond the int range throws
        // NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
