/*
 * Stands for one region file of a configuration package until it is turned into FirmwareRecords. A
 * holder either already has its bytes or carries only download information. In the second case
 * isNeedDownload stays true until setFile loads the downloaded file. toFirmwareRecords then
 * expands the bytes into records.
 */
package com.garnelix.harmony.common.data;

import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.FileBase;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FirmwareRecordHolder {
    private FirmwareDownloadInfo m_downloadInfo;

    private int m_regionId;

    private boolean m_resetRequired;

    private byte[] m_data;

    private String m_fileName;

    private boolean m_needDownload = true;

    public FirmwareRecordHolder( int regionId, boolean resetRequired, FirmwareDownloadInfo downloadInfo ) {
        m_regionId = regionId;
        m_resetRequired = resetRequired;
        m_downloadInfo = downloadInfo;
        // The download entry's name becomes the file name, which toFirmwareRecords later checks
        // for the EZUpgrade format.
        m_fileName = m_downloadInfo.getName();
        m_needDownload = true;
    }

    public FirmwareRecordHolder( int regionId, boolean resetRequired, byte[] data, String fileName ) {
        m_regionId = regionId;
        m_resetRequired = resetRequired;
        m_data = data;
        m_fileName = fileName;
        m_needDownload = false;
    }

    public String getName() {
        // Gives names such as "Region 3" for region id 3.
        return new StringBuffer().append( "Region " ).append( m_regionId ).toString();
    }

    public boolean isNeedDownload() {
        return m_needDownload;
    }

    public FirmwareDownloadInfo getDownloadInfo() {
        return m_downloadInfo;
    }

    private void setData( byte[] data ) {
        m_data = data;
    }

    public void setFile( File file ) throws Exception {
        // Reads the whole file into memory, casting its length to int for the buffer size.
        setData( FileBase.getBytesFromInputStream( new FileInputStream( file ), file.getName(), (int) file.length() ) );
        m_needDownload = false;
    }

    public List toFirmwareRecords() {
        List records = new ArrayList();

        // An EZUpgrade file is parsed and yields one record per phase, with names, types and reset
        // flags taken from its XML rather than from this holder's region id and reset flag. Any
        // other file yields a single record typed by region id.
        if ( FileBase.isEzUpgradeFile( m_fileName ) ) {
            // create a shadow firmware and get firmware count
            FirmwareEZUpgrade ezUpgrade = new FirmwareEZUpgrade( new EZUpgrade( m_data ) );
            Iterator it = ezUpgrade.getFirmwareRecords();

            while ( it.hasNext() ) {
                records.add( it.next() );
            }
        } else {
            records
                    .add( new FirmwareRecord( getName(), FirmwareType.findFirmwareType( m_regionId ), m_data, m_resetRequired ) );
        }

        return records;
    }
}
