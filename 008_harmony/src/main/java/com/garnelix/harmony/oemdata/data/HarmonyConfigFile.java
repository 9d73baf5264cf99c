/*
 * Opens a configuration zip archive and sorts its entry names into numbered hex region files,
 * EzHex region files and at most one XML file, rejecting anything else while the constructor runs.
 * Later calls read entries by name from the same open ZipFile, so it stays open until delete
 * closes it and removes the file from disk. Hex region names are ordered so the firmware region
 * comes first, and getRegionNumber pulls the number back out of either name form.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class HarmonyConfigFile
{

    private static final Logger g_logger = Logger.getLogger(com.garnelix.harmony.oemdata.data.HarmonyConfigFile.class);

    /**
     * Region number that the comparator moves to the front of the hex file list.
     */
    private static final int FIRMWARE_REGION = 2;

    private File m_File;

    private ZipFile m_ZipFile;

    private String m_XMLFileName;

    private List m_HexFileNames = new ArrayList();

    private List m_EzHexFileNames = new ArrayList();

    /**
     * Each entry is tested as a hex region first, then XML, then EzHex; any other name, or a
     * second XML entry, closes the archive before throwing, so a failed constructor leaves no open
     * handle behind.
     */
    public HarmonyConfigFile(File i_File) throws ZipException, IOException
    {

        this.m_File = i_File;
        this.m_ZipFile = new ZipFile(this.m_File);

        for (Enumeration e = this.m_ZipFile.entries(); e.hasMoreElements();)
        {

            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            String zipName = zipEntry.getName();

            if (isHexFile(zipName))
            {

                m_HexFileNames.add(zipName);

            }

            else if (isXMLFile(zipName))
            {

                if (m_XMLFileName == null)
                {

                    m_XMLFileName = zipName;

                }

                else
                {

                    m_ZipFile.close();
                    throw new IOException("Configuration file contains 2 xml files");

                }

            }

            else if (isEzHexFile(zipName))
            {

                m_EzHexFileNames.add(zipName);

            }

            else
            {

                m_ZipFile.close();
                throw new IOException("Configuration file contains invalid File Name : " + zipName);

            }

        }

        // Only the plain hex list is sorted; EzHex names keep the order the archive lists them in.
        HexFileComparator comparator = new HexFileComparator();
        Collections.sort(this.m_HexFileNames, comparator);

    }

    public boolean delete()
    {

        try
        {

            // Closing first means the archive no longer holds the file open when it is deleted; a
            // close failure is only logged and deletion is still tried.
            m_ZipFile.close();

        }

        catch (IOException e)
        {

            g_logger.error("IO exception - can't close configuration file!");

        }

        return m_File.delete();

    }

    public String getName()
    {

        return m_ZipFile.getName();

    }

    public List getHexFileNames()
    {

        return m_HexFileNames;

    }

    public List getEzHexFileNames()
    {

        return m_EzHexFileNames;

    }

    /**
     * The prefix "Region_" is seven characters and the suffixes ".Hex" and ".EzHex" are four and
     * six, so the digits between them are cut out: "Region_12.Hex" gives substring(7, 9), which is
     * "12". Names of neither form give -1.
     */
    public static int getRegionNumber(String fileName)
    {

        if (isHexFile(fileName))
        {

            String regionNo = fileName.substring(7, fileName.length() - 4);
            return Integer.parseInt(regionNo);

        }

        if (isEzHexFile(fileName))
        {

            String regionNo = fileName.substring(7, fileName.length() - 6);
            return Integer.parseInt(regionNo);

        }

        return -1;

    }
    
    public byte[] getBytesFromStream(InputStream stream, int size) throws IOException
    {
	
	// Create the byte array to hold the data
	byte[] bytes = new byte[size];

	// Read in the bytes
	int offset = 0;
	int numRead = 0;
	// read may return fewer bytes than asked, so it is repeated at the advanced offset until the
	// array is full or the stream ends; bytes past an early end stay zero.
	while (offset < bytes.length && (numRead = stream.read(bytes, offset, bytes.length - offset)) >= 0)
	{
	    
	    offset += numRead;
	    
	}
	
	return bytes;
	
    }

    public byte[] getBytes(String fileName) throws IOException
    {

        // Get the size of the file
        ZipEntry zipEntry = m_ZipFile.getEntry(fileName);

        if (zipEntry == null)
        {

            throw new IOException(fileName + " was not found.");

        }

        long size = zipEntry.getSize();

        // Memory issues
        if (size > Integer.MAX_VALUE)
        {

            // something is seriously wrong
            throw new IOException(fileName + " was too big!!  size > MAXINT");

        }

        InputStream stream = null;

        stream = getInputStream(fileName );


	return getBytesFromStream( stream, (int)size );
	
    }//end get bytes

    public InputStream getInputStream(String fileName) throws IOException
    {

        ZipEntry zipEntry = m_ZipFile.getEntry(fileName);

        if (zipEntry == null)
        {

            throw new IOException(fileName + " was not found.");

        }

        return m_ZipFile.getInputStream(zipEntry);

    }

    /**
     * Each call re-reads and re-parses the XML entry through getXml and wraps it in a new object;
     * with no XML entry in the archive it returns null.
     */
    public HarmonyConfigXml getConfigXml()
    {

        if (this.m_XMLFileName != null)
        {

            return new HarmonyConfigXml(this.getXml());

        }

        return null;

    }

    /**
     * Read and parse failures are logged and turned into a null result, as is an archive without
     * an XML entry.
     */
    public Element getXml()
    {

        if (this.m_XMLFileName != null)
        {

            Element xmlFile = null;

            try
            {

                xmlFile = DomUtil.loadXmlDocument(this.getInputStream(this.m_XMLFileName));

            }

            catch (DocumentException e)
            {

                g_logger.error("Document exception - can't load xml file!");

                return null;

            }

            catch (IOException e)
            {

                g_logger.error("IO exception - can't load xml file!");

                return null;

            }

            if (xmlFile != null)
            {

                return xmlFile;

            }

            else
            {

                return null;

            }

        }

        return null;

    }

    /**
     * These three checks decide which list the constructor puts each entry in; matching ignores
     * case, so "region_3.hex" counts as a hex region.
     */
    static boolean isXMLFile(String zipName)
    {

        Pattern p = Pattern.compile(".*.xml$", Pattern.CASE_INSENSITIVE);

        return p.matcher(zipName).matches();

    }

    static boolean isHexFile(String zipName)
    {

        Pattern p = Pattern.compile("^Region_[0-9]+.Hex$", Pattern.CASE_INSENSITIVE);

        return p.matcher(zipName).matches();

    }

    static boolean isEzHexFile(String fileName)
    {

        Pattern p = Pattern.compile("^Region_[0-9]+.EzHex$", Pattern.CASE_INSENSITIVE);

        return p.matcher(fileName).matches();

    }

    // Sorts the firmware region first; the order of other regions is kept
    private class HexFileComparator implements Comparator
    {

        public HexFileComparator()
        {

            super();

        }

        /**
         * Two non-firmware regions compare as equal, and since Collections.sort is stable those
         * names stay in the order the archive listed them.
         */
        public int compare(Object arg0, Object arg1)
        {

            String file0 = (String)arg0;
            String file1 = (String)arg1;

            int region0 = getRegionNumber(file0);
            int	region1 = getRegionNumber(file1);

            if (region0 == region1)
            {

                return 0;

            }

            if (region0 == FIRMWARE_REGION)
            {

                return -1;

            }

            if (region1 == FIRMWARE_REGION)
            {

                return 1;

            }

            return 0;

        }

    }

}
