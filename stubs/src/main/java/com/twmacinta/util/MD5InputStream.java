// Stands in for com.twmacinta.util.MD5InputStream of Timothy W Macinta's Fast MD5 library, which no package
// registry serves; the digest is computed by java.security.MessageDigest.
package com.twmacinta.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An input stream that feeds every byte read through it into an MD5 digest.
 */
public class MD5InputStream extends FilterInputStream
{
    private final MessageDigest md5;

    public MD5InputStream(InputStream in)
    {
        super(in);
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
    }

    public int read() throws IOException
    {
        int c = in.read();
        if (c != -1)
        {
            md5.update((byte) c);
        }
        return c;
    }

    public int read(byte[] bytes, int offset, int length) throws IOException
    {
        int r = in.read(bytes, offset, length);
        if (r > 0)
        {
            md5.update(bytes, offset, r);
        }
        return r;
    }

    /**
     * @return the MD5 hash of the bytes read so far; reading can go on after this
     */
    public byte[] hash()
    {
        try
        {
            return ((MessageDigest) md5.clone()).digest();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
