/*
 * Opens a zip archive of configuration data and checks its entry names on construction: at most
 * one XML entry, and otherwise only Region_N binaries, N being one or two digits, with a Hex,
 * EzHex or EzUpgrade suffix. The binary names are sorted so region 2 comes first, and callers
 * fetch each by name through getBytes, which converts it with FileBase.getBytesFromInputStream.
 * The ZipFile stays open for the object's lifetime and is closed by delete or when the name check
 * fails.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class HarmonyConfigFile extends FileBase {

    private static final Logger g_logger = Logger.getLogger(HarmonyConfigFile.class);

    private static final int LAST_FIRMWARE_REGION=2;

    private static final String FILE_NAME_PREFIX = "Region_";

    /**
     * Matches, ignoring case, names such as Region_2.Hex or region_12.ezupgrade; Region_123.Hex or
     * Region_2.bin do not match.
     */
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^" + FILE_NAME_PREFIX + "[0-9]{1,2}" + FILE_NAME_SEPERATOR + "(" + SUFFIX_HEX +"|" + SUFFIX_EZHEX +"|" + SUFFIX_EZUPGRADE +")$", Pattern.CASE_INSENSITIVE);

    private File m_File;
    private ZipFile m_ZipFile;
    private String m_XMLFileName;
    /**
     * Binary entry names in the order set by HexFileComparator; getBinaryFileNames hands out this
     * same list.
     */
    private List m_BinaryFileNames = new ArrayList();

    public HarmonyConfigFile(File i_File) throws ZipException, IOException {
        m_File= i_File;
        m_ZipFile =new ZipFile(i_File);

        Enumeration enumeration = m_ZipFile.entries();
        while(enumeration.hasMoreElements()){
            ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();
            String zipName = zipEntry.getName();

            if(isXMLFile(zipName)){
                if(m_XMLFileName == null){
                    m_XMLFileName = zipName;
                }else{
                    // The zip is closed before throwing so a rejected archive does not keep the
                    // file open.
                    m_ZipFile.close();
                    throw new IOException("Configuration file contains 2 xml files");
                }
            }else if(isSupportedBinaryFile(zipName)){
                m_BinaryFileNames.add(zipName);
            }else{
                m_ZipFile.close();
                throw new IOException("Configuration file contains invalid File Name : " + zipName);
            }
        }
        HexFileComparator comparator = new HexFileComparator();
        // Collections.sort is stable, so apart from region 2 moving to the front the names keep
        // the zip's entry order.
        Collections.sort(m_BinaryFileNames, comparator);
    }

    /**
     * Closes the archive before deleting; a close failure is only logged and the delete is still
     * tried.
     */
    public boolean delete() {
        try {
            m_ZipFile.close();
        } catch (IOException e) {
            g_logger.error("IO exception - can't close configuration file!");
        }
        return m_File.delete();
    }

    public String getName() {
        return m_ZipFile.getName();
    }

    public List getBinaryFileNames() {
        return m_BinaryFileNames;
    }

    /**
     * Parses the text between the prefix length and the last dot, so Region_12.Hex gives 12; the
     * prefix text itself is not checked, and any failure, such as no dot or non-digits, is logged
     * and gives -1.
     */
    public static int getRegionNumber(String fileName) {
        try {
            String regionNo = fileName.substring(FILE_NAME_PREFIX.length(), fileName.lastIndexOf(FILE_NAME_SEPERATOR));
            return Integer.parseInt(regionNo);
        } catch(Exception e) {
            g_logger.error("Unable to get region number: " + fileName);
            return -1;
        }
    }

    public byte[] getBytesFromFile(File file) throws IOException {
        return getBytesFromInputStream(new FileInputStream(file), file.getName(), (int)file.length());
    }

    public byte[] getBytes(String fileName) throws IOException {
        ZipEntry zipEntry = m_ZipFile.getEntry(fileName);
        if(zipEntry == null){
            throw new IOException(fileName + " was not found.");
        }
        long size = zipEntry.getSize();
        // Larger entries are rejected because the bytes go into a single array indexed by int.
        if(size > Integer.MAX_VALUE) {
            throw new IOException(fileName + " was too big!!  size > MAXINT");
        }
        return getBytesFromInputStream(getInputStreamFromZipEntry(fileName), fileName, (int) size);
    }

    public HarmonyConfigXml getConfigXml() {
        // Wraps a freshly parsed header on each call, so each returned object has its own element
        // tree.
        return new HarmonyConfigXml(getXml());
    }

    /**
     * Reparses the XML entry on each call and returns null when the archive has no XML entry or it
     * cannot be read or parsed.
     */
    public Element getXml() {
        if(m_XMLFileName != null){
            Element xmlFile = null;
            try {
                xmlFile = DomUtil.loadXmlDocument(getInputStreamFromZipEntry(m_XMLFileName));
                return xmlFile;
            } catch (DocumentException e) {
                g_logger.error("Document exception - can't load xml file!");
                return null;
            } catch (IOException e) {
                g_logger.error("IO exception - can't load xml file!");
                return null;
            }
        }else{
            return null;
        }
    }

    private InputStream getInputStreamFromZipEntry(String fileName) throws IOException {
        ZipEntry zipEntry = m_ZipFile.getEntry(fileName);
        if(zipEntry == null){
            throw new IOException(fileName + " was not found.");
        }
        return m_ZipFile.getInputStream(zipEntry);
    }

    private boolean isSupportedBinaryFile(String fileName) {
        Matcher m = PREFIX_PATTERN.matcher(fileName);

        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Orders only by whether a name is region 2: it sorts before any other, and all other pairs,
     * including names whose number could not be read (-1), compare equal.
     */
    private class HexFileComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String file1 = (String)o1;
            String file2 = (String)o2;

            int region1 = getRegionNumber(file1);
            int region2 = getRegionNumber(file2);
            if (region1 == region2) {
                return 0;
            }else if (region1 == LAST_FIRMWARE_REGION){
                return -1;
            }else if (region2 == LAST_FIRMWARE_REGION){
                return 1;
            }
            return 0;
        }
    }
}
