/*
 * Checks that CommandParser reads slash options, hex bytes written as 0x or &H and a bare file
 * path from the client's command line. It also checks that an option the parser does not know is
 * refused. A real file is written to a temporary folder so the paths point at something that
 * exists.
 */
package com.garnelix.harmony.oemdata.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandParserTest
{
    @TempDir
    Path m_dir;

    @Test
    void parsesTheClientsOptions() throws Exception
    {
        File file = Files.writeString(m_dir.resolve("remote.EZHex"), "x").toFile();
        // The config update path is passed inside quotes, and the assertion expects it back
        // without them.
        CommandParser parser = new CommandParser(new String[] {
            "/lang=de", "/launchbrowser", "/configupdate=\"" + file.getPath() + "\"", "/api", "0x10", "&Hff", file.getPath() });

        assertEquals("de", parser.language());
        assertTrue(parser.hasLaunchBrowser());
        assertEquals(file.getPath(), parser.pathToConfigUpdateFile());
        // The two values after /api become the API command bytes 0x10 and 0xFF.
        assertArrayEquals(new byte[] { 0x10, (byte)0xff }, parser.apiCommand());
        assertEquals(file.getPath(), parser.pathToHarmonyFile());
    }

    @Test
    void refusesAnUnknownArgument()
    {
        // The unknown option already fails in the constructor, where the arguments are parsed.
        assertThrows(CommandParser.InvalidArgumentException.class, () -> new CommandParser(new String[] { "/nosuchoption" }));
    }
}
