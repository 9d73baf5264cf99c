/*
 * Checks that EZHex splits a file into its XML header, which ends with </INFORMATION> and CRLF,
 * and the raw binary after it. It also checks the size and checksum the header declares. file()
 * builds such a file in memory.
 */
package com.garnelix.harmony.oemdata.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EZHexTest
{
    private static byte[] file(String header, byte[] binary) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<INFORMATION>\r\n" + header + "\r\n</INFORMATION>\r\n").getBytes("US-ASCII"));
        out.write(binary);
        return out.toByteArray();
    }

    @Test
    void splitsTheXmlHeaderFromTheBinaryAndVerifiesIt() throws Exception
    {
        // The binary starts with LF and CR bytes right after the header's own CRLF, so the test
        // shows that these bytes are kept as data.
        byte[] binary = { 0x0A, 0x0D, (byte)0xF0, 0x01 };
        // XORs 105 with each binary byte: 0x69 ^ 0x0A ^ 0x0D ^ 0xF0 ^ 0x01 = 0x9F. The cast to
        // byte writes this into the header as -97.
        int checksum = 105 ^ 0x0A ^ 0x0D ^ 0xF0 ^ 0x01;
        EZHex hex = new EZHex(file("<BINARYDATASIZE>4</BINARYDATASIZE><CHECKSUM>" + (byte)checksum + "</CHECKSUM>", binary));

        assertArrayEquals(binary, hex.getBinaryData());
        assertTrue(hex.verifyBinaryDataSize());
        assertTrue(hex.verifyChecksum());
    }

    @Test
    void refusesAWrongChecksumOrSizeAndAcceptsAFileWithout() throws Exception
    {
        byte[] binary = { 1, 2, 3 };

        // Three bytes against a declared size of 4, with a checksum that does not match, fail both
        // checks.
        EZHex wrong = new EZHex(file("<BINARYDATASIZE>4</BINARYDATASIZE><CHECKSUM>7</CHECKSUM>", binary));
        assertFalse(wrong.verifyChecksum());
        assertFalse(wrong.verifyBinaryDataSize());

        // Without BINARYDATASIZE and CHECKSUM there is nothing to compare, so both checks pass and
        // the size reads -1.
        EZHex plain = new EZHex(file("<CONFIGURATION/>", binary));
        assertTrue(plain.verifyChecksum());
        assertTrue(plain.verifyBinaryDataSize());
        assertEquals(-1, plain.getBinaryDataSize());
    }

    @Test
    void refusesAMissingFile(@TempDir Path dir)
    {
        // The path constructor reads the file, so a missing file fails at construction with an
        // IOException.
        assertThrows(IOException.class, () -> new EZHex(dir.resolve("missing.EZHex").toString()));
    }
}
