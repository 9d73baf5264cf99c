/*
 * Checks that Md5Checksum gives a file's MD5 as lowercase hex and compares digests by exact text.
 * It also checks that a missing file yields null and matches nothing.
 */
package com.garnelix.harmony.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Md5ChecksumTest
{
    @Test
    void checksumOfAFileWithAKnownDigest(@TempDir Path dir) throws Exception
    {
        File file = Files.writeString(dir.resolve("abc.txt"), "abc").toFile();
        // This is the known MD5 of the three bytes "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Checksum.getFileChecksum(file));
        assertTrue(Md5Checksum.isChecksumCorrect(file, "900150983cd24fb0d6963f7d28e17f72"));
        // Upper-case hex of the same digest is refused, so the comparison is case-sensitive.
        assertFalse(Md5Checksum.isChecksumCorrect(file, "900150983CD24FB0D6963F7D28E17F72"));
    }

    @Test
    void missingFileHasNoChecksumAndMatchesNone(@TempDir Path dir)
    {
        File file = dir.resolve("missing").toFile();
        assertNull(Md5Checksum.getFileChecksum(file));
        // Even null, which is what a missing file's checksum returns, does not count as a match.
        assertFalse(Md5Checksum.isChecksumCorrect(file, null));
    }
}
