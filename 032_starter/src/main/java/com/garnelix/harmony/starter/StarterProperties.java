package com.garnelix.harmony.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("unused")
public class StarterProperties {

    private final static String UPDATER_MAINCLASS_DEFAULT = "com.garnelix.harmony.updater.Updater";

    private final static String UPDATER_MAINMETHOD_DEFAULT = "main";

    private final static String PROPERTY_FILE_NAME = "starter.properties";

    private final static String PROPERTY_MAINCLASS = "MAINCLASS";

    private final static String PROPERTY_MAINMETHOD = "MAINMETHOD";

    private final static String PROPERTY_DEBUG = "DEBUG";

    private final static String PROPERTY_DEBUG_TARGET = "DEBUGTARGET";

    // log file name, created inside the library folder
    public final static String LOG_FILE_NAME = "output.log";

    /**
     * All properties loaded from the property file, cached after the first load
     */
    private static Properties properties = null;

    /**
     * Control error log generation. Set it to true to enable error log.
     */
    private static boolean ENABLE_ERROR_LOG = true;

    private static File DEBUG_LIB_FOLDER = null;

    public StarterProperties() {

    }

    /**
     * Return specified property value defined in 'starter.properties file
     * 
     * @param key -
     *            property item name/key
     * @return - property value
     */
    public static String getProperty(String key) {

        if (null == key || "".equals(key))
            return null;

        // A failed load leaves properties null, so every later call tries the file again and logs
        // the failure again. Only a successful load is cached.
        if (null == properties) {
            if (false == loadPropertyFromFile())
                return null;
        }

        return properties.getProperty(key);
    }

    /**
     * load property items from 'starter.properties' file
     * 
     * @return true for successful, otherwise false
     */
    private static boolean loadPropertyFromFile() {
        
        try {
            File folder = getLibraryFolder();
            
            if (null == folder)
                return false;

            File propFile = new File(folder, PROPERTY_FILE_NAME);
            
            if (false == propFile.isFile()) {
                logString(PROPERTY_FILE_NAME + " file not found.");
                return false;
            }

            InputStream is = new FileInputStream(propFile);
            Properties clone = new Properties();
            clone.load(is);
            // properties is assigned only after load() has finished, so a read that throws leaves
            // the cache null rather than half filled.
            properties = (Properties) clone.clone();
            is.close();
            return true;
            
        } catch (FileNotFoundException e) {
            logString("FileNotFoundException occurs when loading " + PROPERTY_FILE_NAME + " file.");
        } catch (IOException e) {
            logString("IOException occurs when loading " + PROPERTY_FILE_NAME + " file.");
        }

        return false;
    }

    /**
     * Get the library folder which contains all client jar files.
     * 
     * @return File instance of library folder
     */
    public static File getLibraryFolder() {

        // A folder set through setDebugFolder overrides platform detection for every later lookup,
        // including the property file and the log file.
        if (null != DEBUG_LIB_FOLDER)
            return DEBUG_LIB_FOLDER;

        File libFolder = null;

        // Returns null on Mac OS X when 'application.package.root' is not set, and on other
        // platforms when the canonical path cannot be resolved. Callers must handle null.
        if (isMacOsx()) {
            // -- On mac os x, it's much complicated. We have to find
            // Java folder in application package.

            // But it's not going to work on other platform,
            // since 'application.package.root' property is not defined.
            // On Windows platform, jar is directly inside 'lib' folder.

            String packageRoot = System.getProperty("application.package.root");

            if (null != packageRoot) {

                // on mac platform, files are stored in Java folder.
                packageRoot += "/Contents/Resources/Java";
                libFolder = new File(packageRoot);
            } else {
                // should not get here.
                System.out.println("'application.package.root' property not defined. Can't find Java folder.");
            }
        } else {

            try {
                // The folder is resolved against the working directory, so the starter has to be
                // launched from the folder that contains 'lib'.
                File curr = new File(".").getCanonicalFile();
                libFolder = new File(curr, "lib");
            } catch (IOException e) {
                System.out.println("IOException occurs in locating library folder.");
            }
        }

        return libFolder;

    }

