/*
 * Starts the application: it applies the system look and feel, loads configuration.cfg from the
 * application root, and applies any fully downloaded patches. A flag file in the library folder
 * records a failed update. The first failure shows an error and exits, and a second failure on a
 * later run discards the download cache and launches the unpatched application. It then sets up a
 * HarmonyClassLoader with the configured JRE, GRE, class and library paths. Finally it calls the
 * configured launch method on a new thread, passing the command-line arguments followed by the
 * configured parameters. Fatal errors are logged, shown in a dialog and end the process with
 * status 0.
 */
package com.garnelix.harmony.updater;

import com.garnelix.harmony.starter.HarmonyClassLoader;
import com.garnelix.harmony.starter.StarterProperties;
import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Update application package
 */
public class Updater implements IUpdaterConstant {
    private static final String MSG_FAIL_TO_LOAD_CONFIG = "Fail to load application configuration.\nPlease reinstall the software or contact customer service.";
    private static final String MSG_FAIL_TO_UPDATE_APP = "Fail to update application.\nPlease make sure that you have enough privilege to update application\nor no firewall software is blocking the application update.";
    private static final String MSG_FAILURE_TITLE = "Remote Control Software Error";
    private static final String MSG_INVALID_PARAMETER = "Invalid parameter to launch application";
    private static final String MSG_FAIL_TO_LAUNCH = "Fail to launch application.\nPlease reinstall the software or contact customer service.";
    private static final String FLAG_FILE_NAME = "flag.update.fail.tmp";
    /**
     * Cached Class objects, filled lazily through classForName on first use and reused afterwards.
     */
    static Class updaterClass;
    static Class stringArrayClass;

    /**
     * Main entry
     * 
     * @param args
     */
    public static void main(String[] args) {

        // load appropriate look and feel
        loadLookAndFeel();

        // Load application configuration file
        final ConfigurationLoader cfgLoader = loadApplicationConfiguration();
        // A null loader covers a missing application root, a configuration file that fails to load
        // or parse, and an IOException.
        if (null == cfgLoader) {
            JOptionPane.showMessageDialog(null, MSG_FAIL_TO_LOAD_CONFIG, MSG_FAILURE_TITLE, JOptionPane.ERROR_MESSAGE);
            System.exit(0);
            return; // dummy return
        }

        // Check for the availability of downloaded patches
        DownloadCache downloadCache = new DownloadCache(cfgLoader.getVendor());
        // Both checks must pass, so a partial download is skipped and the installed version
        // launches unchanged.
        if (downloadCache.isDirExist() && downloadCache.isDownloadCompleted()) {
            logString("Downloaded patch file(s) found. Start to update application.");
            UpdateApplication updateApplication = new UpdateApplication(cfgLoader, downloadCache);
            // Because of the short-circuit, update() runs only when isUpdatable() is true; either
            // one failing leads to the failure branch.
            if (updateApplication.isUpdatable() && updateApplication.update()) {
                // Delete downloaded cache if success
                if (!downloadCache.destroyDir()) {
                    logString("Fail to delete downloaded cache directory: " + downloadCache.getDir().getAbsolutePath());
                }
                // Clearing the marker after a success means a later failure is counted as a first
                // failure again.
                deleteFailureMarkFile();
            } else {
                // The marker exists only if an earlier run failed. Here the cache is dropped and
                // launch continues, so a broken patch cannot block startup on every run.
                if (isFailureMarkFileExists()) {
                    // Delete downloaded cache if failed twice
                    deleteFailureMarkFile();
                    downloadCache.destroyDir();
                } else {
                    logString("Fail to update patch file(s) to application. Exiting ...");
                    // The marker is written before the dialog, so the next run sees this failure
                    // even if the dialog is never dismissed.
                    MarkUpdateFailure();
                    // If fail, prompt user to take actions
                    JOptionPane.showMessageDialog(null, MSG_FAIL_TO_UPDATE_APP, MSG_FAILURE_TITLE, JOptionPane.ERROR_MESSAGE);
                    // We don't proceed with application launch
                    System.exit(0);
                    return; // dummy return
                }
            }
        }

        // Allow application to use Updater's class loader
        HarmonyClassLoader classLoader = null;
        ClassLoader loader = Updater.class.getClassLoader();
        // Updater's own loader is reused when it is already a HarmonyClassLoader; otherwise a new
        // one is built from the current loader.
        if (loader instanceof HarmonyClassLoader) {
            classLoader = (HarmonyClassLoader) loader;
        } else {
            // Warning only
            logString("Warning: Updater's class loader is not HarmonyClassLoader. A new instance of HarmonyClassLoader is created.");
            classLoader = new HarmonyClassLoader(loader);
        }

        // Initialize HarmonyClassLoader
        loadHarmonyClasses(classLoader, cfgLoader);

        // Final copies are needed because the anonymous Runnable can capture only final locals.
        final HarmonyClassLoader i_classLoader = classLoader;
        final ConfigurationLoader i_cfgLoader = cfgLoader;
        final String[] i_args = args;

        // main returns right after starting this thread, so the launched method runs outside the
        // main thread.
        Runnable r = new Runnable() {
            public void run() {
                startApp(i_classLoader, i_cfgLoader, i_args);
            }
        };
        (new Thread(r)).start();
    }

