/*
 * Prepares and starts a client application: it applies any fully downloaded patch from a
 * per-vendor download cache, then registers the application's class and library paths on a
 * HarmonyClassLoader and calls the configured entry method on a new thread. main runs one fixed
 * sequence: debug folder, look and feel, class path from starter properties, logging,
 * configuration, message language, patch step, configuration reload, class loading, installation
 * check, launch. The patch step runs only with system privilege and no delete.cmd in the cache;
 * otherwise the cache is removed. A flag file in the library folder records a failed update, so
 * that a second failure discards the cache silently instead of stopping again. Two static fields
 * hold shared state: the status dialog and the debug folder.
 */
package com.garnelix.harmony.updater;

import com.garnelix.harmony.starter.HarmonyClassLoader;
import com.garnelix.harmony.starter.StarterProperties;
import com.garnelix.harmony.updater.checker.FEHChecker;
import com.garnelix.harmony.updater.configuration.ConfigurationLoader;
import com.garnelix.harmony.updater.log4j.Log4jConfigurator;
import com.garnelix.harmony.updater.message.UpdaterMessageTranslator;
import com.garnelix.harmony.updater.patch.DownloadCache;
import com.garnelix.harmony.updater.patch.UpdateApplication;
import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.updater.util.ReflectionUtil;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;
import com.garnelix.harmony.util.language.LanguageUtil;
import com.garnelix.harmony.util.prefs.AccessPrivilege;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Only static members; all state lives in the two static fields set while main runs.
 */
public class Updater {

    /**
     * These are message keys resolved through UpdaterMessageTranslator, not the text shown to the
     * user.
     */
    private static final String MSG_FAIL_TO_LOAD_CONFIG = "ErrorFailedToLoadConfig";
    private static final String MSG_FAIL_TO_UPDATE_APP = "ErrorFailedToUpdateApp";
    private static final String MSG_FAILURE_TITLE = "ErrorFailureTitle";
    private static final String MSG_INVALID_PARAMETER = "ErrorInvalidParam";
    private static final String MSG_FAIL_TO_LAUNCH = "ErrorFailedToLaunch";
    /**
     * Matched as a case-sensitive substring of the configured launch class name.
     */
    private static final String CLASS_NAME_MAIN_CONTROL = "maincontrol";
    /**
     * Compared case-insensitively with the configured launch type to choose an instance call over
     * a static call.
     */
    private static final String VALUE_OBJECT = "object";
    /**
     * Prefix of the language argument; one character after it, such as '=', is skipped when the
     * value is cut out.
     */
    private static final String ARGUMENT_LANG = "/lang";
    /**
     * Created in the library folder after a failed update and checked on the next run.
     */
    private static final String FLAG_FILE_NAME = "flag.update.fail.tmp";
    /**
     * Shared by main, disposeStatusDlg and showErrorAndExit; null whenever no dialog is showing.
     */
    private static StatusDialog gStatusDlg = null;
    /**
     * Set only by checkDebugSettings; when non-null it replaces the application root as the folder
     * holding Configuration.cfg.
     */
    private static File m_DebugFolder = null;

