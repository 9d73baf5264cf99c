package com.garnelix.harmony.common.data;

import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

//
// Description: Firmware view of HarmonyConfigFiles.
//


// --------------------------------------------------------------------------------
public class FirmwareHarmonyConfigFile extends AbstractFirmwareFile implements IFirmwareUpgrade
{
    // ----------------------------------------------------------------------------
    private HarmonyConfigFile m_ConfigFile ;
    private HarmonyConfigXml  m_ConfigXml = null ;
    private List              m_FirmwareRecordHolders = new ArrayList();
    private boolean           m_FirmwareRecordsReady = false;
    private boolean           m_Valid = true;
    
    /**
     * init() builds all record holders at once. The firmware records are built later, on the first
     * count or iteration.
     */
    public FirmwareHarmonyConfigFile( final HarmonyConfigFile configFile )
    {
        m_ConfigFile = configFile ;
        m_ConfigXml = m_ConfigFile.getConfigXml();
        m_smartType = true;
        m_FirmwareRecordsReady = false;
        m_FileName = configFile.getName();
        setRecapture();
        init() ;
    }

    // ----------------------------------------------------------------------------
    public boolean isValid()
    {
        // Becomes false if any embedded file failed to read in init. Linked entries never change
        // it.
        return m_Valid ;
    }
    
    /**
     * Delete the firmware file permanently.
     * @return true success, false otherwise.
     */
    public boolean delete()
    {
        m_firmwareRecords.clear();
        return m_ConfigFile.delete() ;
    }

    // ----------------------------------------------------------------------------
    public Element getIntendedVersion()
    {
        Element intendedVersion = null ;
        if (m_ConfigXml != null)
        {
            intendedVersion = m_ConfigXml.getIntendedVersion() ;
        }
        return intendedVersion ;
    }

    public Element getCompletePostOptions()
    {
        Element postOptions = null ;
        if (m_ConfigXml != null)
        {
            postOptions = m_ConfigXml.getCompletePostOptions() ;
        }
        return postOptions ;
    }

    public int getNumOfFirmwareRecords()
    {
        if (!m_FirmwareRecordsReady)
        {
            prepareFirmwareRecords();
        }
        return m_firmwareRecords.size();
    }

    public Iterator getFirmwareRecords()
    {
        if (!m_FirmwareRecordsReady)
        {
            prepareFirmwareRecords();
        }
        return m_firmwareRecords.iterator() ;
    }

    public List getFirmwareRecordHolders()
    {
        return m_FirmwareRecordHolders ;
    }
    
    /**
     * When the config XML gives an order, its element names are used in place of the file's binary
     * names.
     */
    private List getFirmwareFiles()
    {
        if ( m_ConfigXml.isOrderSpecified() )
        {
            return m_ConfigXml.getOrderElementNames();
        }
        return m_ConfigFile.getBinaryFileNames();
    }
    
    private void init()
    {
        List firmwares = getFirmwareFiles();
        int  numFiles = firmwares.size() ;
        
        for (int i = 0; i < numFiles; i++)
        {
            String file = (String)firmwares.get(i) ;
            
            int regionId = HarmonyConfigFile.getRegionNumber(file);
            boolean resetRequired = false;
            
            FirmwareRecordHolder holder = null ;
            // A linked entry has no bytes here. Its URL, checksum, name, reset flag and size come
            // from order element i.
            if (m_ConfigXml.isOrderElementLink(i))
            {
                String url = m_ConfigXml.getOrderElementURL(i);
                String checksum = m_ConfigXml.getOrderElementChecksum(i);
                String filename = m_ConfigXml.getOrderElementName(i);
                resetRequired = m_ConfigXml.isOrderElementReset( i );
                long size = m_ConfigXml.getOrderElementSize( i );
                holder = new FirmwareRecordHolder(regionId, resetRequired, new FirmwareDownloadInfo( filename, url, checksum, size ));
            }
            else
            {
                byte[] data = null;
                try
                {
                    data = m_ConfigFile.getBytes(file);
                }
                catch (IOException ioe)
                {
                    // The holder is still added, with null data, so the holders stay aligned with
                    // the file list. The whole file is marked invalid.
                    m_Valid = false;
                }
                
                if ( m_ConfigXml.isOrderSpecified() )
                {
                    resetRequired = m_ConfigXml.isOrderElementReset(i);
                }
                else
                {
                    // With no order and a hard reset required, 3 files give resetRequired true
                    // only at index 2.
                    boolean hardResetRequired = m_ConfigXml.isHardResetRequired();
                    // This is assuming only the last file requires reset.
                    resetRequired = hardResetRequired ? (i == (numFiles - 1)) : false ;
                }
                holder = new FirmwareRecordHolder(regionId, resetRequired, data, file);
            }
          
            m_FirmwareRecordHolders.add(holder);
        }
    }

    /**
     * Joins each holder's records in holder order. Once ready, the list is not rebuilt, so later
     * changes to the holders do not show.
     */
    private void prepareFirmwareRecords()
    {
        m_firmwareRecords = new ArrayList() ;
        FirmwareRecordHolder holder = null;

        for (int i = 0; i < m_FirmwareRecordHolders.size() ; i++ )
        {
            holder = (FirmwareRecordHolder)m_FirmwareRecordHolders.get(i);
            m_firmwareRecords.addAll(holder.toFirmwareRecords());
        }

        m_FirmwareRecordsReady = true;
    }
}
