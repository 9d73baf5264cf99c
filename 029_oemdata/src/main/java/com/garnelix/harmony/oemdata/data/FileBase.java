/*
 * Shared base for the configuration file types: static helpers that classify a file name by the
 * suffix after its last dot, compared case-insensitively, and read a stream's bytes, parsing .Hex
 * names through IntelHex32File and reading any other name as raw bytes.
 */
package com.garnelix.harmony.oemdata.data;

import java.io.IOException;
import java.io.InputStream;

public abstract class FileBase {
    protected final static String FILE_NAME_SEPERATOR = ".";
    protected final static String SUFFIX_XML = "xml";
    protected final static String SUFFIX_HEX = "Hex";
    protected final static String SUFFIX_EZHEX= "EzHex";
    protected final static String SUFFIX_EZUPGRADE= "EzUpgrade";

    public abstract String getName();

    public static boolean isXMLFile(String fileName) {
        return SUFFIX_XML.equalsIgnoreCase(getFileSuffix(fileName));
    }

    public static boolean isHexFile (String fileName) {
        return SUFFIX_HEX.equalsIgnoreCase(getFileSuffix(fileName));
    }

    public static boolean isEzHexFile (String fileName) {
        return SUFFIX_EZHEX.equalsIgnoreCase(getFileSuffix(fileName));
    }

    public static boolean isEzUpgradeFile (String fileName) {
        return SUFFIX_EZUPGRADE.equalsIgnoreCase(getFileSuffix(fileName));
    }

    /**
     * Closes the stream in every case, and rethrows a RecordException from IntelHex32File as an
     * IOException naming the file.
     */
    public static byte[] getBytesFromInputStream(InputStream stream, String fileName, int size) throws IOException {
        byte[] bytes = null;
        try {
            if (isHexFile(fileName)) {
                IntelHex32File file = new IntelHex32File(stream);
                file.parse();
                bytes = file.getByteBuffer().array();

            } else { // just read everything in one hit
                // Reads until size bytes are filled or the stream ends; if it ends early the rest
                // of the array stays zero.
                bytes = new byte[size];
                for (int offset = 0, numRead = 0; offset < bytes.length
                    && (numRead = stream.read(bytes, offset, bytes.length - offset)) >= 0;
                    offset += numRead);
            }
            return bytes;

        } catch (IntelHex32File.RecordException e) {
            throw new IOException("Invalid data of " + fileName + " : " + e.getMessage());

        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns the text after the last '.', so Region_2.EzHex gives EzHex; a null name or one
     * without a dot gives an empty string, which matches no suffix.
     */
    private static String getFileSuffix(String fileName) {
        String suffix = "";

        if (fileName != null) {
            int index = fileName.lastIndexOf(FILE_NAME_SEPERATOR);
            if (index > -1) {
                suffix = fileName.substring(index + 1);
            }
        }
        return suffix;
    }
}
