package com.garnelix.harmony.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareRecordTest
{
    @TempDir
    Path m_dir;

    @Test
    void aRegionRecordNeedsItsTypeAndData() throws Exception
    {
        new FirmwareRecord("main", FirmwareType.findFirmwareType(2), new byte[] { 1 }, true).validate();
        new FirmwareRecord("reset", FirmwareType.RESET, 0x100, 1, true).validate();

        // A region record without data is refused.
        assertThrows(ServiceException.class, () -> new FirmwareRecord("main", FirmwareType.UPGRADE_APPLICATION, null, true).validate());
        // A record without a type is refused.
        assertThrows(ServiceException.class, () -> new FirmwareRecord("none", null, new byte[] { 1 }, true).validate());

        // a region no constant names still gets its own region type
        assertEquals(9, FirmwareType.findFirmwareType(9).getRegionId());
        // A negative region id maps to UNKNOWN rather than a region type.
        assertEquals(FirmwareType.UNKNOWN, FirmwareType.findFirmwareType(-1));
    }

    private File hfw(String xml, String... regions) throws Exception
    {
        // The region count in the name keeps the two archives built in one test apart.
        File file = m_dir.resolve("firmware" + regions.length + ".hfw").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            out.putNextEntry(new ZipEntry("Info.xml"));
            out.write(xml.getBytes());
            for (String name : regions)
            {
                out.putNextEntry(new ZipEntry(name));
                // An entry's content is only its name: the valid case shows that only its presence
                // is checked.
                out.write(name.getBytes());
            }
        }
        return file;
    }

    @Test
    void aFirmwareFileMissingARegionItsOrderNamesIsNotValid() throws Exception
    {
        String xml = "<INFORMATION><ORDER><ORDER_ELEMENT><NAME>Region_2.EzUpgrade</NAME></ORDER_ELEMENT>"
            + "<ORDER_ELEMENT><NAME>Region_5.EzUpgrade</NAME></ORDER_ELEMENT></ORDER></INFORMATION>";

        // Every region named in ORDER is present.
        assertTrue(new FirmwareHarmonyConfigFile(new HarmonyConfigFile(hfw(xml, "Region_2.EzUpgrade", "Region_5.EzUpgrade"))).isValid());
        // the upgrade refuses the file up front instead of writing region 2 and failing at region 5
        assertFalse(new FirmwareHarmonyConfigFile(new HarmonyConfigFile(hfw(xml, "Region_2.EzUpgrade"))).isValid());
    }
}
