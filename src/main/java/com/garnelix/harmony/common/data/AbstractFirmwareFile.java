package com.garnelix.harmony.common.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

//
// Description:
// This class has functionality shared between HarmonyConfigFile type firmware,
//

// --------------------------------------------------------------------------------
public abstract class AbstractFirmwareFile implements IFirmware
{
    // ----------------------------------------------------------------------------
    private final static String TEST_FIRMWARE_PREFIX = "TEST";

    // ----------------------------------------------------------------------------
    protected List m_firmwareRecords = new ArrayList();
    /**
     * flag indicating that the firmware file is of xml/smart type
     */
    protected boolean m_smartType = false;
    /**
     * flag indicating that device must be recapture after upgrade completed
     */
    protected boolean m_recapture = true;
    /**
     * Must be set before setRecapture() runs, because that method reads it.
     */
    protected String m_FileName;

    // ----------------------------------------------------------------------------
    public boolean isSmartType()
    {
        return m_smartType;
    }

    public void setSmartType(boolean smartType)
    {
        m_smartType = smartType;
    }

    // ----------------------------------------------------------------------------
    /**
     * Check if we need to reconnect the device back after firmware
     * upgrade/recovery operation.
     * 
     * @return true if we need to reconnect back to the device, true by default
     */
    public boolean shouldRecapture()
    {
        return m_recapture;
    }

    /**
     * This method is to be called in firmware constructors. Check if
     * TestFirmware flag is set to true in CompletePostOption. Check if we
     * have "Test" in Filename
     */
    protected void setRecapture()
    {
        // A file name containing "TEST" anywhere, in any case, turns recapture off.
        if (m_FileName != null && m_FileName.toUpperCase().indexOf(TEST_FIRMWARE_PREFIX) > -1)
        {
            m_recapture = false;
        }
        // When complete post options exist, they replace the file name result entirely. A missing
        // TESTFIRMWARE value counts as "false", which turns recapture back on even for a "TEST"
        // file name.
        Element completePostOption = getCompletePostOptions();
        if (completePostOption != null)
        {
            // Boolean.valueOf is true only for "true", ignoring case; any other text leaves
            // recapture on.
            m_recapture = !Boolean.valueOf(DomUtil.getXmlValue(completePostOption, "TESTFIRMWARE", "false"))
                    .booleanValue();
        }
    }
}
