/*
 * Runs Launcher in a child JVM laid out like an installation, then checks its output, its lock
 * file and its debug log. launch() copies the compiled starter classes and their text file into a
 * folder that becomes the child's class path. It writes lib/starter.properties with the main class
 * and a CLASSPATH pointing at the test classes, turns on the starter debug log, and starts
 * Launcher with abc.txt as its argument. The class started, Md5Checksum, prints the file's digest,
 * and that digest in the output shows it ran.
 */
package com.garnelix.harmony.starter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.ChildJvm;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher runs as installed: its own classes alone on the class path, its settings in
 * lib/starter.properties of the working folder; the class it starts is found only through the
 * CLASSPATH setting, so through HarmonyClassLoader.
 */
class LauncherTest
{
    @TempDir
    Path dir;

    private String launch(String properties) throws Exception
    {
        // The folder of the compiled classes, which is named in CLASSPATH but is not on the
        // child's own class path.
        File classes = new File(HarmonyClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path starter = Files.createDirectories(dir.resolve("starter/com/garnelix/harmony/starter"));
        // listFiles does not descend, so only the top level of the starter package is copied.
        for (File file : new File(classes, "com/garnelix/harmony/starter").listFiles())
        {
            Files.copy(file.toPath(), starter.resolve(file.getName()));
        }
        Files.createDirectories(dir.resolve("starter/text"));
        Files.copy(new File(classes, "text/startertext.properties").toPath(), dir.resolve("starter/text/startertext.properties"));
        Path lib = Files.createDirectories(dir.resolve("lib"));
        // Backslashes become slashes because a properties file treats a backslash as an escape
        // character.
        Files.writeString(lib.resolve("starter.properties"), properties + "\nCLASSPATH=" + classes.getPath().replace('\\', '/') + "\n");
        // This enables the log that the missing-class test reads from lib/debug.log.
        Files.writeString(lib.resolve("debug.properties"), "debug=starter\n");
        Files.writeString(dir.resolve("abc.txt"), "abc");
        // Headless AWT and preference roots inside the temp folder keep the child away from the
        // display and the machine's preferences.
        List<String> options = Arrays.asList("-Djava.awt.headless=true",
            "-Djava.util.prefs.systemRoot=" + dir.resolve("prefs"), "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"));
        // The child runs in dir, so lib/... and abc.txt resolve against it.
        return ChildJvm.run(dir, dir.resolve("starter").toString(), options, Launcher.class.getName(), "abc.txt");
    }

    @Test
    void startsTheMainClassNamedInItsPropertiesWithItsArguments() throws Exception
    {
        // 900150983cd24fb0d6963f7d28e17f72 is the MD5 of "abc", the file's content, so finding it
        // shows the main class ran with the argument.
        String out = launch("MAINCLASS=com.garnelix.harmony.util.Md5Checksum");
        assertTrue(out.contains("abc.txt: 900150983cd24fb0d6963f7d28e17f72"), out);
        // A launcher that runs to the end leaves no lock file behind.
        assertFalse(Files.exists(dir.resolve("lib/launcher.lock")));
    }

    @Test
    void secondLauncherLeavesTheLockFileOfTheRunningOne() throws Exception
    {
        Files.createDirectories(dir.resolve("lib"));
        // The test holds this lock while the child runs, as a launcher that is already running
        // would.
        try (FileChannel running = FileChannel.open(dir.resolve("lib/launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE))
        {
            running.lock();
            // The child must not start the main class, and it must leave the file it does not own
            // in place.
            String out = launch("MAINCLASS=com.garnelix.harmony.util.Md5Checksum");
            assertFalse(out.contains("900150983cd24fb0d6963f7d28e17f72"), out);
            assertTrue(Files.exists(dir.resolve("lib/launcher.lock")));
        }
    }

    @Test
    void mainClassMissingFromClassPathIsReportedAndNothingStarts() throws Exception
    {
        // This class is not found through CLASSPATH. Nothing prints the digest, and the log
        // records the failure message followed by the exception name on the next line.
        String out = launch("MAINCLASS=com.garnelix.harmony.util.NoSuchMain");
        assertFalse(out.contains("900150983cd24fb0d6963f7d28e17f72"), out);
        String log = Files.readString(dir.resolve("lib/debug.log"));
        assertTrue(log.contains("The application could not be started.\nClassNotFoundException"), log);
    }
}