    public static void startApp(ClassLoader loader, ConfigurationLoader config, String[] args) {
        try {
            /** combine the startup parameters from configuration file */
            List parameters = config.getLaunchParameters();
            // Command-line arguments come first, then the configured parameters. For example, args
            // {"-x"} with parameters {"a","b"} gives {"-x","a","b"}. point ends at origSize after
            // the first loop, which is where the second loop continues.
            int numOfParas = parameters.size();
            int point = 0;
            int origSize = args.length;
            String[] newArgs = new String[origSize + numOfParas];
            for (point = 0; point < origSize; point++) {
                newArgs[point] = args[point];
            }

            for (Iterator it = parameters.iterator(); it.hasNext();) {
                // A non-String parameter throws ClassCastException, which is reported by the final
                // generic catch.
                String para = (String) (it.next());
                newArgs[point++] = para;
            }

            Class clazz = loader.loadClass(config.getLaunchClass());
            // The String[] class is looked up by its binary name, so getDeclaredMethod only
            // matches a method that takes a single String[]. Inherited methods are not found by
            // getDeclaredMethod.
            Class[] types = new Class[] { stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass };
            Object[] params = new Object[] { newArgs };
            Method method = null;
            method = clazz.getDeclaredMethod(config.getLaunchMethod(), types);

            // A launch type of "object", in any case, creates an instance with the no-argument
            // constructor. Any other value invokes the method as static, and Method.invoke ignores
            // the target for static methods.
            if (0 == "object".compareToIgnoreCase(config.getLaunchType())) {
                method.invoke(clazz.newInstance(), params);
            } else {
                method.invoke(clazz, params);
            }
        }
        catch (ClassNotFoundException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nClassNotFoundException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (InstantiationException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nInstantiationException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (SecurityException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nSecurityException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (NoSuchMethodException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nNoSuchMethodException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (IllegalArgumentException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nIllegalArgumentException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (IllegalAccessException e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nIllegalAccessException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (InvocationTargetException e) {
            // This wraps an exception thrown by the launched method itself, as long as it happens
            // before that method returns.
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\nInvocationTargetException\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
        catch (Exception e) {
            showErrorAndExit(MSG_FAIL_TO_LAUNCH + "\n" + e.getMessage() + "\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
    }

    /**
     * showErrorAndExit ends the process, so nothing after a failed check runs.
     */
    public static void loadHarmonyClasses(HarmonyClassLoader loader, ConfigurationLoader config) {
        if (null == config) {
            showErrorAndExit(MSG_INVALID_PARAMETER);
        }
        if (!config.isValid()) {
            showErrorAndExit(MSG_FAIL_TO_LOAD_CONFIG);
        }

        // Set JRE lib path
        String jre = config.getJREPath();
        if (null != jre) {
            // The JRE path is added only as a native library path, not as a class path.
            loader.setLibraryPath(jre);
        }

        // Set GRE lib path
        String gre = config.getGREPath();
        if (null != gre) {
            // The GRE path is also published as the jrex.gre.path system property before it is
            // added as a library path.
            System.setProperty("jrex.gre.path", gre);
            loader.setLibraryPath(gre);
        }

        // Set Available class path no matter the launch type is class or jar
        Iterator it = config.getClassPathIterator();
        // A null iterator means no entries are configured. setClassPath is called once for each
        // entry, in configuration order.
        if (null != it) {
            for (; it.hasNext();) {
                String path = (String) it.next();
                loader.setClassPath(path);
            }
        }

        // Set library path
        it = config.getLibraryPathIterator();
        if (null != it) {
            for (; it.hasNext();) {
                String path = (String) it.next();
                loader.setLibraryPath(path);
            }
        }
    }

    private static void showErrorAndExit(String message) {
        logString(message);
        // The dialog title is Updater's class name followed by the generic failure title.
        JOptionPane.showMessageDialog(null, message, (updaterClass == null ? (updaterClass = classForName("com.garnelix.harmony.updater.Updater")) : updaterClass).getName()
                + " - " + MSG_FAILURE_TITLE, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    private static void logString(String line) {
        // LogUtil writes the line only when debugging is enabled for this class in
        // starter.properties.
        LogUtil.logString((updaterClass == null ? (updaterClass = classForName("com.garnelix.harmony.updater.Updater")) : updaterClass), line);
    }

    /**
     * Load best look and feel for java application
     * 
     */
    private static void loadLookAndFeel() {
        try {
            // Each failure is ignored, leaving the default look and feel in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException e) {

        }
        catch (InstantiationException e) {

        }
        catch (IllegalAccessException e) {

        }
        catch (UnsupportedLookAndFeelException e) {

        }
    }

    /**
     * Load application configuration and put them into memory
     * 
     * @return Configuration loader object
     */
    public static ConfigurationLoader loadApplicationConfiguration() {
        try {
            // The root is null on systems other than Windows and Mac OS X, or when the path cannot
            // be resolved.
            File curr = FileUtil.getApplicationRoot();
            if (null == curr) {
                logString("Fail to locate application root directory");
                return null;
            }
            File configFile = new File(curr, "configuration.cfg");
            // A missing file is only logged; load() then decides whether configuration loading
            // fails.
            if (!configFile.exists()) {
                logString("Fail to locate application configuration file");
            }

            ConfigurationLoader loader = new ConfigurationLoader();
            if (loader.load(configFile.getCanonicalPath())) {
                // Return loaded configuration
                return loader;
            } else {
                // Fail to load configuration file
                logString("Fail to load and parse application configuration file");
                return null;
            }
        }
        catch (IOException e) {
            logString("IOException occurs in loadApplicationConfiguration. " + e.getMessage());
        }
        // Reached only after an IOException, such as one from getCanonicalPath.
        return null;
    }

    /**
     * update marker file
     */
    private static void MarkUpdateFailure() {
        try {
            // write class name to marker file
            File folder = StarterProperties.getLibraryFolder();
            if (null != folder) {
                File file = new File(folder, FLAG_FILE_NAME);
                // The file is opened in append mode, so each failure adds the class name again;
                // only the file's existence is checked later.
                FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
                writer.write((updaterClass == null ? (updaterClass = classForName("com.garnelix.harmony.updater.Updater")) : updaterClass).getName());
                writer.close();
            }
        }
        catch (IOException e) {
            logString("MarkUpdateFailure: IOException occurs. " + e.getMessage());
        }
    }

    /**
     * Without a library folder this returns false, so every failure is treated as the first one.
     */
    private static boolean isFailureMarkFileExists() {
        File folder = StarterProperties.getLibraryFolder();
        if (null != folder) {
            File file = new File(folder, FLAG_FILE_NAME);
            return file.exists();
        } else {
            return false;
        }
    }

    private static void deleteFailureMarkFile() {
        File folder = StarterProperties.getLibraryFolder();
        if (null != folder) {
            File file = new File(folder, FLAG_FILE_NAME);
            if (file.exists()) {
                // The result of delete is ignored; if deletion fails, the next run sees an earlier
                // failure.
                file.delete();
            }
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown as an error carrying it as the cause,
            // so callers can use this inside expressions without a try block.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
