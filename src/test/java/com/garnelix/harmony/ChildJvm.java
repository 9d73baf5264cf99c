package com.garnelix.harmony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main class in a JVM of its own (its System.exit calls can't run in the test JVM),
 * in a working folder of the test, and hands back its output (stdout and stderr together).
 */
public final class ChildJvm
{
    private ChildJvm()
    {
    }

    /**
     * @param workDir working folder of the program
     * @param classPath class path of the program
     * @param options JVM options, such as system properties
     * @param mainAndArgs main class, then its arguments
     * @return the output of the program, once it has ended (at most 60 s)
     */
    public static String run(Path workDir, String classPath, List<String> options, String... mainAndArgs) throws Exception
    {
        List<String> command = new ArrayList<>();
        // Uses the java binary of the JVM running the test, so the child runs on the same Java
        // version.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath);
        command.addAll(options);
        command.addAll(Arrays.asList(mainAndArgs));
        // Output goes to a file rather than a pipe. Nobody reads a pipe while waitFor blocks, and
        // a full pipe could stall the child. Each run overwrites out.txt in workDir.
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
            .redirectOutput(workDir.resolve("out.txt").toFile()).start();
        // After 60 s the child is killed, so a hung program fails the test instead of blocking it.
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new AssertionError("program did not end: " + command);
        }
        return new String(Files.readAllBytes(workDir.resolve("out.txt")), StandardCharsets.UTF_8);
    }
}
