/*
 * Presents a Harmony configuration package as firmware by building one holder per listed region
 * file, then expanding the holders into records only when records are first asked for. The
 * constructor fetches the package's XML, marks the firmware as smart type and runs init. init
 * decides each file's source (a download link or bytes read from the package) and its reset flag.
 * getNumOfFirmwareRecords and getFirmwareRecords call prepareFirmwareRecords on first use only, so
 * files supplied to the holders after that point are not reflected in the records.
 */
package com.garnelix.harmony.common.data;

import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class FirmwareHarmonyConfigFile extends AbstractFirmwareFile implements IFirmwareUpgrade {

    private HarmonyConfigFile m_ConfigFile;

    private HarmonyConfigXml m_ConfigXml = null;

    private List m_FirmwareRecordHolders = new ArrayList();

    private boolean m_FirmwareRecordsReady = false;

    /**
     * Starts true and is cleared by init if any embedded region file cannot be read.
     */
    private boolean m_Valid = true;

    public FirmwareHarmonyConfigFile( HarmonyConfigFile configFile ) {
        m_ConfigFile = configFile;
        m_ConfigXml = m_ConfigFile.getConfigXml();

        m_smartType = true;

        m_FirmwareRecordsReady = false;

        init();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#isValid()
     */
    public boolean isValid() {
        return m_Valid;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#delete()
     */
    public boolean delete() {
        // The ready flag is not reset here, so later record queries return this emptied list
        // instead of rebuilding it.
        m_firmwareRecords.clear();
        return m_ConfigFile.delete();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getIntendedVersion()
     */
    public Element getIntendedVersion() {
        Element intendedVersion = null;
        if ( m_ConfigXml != null ) {
            intendedVersion = m_ConfigXml.getIntendedVersion();
        }

        return intendedVersion;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getCompletePostOptions()
     */
    public Element getCompletePostOptions() {
        Element options = null;
        if ( m_ConfigXml != null ) {
            options = m_ConfigXml.getCompletePostOptions();
        }

        return options;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getNumOfFirmwareRecords()
     */
    public int getNumOfFirmwareRecords() {
        if ( !m_FirmwareRecordsReady ) {
            prepareFirmwareRecords();
        }

        return m_firmwareRecords.size();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getFirmwareRecords()
     */
    public Iterator getFirmwareRecords() {
        if ( !m_FirmwareRecordsReady ) {
            prepareFirmwareRecords();
        }

        return m_firmwareRecords.iterator();
    }

    /**
     * @return the firmware record holders
     */
    public List getFirmwareRecordHolders() {
        return m_FirmwareRecordHolders;
    }

    /**
     * Uses the XML's explicit order element names when an order is given, otherwise the package's
     * own binary file names. init also uses each list position as an index into the XML's order
     * elements.
     */
    private List getFirmwareFiles() {
        List l = null;
        if ( m_ConfigXml.isOrderSpecified() ) {
            l = m_ConfigXml.getOrderElementNames();
        } else {
            l = m_ConfigFile.getBinaryFileNames();
        }

        return l;
    }

    private void init() {

        // prepare downloadable file list
        List fileList = getFirmwareFiles();
        int size = fileList.size();
        for ( int i = 0; i < size; i++ ) {
            String fileName = (String) fileList.get( i );
            int regionId = HarmonyConfigFile.getRegionNumber( fileName );
            boolean isReset = false;
            FirmwareRecordHolder holder = null;

            // Linked elements become download holders with no bytes yet; their reset flag comes
            // from the order element.
            if ( m_ConfigXml.isOrderElementLink( i ) ) {
                String url = m_ConfigXml.getOrderElementURL( i );
                String checksum = m_ConfigXml.getOrderElementChecksum( i );
                String name = m_ConfigXml.getOrderElementName( i );
                isReset = m_ConfigXml.isOrderElementReset( i );
                long fileSize = m_ConfigXml.getOrderElementSize( i );
                holder = new FirmwareRecordHolder( regionId, isReset, new FirmwareDownloadInfo( name, url, checksum, fileSize ) );
            } else {
                byte[] data = null;

                // A read failure marks the whole firmware invalid but still adds a holder, whose
                // data is then null.
                try {
                    data = m_ConfigFile.getBytes( fileName );
                } catch ( IOException e ) {
                    // region data could not be read, firmware file is not usable
                    m_Valid = false;
                }

                if ( m_ConfigXml.isOrderSpecified() ) {
                    isReset = m_ConfigXml.isOrderElementReset( i );
                } else {
                    // Without an explicit order, the package-wide hard-reset flag applies only to
                    // the last file. With three files and the flag set, only index 2 gets a reset.
                    isReset = m_ConfigXml.isHardResetRequired();
                    isReset = isReset && ( i == ( size - 1 ) );
                }

                holder = new FirmwareRecordHolder( regionId, isReset, data, fileName );
            }

            m_FirmwareRecordHolders.add( holder );

        }
    }

    /**
     * Rebuilds the record list from scratch by concatenating each holder's records in holder
     * order. A holder for an EZUpgrade file can contribute several records; any other holder
     * contributes exactly one.
     */
    private void prepareFirmwareRecords() {
        m_firmwareRecords = new ArrayList();
        FirmwareRecordHolder holder = null;
        for ( int i = 0; i < m_FirmwareRecordHolders.size(); i++ ) {
            holder = (FirmwareRecordHolder) m_FirmwareRecordHolders.get( i );
            m_firmwareRecords.addAll( holder.toFirmwareRecords() );
        }

        m_FirmwareRecordsReady = true;
    }

}
