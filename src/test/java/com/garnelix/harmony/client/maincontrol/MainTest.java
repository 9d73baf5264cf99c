/*
 * Exercises the client's command line in two ways. Version, vendor and bad-argument jobs run
 * inside the test JVM with System.out captured in a shared buffer. Jobs that must run as a
 * separate program start a child JVM whose home and preferences root lie in a per-test folder. The
 * single-instance test makes this JVM the running instance by giving it the lock file under that
 * folder. A child start must then hand its command line over, and /stop must end the instance and
 * release the lock.
 */
package com.garnelix.harmony.client.maincontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.ChildJvm;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's command-line jobs, run through Main, its CommandHandler and the CommandProcessor.
 * A second start runs as a program of its own, with its home in the test's folder.
 */
class MainTest
{
    /**
     * One folder for the whole class, used as user.home for the jobs that run in this JVM.
     */
    @TempDir
    static Path s_home;

    private static String s_userHome;
    private static PrintStream s_out;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    /**
     * ServiceManager is a shared singleton, so services are registered only if absent; the skin
     * service is what the vendor query reads.
     */
    @BeforeAll
    static void setUp()
    {
        s_userHome = System.getProperty("user.home");
        System.setProperty("user.home", s_home.toString());
        ServiceManager services = ServiceManager.getInstance();
        if (services.getService(ISkinService.class) == null) services.registerService(new SkinServiceImp());
        if (services.getService(IWebHostService.class) == null) services.registerService(new DynamicWebHostService());
        s_out = System.out;
        // Autoflush lets waitForOutput see text printed from other threads without an explicit
        // flush.
        System.setOut(new PrintStream(OUTPUT, true));
    }

    @AfterAll
    static void tearDown()
    {
        System.setOut(s_out);
        System.setProperty("user.home", s_userHome);
    }

    @BeforeEach
    void clearOutput()
    {
        // Each test checks the buffer with contains, so text left from an earlier test could
        // otherwise make it pass.
        OUTPUT.reset();
    }

    /**
     * The child gets the test's class path, no display, and its home and preferences root inside
     * dir, so its files land where the test reads them.
     */
    private static String start(Path dir, String... args) throws Exception
    {
        String[] mainAndArgs = new String[args.length + 1];
        mainAndArgs[0] = Main.class.getName();
        System.arraycopy(args, 0, mainAndArgs, 1, args.length);
        return ChildJvm.run(dir, System.getProperty("java.class.path"), Arrays.asList("-Djava.awt.headless=true",
            "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir.resolve("prefs")), mainAndArgs);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), then checks one last time so the caller
     * gets the final state.
     */
    private static boolean waitForOutput(String text) throws InterruptedException
    {
        for (int i = 0; i < 100 && !OUTPUT.toString().contains(text); i++)
        {
            Thread.sleep(100);
        }
        return OUTPUT.toString().contains(text);
    }

    @Test
    void versionQueryPrintsTheClientsVersion()
    {
        assertTrue(new Main.CommandHandler().runCommand(new String[] { "-version" }));
        assertTrue(OUTPUT.toString().contains("Version: " + ClientSoftware.getVersionAsString()));
    }

    @Test
    void vendorQueryPrintsTheSkin()
    {
        assertTrue(new Main.CommandHandler().runCommand(new String[] { "-vendor" }));
        assertTrue(OUTPUT.toString().contains("Vendor: generic"));
    }

    @Test
    void unknownArgumentPrintsTheParsersError()
    {
        Main.main(new String[] { "/nosuchoption" });
        assertTrue(OUTPUT.toString().contains("Invalid or unsupported argument: /nosuchoption"));
    }

    @Test
    void languageIsKeptInThePreferences(@TempDir Path dir) throws Exception
    {
        // /stop ends the child, so ChildJvm returns once the language has been saved under the
        // child's home.
        start(dir, "/lang=de", "/stop");
        String prefs = new String(Files.readAllBytes(dir.resolve("Generic/Prefs/preferences.xml")), "UTF-8");
        assertTrue(prefs.contains("<DefaultLanguage>de</DefaultLanguage>"), prefs);
    }

    @Test
    void secondStartHandsItsCommandLineOverAndStopEndsTheInstance(@TempDir Path dir) throws Exception
    {
        // The same lock path a child started with user.home=dir will look for.
        Path monitor = Files.createDirectories(dir.resolve("Generic/Monitor"));
        Path lockFile = monitor.resolve("GenericLock");
        CountDownLatch ended = new CountDownLatch(1);
        // Counting down after the real terminateApp lets the test wait for /stop to take effect in
        // this JVM.
        Main.CommandHandler handler = new Main.CommandHandler()
        {
            @Override
            public void terminateApp()
            {
                super.terminateApp();
                ended.countDown();
            }
        };
        // This JVM takes the lock and becomes the running instance; -version is only its own first
        // command.
        new CommandProcessor(lockFile.toString()).executeCommand(handler, new String[] { "-version" });

        // the second start finds the instance by its lock and leaves the command to it
        assertFalse(start(dir, "-vendor").contains("Vendor:"));
        assertTrue(waitForOutput("Vendor: generic"));

        start(dir, "/stop");
        assertTrue(ended.await(15, TimeUnit.SECONDS));
        // the lock is given up, so the next start becomes the instance
        FileChannel channel = new RandomAccessFile(lockFile.toFile(), "rw").getChannel();
        FileLock lock = null;
        for (int i = 0; i < 50 && lock == null; i++)
        {
            try
            {
                lock = channel.tryLock();
            }
            catch (OverlappingFileLockException e)
            {
                Thread.sleep(100);
            }
        }
        assertEquals(true, lock != null && lock.isValid());
        channel.close();
    }
}
