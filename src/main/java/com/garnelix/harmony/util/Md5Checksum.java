package com.garnelix.harmony.util;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Computes MD5 checksums over files and compares them against expected checksums.
 */
public class Md5Checksum
{
    /**
     * checks if the computed checksum matches the one sent in.
     * 
     * @param filePath path to the file whose checksum must be computed.
     * @param checksum checksum to be matched
     * @return true if the file's checksum could be computed and equals the given one, else false.
     */
    public static boolean isChecksumCorrect(File filePath, String checksum)
    {
        String fileChecksum = getFileChecksum(filePath);
        // An unreadable file yields null, which never matches, even when the expected checksum is
        // null as well.
        return fileChecksum != null && fileChecksum.equals(checksum);
    }

    /**
     * Computes the checksum and returns it.
     * 
     * @param file the file whose checksum must be computed.
     * 
     * @return null if the file is null or cannot be read, else the computed checksum.
     */
    public static String getFileChecksum(File file)
    {
        String hash = null;
        try
        {
            byte[] buf = new byte[65536];
            MD5InputStream in = null;
            in = new MD5InputStream(new BufferedInputStream(new FileInputStream(file)));
            // The buffer contents are discarded; reading to the end of the stream is what feeds
            // every byte into the digest.
            while ((in.read(buf) != -1))
            {
                // reading the whole stream feeds the digest
            }
            // Taken only after the end of the stream, so the hash covers the whole file.
            hash = MD5.asHex(in.hash());
            if (in != null)
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null or missing file, is reported as null rather than
            // thrown.
            hash = null;
        }
        return hash;
    }

    /**
     * Prints the checksum of each file named on the command line.
     * 
     * @param args file names
     */
    public static void main(String[] args)
    {
        for (String filename: Arrays.asList(args))
        {
            File file = new File(filename);
            String checksum = getFileChecksum(file);
            System.out.println(filename + ": " + checksum);
        }
    }
}
