package com.garnelix.harmony.fileextensionhandler.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garnelix.harmony.ChildJvm;
import com.garnelix.harmony.client.maincontrol.CommandProcessor;
import com.garnelix.harmony.client.maincontrol.ICommandHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handler hands a Harmony file to the running client of the file's skin. The client's side is
 * the client's own CommandProcessor: it holds the skin's lock file in ~/Logitech/Monitor and takes
 * the command files written beside it.
 */
class FileExtensionHandlerTest
{
    @TempDir
    Path dir;

    @Test
    void handsTheFileToTheRunningClientOfItsSkin() throws Exception
    {
        // The child JVM gets user.home set to dir/home, so it looks for the lock in this
        // directory.
        Path monitor = Files.createDirectories(dir.resolve("home/Logitech/Monitor"));
        Path file = Files.writeString(dir.resolve("remote.hol"), "<hol/>");
        BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        ICommandHandler client = new ICommandHandler()
        {
            public boolean runCommand(String[] args)
            {
                received.add(args);
                // the client started with no arguments keeps running; it ends once it got the file
                return args.length == 0;
            }

            public void terminateApp()
            {
            }
        };
        // With no arguments this starts the client side, which holds the lock; take() waits for
        // that call, so the lock exists before the handler starts.
        new CommandProcessor(monitor.resolve("LogitechLock").toString()).executeCommand(client, new String[0]);
        received.take();

        // The handler runs in its own JVM, with its home and preferences root inside the temporary
        // directory and no windows.
        ChildJvm.run(dir, System.getProperty("java.class.path"), Arrays.asList("-Djava.awt.headless=true",
            "-Duser.home=" + dir.resolve("home"), "-Djava.util.prefs.userRoot=" + dir.resolve("prefs")),
            FileExtensionHandler.class.getName(), file.toString());
        // The timeout makes a handler that never delivers fail instead of hanging.
        String[] args = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(args, "no command reached the client");
        // The handler passes the file path first, then adds a vendor option.
        assertArrayEquals(new String[] {file.toString(), "/Vendor=logitech"}, args);
    }
}
