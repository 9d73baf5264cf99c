/*
 * Starts a configured application through a HarmonyClassLoader after applying any downloaded
 * patches to it. main runs the steps in a fixed order: it reads the debug folder from the
 * arguments, sets the look and feel, extends the class loader from the starter properties, sets up
 * log4j and loads the configuration. If the process has system privilege it then applies the
 * download cache, and otherwise it discards it. A flag file in the library folder makes a second
 * failed patch run discard the cache rather than stop the launch again. It then reloads the
 * configuration, gives the loader its paths, runs platform checks and an optional USB LAN driver
 * step on Mac OS X, and calls the launch method by reflection on a new thread; fatal errors show a
 * dialog and exit the process.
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
import com.garnelix.harmony.util.prefs.AccessPrivilege;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The main entry point for application updating. This class works on all
 * platform and it performs following tasks:
 * <li>Loads the application configuration file and extract application related
 * information;
 * <li>Create and add the class paths and library paths to the class loader
 * specified in application configuration file;
 * <li>Launch the application using the class, method, parameters and the class
 * loader specified in application configuration file;
 * <li>Before launching the application, the updater will update the files
 * (classes, resources, libraries) for application if there are patch files need
 * to be applied.
 * 
 */
public class Updater {

    /**
     * Message keys looked up through UpdaterMessageTranslator, not the display text itself.
     */
    private static final String MSG_FAIL_TO_LOAD_CONFIG = "ErrorFailedToLoadConfig";
    private static final String MSG_FAIL_TO_UPDATE_APP = "ErrorFailedToUpdateApp";
    /**
     * System property naming the home folder; the command files below live in a fixed subfolder of
     * it.
     */
    private static final String USER_HOME_FOLDER = "user.home";
    /**
     * A pending driver configuration is signalled by this file; the reboot file records that a
     * restart was already requested, so the prompt is skipped on the next run.
     */
    private static final String USBLAN_CONFIG_COMMAND_FILE = "usblanconfig.cmd";
    private static final String USBLAN_REBOOT_COMMAND_FILE = "usblanreboot.cmd";

    private static final String MSG_FAILURE_TITLE = "ErrorFailureTitle";
    private static final String MSG_INVALID_PARAMETER = "ErrorInvalidParam";
    private static final String MSG_FAIL_TO_LAUNCH = "ErrorFailedToLaunch";

    /**
     * Substring searched in the launch class name; a match enables vendor-specific messages and
     * the driver step.
     */
    private static final String CLASS_NAME_MAIN_CONTROL = "maincontrol";
    /**
     * Launch type value, compared without regard to case, that selects an instance method call;
     * any other value selects a static call.
     */
    private static final String VALUE_OBJECT = "object";
    /**
     * Flag file in the library folder that records a failed patch attempt; it decides what the
     * next failure does.
     */
    private static final String FLAG_FILE_NAME = "flag.update.fail.tmp";

    /**
     * Shared by main and disposeStatusDlg; it is set only while a cache directory is being
     * processed, so it may be null.
     */
    private static StatusDialog gStatusDlg = null;
    /**
     * Set only when a /debugdir argument names an existing directory; it then replaces the
     * application root in loadApplicationConfiguration.
     */
    private static File m_DebugFolder = null;

