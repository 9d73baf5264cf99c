/*
 * Adapts a HarmonyConfigFile to IFirmware by building one FirmwareRecord per firmware file named
 * in the config, at construction. The constructor caches the config's XML and runs init. init
 * takes the file list from the XML order section when one is given, or else from the archive's hex
 * and ezhex file names. For each file it derives a region name and FirmwareType from the file
 * name, then either records a download link or loads the bytes from the archive, parsing Intel HEX
 * files and reading others raw. updateRecordData later fills a record's bytes from a local file by
 * the same hex-or-raw rule.
 */
package com.garnelix.harmony.client.platform.data;

import com.garnelix.harmony.common.data.FirmwareRecord;
import com.garnelix.harmony.common.data.FirmwareType;
import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;
import com.garnelix.harmony.oemdata.data.IntelHex32File;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class FirmwareHarmonyConfigFile implements IFirmware
{
    private HarmonyConfigFile m_ConfigFile;
    /**
     * The Xml object.
     */
    private HarmonyConfigXml m_ConfigXml = null;    
    /**
     * One record per entry returned by getFirmwareFiles, in that order; emptied by delete.
     */
    private List m_frameRecords = new ArrayList();
    
    public FirmwareHarmonyConfigFile(HarmonyConfigFile configFile)
    {
        m_ConfigFile = configFile;
        // Cached before init, which reads it; init and getFirmwareFiles use it without a null
        // check, while the two getters below do check for null.
        m_ConfigXml = m_ConfigFile.getConfigXml();
        init();
    }
    
    public boolean isValid()
    {
        // Always reports valid; no check of the config file is made here.
        return true;
    }
    
    public boolean delete()
    {
        // Records are dropped before the archive is deleted, so the count reads 0 afterwards
        // whatever delete returns.
        m_frameRecords.clear();
        return m_ConfigFile.delete();
    }
    
    public Element getIntendedVersion()
    {
        Element intendedVersion = null;
        if ( m_ConfigXml != null )
        {
            intendedVersion = m_ConfigXml.getIntendedVersion();
        }
        
        return intendedVersion;
    }
    
    public Element getCompletePostOptions()
    {
        Element postOptions = null;
        if ( m_ConfigXml != null )
        {
            postOptions = m_ConfigXml.getCompletePostOptions();
        }

        return postOptions;        
    }
    
    public int getNumOfFirmwareRecords()
    {
        return m_frameRecords.size();
    }
    
    public Iterator getFirmwareRecords()
    {
        return m_frameRecords.iterator();
    }
    
    /**
     * Replaces the record's data with bytes read from a local file; a read or parse failure
     * surfaces as an unchecked RuntimeException carrying the ServiceException message.
     */
    public void updateRecordData(FirmwareRecord record, File file)
    {
        try
        {
            record.setData(getDataFromFile(file));
        }
        catch (ServiceException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * With an explicit order, the order element names form the list, so each list index lines up
     * with the isOrderElement* queries in init; otherwise hex names come first, followed by ezhex
     * names.
     */
    private List getFirmwareFiles()
    {
        if (m_ConfigXml.isOrderSpecified())
        {
            return m_ConfigXml.getOrderElementNames();
        }
        else // Use config-hex file list.
        {
            List files = m_ConfigFile.getHexFileNames();
            if ( files.size() == 0 )
            {
                // No hex files, look for ezhex
                files = m_ConfigFile.getEzHexFileNames();
            }
            else
            {
                //see if ezhex files exist also
                files.addAll(m_ConfigFile.getEzHexFileNames());
            }
            return files;
        }
    }
    
    /**
     * Names ending in ".hex", in any letter case, are parsed as Intel HEX and the buffer's backing
     * array is returned; any other file is read raw for file.length() bytes, cast to int. Both
     * failure kinds become a ServiceException naming the file and the config, and the stream is
     * closed on every path with close errors ignored.
     */
    private byte[] getDataFromFile(File file) throws ServiceException
    {
        FileInputStream fs = null;
        try
        {
            byte[] result = null;
            fs = new FileInputStream(file);
            // Looking for *.hex
            if ( file.getName().toLowerCase().endsWith(".hex") )
            {
                IntelHex32File hexfile = new IntelHex32File(fs);
                hexfile.parse();
                result = hexfile.getByteBuffer().array();
            }
            else // bin
            {
                result = m_ConfigFile.getBytesFromStream(fs, (int)file.length());
            }
            
            return result;
        }
        catch (IntelHex32File.RecordException e)
        {
            throw new ServiceException("Invalid data of " + file.getName() + " in file " + m_ConfigFile.getName() + 
                                    " : " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new ServiceException("Invalid data of " + file.getName() + " in file " + m_ConfigFile.getName() + 
                                    " : " + e.getMessage());
        }
        finally
        {
            if (fs != null)
            {
                try
                {
                    fs.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    /**
     * Same hex-or-raw choice as getDataFromFile, but reads the named entry through the config file
     * instead of from disk.
     */
    private byte[] getData(String fileName) throws ServiceException
    {
        try
        {
            // Looking for *.hex
            if ( fileName.toLowerCase().endsWith(".hex") )
            {
                IntelHex32File file = new IntelHex32File(m_ConfigFile.getInputStream(fileName));
                file.parse();
                return file.getByteBuffer().array();
            }
            else // bin
            {
                return m_ConfigFile.getBytes(fileName);
            }
        }
        catch (IntelHex32File.RecordException e)
        {
            throw new ServiceException("Invalid data of " + fileName + " in file " + m_ConfigFile.getName() + 
                                    " : " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new ServiceException("Invalid data of " + fileName + " in file " + m_ConfigFile.getName() + 
                                    " : " + e.getMessage());
        }
    }
    
    private void init()
    {
        List files = getFirmwareFiles();
        int numFiles = files.size();
        
        for ( int i=0; i<numFiles; i++ )
        {
            String fileName = (String)files.get(i);
            
            // The region number in the file name gives both the display name, e.g. region 3
            // becomes "Region 3", and the firmware type.
            int regionId = HarmonyConfigFile.getRegionNumber(fileName);
            String name = "Region " + regionId;
            FirmwareType recordType = FirmwareType.findFirmwareType(regionId);
            // Index i is checked against the XML order elements; a link element yields a record
            // built from that element's name, url, checksum, size and reset flag, and no data is
            // loaded here.
            if (m_ConfigXml.isOrderElementLink(i))
            {
                String url = m_ConfigXml.getOrderElementURL(i);
                String checksum = m_ConfigXml.getOrderElementChecksum(i);
                String filename = m_ConfigXml.getOrderElementName(i);
                boolean resetRequired = m_ConfigXml.isOrderElementReset(i);
                long size = m_ConfigXml.getOrderElementSize(i);
                FirmwareRecord firmwareRecord = new FirmwareRecord(filename, url, checksum, size, name, recordType, resetRequired);
                m_frameRecords.add(firmwareRecord);
            }
            else
            {
                byte[] data = null;
                try
                {
                    data = getData(fileName);
                }
                catch (ServiceException e)
                {
                    // One unreadable entry aborts construction with an unchecked exception.
                    throw new RuntimeException(e.getMessage(), e);
                }
                
                boolean resetRequired = false;
                // With an explicit order each element's own reset flag applies; otherwise only the
                // last file resets, and only when the XML asks for a hard reset. For example,
                // three files with hard reset give false at indices 0 and 1 and true at index 2.
                if (m_ConfigXml.isOrderSpecified())
                {
                    resetRequired = m_ConfigXml.isOrderElementReset(i);
                }
                else
                {
                    boolean hardResetRequired = m_ConfigXml.isHardResetRequired();
                    resetRequired = hardResetRequired ? i == (numFiles-1) : false;
                }
                
                FirmwareRecord firmwareRecord = new FirmwareRecord(name, recordType, data, resetRequired);
                m_frameRecords.add(firmwareRecord);
            }
        }
    }
}
