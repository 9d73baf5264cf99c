/*
 * Checks that FileUtil.copyFile overwrites a file on a different file system from java.io.tmpdir,
 * using /dev/shm as the second volume. The test is skipped when the machine offers no such pair.
 */
package com.garnelix.harmony.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest
{
    /** The installation often lies on another volume than the temp folder (here: /dev/shm, a tmpfs). */
    @Test
    void replacesAFileOnAnotherVolumeThanTheTempFolder(@TempDir Path dir) throws Exception
    {
        Path shm = Paths.get("/dev/shm");
        Path temp = Paths.get(System.getProperty("java.io.tmpdir"));
        // Comparing file stores confirms that /dev/shm and the temp folder really are separate
        // volumes; otherwise the test would show nothing.
        assumeTrue(Files.isWritable(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(temp)), "no second volume");
        Path folder = Files.createTempDirectory(shm, "install");
        try
        {
            Path out = Files.writeString(folder.resolve("data.txt"), "old");
            // The source lies in the JUnit temp folder and the target on /dev/shm, and copyFile
            // reports success as true.
            assertTrue(FileUtil.copyFile(Files.writeString(dir.resolve("data.txt"), "new").toFile(), out.toFile()));
            assertEquals("new", Files.readString(out));
        }
        finally
        {
            // JUnit does not clean up this folder on /dev/shm, so it is deleted here even when an
            // assertion fails.
            FileUtil.deleteFile(folder.toFile());
        }
    }
}