    public static void main(String[] args) {
        // Must run before loadApplicationConfiguration, which reads the debug folder this sets.
        checkDebugSettings(args);
        loadLookAndFeel();
        // The same loader is later passed to loadHarmonyClasses and to the launch thread.
        final ClassLoader classLoader = addClassPathFromProperties();
        loadLog4jConfig();
        ConfigurationLoader cfgLoader = loadApplicationConfiguration();
        // Without a configuration nothing can be launched, so the process ends with status 0 after
        // the dialog.
        if (null == cfgLoader) {
            JOptionPane.showMessageDialog(null, UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG),
                    UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        String vendor = cfgLoader.getVendor();
        String lang = getLangFromArguments(args);
        // For example a launch class "app.maincontrol.Main" gives true, while "app.MainControl"
        // gives false because indexOf is case-sensitive.
        boolean isFromMainControl = cfgLoader.getLaunchClass().indexOf(CLASS_NAME_MAIN_CONTROL) != -1;
        logString("Set up vendor [" + vendor + "] and languange [" + lang + "]: from MainControl:" + isFromMainControl);
        // An explicit language argument wins; the vendor is passed to the translator only when no
        // language was given and the launch class matched.
        if (null != lang) {
            UpdaterMessageTranslator.getInstance().updateLocale(new Locale(lang));
        } else {
            if (isFromMainControl) {
                UpdaterMessageTranslator.getInstance().setVendor(vendor);
            }
        }
        DownloadCache downloadCache = new DownloadCache(vendor);
        // When this file exists in the cache directory, the cache is removed instead of applied.
        File deleteCmdFile = new File(downloadCache.getDir(), "delete.cmd");
        AccessPrivilege privilege = new AccessPrivilege();
        // check access privilege and existence of delete.cmd first. If user does not have system privilege or delete.cmd is found, update of Harmony is not allowed 
        // and The downloaded cache code should remove the download cache
        if (privilege.hasSystemPrivilege() && !deleteCmdFile.exists()) {
            // The status dialog is shown only when a cache directory is present.
            if (downloadCache.isDirExist()) {
                gStatusDlg = new StatusDialog();
                gStatusDlg.setVisible(true);
                gStatusDlg.toFront();
                // An incomplete download is left in place for a later run; only the dialog is
                // hidden.
                if (downloadCache.isDownloadCompleted()) {
                    logString("Downloaded patch file(s) found. Start to update application.");
                    UpdateApplication updateApplication = new UpdateApplication(cfgLoader, downloadCache);
                    // Short-circuit evaluation means update() runs only when isUpdatable() returns
                    // true.
                    if (updateApplication.isUpdatable() && updateApplication.update()) {
                        // A leftover cache is only logged; the launch still goes ahead.
                        if (!downloadCache.destroyDir()) {
                            logString("Fail to delete downloaded cache directory: " + downloadCache.getDir().getAbsolutePath());
                        }
                        deleteFailureMarkFile();
                    } else if (isFailureMarkFileExists()) {
                        deleteFailureMarkFile();
                        downloadCache.destroyDir();
                    } else {
                        logString("Fail to update patch file(s) to application. Exiting ...");
                        // The flag is written before exiting so the next run takes the branch
                        // above.
                        MarkUpdateFailure();
                        disposeStatusDlg();
                        JOptionPane.showMessageDialog(null, UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_UPDATE_APP),
                                UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE), JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                } else {
                    // clean status message dialog.
                    gStatusDlg.setVisible(false);
                    // Nulling the field makes the later disposeStatusDlg call do nothing; the
                    // dialog is hidden, not disposed.
                    gStatusDlg = null;
                }
            }
        } else {
            // Without system privilege, or with delete.cmd present, an existing cache is
            // discarded.
            if (downloadCache.isDirExist()) {
                downloadCache.destroyDir();
            }
        }

        // Reloaded after the patch step, so the launch reads the configuration file as it stands
        // after any update.
        if (!cfgLoader.reload()) {
            logString("Fail to reload application configuration file.");
            JOptionPane.showMessageDialog(null, UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG),
                    UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        // loadHarmonyClasses casts this loader to HarmonyClassLoader, which
        // addClassPathFromProperties always returns.
        loadHarmonyClasses(classLoader, cfgLoader);
        checkClientInstallation();
        // Final copies are captured by the anonymous Runnable below.
        final ClassLoader i_classLoader = classLoader;
        final ConfigurationLoader i_cfgLoader = cfgLoader;
        final String[] i_args = args;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startApp(i_classLoader, i_cfgLoader, i_args);
            }
        };

        // The application starts on its own thread; main then closes the status dialog and
        // returns.
        Thread thread = new Thread(r);
        thread.start();
        disposeStatusDlg();
    }

    /**
     * Does nothing when no dialog was created or when it was cleared after an incomplete download.
     */
    public static void disposeStatusDlg() {
        if (gStatusDlg != null) {
            gStatusDlg.dispose();
        }
    }

    /**
     * Every argument is checked, so the last match wins. Example: "/LANG=DE" becomes "/lang=de",
     * substring from index 6 yields "de", which LanguageUtil then converts. "/lang" alone fails
     * the length check and null is returned; "/lang=" yields "", which is returned unconverted and
     * treated by main as a given language.
     */
    private static String getLangFromArguments(String[] args) {
        String lang = null;
        Iterator it = Arrays.asList(args).iterator();
        while (it.hasNext()) {
            String argument = ((String) it.next()).toLowerCase();
            if (argument.toLowerCase().startsWith(ARGUMENT_LANG) && argument.length() >= ARGUMENT_LANG.length() + 1) {
                lang = argument.substring(ARGUMENT_LANG.length() + 1);
            }
        }
        if (null != lang && !"".equals(lang)) {
            lang = LanguageUtil.getLangIDIn2Chars(lang);
        }
        return lang;
    }

