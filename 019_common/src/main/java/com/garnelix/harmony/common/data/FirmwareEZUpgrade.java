/*
 * Adapts a parsed EZUpgrade document to the firmware interface by turning each of its phase
 * elements into a FirmwareRecord. The constructor calls init at once, so the record list is
 * complete before any caller can ask for it. Validity, deletion, intended version and post options
 * are passed straight to the wrapped EZUpgrade. init reads each phase's NAME, TYPE, DATAS, ADDRESS
 * and VALUE children, maps TYPE to a FirmwareType through getRecordType, and picks one of three
 * record shapes depending on which children are present.
 */
package com.garnelix.harmony.common.data;

import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class FirmwareEZUpgrade extends AbstractFirmwareFile {
    private EZUpgrade m_EZUpgrade;

    public FirmwareEZUpgrade( EZUpgrade EZUpgrade ) {
        m_EZUpgrade = EZUpgrade;

        init();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#isValid()
     */
    public boolean isValid() {
        return m_EZUpgrade.isValid();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#delete()
     */
    public boolean delete() {
        return m_EZUpgrade.delete();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getIntendedVersion()
     */
    public Element getIntendedVersion() {
        return m_EZUpgrade.getIntended();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getCompletePostOptions()
     */
    public Element getCompletePostOptions() {
        return m_EZUpgrade.getCompletePostOptions();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getNumOfFirmwareRecords()
     */
    public int getNumOfFirmwareRecords() {
        return m_firmwareRecords.size();
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.data.IFirmware#getFirmwareRecords()
     */
    public Iterator getFirmwareRecords() {
        return m_firmwareRecords.iterator();
    }

    /**
     * Maps a phase TYPE string to a shared FirmwareType constant by exact, case-sensitive match.
     * Anything else, including the default "Unknown" that init uses when TYPE is absent, yields
     * UNKNOWN. Because the constants themselves are returned, callers can compare the result by
     * identity.
     */
    public FirmwareType getRecordType( String phaseType ) {
        FirmwareType firmwareType = FirmwareType.UNKNOWN;

        if ( "Firmware_Boot".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_BOOTLOADER;
        } else if ( "Firmware_Default".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_SAFEMODE;
        } else if ( "Firmware_Main".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_APPLICATION;
        } else if ( "Configuration_Static".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_EMBEDDED_CONFIG;
        } else if ( "Configuration_Main".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_USER_CONFIG;
        } else if ( "Firmware_CPLD".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_PIC_FIRMWARE;
        } else if ( "Firmware_PicLib".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_PIC_LIBARAY;
        } else if ( "Firmware_ZWave".equals( phaseType ) ) {
            firmwareType = FirmwareType.UPGRADE_ZWAVE_FIRMWARE;
        } else if ( "Single_Program".equals( phaseType ) ) {
            firmwareType = FirmwareType.SINGLE_PROGRAM;
        } else if ( "Single_Flash".equals( phaseType ) ) {
            firmwareType = FirmwareType.SINGLE_FLASH;
        } else if ( "Single_Eeprom".equals( phaseType ) ) {
            firmwareType = FirmwareType.SINGLE_EEPROM;
        } else if ( "Configuration_Address".equals( phaseType ) ) {
            firmwareType = FirmwareType.CONFIG_ADDRESS;
        } else if ( "Reset".equals( phaseType ) ) {
            firmwareType = FirmwareType.RESET;
        }

        return firmwareType;
    }

    /**
     * Parses a number that may be hex or decimal: "0x100" or "&H100" go to the hex helper, while
     * "256" goes to Integer.parseInt, which throws NumberFormatException for anything that is not
     * plain decimal. Callers pass only non-null strings.
     */
    private int getAddress( String addressStr ) {
        if ( addressStr.startsWith( "&H" ) || addressStr.startsWith( "0x" ) ) {
            return ByteUtil.getIntFromHexString( addressStr );
        } else {
            return Integer.parseInt( addressStr );
        }
    }

    private void init() {

        List phases = m_EZUpgrade.getPhase();
        for ( int i = 0; i < phases.size(); i++ ) {
            Element phase = (Element) phases.get( i );
            String name = DomUtil.getXmlValue( phase, "NAME" );
            String type = DomUtil.getXmlValue( phase, "TYPE", "Unknown" );
            FirmwareType firmwareType = getRecordType( type );
            // Stays null when the phase has no DATAS child, so the record then carries no payload.
            byte[] data = null;
            Element datas = DomUtil.getSingleChild( phase, "DATAS" );
            if ( datas != null ) {
                data = m_EZUpgrade.getBinaryDataFromXml( datas );
            }
            // Only application phases are flagged as needing a reset; every other phase type gets
            // false.
            boolean resetRequired = FirmwareType.UPGRADE_APPLICATION.equals( firmwareType );
            String addressStr = DomUtil.getXmlValue( phase, "ADDRESS", null );

            FirmwareRecord record;
            // ADDRESS with VALUE gives an address/value record with no data; ADDRESS alone gives
            // an addressed data record; no ADDRESS gives a data record whose address is -1.
            if ( addressStr != null ) {
                int address = getAddress( addressStr );
                String valueStr = DomUtil.getXmlValue( phase, "VALUE", null );
                if ( valueStr != null ) {
                    int value = getAddress( valueStr );
                    record = new FirmwareRecord( name, firmwareType, address, value, resetRequired );
                } else {
                    record = new FirmwareRecord( name, firmwareType, address, data, resetRequired );
                }
            } else {
                record = new FirmwareRecord( name, firmwareType, data, resetRequired );
            }
            m_firmwareRecords.add( record );
        }
    }
}
