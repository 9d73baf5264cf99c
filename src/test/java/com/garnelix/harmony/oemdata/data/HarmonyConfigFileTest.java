/*
 * Checks that HarmonyConfigFile reads a zip holding one XML file and region binaries, lists the
 * binaries by region number and refuses other archives. zip() writes a .hcu archive. Its XML
 * entries hold a small INFORMATION document, and every other entry holds its own name as bytes, so
 * content can be matched to the entry it came from.
 */
package com.garnelix.harmony.oemdata.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarmonyConfigFileTest
{
    @TempDir
    Path m_dir;

    private File zip(String... names) throws IOException
    {
        // The name includes the entry count and the length of the first name, so the two archives
        // in one test get different files: config212 and config25.
        File file = m_dir.resolve("config" + names.length + names[0].length() + ".hcu").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (String name : names)
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.endsWith(".xml") ? "<INFORMATION><REGION>5</REGION></INFORMATION>".getBytes() : name.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    void readsTheXmlAndPutsTheLastFirmwareRegionFirst() throws Exception
    {
        // The expected order is 2, 5, 10, which differs from the order in the archive, and the XML
        // entry is left out of the binaries.
        HarmonyConfigFile config = new HarmonyConfigFile(zip("Region_5.EzHex", "Info.xml", "Region_2.Hex", "Region_10.EzUpgrade"));

        assertEquals(Arrays.asList("Region_2.Hex", "Region_5.EzHex", "Region_10.EzUpgrade"), config.getBinaryFileNames());
        assertEquals(10, HarmonyConfigFile.getRegionNumber("Region_10.EzUpgrade"));
        // The entry's bytes are its own name, as zip() wrote them.
        assertArrayEquals("Region_5.EzHex".getBytes(), config.getBytes("Region_5.EzHex"));
        assertEquals("INFORMATION", config.getXml().getName());
    }

    @Test
    void refusesUnknownEntriesAndASecondXml() throws Exception
    {
        // One archive has an entry of no known kind, and the other has two XML entries; both are
        // refused when opened.
        File unknown = zip("Region_1.Hex", "readme.txt");
        File twoXml = zip("a.xml", "b.xml");

        assertThrows(IOException.class, () -> new HarmonyConfigFile(unknown));
        assertThrows(IOException.class, () -> new HarmonyConfigFile(twoXml));
    }
}