    /**
     * Reuses the loader that loaded this class when it is a HarmonyClassLoader and adds each
     * existing CLASSPATH entry from starter properties to it through reflection; otherwise returns
     * a new HarmonyClassLoader with no entries added. Every exception is logged and the loader is
     * still returned.
     */
    private static HarmonyClassLoader addClassPathFromProperties() {
        logString("addClassPathFromProperties: enter.");
        HarmonyClassLoader loader = null;
        ClassLoader parent = Updater.class.getClassLoader();
        if (parent instanceof HarmonyClassLoader) {
            loader = (HarmonyClassLoader) parent;
            logString("HarmonyClassLoader used. URLS loaded: ");
            URL[] urls = loader.getURLs();
            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    logString(urls[i].toString());
                }
            }
            try {
                Method isExistsMethod = null;
                Method addURLMethod = null;
                // addURL is declared on URLClassLoader itself, so it is searched there rather than
                // on the subclass.
                Method[] methods = URLClassLoader.class.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if ("addURL".equals(methods[i].getName())) {
                        logString("addClassPathFromProperties: addURL method found.");
                        addURLMethod = methods[i];
                        addURLMethod.setAccessible(true);
                    }
                }
                methods = HarmonyClassLoader.class.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if ("isClassPathExist".equals(methods[i].getName())) {
                        logString("addClassPathFromProperties: isClassPathExist method found.");
                        isExistsMethod = methods[i];
                        isExistsMethod.setAccessible(true);
                    }
                }
                // Without addURL no entry can be added and the loader is returned as it is.
                if (null != addURLMethod) {

                    // The library folder is read before clearStarterProperties nulls the static
                    // m_Properties field; CLASSPATH is read after that.
                    File lib = StarterProperties.getLibraryFolder();
                    clearStarterProperties();
                    String[] classpath = getClassPathFromPropertiesFile();
                    if (null != classpath) {
                        for (int j = 0; j < classpath.length; j++) {
                            File path = null;
                            Object[] params = null;
                            boolean exist = false;
                            path = new File(classpath[j]);
                            // Only entries ending in "jar" get a second try: "a.jar" missing
                            // relative to the working directory becomes lib/a.jar.
                            if (!path.exists() && classpath[j].endsWith("jar")) {
                                path = new File(lib, classpath[j]);
                            }
                            if (!path.exists()) {
                                logString("addClassPathFromProperties: ClassPath [" + classpath[j] + "] not exist.");
                            } else {
                                // When isClassPathExist was not found, exist stays false and every
                                // existing path is added.
                                if (null != isExistsMethod) {
                                    params = new Object[1];
                                    params[0] = path.getAbsolutePath();
                                    exist = (Boolean) isExistsMethod.invoke(loader, params);
                                }
                                if (null != path && path.exists() && !exist) {
                                    URL url = path.toURL();
                                    params = new Object[1];
                                    params[0] = url;
                                    addURLMethod.invoke(loader, params);
                                    logString("addClassPathFromProperties: ClassPath is reset to: " + url.toString());
                                } else if (exist) {
                                    logString("addClassPathFromProperties: ClassPath for " + classpath[j] + " already exists.");
                                }
                            }
                        }
                    } else {
                        logString("addClassPathFromProperties: no ClassPath is found from starter.properties.");
                    }
                }

            } catch (SecurityException e) {
                logString("addClassPathFromProperties: SecurityException occurs. " + e.getMessage());
            } catch (MalformedURLException e) {
                logString("addClassPathFromProperties: MalformedURLException occurs. " + e.getMessage());
            } catch (IllegalArgumentException e) {
                logString("addClassPathFromProperties: IllegalArgumentException occurs. " + e.getMessage());
            } catch (IllegalAccessException e) {
                logString("addClassPathFromProperties: IllegalAccessException occurs. " + e.getMessage());
            } catch (InvocationTargetException e) {
                logString("addClassPathFromProperties: InvocationTargetException occurs. " + e.getMessage());
            } catch (Exception e) {
                logString("addClassPathFromProperties: Exception occurs. " + e.getMessage());
            }
        } else {
            logString("addClassPathFromProperties: create a new HarmonyClassLoader object.");
            // The new loader gets the current loader as its parent.
            loader = new HarmonyClassLoader(parent);
        }
        return loader;
    }

    /**
     * Nulls the static field m_Properties of StarterProperties through reflection; for a static
     * field the object argument of Field.set is ignored. The loop stops at the first match and
     * does nothing when no field has that name.
     */
    private static void clearStarterProperties() {
        Field[] fields = StarterProperties.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if ("m_Properties".equals(fields[i].getName())) {
                fields[i].setAccessible(true);
                try {
                    fields[i].set(StarterProperties.class, null);
                } catch (IllegalArgumentException e) {
                    logString("clearStarterProperties: IllegalArgumentException occurs. " + e.getMessage());
                } catch (IllegalAccessException e) {
                    logString("clearStarterProperties: IllegalAccessException occurs. " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * For example "a.jar;lib" yields ["a.jar", "lib"]; null when the property is absent.
     */
    private static String[] getClassPathFromPropertiesFile() {
        String[] results = null;
        String classPath = StarterProperties.getProperty("CLASSPATH");
        if (null != classPath) {
            results = classPath.split(";");
        }
        return results;
    }

    /**
     * Exactly one argument that names an existing regular file counts as a request to open that
     * file.
     */
    private static boolean isFileExtensionHandlingRequest(String[] args) {
        if (args.length == 1) {
            File file = new File(args[0]);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }
        return false;
    }

    /*
     * Launch Harmony Client
     */
    public static void startApp(ClassLoader loader, ConfigurationLoader config, String[] args) {
        // Note: string array is expected by this reflection
        try {
            List parameters = config.getLaunchParameters();
            int numOfParas = parameters.size();
            int point = 0;
            int origSize = args.length;
            // Launch parameters follow the original arguments: args ["a"] with parameters ["-x",
            // "-y"] gives ["a", "-x", "-y"]; for a file request the array is an exact copy of
            // args.
            String[] newArgs = new String[origSize + (isFileExtensionHandlingRequest(args) ? 0 : numOfParas)];
            for (point = 0; point < origSize; point++) {
                newArgs[point] = args[point];
            }
            if (!isFileExtensionHandlingRequest(args)) {
                Iterator it = parameters.iterator();
                while (it.hasNext()) {
                    String para = (String) it.next();
                    newArgs[point++] = para;
                }
            }
            // The entry method is looked up with a single String[] parameter.
            Class[] types = new Class[1];
            types[0] = String[].class;
            Object[] params = new Object[1];
            params[0] = newArgs;
            // "object" in any case selects an instance call; any other type value selects a static
            // call.
            if (VALUE_OBJECT.compareToIgnoreCase(config.getLaunchType()) == 0) {
                ReflectionUtil.getInstance().callMethod(config.getLaunchClass(), config.getLaunchMethod(), types, params);
            } else {
                ReflectionUtil.getInstance().callStaticMethod(config.getLaunchClass(), config.getLaunchMethod(), types, params);
            }
        } catch (Exception e) {
            // Any exception ends the process through an error dialog that includes the message and
            // the call stack.
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LAUNCH) + "\n" + e.getMessage() + "\n"
                    + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
    }

    /*
     * The function that is responsible to load classes of Harmony client application to the class loader the classLoader -- harmony
     * class loader
     */
    public static void loadHarmonyClasses(ClassLoader classLoader, ConfigurationLoader config) {
        // showErrorAndExit calls System.exit, so the checks below are not reached after a failure.
        if (null == config) {
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_INVALID_PARAMETER));
        }
        if (!config.isValid()) {
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG));
        }
        // The cast requires a HarmonyClassLoader; main passes the one returned by
        // addClassPathFromProperties.
        HarmonyClassLoader loader = (HarmonyClassLoader) classLoader;
        String jre = config.getJREPath();
        if (null != jre) {
            loader.setLibraryPath(jre);
        }
        String gre = config.getGREPath();
        if (null != gre) {
            // The GRE path is published as a system property as well as registered as a library
            // path.
            System.setProperty("jrex.gre.path", gre);
            loader.setLibraryPath(gre);
        }
        // Entries are registered in iterator order; a null iterator adds none.
        Iterator classIt = config.getClassPathIterator();
        if (null != classIt) {
            Iterator it = classIt;
            while (it.hasNext()) {
                String path = (String) it.next();
                loader.setClassPath(path);
            }
        }
        Iterator libIt = config.getLibraryPathIterator();
        if (null != libIt) {
            Iterator it = libIt;
            while (it.hasNext()) {
                String path = (String) it.next();
                loader.setLibraryPath(path);
            }
        }
    }

    /**
     * Load Logging Configuration
     */
    private static void loadLog4jConfig() {
        Log4jConfigurator log = new Log4jConfigurator();
        log.loadConfig();
    }

    /**
     * Check client installation
     */
    private static void checkClientInstallation() {
        // Only on Windows; registration is repaired only when the checker reports it missing.
        if (OSUtil.isWindowsOS()) {
            FEHChecker checker = new FEHChecker();
            if (!checker.isRegistered()) {
                checker.repair();
            }
        }
    }

    /**
     * Show Error and Exit the App
     */
    private static void showErrorAndExit(String message) {
        // The message is logged, the status dialog closed, the class name prefixed to the title,
        // then the process exits with status 0.
        logString(message);
        disposeStatusDlg();
        JOptionPane.showMessageDialog(null, message, Updater.class.getName() + " - "
                + UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE), JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Load Look and Feel
     */
    private static void loadLookAndFeel() {
        // Each listed failure is ignored, leaving the default look and feel in place.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            // This program still work even if it can't load the look and feel.
        } catch (InstantiationException e) {
            // This program still work even if it can't load the look and feel.
        } catch (IllegalAccessException e) {
            // This program still work even if it can't load the look and feel.
        } catch (UnsupportedLookAndFeelException e) {
            // This program still work even if it can't load the look and feel.
        }
    }

    /**
     * Load application configuration file "Configuration.cfg"
     */
    public static ConfigurationLoader loadApplicationConfiguration() {
        // The debug folder takes precedence over the application root. A missing file is only
        // logged and loading is still tried; null is returned when no root is found, parsing fails
        // or an IOException occurs.
        logString("Load Configuration.cfg");
        File curr = null;
        try {
            if (null != m_DebugFolder) {
                curr = m_DebugFolder;
            } else {
                curr = new PackagePath().getApplicationRoot();
            }
            if (null == curr) {
                logString("Fail to locate application root directory");
                return null;
            }
            File configFile = new File(curr, "Configuration.cfg");
            if (!configFile.exists()) {
                logString("Fail to locate application configuration file");
            }
            ConfigurationLoader loader = new ConfigurationLoader();
            if (loader.load(configFile.getCanonicalPath())) {
                return loader;
            } else {
                logString("Fail to load and parse application configuration file");
            }
        } catch (IOException e) {
            logString("IOException occurs in loadApplicationConfiguration. " + e.getMessage());
        }
        return null;
    }

    /**
     * Write the update failure mark file
     */
    private static void MarkUpdateFailure() {
        // Appends the class name to the flag file; only the file's existence is checked later.
        // Nothing is written when the library folder is null.
        File file = null;
        FileWriter writer = null;
        try {
            File folder = StarterProperties.getLibraryFolder();
            if (null != folder) {
                file = new File(folder, FLAG_FILE_NAME);
                writer = new FileWriter(file.getAbsolutePath(), true);
                writer.write(Updater.class.getName());
                writer.close();
            }
        } catch (IOException e) {
            logString("MarkUpdateFailure: IOException occurs. " + e.getMessage());
        }
    }

    /**
     * Check failure mark file
     */
    private static boolean isFailureMarkFileExists() {
        // Returns false when no library folder is known, so no earlier failure can be seen then.
        File folder = StarterProperties.getLibraryFolder();
        if (null != folder) {
            File file = new File(folder, FLAG_FILE_NAME);
            return file.exists();
        }
        return false;
    }

    /**
     * delete failure mark file
     */
    private static void deleteFailureMarkFile() {
        // The result of delete is not checked.
        File folder = StarterProperties.getLibraryFolder();
        if (null != folder) {
            File file = new File(folder, FLAG_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Tags every log line with this class.
     */
    private static void logString(String line) {
        LogUtil.logString(Updater.class, line);
    }

    /**
     * Get debugdir from the commandline arguments. If no debugdir is found, global variable m_DebugFolder are default to null.
     */
    private static void checkDebugSettings(String[] args) {
        // The last "/debugdir=" argument wins; unlike "/lang" the prefix is case-sensitive, and
        // the value is kept only if it names an existing directory.
        String debugDir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("/debugdir=")) {
                debugDir = args[i].substring("/debugdir=".length());
            }
        }
        if (null != debugDir) {
            File folder = new File(debugDir);
            if (folder.exists() && folder.isDirectory()) {
                m_DebugFolder = folder;
            }
        }
    }

}
