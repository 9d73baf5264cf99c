/*
 * Checks that HarmonyBinaryService allows setting the clock seconds from firmware 0.5 on, for
 * product type 2 and firmware type 0. Construction with a null first argument is enough for this
 * check.
 */
package com.garnelix.harmony.hid.services.time;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.common.device.services.system.SystemInfo;

import org.junit.jupiter.api.Test;

class HarmonyBinaryServiceTest
{
    @Test
    void setsTheClockSecondsFromFirmware05On()
    {
        SystemInfo info = new SystemInfo();
        info.setProductType(2);
        info.setFirmwareType(0);
        info.setFirmwareMajorVersion(0);
        info.setFirmwareMinorVersion(4);
        assertFalse(new HarmonyBinaryService(null, info).canSetClockSeconds());

        // The same SystemInfo is reused with only the minor version changed, so 0.4 against 0.5 is
        // the only difference.
        info.setFirmwareMinorVersion(5);
        assertTrue(new HarmonyBinaryService(null, info).canSetClockSeconds());
    }
}