    /**
     * Check the property value to determine if the debug is enabled.
     * 
     * @return true for enabled, otherwise false
     */
    public static boolean isDebugEnabled() {

        String enable = getProperty(PROPERTY_DEBUG);
        if (null != enable) {
            enable = enable.toLowerCase();
            // The match ignores case, so "TRUE" and "Yes" enable debug. Any other value, or a
            // missing file, disables it.
            if (enable.equals("true") || enable.equals("yes")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDebugEnabled(Class clazz) {

        boolean result = isDebugEnabled();

        if (result && null != clazz) {

            String targetProp = getProperty(PROPERTY_DEBUG_TARGET);

            if (null == targetProp || "".equals(targetProp)) {
                // no targeted value specified, enable debug for everything
                return result;
            }

            String className = clazz.getName();
            String[] names = className.split("\\.");

            // split targeted debug target value
            String[] targets = targetProp.split(",");

            // Each comma-separated target is trimmed and compared, ignoring case, with every
            // dot-separated part of the class name. For example, DEBUGTARGET " starter ,Foo"
            // enables com.garnelix.harmony.starter.StarterProperties through its package part
            // "starter".
            for (int i = 0; i < targets.length; i++) {
                String target = targets[i].trim();
                for (int j = 0; j < names.length; j++) {
                    if (0 == target.compareToIgnoreCase(names[j])) {
                        return true;
                    }
                }
            }

            // no debug for this particular class
            return false;
        }

        return result;
    }

    /**
     * Get the class name contains main method in updater jar file
     * 
     * @return name of main class
     */
    public static String getMainClass() {

        // The default applies only when the key is absent. An empty value is returned as it is,
        // and the message is logged again on every call.
        String mainclass = getProperty(PROPERTY_MAINCLASS);

        if (null == mainclass) {
            logString("Can not find MainClass definition in property file. The default value used.");
            mainclass = UPDATER_MAINCLASS_DEFAULT;
        }

        return mainclass;
    }

    /**
     * Get the method name in Java class which is used as console application start point.
     * 
     * @return name of main method
     */
    public static String getMainMethod() {

        String mainmethod = getProperty(PROPERTY_MAINMETHOD);

        if (null == mainmethod) {
            logString("Can not find MainMethod definition in property file. The default value used.");
            mainmethod = UPDATER_MAINMETHOD_DEFAULT;
        }

        return mainmethod;
    }

    /**
     * Check the current OS platform. For extending: better return OSType enum (Windows, Linux, OS X, etc.)
     * 
     * @return true if running on Mac OS X, otherwise false
     */
    public static boolean isMacOsx() {
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();// convert to lower case
        if (osName.startsWith("mac os x")) {
            return true;
        }
        return false;
    }

    public static boolean isWindowsOS() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            return true;
        }
        return false;
    }

    /**
     * Set a specific folder as the debug folder. For debugging purpose only.
     * 
     * @param dir -
     *            name of debug directory
     * @return true for successful, otherwise false
     */
    public static boolean setDebugFolder(String dir) {
        File folder = new File(dir);

        // On Windows the folder must contain a 'lib' subfolder. On Mac OS X the folder itself is
        // used. On any other platform this always returns false.
        if (folder.exists() && folder.isDirectory()) {
            if (isWindowsOS()) {
                // We need to append 'lib' folder name on Windows platform
                File lib = new File(folder, "lib");
                if (lib.exists() && lib.isDirectory()) {
                    DEBUG_LIB_FOLDER = lib;
                    return true;
                }
            } else if (isMacOsx()) {
                DEBUG_LIB_FOLDER = folder;
                return true;
            }
        }

        return false;
    }

    protected static void logString(String line) {

        if (false == ENABLE_ERROR_LOG)
            return;

        try {
            // A null folder makes the log file resolve against the working directory.
            File folder = getLibraryFolder();
            File file = new File(folder, LOG_FILE_NAME);

            // Opened in append mode, so output.log keeps growing across runs. Each line ends in
            // "\r\n" whatever the platform.
            FileWriter writer = new FileWriter(file.getAbsolutePath(), true);

            writer.write(StarterProperties.class.getName() + ": " + line + "\r\n");
            writer.close();
        } catch (IOException e) {
        }

    }
}
