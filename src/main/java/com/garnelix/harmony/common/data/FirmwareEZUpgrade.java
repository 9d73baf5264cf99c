/*
 * Wraps an EZUpgrade as firmware and turns each of its phase elements into a FirmwareRecord when
 * the object is built. The constructor must assign the wrapped upgrade and file name before
 * setRecapture, which reads both, and before init, which fills the inherited record list that
 * getNumOfFirmwareRecords and getFirmwareRecords expose. getRecordType maps a phase's TYPE text to
 * a FirmwareType, and getAddress parses the ADDRESS and VALUE texts.
 */
package com.garnelix.harmony.common.data;

import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

//
// Description: Firmware view of an EZUpgrade.
//
// --------------------------------------------------------------------------------
public class FirmwareEZUpgrade extends AbstractFirmwareFile
{
    private EZUpgrade m_EZUpgrade;

    public FirmwareEZUpgrade(EZUpgrade ezUpgrade)
    {
        m_EZUpgrade = ezUpgrade ;
        m_FileName = ezUpgrade.getName() ;
        // Any TESTFIRMWARE value in the complete post options overrides the file-name check that
        // setRecapture does first.
        setRecapture();
        // Runs last because it reads phases from the upgrade assigned above.
        init();
    }    
    
    public boolean isValid()
    {
        return m_EZUpgrade.isValid() ;
    }
    
    /**
     * Delete the firmware file permanently.
     * @return true success, false otherwise.
     */
    public boolean delete()
    {
        return m_EZUpgrade.delete() ;
    }

    public Element getIntendedVersion()
    {
        return m_EZUpgrade.getIntended() ;
    }

    public Element getCompletePostOptions()
    {
        return m_EZUpgrade.getCompletePostOptions() ;
    }

    public int getNumOfFirmwareRecords()
    {
        return m_firmwareRecords.size();
    }

    public Iterator getFirmwareRecords()
    {
        return m_firmwareRecords.iterator() ;
    }

    /**
     * Matching is exact and case-sensitive, so "firmware_main" or a null type both fall through to
     * UNKNOWN.
     */
    public FirmwareType getRecordType(String type)
    {
        FirmwareType recordType = FirmwareType.UNKNOWN ;
        if ("Firmware_Boot".equals(type))
        {
            recordType = FirmwareType.UPGRADE_BOOTLOADER ;
        }
        else if ("Firmware_Default".equals(type))
        {
            recordType = FirmwareType.UPGRADE_SAFEMODE ;
        }
        else if ("Firmware_Main".equals(type))
        {
            recordType = FirmwareType.UPGRADE_APPLICATION ;
        }
        else if ("Configuration_Static".equals(type))
        {
            recordType = FirmwareType.UPGRADE_EMBEDDED_CONFIG ;
        }
        else if ("Configuration_Main".equals(type))
        {
            recordType = FirmwareType.UPGRADE_USER_CONFIG ;
        }
        else if ("Firmware_CPLD".equals(type))
        {
            recordType = FirmwareType.UPGRADE_PIC_FIRMWARE ;
        }
        else if ("Firmware_PicLib".equals(type))
        {
            recordType = FirmwareType.UPGRADE_PIC_LIBARAY ;
        }
        else if ("Firmware_ZWave".equals(type))
        {
            recordType = FirmwareType.UPGRADE_ZWAVE_FIRMWARE ;
        }
        else if ("Single_Program".equals(type))
        {
            recordType = FirmwareType.SINGLE_PROGRAM ;
        }
        else if ("Single_Flash".equals(type))
        {
            recordType = FirmwareType.SINGLE_FLASH ;
        }
        else if ("Single_Eeprom".equals(type))
        {
            recordType = FirmwareType.SINGLE_EEPROM ;
        }
        else if ("Configuration_Address".equals(type))
        {
            recordType = FirmwareType.CONFIG_ADDRESS ;
        }
        else if ("Reset".equals(type))
        {
            recordType = FirmwareType.RESET ;
        }
        return recordType ;
    }


    private int getAddress(String value)
    {
        // A hex-prefixed string is passed whole, prefix included, to ByteUtil.getIntFromHexString.
        if (value.startsWith("&H") || value.startsWith("0x"))
        {
            return ByteUtil.getIntFromHexString(value) ;
        }
        else
        {
            // Plain decimal, so "42" gives 42; any other text makes Integer.parseInt throw
            // NumberFormatException, which aborts init and the constructor.
            return Integer.parseInt(value) ;
        }
    }
    

    private void init()
    {
        // Records are appended in the same order as the phases, so the iterator replays the
        // upgrade's phase order.
        List phases = m_EZUpgrade.getPhase() ;
        for (int i = 0; i < phases.size(); i++)
        {
            Element element = (Element) phases.get(i) ;
            String name = DomUtil.getXmlValue(element, "NAME") ;
            // A phase with no TYPE gets "Unknown", which getRecordType maps to UNKNOWN.
            String type = DomUtil.getXmlValue(element, "TYPE", "Unknown") ;
            FirmwareType recordType = getRecordType(type) ;
            
            // Stays null when the phase has no DATAS child; FirmwareRecord.validate later rejects
            // that for region types.
            byte[] data = null ;
            Element datasElement = DomUtil.getSingleChild(element, "DATAS") ;
            if (datasElement != null)
            {
                data = m_EZUpgrade.getBinaryDataFromXml(datasElement) ;
            }
            
            // Only application records (TYPE "Firmware_Main") are marked as needing a reset.
            boolean resetRequired = FirmwareType.UPGRADE_APPLICATION.equals(recordType) ;
            
            FirmwareRecord firmwareRecord = null ;
            String addressString = DomUtil.getXmlValue(element, "ADDRESS", null);
            if (addressString != null) 
            { 
                int address = getAddress(addressString);
                String valueString = DomUtil.getXmlValue(element, "VALUE", null) ;
                if (valueString != null)
                {
                    int value = getAddress(valueString) ;
                    firmwareRecord = new FirmwareRecord(name, recordType, address, value, resetRequired) ;
                }
                else
                {
                    firmwareRecord = new FirmwareRecord(name, recordType, address, data, resetRequired) ;
                }
            }
            else
            {
                // Without ADDRESS the record's address becomes -1 through the short constructor.
                firmwareRecord = new FirmwareRecord(name, recordType, data, resetRequired) ;
            }
            
            m_firmwareRecords.add(firmwareRecord) ;
        }
    }
}
