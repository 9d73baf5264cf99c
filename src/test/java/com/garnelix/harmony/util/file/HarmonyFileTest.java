/*
 * Checks that createFileAtomic throws IOException when the target already exists, leaves no
 * "<target>.tmp" file behind, and writes the given text once the target is deleted.
 */
package com.garnelix.harmony.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarmonyFileTest
{
    @Test
    void refusedAtomicCreateLeavesNoTempFileBehind(@TempDir Path dir) throws Exception
    {
        Path target = Files.writeString(dir.resolve("settings.xml"), "old");
        HarmonyFile file = new HarmonyFile(target.toString());

        assertThrows(IOException.class, () -> file.createFileAtomic("new"));
        assertFalse(new File(target + ".tmp").exists());

        // The same call succeeding after the deletion ties the earlier failure to the existing
        // file.
        Files.delete(target);
        assertEquals("new", Files.readString(file.createFileAtomic("new").toPath()));
    }
}
