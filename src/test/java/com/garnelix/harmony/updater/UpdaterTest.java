/*
 * runUpdater builds a fake installed application and a download cache under a temporary folder. It
 * then runs Updater in a child JVM whose system properties point every path into that folder and
 * returns the child's output. One test supplies the package's true MD5 and expects it applied; the
 * other supplies a wrong digest and expects it left in place.
 */
package com.garnelix.harmony.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garnelix.harmony.ChildJvm;
import com.garnelix.harmony.util.Md5Checksum;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater applies the update package waiting in its download cache, then starts the application
 * named in Configuration.cfg (here Md5Checksum, which prints the digest of the updated file).
 * The updater's code knows Windows and Mac OS X only, so it runs on its Mac OS X path: os.name,
 * the application bundle (application.package.root) and the machine's own preferences and fonts.
 */
class UpdaterTest
{
    @TempDir
    Path dir;

    /**
     * corrupt swaps the package's real MD5 for a fixed wrong digest.
     */
    private String runUpdater(boolean corrupt) throws Exception
    {
        assumeTrue(System.getenv("DISPLAY") != null, "the updater shows its status dialog: run under xvfb-run");
        Path app = Files.createDirectories(dir.resolve("app/Contents/Java"));
        Path data = app.resolve("data.txt");
        // data.txt starts as "old" so the tests can tell whether the package replaced it.
        Files.writeString(data, "old");
        // The launch settings name Md5Checksum's static main with the data file's path as its
        // parameter. The vendor acme matches the cache folder name acme.tmp used below.
        Files.writeString(app.resolve("Configuration.cfg"), "<configuration vendor=\"acme\"><platform os=\"Mac Osx\">"
            + "<launchsettings><class>com.garnelix.harmony.util.Md5Checksum</class><method>main</method>"
            + "<type>static</type><parameter>" + data + "</parameter></launchsettings></platform></configuration>");
        // a log4j.properties in the library folder sets up the updater's logging
        Files.writeString(app.resolve("log4j.properties"), "log4j.rootLogger=INFO, f\nlog4j.appender.f=org.apache.log4j.FileAppender\n"
            + "log4j.appender.f.File=" + dir.resolve("updater.log") + "\nlog4j.appender.f.layout=org.apache.log4j.SimpleLayout\n");
        Path cache = Files.createDirectories(dir.resolve("temp/acme.tmp"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(cache.resolve("update.jar"))))
        {
            // config.xml maps data.txt to the directory ".", and the jar carries "new" as that
            // file's content.
            put(jar, "config.xml", "<config><element><file>data.txt</file><dir>.</dir></element></config>");
            put(jar, "data.txt", "new");
        }
        // The digest written into download.xml is the MD5 of the jar as built, unless corrupt is
        // set.
        String checksum = corrupt ? "0123456789abcdef0123456789abcdef" : Md5Checksum.getFileChecksum(cache.resolve("update.jar").toFile());
        Files.writeString(cache.resolve("download.xml"), "<package><platform os=\"Mac Osx\"><element type=\"extract\">"
            + "<name>update.jar</name><checksum>" + checksum + "</checksum></element></platform></package>");

        List<String> options = new ArrayList<>();
        // Forcing os.name lets the Mac OS X path run on any machine.
        options.add("-Dos.name=Mac OS X");
        options.add("-Dapplication.package.root=" + dir.resolve("app"));
        options.add("-Djava.io.tmpdir=" + dir.resolve("temp"));
        // File-system preferences rooted in dir/prefs keep the run from reading or writing the
        // machine's real preferences.
        options.add("-Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory");
        options.add("-Djava.util.prefs.systemRoot=" + dir.resolve("prefs"));
        options.add("-Djava.util.prefs.userRoot=" + dir.resolve("prefs"));
        options.add("-Dsun.awt.fontconfig=" + fontConfiguration());
        // The child runs Updater's main with this JVM's class path, and the returned text is
        // searched for the launched application's output line.
        return ChildJvm.run(dir, System.getProperty("java.class.path"), options, Updater.class.getName());
    }

    private static void put(JarOutputStream jar, String name, String content) throws Exception
    {
        jar.putNextEntry(new JarEntry(name));
        jar.write(content.getBytes(StandardCharsets.UTF_8));
        jar.closeEntry();
    }

    /** The JDK reads its font settings by os.name: name a font of this machine for every logical font. */
    private Path fontConfiguration() throws Exception
    {
        // Uses the first .ttf under /usr/share/fonts and skips the test if there is none. Each of
        // the 5 logical fonts in each of 4 styles, 20 entries in all, is mapped to that one file
        // f.
        Path font;
        try (Stream<Path> files = Files.walk(Paths.get("/usr/share/fonts")))
        {
            font = files.filter(f -> f.toString().endsWith(".ttf")).findFirst().orElse(null);
        }
        assumeTrue(font != null, "no TrueType font on this machine");
        StringBuilder text = new StringBuilder("version=1\nsequence.allfonts=latin\nfilename.f=" + font + "\n");
        for (String name : new String[] {"serif", "sansserif", "monospaced", "dialog", "dialoginput"})
        {
            for (String style : new String[] {"plain", "bold", "italic", "bolditalic"})
            {
                text.append(name).append('.').append(style).append(".latin=f\n");
            }
        }
        return Files.writeString(dir.resolve("fontconfig.properties"), text);
    }

    @Test
    void appliesTheDownloadedPackageThenStartsTheApplication() throws Exception
    {
        String out = runUpdater(false);
        Path data = dir.resolve("app/Contents/Java/data.txt");
        assertEquals("new", Files.readString(data));
        assertTrue(Files.notExists(dir.resolve("temp/acme.tmp")), "applied package is removed from the cache");
        // Md5Checksum prints the file path, a colon and the digest. Taking the digest of the
        // updated file shows that the application ran after the update.
        String started = data + ": " + Md5Checksum.getFileChecksum(data.toFile());
        // Equal first and last positions mean the line appears at most once, so the application
        // was not started twice. The next check makes it exactly once.
        assertEquals(out.indexOf(started), out.lastIndexOf(started), out);
        assertTrue(out.contains(started), out);
        assertTrue(Files.exists(dir.resolve("updater.log")), "logging is set up from the library folder's log4j.properties");
    }

    @Test
    void packageWithWrongChecksumIsKeptUnappliedAndTheApplicationStarts() throws Exception
    {
        String out = runUpdater(true);
        Path data = dir.resolve("app/Contents/Java/data.txt");
        // With the wrong digest the file keeps its old content, the jar stays in the cache, and
        // the application still starts against the old file.
        assertEquals("old", Files.readString(data));
        assertTrue(Files.exists(dir.resolve("temp/acme.tmp/update.jar")));
        assertTrue(out.contains(data + ": " + Md5Checksum.getFileChecksum(data.toFile())), out);
    }
}
