// Stands in for com.twmacinta.util.MD5 of Timothy W Macinta's Fast MD5 library, which no package registry
// serves; the digest is computed by java.security.MessageDigest.
package com.twmacinta.util;

/**
 * MD5 helpers.
 */
public class MD5
{
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Turns a hash into its hex string, two lower case digits per byte.
     * 
     * @param hash the bytes of the hash
     * @return the hex string
     */
    public static String asHex(byte[] hash)
    {
        char[] buf = new char[hash.length * 2];
        for (int i = 0, x = 0; i < hash.length; i++)
        {
            buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0xf];
            buf[x++] = HEX_CHARS[hash[i] & 0xf];
        }
        return new String(buf);
    }
}
