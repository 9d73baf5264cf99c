/*
 * Integer region ids that FirmwareType attaches to its upgrade types; 5 and 6 are undefined, so
 * findFirmwareType gives UNKNOWN for them.
 */
package com.garnelix.harmony.common.data;

public interface RegionId {
	static public final int BOOTLOADER_REGION = 0;
	static public final int SAFEMODE_REGION = 1;
	static public final int APPLICATION_REGION = 2;
	static public final int EMBEDDING_CONFIG_REGION = 3;
	static public final int USER_CONFIG_REGION = 4;
	static public final int ZWAVE_REGION = 7;
}
