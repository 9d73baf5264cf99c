package com.garnelix.harmony.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnelix.harmony.common.services.ServiceException;

import org.junit.jupiter.api.Test;

class FirmwareRecordTest
{
    @Test
    void aRegionRecordNeedsItsTypeAndData() throws Exception
    {
        new FirmwareRecord("main", FirmwareType.findFirmwareType(2), new byte[] { 1 }, true).validate();
        new FirmwareRecord("reset", FirmwareType.RESET, 0x100, 1, true).validate();

        assertThrows(ServiceException.class, () -> new FirmwareRecord("main", FirmwareType.UPGRADE_APPLICATION, null, true).validate());
        assertThrows(ServiceException.class, () -> new FirmwareRecord("none", null, new byte[] { 1 }, true).validate());

        // a region no constant names still gets its own region type
        assertEquals(9, FirmwareType.findFirmwareType(9).getRegionId());
        assertEquals(FirmwareType.UNKNOWN, FirmwareType.findFirmwareType(-1));
    }
}
