/*
 * Minimal firmware whose records come only from setFirmwareRecords. It is never smart type, always
 * reports itself valid, has no intended version or post options, and treats delete as a successful
 * no-op.
 */
package com.garnelix.harmony.common.data;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class SimpleFirmware extends AbstractFirmwareFile {

    public SimpleFirmware() {
        setSmartType( false );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#isValid()
     */
    public boolean isValid() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#delete()
     */
    public boolean delete() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#getIntendedVersion()
     */
    public Element getIntendedVersion() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#getCompletePostOptions()
     */
    public Element getCompletePostOptions() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#getNumOfFirmwareRecords()
     */
    public int getNumOfFirmwareRecords() {
        return m_firmwareRecords.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.data.IFirmware#getFirmwareRecords()
     */
    public Iterator getFirmwareRecords() {
        return m_firmwareRecords.iterator();
    }

    /**
     * Stores the given list itself in place of the default empty list, so later changes to that
     * list show through getFirmwareRecords. Passing null makes the record count throw
     * NullPointerException.
     */
    public void setFirmwareRecords( List recordList ) {
        m_firmwareRecords = recordList;
    }

    public void updateRecordData( FirmwareRecord oldRecord, File newFirmware ) {
    }
}
