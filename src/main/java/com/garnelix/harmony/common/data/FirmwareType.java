/*
 * Defines a fixed set of firmware types as shared constants, each with a name and a region id,
 * where -1 means the type is not tied to a region. All region upgrade types share the name
 * "Upgrade_Firmware" and differ only by region id, so the name or toString alone does not tell
 * them apart. findFirmwareType resolves a region id against the upgrade constants listed in
 * VALUES.
 */
package com.garnelix.harmony.common.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FirmwareType {
    public static final FirmwareType UNKNOWN = new FirmwareType( "Unknown" );

    public static final FirmwareType UPGRADE_BOOTLOADER = new FirmwareType( "Upgrade_Firmware", RegionId.BOOTLOADER_REGION );

    public static final FirmwareType UPGRADE_SAFEMODE = new FirmwareType( "Upgrade_Firmware", RegionId.SAFEMODE_REGION );

    public static final FirmwareType UPGRADE_APPLICATION = new FirmwareType( "Upgrade_Firmware", RegionId.APPLICATION_REGION );

    public static final FirmwareType UPGRADE_EMBEDDED_CONFIG = new FirmwareType( "Upgrade_Firmware", RegionId.EMBEDDING_CONFIG_REGION );

    public static final FirmwareType UPGRADE_USER_CONFIG = new FirmwareType( "Upgrade_Firmware", RegionId.USER_CONFIG_REGION );

    public static final FirmwareType UPGRADE_PIC_FIRMWARE = new FirmwareType( "Upgrade_Firmware", 5 );

    public static final FirmwareType UPGRADE_ZWAVE_FIRMWARE = new FirmwareType( "Upgrade_Firmware", RegionId.ZWAVE_REGION );

    public static final FirmwareType UPGRADE_BLASTER_CONFIG = new FirmwareType( "Upgrade_Firmware", 8 );

    public static final FirmwareType UPGRADE_PIC_LIBARAY = new FirmwareType( "Upgrade_Firmware", 11 );

    public static final FirmwareType SINGLE_PROGRAM = new FirmwareType( "Single_Program" );

    public static final FirmwareType SINGLE_EEPROM = new FirmwareType( "Single_Eeprom" );

    public static final FirmwareType SINGLE_FLASH = new FirmwareType( "Single_Flash" );

    public static final FirmwareType CONFIG_ADDRESS = new FirmwareType( "Configuration_Address" );

    public static final FirmwareType RESET = new FirmwareType( "Reset" );

    public static final FirmwareType ERASE_FLASH = new FirmwareType( "Flash_Erase" );

    public static final FirmwareType INVALIDATE_FLASH = new FirmwareType( "Flash_Invalidate" );

    public static final FirmwareType FINISH_TESTS = new FirmwareType( "FinishTests" );

    /**
     * Only region-bound upgrade types are listed, so the single, config address, reset, erase,
     * invalidate and test types can never be returned by findFirmwareType.
     */
    public static final FirmwareType[] VALUES = { UPGRADE_BOOTLOADER, UPGRADE_SAFEMODE, UPGRADE_APPLICATION,
            UPGRADE_EMBEDDED_CONFIG, UPGRADE_USER_CONFIG, UPGRADE_PIC_FIRMWARE, UPGRADE_BLASTER_CONFIG, UPGRADE_ZWAVE_FIRMWARE,
            UPGRADE_PIC_LIBARAY };

    public static final List TYPES = Collections.unmodifiableList( Arrays.asList( VALUES ) );

    private String m_Name;

    private int m_RegionId;

    public FirmwareType( String name ) {
        this( name, -1 );
    }

    public FirmwareType( String name, int regionId ) {
        m_Name = name;
        m_RegionId = regionId;
    }

    public String getName() {
        return m_Name;
    }

    public int getRegionId() {
        return m_RegionId;
    }

    public String toString() {
        return getName();
    }

    /**
     * Returns the first listed type whose region id matches; if two listed types shared an id, the
     * one earlier in VALUES would win. An unlisted non-negative id gets a new "Upgrade_Firmware"
     * instance on each call. Since equals is not overridden, such instances are not equal to each
     * other or to any constant. A negative id with no match returns UNKNOWN.
     */
    public static FirmwareType findFirmwareType( int regionId ) {
        FirmwareType firmwareType;
        for ( Iterator it = TYPES.iterator(); it.hasNext(); ) {
            firmwareType = (FirmwareType) it.next();
            if ( firmwareType.getRegionId() == regionId ) {
                return firmwareType;
            }
        }

        if ( regionId > -1 ) {
            return new FirmwareType( "Upgrade_Firmware", regionId );
        }

        return UNKNOWN;
    }
}
