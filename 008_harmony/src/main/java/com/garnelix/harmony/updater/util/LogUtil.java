/*
 * Appends per-class debug lines to output.log, switched by settings in starter.properties, and
 * both files live in a platform-specific library folder. The properties load lazily on first
 * lookup. Each class's on/off decision and log path are worked out on its first logString call and
 * then cached in m_ClassMap, so editing the properties afterwards has no effect on classes that
 * have already logged. Every failure to find the folder, read the file or write a line quietly
 * yields no output and never raises an exception.
 */
package com.garnelix.harmony.updater.util;

import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LogUtil {

    /**
     * Looked up in the same folder that getLibraryFolder returns, next to output.log.
     */
    protected static final String PROPERTY_FILE_NAME = "starter.properties";

    /**
     * DEBUG turns logging on as a whole, while DEBUGTARGET and DEBUGEXCLUDE hold comma-separated
     * name segments that narrow it per class.
     */
    protected static final String PROPERTY_DEBUG = "DEBUG";
    protected static final String PROPERTY_DEBUG_TARGET = "DEBUGTARGET";
    protected static final String PROPERTY_DEBUG_EXCLUDE = "DEBUGEXCLUDE";

    public static final String LOG_FILE_NAME = "output.log";

    /**
     * Stays null while loading fails, so each getProperty call tries to read the file again until
     * one load succeeds.
     */
    protected static Properties m_Properties = null;
    /**
     * Keys are Class objects and values are ClassData entries, filled on a class's first log call
     * and never refreshed.
     */
    protected static Map  m_ClassMap = new HashMap();

    public static void logString(Class clazz, String line)
    {
        // Null or empty input returns before any cache entry is made or the properties are read.
        if (null == clazz || null == line || "".equals(line)) {
            return;
        }
        ClassData data = null;
        if (m_ClassMap.containsKey(clazz)) {
            // Get class data
            data = (ClassData) m_ClassMap.get(clazz);
        }
        else {
            // Create class data entry
            data = new ClassData();
            data.Enabled = isDebugEnabled(clazz);
            data.Path = getLogFilePath();
            m_ClassMap.put(clazz, data);
        }
        if (data.Enabled) {
            // Log to output log file
            try {
                if (null != data.Path) {
                    // Opened in append mode and closed on each call, so every line reaches the
                    // file at once; each line is prefixed with the class name and ends in CRLF.
                    FileWriter writer = new FileWriter(data.Path, true);
                    writer.write(clazz.getName() + ": " + line + "\r\n");
                    writer.close();
                }
            }
            catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Only "true" or "yes", in any letter case, enable logging; a missing property or properties
     * file means disabled.
     */
    public static boolean isDebugEnabled() {
        // Check DEBUG property
        String enable = getProperty(PROPERTY_DEBUG);
        if (null != enable) {
            enable = enable.toLowerCase();
            if (enable.equals("true") || enable.equals("yes")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled(Class clazz) {
        boolean result = isDebugEnabled();
        if (result && null != clazz) {
            // Exclusion is tested first, so a class that matches both lists is not logged.
            if (isClassInPropertyList(clazz, PROPERTY_DEBUG_EXCLUDE)) {
                result = false;
            }
            else if (!isClassInPropertyList(clazz, PROPERTY_DEBUG_TARGET)) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isClassInPropertyList(Class clazz, String property)
    {
        String targetProp = getProperty(property);
        // A missing or empty list matches every class for DEBUGTARGET and no class for
        // DEBUGEXCLUDE.
        if (null == targetProp || "".equals(targetProp)) {
            // Treat no DEBUGTARGET property as target all
            if (PROPERTY_DEBUG_TARGET.equals(property)) {
                return true;
            }
            else {
                return false;
            }
        }
        String className = clazz.getName();
        // Each whole package or class segment is compared case-insensitively, so for
        // com.garnelix.harmony.updater.util.LogUtil the target list "Updater, foo" matches on
        // "updater", while "upd" matches nothing.
        String[] names = className.split("\\.");
        String[] targets = targetProp.split(",");
        // Compare each segment of targets with names
        for (int i = 0; i < targets.length; i++) {
            String target = targets[i].trim();
            for (int j = 0; j < names.length; j++) {
                if (0 == target.compareToIgnoreCase(names[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getLogFilePath()
    {
        File folder = getLibraryFolder();
        String path = null;
        if (null != folder) {
            // Creating the folder lets FileWriter later create output.log inside it.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, LOG_FILE_NAME);
            path = file.getAbsolutePath();
        }
        return path;
    }

    public static File getLibraryFolder()
    {
        File libraryFolder = null;
        // On macOS the folder sits inside the bundle named by application.package.root, and
        // elsewhere it is lib under the canonical working directory; null comes back when neither
        // path can be built.
        if (OSUtil.isMacOsx()) {
            String packageRoot = System.getProperty("application.package.root");
            if (null != packageRoot) {
                packageRoot = packageRoot + "/Contents/Resources/Java";
                libraryFolder = new File(packageRoot);
            }
            else {
                System.out.println("'application.package.root' property not defined. Can't find Java folder.");
            }
        }
        else {
            try {
                File curr = new File(".").getCanonicalFile();
                libraryFolder = new File(curr, "lib");
            }
            catch (IOException e) {
                System.out.println("IOException occurs in locating library folder.");
            }
        }
        return libraryFolder;
    }

    public static String getProperty(String key)
    {
        if (null == key || "".equals(key)) {
            return null;
        }
        if (null == m_Properties) {
            if (!loadPropertyFromFile()) {
                return null;
            }
        }
        return m_Properties.getProperty(key);
    }

    private static boolean loadPropertyFromFile()
    {
        try {
            File folder = getLibraryFolder();
            if (null == folder) {
                return false;
            }
            File propFile = new File(folder, PROPERTY_FILE_NAME);
            if (!propFile.isFile()) {
                return false;
            }
            InputStream is = new FileInputStream(propFile);
            Properties clone = new Properties();
            clone.load(is);
            // m_Properties is set only after a full successful load, so a failed read leaves it
            // null and a later call retries.
            m_Properties = (Properties) clone.clone();
            is.close();
            return true;
        }
        catch (FileNotFoundException e) {
            // ignore
        }
        catch (IOException e) {
            // ignore
        }
        return false;
    }

    /**
     * The result holds the same text that printStackTrace would print, including any cause chain.
     */
    public static String getCallStack(Exception e)
    {
        StringWriter writer = new StringWriter();
        PrintWriter  print  = new PrintWriter(writer);
        e.printStackTrace(print);
        return writer.toString();
    }

    /**
     * Cached per-class result of isDebugEnabled(Class) and getLogFilePath; Path is null when no
     * library folder was found, which silences that class.
     */
    private static class ClassData {
        public boolean Enabled = false;
        public String  Path    = null;
    }
}