    /**
     * The main entry point to the updater application.
     * 
     * @param args Arguments for this main method.
     */
    public static void main(String[] args) {
        // Must run before loadApplicationConfiguration, which reads the debug folder this sets.
        checkDebugSettings(args);
        loadLookAndFeel();
        // The returned loader is later cast to HarmonyClassLoader in loadHarmonyClasses and passed
        // to startApp.
        ClassLoader classLoader = addClassPathFromProperties();
        loadLog4jConfig();

        ConfigurationLoader cfgLoader = loadApplicationConfiguration();
        if (null == cfgLoader) {
            JOptionPane.showMessageDialog(null , UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG) , UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE) ,
                    JOptionPane.ERROR_MESSAGE);
            // The process exits with status 0 even though loading failed.
            System.exit(0);
        }
        String vendor = cfgLoader.getVendor();

        // The match is case-sensitive: a launch class "a.maincontrol.Main" matches, while
        // "a.MainControl" does not.
        boolean isFromMainControl = cfgLoader.getLaunchClass().indexOf(CLASS_NAME_MAIN_CONTROL) != -1 ? true : false;
        if (isFromMainControl) {
            UpdaterMessageTranslator.getInstance().setVendor(vendor);
        }
        // Apply downloaded updates.
        DownloadCache downloadCache = new DownloadCache(vendor);
        // If a delete.cmd file sits in the cache directory, the patch step is skipped and the else
        // branch below destroys the cache.
        File deleteCmdFile = new File(downloadCache.getDir() , "delete.cmd");
        if (new AccessPrivilege().hasSystemPrivilege() && !deleteCmdFile.exists()) {

            if (downloadCache.isDirExist()) {
                gStatusDlg = new StatusDialog();
                gStatusDlg.setVisible(true);
                gStatusDlg.toFront();

                // An incomplete download leaves the cache in place and only hides the dialog, so a
                // later run sees the cache again.
                if (downloadCache.isDownloadCompleted()) {
                    logString("Downloaded patch file(s) found. Start to update application.");
                    UpdateApplication updateApplication = new UpdateApplication(cfgLoader , downloadCache);
                    // update() runs only when isUpdatable() returns true; either one failing takes
                    // the failure path.
                    if (updateApplication.isUpdatable() && updateApplication.update()) {
                        if (!downloadCache.destroyDir()) {
                            logString("Fail to delete downloaded cache directory: " + downloadCache.getDir().getAbsolutePath());
                        }
                        // A successful update also clears any failure mark left by an earlier run.
                        deleteFailureMarkFile();
                    }
                    else {
                        // A mark left by the previous run means this is the second failure in a
                        // row, so the mark and the cache are dropped and the launch goes on
                        // without the patches.
                        if (isFailureMarkFileExists()) {
                            deleteFailureMarkFile();
                            downloadCache.destroyDir();
                        }
                        else {
                            logString("Fail to update patch file(s) to application. Exiting ...");
                            // First failure: writing the mark makes the next failed run take the
                            // discard path above instead of exiting again.
                            MarkUpdateFailure();
                            disposeStatusDlg();

                            JOptionPane.showMessageDialog(null , UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_UPDATE_APP) , UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE) ,
                                    JOptionPane.ERROR_MESSAGE);

                            System.exit(0);
                        }
                    }
                }
                else {
                    // The dialog is hidden and the reference dropped without dispose, so the later
                    // disposeStatusDlg call does nothing.
                    gStatusDlg.setVisible(false);
                    gStatusDlg = null;
                }
            }
        }
        else {
            if (downloadCache.isDirExist()) downloadCache.destroyDir();
        }

        // Reads the configuration file again as it stands after the patch step; on failure the
        // process exits.
        if (!cfgLoader.reload()) {
            logString("Fail to reload application configuration file.");

            JOptionPane.showMessageDialog(null , UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG) , UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE) ,
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);

        }

        // Exits through showErrorAndExit if the configuration is invalid.
        loadHarmonyClasses(classLoader , cfgLoader);
        checkClientInstallation(); // Check FEH for cognac client
        // The driver step runs only for a main-control launch, for that one vendor (any case), and
        // not when the call is a single-file open request.
        if (isFromMainControl && "logitech".equalsIgnoreCase(vendor) && (!isFileExtensionHandlingRequest(args))) {

            // With && the prompt in isSetupCognacOnMac is only reached when the config command
            // file exists; that method returns false off Mac OS X and may exit the process itself.
            if (isCommandFileExists(USBLAN_CONFIG_COMMAND_FILE) && isSetupCognacOnMac(cfgLoader.getProduct())) {
                logString("run usblan driver configuration command file detected");
                // A return of 0 means success; any other value ends the process with status -1.
                int ret = runUSBLanConfiguration(false);
                if (0 == ret) {
                    logString("usblan driver is configured successfully, removing command file");
                    // clear command files.
                    clearCommandFile(USBLAN_CONFIG_COMMAND_FILE);
                    clearCommandFile(USBLAN_REBOOT_COMMAND_FILE);
                }
                else {
                    logString("fail to config usblan driver, client app. quit");
                    disposeStatusDlg();
                    System.exit(-1);
                }
            }
            else {
                // Reached when the file is missing, when the platform is not Mac OS X, or when the
                // user declined the setup; a leftover config file is removed.
                clearCommandFile(USBLAN_CONFIG_COMMAND_FILE);
            }
        }

        // Final copies so the anonymous Runnable can capture them.
        final ClassLoader loaderForApp = classLoader;
        final ConfigurationLoader configForApp = cfgLoader;
        final String[] argsForApp = args;

        Runnable r = new Runnable() {
            public void run() {
                startApp(loaderForApp , configForApp , argsForApp);
            }
        };
        // The application runs on its own thread; main goes on at once and does not wait for it.
        new Thread(r).start();

        // Dispose the status dialog
        disposeStatusDlg();
    }

    /**
     * Dispose the dialog if it is not null.
     */
    public static void disposeStatusDlg() {
        // The reference is not cleared, so a second call disposes the same dialog again.
        if (gStatusDlg != null) {
            gStatusDlg.dispose();
        }
    }

    /**
     * Add folders and archives to the class paths for the class loader, if they
     * are specified in the starter property file.
     * 
     * @return The HarmonyClassLoader the paths were added to, or a new one
     *         created on top of the current class loader.
     */
    private static HarmonyClassLoader addClassPathFromProperties() {
        logString("addClassPathFromProperties: enter.");
        HarmonyClassLoader loader = null;
        // The updater's own loader: if it is already a HarmonyClassLoader it is extended in place,
        // otherwise a new one is created on top of it and the properties class path is not
        // applied.
        ClassLoader classLoader = Updater.class.getClassLoader();

        if (classLoader instanceof HarmonyClassLoader) {
            logString("addClassPathFromProperties: class loader HarmonyClassLoader found.");
            loader = (HarmonyClassLoader)classLoader;
            try {
                java.lang.reflect.Method methodAddURL = null;
                java.lang.reflect.Method methodIsClassPathExist = null;
                // addURL is protected in URLClassLoader, so it is found by name among the declared
                // methods and made accessible; if several had matched, the last would be used.
                java.lang.reflect.Method[] methods = java.net.URLClassLoader.class.getDeclaredMethods();

                for (int i = 0; i < methods.length; i++) {
                    if ("addURL".equals(methods[i].getName())) {
                        logString("addClassPathFromProperties: addURL method found.");
                        methodAddURL = methods[i];
                        methodAddURL.setAccessible(true);
                    }
                }

                // isClassPathExist is optional; when it is absent, every existing path is added
                // without a duplicate check.
                methods = HarmonyClassLoader.class.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if ("isClassPathExist".equals(methods[i].getName())) {
                        logString("addClassPathFromProperties: isClassPathExist method found.");
                        methodIsClassPathExist = methods[i];
                        methodIsClassPathExist.setAccessible(true);
                    }
                }

                if (null != methodAddURL) {
                    // The library folder is read before the cached properties are cleared on the
                    // next line.
                    File lib = StarterProperties.getLibraryFolder();

                    // Resets the m_Properties field before CLASSPATH is read, so the value held in
                    // that field is not reused.
                    clearStarterProperties();

                    String[] classpath = getClassPathFromPropertiesFile();
                    if (null != classpath) {
                        for (int j = 0; j < classpath.length; j++) {
                            File path = null;
                            Object[] params = null;
                            boolean exist = false;

                            path = new File(classpath[j]);
                            // Entries not found as given and ending in "jar" are retried under the
                            // library folder; for example "a.jar" missing in the working directory
                            // becomes lib/a.jar.
                            if (!path.exists() && classpath[j].endsWith("jar")) {
                                path = new File(lib , classpath[j]);
                            }

                            if (!path.exists()) {
                                logString("addClassPathFromProperties: ClassPath [" + classpath[j] + "] not exist.");
                            }
                            else {
                                // If methodIsClassPathExist is not null, apply it first.
                                if (null != methodIsClassPathExist) {
                                    params = new Object[] { path.getAbsolutePath() };
                                    exist = ((Boolean)methodIsClassPathExist.invoke(loader , params)).booleanValue();
                                }

                                // A path is added only if isClassPathExist did not report it as
                                // already registered.
                                if (null != path && path.exists() && !exist) {
                                    java.net.URL url = path.toURL();
                                    params = new Object[] { url };
                                    methodAddURL.invoke(loader , params);

                                    logString("addClassPathFromProperties: ClassPath is reset to: " + url.toString());
                                }
                                else if (exist) {
                                    logString("addClassPathFromProperties: ClassPath for " + classpath[j] + " already exists.");
                                }
                            }
                        }
                    }
                    else {
                        logString("addClassPathFromProperties: no ClassPath is found from starter.properties.");
                    }
                }
            }
            catch (SecurityException e) {
                logString("addClassPathFromProperties: SecurityException occurs. " + e.getMessage());
            }
            catch (java.net.MalformedURLException e) {
                logString("addClassPathFromProperties: MalformedURLException occurs. " + e.getMessage());
            }
            catch (IllegalArgumentException e) {
                logString("addClassPathFromProperties: IllegalArgumentException occurs. " + e.getMessage());
            }
            catch (IllegalAccessException e) {
                logString("addClassPathFromProperties: IllegalAccessException occurs. " + e.getMessage());
            }
            catch (InvocationTargetException e) {
                logString("addClassPathFromProperties: InvocationTargetException occurs. " + e.getMessage());
            }
            catch (Exception e) {
                logString("addClassPathFromProperties: Exception occurs. " + e.getMessage());
            }
        }
        else {
            logString("addClassPathFromProperties: create a new HarmonyClassLoader object.");
            // Has the current loader as parent; the properties class path is not applied in this
            // branch.
            loader = new HarmonyClassLoader(classLoader);
        }
        return loader;
    }

    /**
     * Reset the static m_Properties field of StarterProperties to null.
     */
    private static void clearStarterProperties() {
        // Finds the field by name among the declared fields; if it is absent nothing changes, and
        // for a static field set() ignores its first argument.
        Field[] fields = StarterProperties.class.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            if ("m_Properties".equals(fields[i].getName())) {
                fields[i].setAccessible(true);
                try {
                    fields[i].set(StarterProperties.class , null);
                }
                catch (IllegalArgumentException e) {
                    logString("clearStarterProperties: IllegalArgumentException occurs. " + e.getMessage());
                }
                catch (IllegalAccessException e) {
                    logString("clearStarterProperties: IllegalAccessException occurs. " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Get jar files which will be added into class path from Starter properties.
     * 
     * @return Splitted array of jars in starter.properties; else return null.
     */
    private static String[] getClassPathFromPropertiesFile() {
        String[] results = null;
        String classPath = StarterProperties.getProperty("CLASSPATH");

        // Entries are separated by ";": "a.jar;b.jar" gives two entries, while an empty value
        // gives one empty entry, which then fails the existence check and is only logged.
        if (null != classPath) results = classPath.split(";");

        return results;
    }

    /**
     * True only for exactly one argument that names an existing regular file; such a call
     * suppresses the extra launch parameters and the driver step.
     */
    private static boolean isFileExtensionHandlingRequest(String[] args) {
        if (args.length == 1) {
            File file = new File(args[0]);
            if (file.exists() && file.isFile()) return true;
        }
        return false;
    }

    /**
     * Launch the application with the specified configuration information.
     * 
     * @param loader The class loader to launch application.
     * @param config Configuration file loader which points to the configuration
     *            file.
     * @param args The input parameters for the application.
     */
    public static void startApp(final ClassLoader loader , ConfigurationLoader config , String[] args) {
        try {

            // Get additional parameters for launched application
            List parameters = config.getLaunchParameters();
            // The new array is the passed arguments followed by the configured parameters in list
            // order; for example 2 arguments and 3 parameters give 5 entries, while a single-file
            // request keeps just its 1 argument.
            final int numOfParas = parameters.size();

            int point = 0;
            final int origSize = args.length;
            String[] newArgs = new String[origSize + (isFileExtensionHandlingRequest(args) ? 0 : numOfParas)];
            for (point = 0; point < origSize; point++) {
                newArgs[point] = args[point];
            }

            // Add additional parameters
            if (!isFileExtensionHandlingRequest(args)) {
                Iterator it = parameters.iterator();
                while (it.hasNext()) {
                    // Every configured launch parameter must be a String, or the cast throws and
                    // the catch below ends the process.
                    String para = (String)it.next();
                    newArgs[point++] = para;
                }
            }
            // The launch method must take a single String[] parameter.
            Class[] types = { String[].class };
            Object[] params = new Object[] { newArgs };

            if (VALUE_OBJECT.compareToIgnoreCase(config.getLaunchType()) == 0) { // launch class is an object
                ReflectionUtil.getInstance().callMethod(config.getLaunchClass() , config.getLaunchMethod() , types , params);
            }
            else { // launch class is a static
                ReflectionUtil.getInstance().callStaticMethod(config.getLaunchClass() , config.getLaunchMethod() , types , params);
            }
        }
        catch (Exception e) {
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LAUNCH) + "\n" + e.getMessage() + "\n" + e.getMessage() + "\n" + LogUtil.getCallStack(e));
        }
    }

    /**
     * Set the paths(including class path and library path) to the specified
     * class loader.
     * 
     * @param classLoader A instance of the class loader.
     * @param config The configuration tree of application.
     */
    public static void loadHarmonyClasses(ClassLoader classLoader , ConfigurationLoader config) {
        // General check
        if (null == config) {
            // showErrorAndExit ends the process, so the lines below never see a null config.
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_INVALID_PARAMETER));
        }
        if (!config.isValid()) {
            showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG));
        }

        // The cast requires a HarmonyClassLoader; main always passes the loader from
        // addClassPathFromProperties.
        HarmonyClassLoader loader = (HarmonyClassLoader)classLoader;

        // Set the JRE path
        String jre = config.getJREPath();
        if (null != jre) {
            loader.setLibraryPath(jre);
        }

        // Set the GRE path
        String gre = config.getGREPath();
        if (null != gre) {
            // The GRE path is also published as a system property, in addition to being added as a
            // library path.
            System.setProperty("jrex.gre.path" , gre);
            loader.setLibraryPath(gre);
        }

        // Set the class paths
        Iterator classIt = config.getClassPathIterator();
        // A null iterator means there are no entries and is skipped.
        if (null != classIt) {
            Iterator it = classIt;
            while (it.hasNext()) {
                String path = (String)it.next();
                loader.setClassPath(path);
            }
        }

        // Set the library paths
        Iterator libIt = config.getLibraryPathIterator();
        if (null != libIt) {
            Iterator it = libIt;
            while (it.hasNext()) {
                String path = (String)it.next();
                loader.setLibraryPath(path);
            }
        }
    }

    /**
     * Load log4j configuration.
     */
    private static void loadLog4jConfig() {
        Log4jConfigurator config = new Log4jConfigurator();
        config.loadConfig();
    }

    /**
     * Check the FEH installation for cognac client.
     */
    private static void checkClientInstallation() {
        // Only on Windows, and the repair runs only if the checker reports it is not registered.
        if (OSUtil.isWindowsOS()) {
            FEHChecker checker = new FEHChecker();
            if (!checker.isRegistered()) {
                checker.repair();
            }
        }
    }

    /**
     * Show the error message and exit immediately.
     * 
     * @param error Error message.
     */
    private static void showErrorAndExit(String error) {
        logString(error);
        // The status dialog is disposed first so it does not stay next to the modal error message;
        // the exit happens once the message is dismissed.
        disposeStatusDlg();
        JOptionPane.showMessageDialog(null , error , Updater.class.getName() + " - " + UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE) , JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Load look and feel to update look and feel of Java GUI.
     */
    private static void loadLookAndFeel() {
        // Any failure is ignored and the default look and feel stays in use.
        try {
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
     * Load application configuration file and parsing it.
     * 
     * @return A ConfigurationLoader object or else return null.
     */
    public static ConfigurationLoader loadApplicationConfiguration() {
        try {
            File curr = null;
            // The debug folder, when set, takes priority over the application root.
            if (null != m_DebugFolder) {
                curr = m_DebugFolder;
            }
            else {
                // Locate the application root
                curr = new PackagePath().getApplicationRoot();
            }

            if (null == curr) {
                logString("Fail to locate application root directory");
                return null;
            }

            // Locate the configuration file
            File configFile = new File(curr , "configuration.cfg");
            // A missing file is only logged; load() then decides whether null is returned.
            if (!configFile.exists()) {
                logString("Fail to locate application configuration file");
            }

            // Load configuration file and parsing it
            ConfigurationLoader loader = new ConfigurationLoader();
            // getCanonicalPath may throw IOException, which is caught below and also yields null.
            if (loader.load(configFile.getCanonicalPath())) return loader;

            logString("Fail to load and parse application configuration file");
        }
        catch (IOException e) {
            logString("IOException occurs in loadApplicationConfiguration. " + e.getMessage());
        }
        return null;
    }

    /**
     * Create a flag file in folder Library if failed to update the patch to the classes|jars.
     */
    private static void MarkUpdateFailure() {
        try {
            // With no library folder, no mark is written and isFailureMarkFileExists stays false.
            File folder = StarterProperties.getLibraryFolder();

            if (null != folder) {
                File file = new File(folder , FLAG_FILE_NAME);
                // Opened in append mode, so each failure adds the class name again; only the
                // file's existence is checked elsewhere.
                FileWriter writer = new FileWriter(file.getAbsolutePath() , true);
                writer.write(Updater.class.getName());
                writer.close();
            }
        }
        catch (IOException e) {
            logString("MarkUpdateFailure: IOException occurs. " + e.getMessage());
        }
    }

    /**
     * Check if there is the flag file exists in folder Library dir.
     */
    private static boolean isFailureMarkFileExists() {
        File folder = StarterProperties.getLibraryFolder();

        if (null != folder) {

            File file = new File(folder , FLAG_FILE_NAME);
            return file.exists();
        }

        return false;
    }

    /**
     * Delete the flag file for failure update.
     */
    private static void deleteFailureMarkFile() {
        File folder = StarterProperties.getLibraryFolder();

        if (null != folder) {
            File file = new File(folder , FLAG_FILE_NAME);
            if (file.exists()) {
                // The result of delete() is ignored; a mark that cannot be deleted stays in place.
                file.delete();
            }
        }
    }

    /**
     * Log the given string.
     * 
     * @param line Given string.
     */
    private static void logString(String line) {
        LogUtil.logString(Updater.class , line);
    }

    /**
     * On Mac OS X, returns true at once if the reboot file exists; otherwise it asks two
     * questions: Yes then OK writes the reboot file, restarts and exits with 0, Yes then Cancel
     * exits with -1, and No returns false. A null title becomes an empty one.
     */
    private static boolean isSetupCognacOnMac(String title) {

        if (OSUtil.isMacOsx()) {
            if (null == title) {
                title = "";
            }
            // if reboot file is there, no need to show message
            if (isCommandFileExists(USBLAN_REBOOT_COMMAND_FILE)) {
                return true;
            }
            String msg = UpdaterMessageTranslator.getInstance().getText("MsgSetupCognac");
            int subop = JOptionPane.showConfirmDialog(null , msg , title , JOptionPane.YES_NO_OPTION);

            if (JOptionPane.YES_OPTION == subop) {
                msg = UpdaterMessageTranslator.getInstance().getText("MsgRestartComputer");
                subop = JOptionPane.showConfirmDialog(null , msg , title , JOptionPane.OK_CANCEL_OPTION);

                if (JOptionPane.OK_OPTION == subop) {
                    createCommandFile(USBLAN_REBOOT_COMMAND_FILE);
                    // Call script to shutdown and restart.
                    restartComputerByAppleScript();
                    System.exit(0);
                }
                else {
                    System.exit(-1);
                }
            }
        }

        return false;
    }

    private static void createCommandFile(String fileName) {
        File folder = new File(System.getProperty(USER_HOME_FOLDER) , "logitech");
        File cmdFile = new File(folder , fileName);
        PackagePath helper = new PackagePath();
        // Writes a single space into the command file through PackagePath.createFile; only its
        // existence matters to isCommandFileExists.
        helper.createFile(cmdFile , " ");

    }

    private static boolean isCommandFileExists(String fileName) {
        File folder = new File(System.getProperty(USER_HOME_FOLDER) , "logitech");
        File cmdFile = new File(folder , fileName);
        // Counts only as present when it is a regular file; both outcomes are logged.
        if (cmdFile.exists() && cmdFile.isFile()) {
            logString("command file found: " + cmdFile.getAbsolutePath());
            return true;
        }
        else {
            logString("command file not found: " + cmdFile.getAbsolutePath());
        }

        return false;
    }

    private static void clearCommandFile(String fileName) {
        File folder = new File(System.getProperty(USER_HOME_FOLDER) , "logitech");
        File cmdFile = new File(folder , fileName);
        if (cmdFile.exists() && cmdFile.isFile()) {
            logString("command file remmoved: " + cmdFile.getAbsolutePath());
            // The result of delete() is ignored.
            cmdFile.delete();

        }
    }

    /**
     * Calls the driver configuration by name through ReflectionUtil with one boolean argument and
     * unboxes the Integer result; main treats 0 as success and always passes false.
     */
    private static int runUSBLanConfiguration(boolean fromPatch) {
        final String CLASS_NAME = "com.garnelix.harmony.cognac.mac.workaround.CognacUSBLanDriverWorkaround";
        final String METHOD_NAME = "runDriverConfiguration";
        Class[] types = { boolean.class };
        Object[] params = new Object[] { new Boolean(fromPatch) };
        Integer ret = (Integer)ReflectionUtil.getInstance().callMethod(CLASS_NAME , METHOD_NAME , types , params);

        return ret.intValue();
    }

    // Looks for an argument of the form /debugdir=folderName
    private static void checkDebugSettings(String[] args) {
        String debugDir = null;
        for (int i = 0; i < args.length; i++) {
            // The last matching argument wins: "/debugdir=/tmp/app" gives "/tmp/app"; the argument
            // is still passed on to the application.
            if (args[i].startsWith("/debugdir=")) {
                debugDir = args[i].substring("/debugdir=".length());
            }
        }

        if (null != debugDir) {
            File folder = new File(debugDir);
            // A folder that does not exist or is not a directory is ignored, and the application
            // root is used instead.
            if (folder.exists() && folder.isDirectory()) {
                m_DebugFolder = folder;
            }
        }
    }

    private static void restartComputerByAppleScript() {
        final String CLASS_NAME = "com.garnelix.harmony.applescript.AppleScript";
        final String METHOD_NAME = "restartComputer";

        // Calls the no-argument restart method by reflection; isSetupCognacOnMac exits right after
        // it returns.
        ReflectionUtil.getInstance().callMethod(CLASS_NAME , METHOD_NAME , new Class[] {} , new Object[] {});
    }
}
