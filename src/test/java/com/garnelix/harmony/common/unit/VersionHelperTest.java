/*
 * Checks how VersionHelper matches a unit's version XML against the versions a file is intended
 * for. The cases cover a missing intended block, legacy integer boards, short board versions,
 * values compared without case, mismatched fields, and lists of alternative VERSION elements.
 */
package com.garnelix.harmony.common.unit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class VersionHelperTest
{
    /**
     * Returns the root element of the parsed text; text that is not well-formed throws dom4j's
     * DocumentException out of the test.
     */
    private static Element xml(String text) throws Exception
    {
        return DocumentHelper.parseText(text).getRootElement();
    }

    @Test
    void matchesTheUnitAgainstTheVersionsAFileIsIntendedFor() throws Exception
    {
        // the version information as Unit.getVersionXml writes it
        VersionHelper unit = new VersionHelper("7.1", "Client", xml(
            "<EASYZAPPERDATA><VERSIONINFORMATION><VERSION><SOFTWARE>2.16</SOFTWARE><SOFTWARETYPE>0</SOFTWARETYPE>"
            + "<ID>{G}</ID><BOARD>1.2.0</BOARD><FLASH>0x01:0x37</FLASH><PROTOCOL>12</PROTOCOL><ARCHITECTURE>12</ARCHITECTURE>"
            + "<SKIN>61</SKIN><HARDWAREREVISION>Board 1.2.0</HARDWAREREVISION><FIRMWAREREVISION>2.16</FIRMWAREREVISION>"
            + "<HOMEID>0xFFFFFFFF</HOMEID><NODEID>0xFF</NODEID><TID>0</TID></VERSION></VERSIONINFORMATION></EASYZAPPERDATA>"));

        // With no intended block, any unit matches.
        assertTrue(unit.matchVersion("7.1", null));
        // legacy integer board 18 is 1.2.0, "1.2" gets ".0", values compare without case
        assertTrue(unit.matchVersion("7.1", xml("<INTENDED><BOARD>18</BOARD><SKIN>61</SKIN></INTENDED>")));
        assertTrue(unit.matchVersion("7.1", xml("<INTENDED><BOARD>1.2</BOARD><FLASH>0X01:0X37</FLASH></INTENDED>")));
        // Board 1.3 differs from the unit's 1.2.0.
        assertFalse(unit.matchVersion("7.1", xml("<INTENDED><BOARD>1.3</BOARD></INTENDED>")));
        // Architecture 9 differs from the unit's 12.
        assertFalse(unit.matchVersion("7.1", xml("<INTENDED><ARCHITECTURE>9</ARCHITECTURE></INTENDED>")));

        // any one VERSION may match; a CLIENTSOFTWARE version decides alone
        Element versions = xml("<INTENDED><VERSION><SKIN>62</SKIN></VERSION><VERSION><CLIENTSOFTWARE>7.1</CLIENTSOFTWARE></VERSION></INTENDED>");
        assertTrue(unit.matchVersion("7.1", versions));
        // For client 7.2 neither VERSION matches: skin 62 differs from the unit's 61, and
        // CLIENTSOFTWARE 7.1 differs from 7.2.
        assertFalse(unit.matchVersion("7.2", versions));
    }
}
