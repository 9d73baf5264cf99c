/*
 * Opens a zip archive and sorts each entry by name into one of three groups: Region hex files, a
 * single XML file, or EzHex files. Any other name, or a second XML file, closes the zip and fails
 * construction. The hex names are ordered so that region 2 comes first. Entry contents are read on
 * demand from the same open ZipFile, which stays open until delete closes it.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.ByteArrayOutputStream;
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

public class HarmonyConfigFile {
    
    private static final Logger g_logger = Logger.getLogger( HarmonyConfigFile.class );
    private File m_File;
    private ZipFile m_ZipFile;
    private String m_XMLFileName;
    private List m_HexFileNames = new ArrayList();
    private List m_EzHexFileNames = new ArrayList();

    public HarmonyConfigFile(File i_File) throws ZipException, IOException {
        m_File = i_File;
        m_ZipFile = new ZipFile(i_File);
        
        Enumeration e = m_ZipFile.entries();
        
        for (;e.hasMoreElements();) {
            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            String zipName = zipEntry.getName();
            
            // The hex pattern is tested before the XML and EzHex patterns, so a name matching
            // several goes to the first group that matches.
            if (isHexFile( zipName ))
            {
                m_HexFileNames.add(zipName);
            }
            else if (isXMLFile( zipName ))
            {
                if (m_XMLFileName == null)
                {
                    m_XMLFileName = zipName;
                }
                else
                {
                    // The zip is closed before throwing because the caller gets no object through
                    // which it could close the zip later.
                    m_ZipFile.close();
                    throw new IOException("Configuration file contains 2 xml files");
                }
            }
            else if (isEzHexFile( zipName ))
            {
                m_EzHexFileNames.add(zipName);
            }
            else 
            {
                m_ZipFile.close();
                throw new IOException("Configuration file contains invalid File Name : " + zipName);
            }
        }
        // Collections.sort is stable, and this comparator only lifts region 2. So the remaining
        // hex files keep their zip-entry order.
        HexFileComparator comparator = new HexFileComparator();
        Collections.sort( m_HexFileNames, comparator );
    }
    
    public boolean delete()
    {
        try {
            // Closing comes first so the file is released before deletion. A close failure is only
            // logged, and the delete is still attempted. After this call, reads through this
            // object go to a closed zip.
            m_ZipFile.close();
        } catch (IOException e) {
            g_logger.error( "IO exception - can't close configuration file!" );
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
    
    public static int getRegionNumber(String fileName)
    {
        if (isHexFile( fileName ))
        {
            // Offset 7 skips "Region_" and the end offset drops ".Hex". For example,
            // "Region_12.Hex" gives "12", which becomes 12. A non-numeric middle part makes
            // parseInt throw NumberFormatException.
            String regionNo = fileName.substring( 7, fileName.length() - 4 );
            return Integer.parseInt(regionNo);
        }
        else if (isEzHexFile( fileName ))
        {
            // The end offset drops ".EzHex", so "Region_3.EzHex" gives 3. The same fixed offset 7
            // applies here even though the EzHex pattern does not require the "Region_" prefix.
            String regionNo = fileName.substring( 7, fileName.length() - 6 );
            return Integer.parseInt(regionNo);
        }
        else
        {
            return -1;
        }
    }
    
    public byte[] getBytes(String fileName) throws IOException
    {
        ZipEntry zipEntry = m_ZipFile.getEntry( fileName );
        
        if( zipEntry == null )
        {
            throw new IOException(fileName + " was not found.");
        }
        
        long size = zipEntry.getSize();
        // ZipEntry.getSize is -1 when the size is unknown, which passes this check. The loop below
        // then reads the entry anyway.
        if( size > Integer.MAX_VALUE)
        {
            throw new IOException(fileName + " was too big!!  size > MAXINT");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        InputStream stream = null;    
        stream = getInputStream(fileName);
        
        try
        {
            byte[] chunk = new byte[4096];
            int count;
            // The entry is copied in 4096-byte chunks until read returns -1. The finally block
            // closes the entry stream even if a read throws.
            while( (count = stream.read( chunk )) != -1 )
            {
                bytes.write( chunk, 0, count );
            }
        }
        finally
        {
            stream.close();
        }
        return bytes.toByteArray();
    }
    
    public InputStream getInputStream(String fileName) throws IOException
    {
        ZipEntry zipEntry = m_ZipFile.getEntry( fileName );
        
        if( zipEntry == null )
        {
            throw new IOException(fileName + " was not found.");
        }
        
        return m_ZipFile.getInputStream( zipEntry );
    }
        
    // Sorts region 2 ahead of the other hex files.
    private class HexFileComparator implements Comparator {
        public int compare(Object first, Object second) {
            String file1 = (String)first;
            String file2 = (String)second;
            // A region 2 file on either side decides the order. Every other pair compares as
            // equal.
            if (getRegionNumber( file1 ) == 2)
            {
                return -1;
            }
            else if (getRegionNumber( file2 ) == 2)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    static boolean isHexFile(String zipName) {
        Pattern p = Pattern.compile("^Region_[0-9]+.Hex$", Pattern.CASE_INSENSITIVE);
        return p.matcher( zipName ).matches();
    }
    
    public HarmonyConfigXml getConfigXml() {
        if (m_XMLFileName != null) {                        
            return new HarmonyConfigXml(getXml());
        }
        return null;
    }
    
    /**
     * The XML entry is parsed again on each call. A missing entry or a parse error is logged and
     * yields null, and getConfigXml then wraps that null.
     */
    public Element getXml() {
        if (m_XMLFileName != null) {
            Element xmlFile=null;
            try {
                xmlFile = DomUtil.loadXmlDocument(getInputStream(m_XMLFileName) );
            } catch (DocumentException e1) {    
                g_logger.error( "Document exception - can't load xml file!" );
                return null;
            } catch (IOException e1) {
                g_logger.error( "IO exception - can't load xml file!" );
                return null; 
            }
            if (xmlFile != null) {
                return xmlFile;
            }
        }
        return null;
    }
    
    boolean isXMLFile(String zipName) {
        // Case-insensitive, so the name only needs at least one character before a trailing "xml"
        // in any case.
        Pattern p = Pattern.compile(".*.xml$", Pattern.CASE_INSENSITIVE);
        return p.matcher( zipName ).matches();
    }
    
    static boolean isEzHexFile(String fileName) {
        Pattern p = Pattern.compile(".*.EzHex$", Pattern.CASE_INSENSITIVE);
        return p.matcher( fileName ).matches();
    }
}
