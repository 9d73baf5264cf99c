/*
 * Starts the desktop client and dispatches its command-line operation. main sets up logging and
 * the look and feel, scans the arguments for vendor, language and stop, and fixes the default
 * locale from the argument or from saved preferences. It then registers cookie, web-host and skin
 * services with the shared ServiceManager and builds a per-skin lock path under the user's home.
 * Each lock path and the arguments go to a CommandProcessor with a fresh CommandHandler. The
 * handler's runCommand parses the same arguments again to pick an operation and drives a lazily
 * built MainControl to show the tray menu, open a browser or handle a file. Services must be
 * registered before runCommands runs, because both runCommands and runCommand fetch ISkinService
 * from the ServiceManager.
 */
package com.garnelix.harmony.client.maincontrol;

import com.apple.eawt.Application;
import com.garnelix.harmony.client.common.ClientLanguages;
import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.operation.ClientOperationFactory;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.operation.IOperationFactory;
import com.garnelix.harmony.common.operation.OperationManager;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.common.web.cookie.ASPCookieService;
import com.garnelix.harmony.oemdata.commands.MainCommand;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main, Entry point of application client
 */
public class Main extends MainCommand {
    /**
     * Used only to log failures while setting the look and feel, at info level.
     */
    private static final Logger LOGGER = Logger.getLogger(Main.class);

    /**
     * Main constructor
     *
     * @param i_url unused
     */
    public Main(String i_url) {
        // The constructor must run off the Swing event dispatch thread; the check fires only when
        // assertions are enabled.
        assert !SwingUtilities.isEventDispatchThread();
    }

    /**
     * Callback handed to CommandProcessor; runCommand is synchronized, so concurrent calls on one
     * handler run one at a time.
     */
    public static class CommandHandler implements ICommandHandler {
        private MainControl mMainControl;

        /**
         * Builds the controller on first use and returns the same instance afterwards; macOS gets
         * the MacMainControl subclass, and both share the same OperationManager construction.
         */
        public MainControl getMainControl() {
            if (mMainControl == null) {
                if (OSUtil.isMacOsx()) {
                    mMainControl = new MacMainControl(new OperationManager(createUnitManager(),
                            createOperationFactory(), true));
                } else {
                    mMainControl = new MainControl(new OperationManager(createUnitManager(),
                            createOperationFactory(), true));
                }
            }
            return mMainControl;
        }

        /**
         * Hook for subclasses to supply another UnitManager; called only while getMainControl
         * builds the controller.
         */
        protected UnitManager createUnitManager() {
            return new UnitManager();
        }

        /**
         * Hook for subclasses to supply another operation factory, also used only when the
         * controller is first built.
         */
        protected IOperationFactory createOperationFactory() {
            return new ClientOperationFactory();
        }

        /**
         * Run the command line arguments
         *
         * @param i_args command line arguments
         * @return true if successful
         */
        public synchronized boolean runCommand(String[] i_args) {
            // Defaults when no argument overrides them: the monitor operation, the configured
            // default URL and the generic skin.
            String lOperation = "/monitor";
            String lUrl = ClientProperties.getDefaultUrl();
            Skin lSkin = Skin.GENERIC_SKIN;

            // Walk through each given argument
            List lCommandList = Arrays.asList(i_args);
            Iterator lArgIter = lCommandList.iterator();
            while (lArgIter.hasNext()) {
                String lArgument = (String) lArgIter.next();

                if (lArgument.toLowerCase().startsWith("/url")) {
                    if (lArgument.length() >= "/url".length() + 1) {
                        lUrl = lArgument.substring("/url".length() + 1);
                    }
                } else if (lArgument.toLowerCase().startsWith("/config")) {
                    if (lArgument.length() >= "/config".length() + 1) {
                    }
                } else if (lArgument.toLowerCase().startsWith("/vendor")) {
                    if (lArgument.length() >= "/vendor".length() + 1) {
                        // The vendor value is lower-cased before building the skin, so
                        // "/vendor:Foo" selects skin "foo".
                        String lVendor = lArgument.substring("/vendor".length() + 1).toLowerCase();
                        lSkin = new Skin(lVendor);
                    }
                } else if (lArgument.toLowerCase().startsWith("/lang")) {
                } else if (lArgument.toLowerCase().startsWith("/debug")) {
                } else {
                    // Any other argument is the operation
                    lOperation = lArgument;
                }
            }

            // Reloads skin texts for the default locale, which main may have changed from the
            // language preference.
            ISkinService lSkinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
            lSkinService.reloadLocale(Locale.getDefault());

            boolean isPatcherMode = ClientProperties.isRunInPatcherMode();

            // Override argument in patcher mode
            if (isPatcherMode && !lOperation.equalsIgnoreCase("/stop")) {
                lOperation = "/launchbrowser";
            }

            // Checked after the patcher override, so the marker file wins even over "/stop"; the
            // check deletes the marker, so it triggers once.
            if (isLaunchBrowserDetected()) {
                lOperation = "/launchbrowser";
            }

            assert lOperation != null;
            assert lUrl != null;

            System.out.println("args:");
            for (int i = 0; i < i_args.length; i++) {
                System.out.println(i_args[i]);
            }

            // Check user name, password setting
            PreferenceHolder preferences = new PreferenceHolder(lSkin.getSkinName());
            preferences.load();
            if (!preferences.isSaveAuthenticationSetting()) {
                preferences.setUserId("");
                preferences.setPassword("");
                preferences.setDomainName("");
                preferences.save();
            }

            // Determine if we monitor devices or just launch a browser
            if (lOperation.equalsIgnoreCase("/monitor")) {
                MainControl mainControl = getMainControl();
                mainControl.showTrayMenu(lSkin);
                // Keep running, do nothing
                return true;
            } else if (lOperation.equalsIgnoreCase("/stop")) {
                return false;
            } else if (lOperation.equalsIgnoreCase("/launchbrowser")) {
                MainControl mainControl = getMainControl();
                mainControl.showTrayMenu(lSkin);
                mainControl.showBrowser(lSkin, lUrl);
            } else if (lOperation.equalsIgnoreCase("/config")) {
                MainControl mainControl = getMainControl();
                mainControl.showTrayMenu(lSkin);

            } else {
                // Must be a file to handle
                String lFileName = lOperation;

                MainControl mainControl = getMainControl();
                mainControl.showTrayMenu(lSkin);
                // Refresh USB connection
                mainControl.refreshUSBConnection();
                // The USB connection is refreshed before the file is handled.
                return mainControl.handleFile(lSkin, lFileName);
            }
            return true;
        }

        /**
         * Builds a controller first if none exists yet, then asks it to terminate with a null
         * argument.
         */
        public void terminateApp() {
            MainControl mainControl = getMainControl();
            mainControl.terminateApplication(null);
        }

        /**
         * Looks for a one-shot "launchbrowser.cmd" marker in the library folder and deletes it
         * when found.
         */
        private boolean isLaunchBrowserDetected() {
            PackagePath lHelper = new PackagePath();
            File lFolder = lHelper.getLibraryFolder();
            File lTmpFile = new File(lFolder, "launchbrowser.cmd");
            if (lTmpFile.exists()) {
                lTmpFile.delete();
                return true;
            }
            return false;
        }
    }

    /**
     * Application entry point
     *
     * @param i_args arguments to run
     */
    public static void main(String[] i_args) {
        // Logging is configured from log4j.properties in the working directory only when that file
        // exists.
        if (new File("log4j.properties").exists()) {
            PropertyConfigurator.configure("log4j.properties");
        }

        initializeLookAndFeel();

        Skin lSkin = Skin.GENERIC_SKIN;
        String lOperation = "/monitor";
        String lLanguage = "";

        // Walk through each given argument
        List lCommandList = Arrays.asList(i_args);
        Iterator lArgIter = lCommandList.iterator();
        while (lArgIter.hasNext()) {
            // Each argument is lower-cased as a whole, so the vendor and language values read here
            // are always lower case.
            String lArgument = ((String) lArgIter.next()).toLowerCase();

            if (lArgument.startsWith("/vendor")) {
                if (lArgument.length() >= "/vendor".length() + 1) {
                    String lVendor = lArgument.substring("/vendor".length() + 1).toLowerCase();
                    lSkin = new Skin(lVendor);
                }
            } else if (lArgument.toLowerCase().startsWith("/lang")) {
                if (lArgument.length() >= "/lang".length() + 1) {
                    lLanguage = lArgument.substring("/lang".length() + 1);
                }
            } else if (lArgument.equalsIgnoreCase("/stop")) {
                // Only an exact "/stop" argument, in any case, switches the operation; runCommand
                // sees the full argument list again later.
                lOperation = "/stop";
            }
        }

        // Initialize Language
        String lDefaultLanguage = null;
        PreferenceHolder preferences = new PreferenceHolder(lSkin.getSkinName());
        preferences.load();

        // A language given on the command line is translated and saved, so later launches without
        // "/lang" reuse it; if translation gives null, nothing is saved and the locale stays
        // unchanged.
        if (!"".equals(lLanguage)) {
            lDefaultLanguage = ClientLanguages.translateLanguageID(lLanguage);
            if (null != lDefaultLanguage) {
                // Save the command line language in the preferences
                preferences.setDefaultLanguage(lDefaultLanguage);
                preferences.save();
            }
        } else if (!OSUtil.isMacOsx()) {
            // On macOS without "/lang", the saved language is not applied, so the system locale
            // remains.
            lDefaultLanguage = preferences.getDefaultLanguage();
        }

        // new Locale takes the translated id as its language code; an empty or null id leaves the
        // JVM default untouched.
        if (null != lDefaultLanguage && !"".equals(lDefaultLanguage)) {
            Locale lLocale = new Locale(lDefaultLanguage);
            // Set default language
            Locale.setDefault(lLocale);
        }

        // These services must be registered before runCommands, which looks services up through
        // the same ServiceManager singleton.
        ASPCookieService cookieService = new ASPCookieService();
        ServiceManager.getInstance().registerService(cookieService);
        DynamicWebHostService webHostService = new DynamicWebHostService();
        ServiceManager.getInstance().registerService(webHostService);

        // If we are trying to tell another instance to stop, we have to do it
        // for each skin.
        if ("/stop".equals(lOperation) && Skin.GENERIC_SKIN.equals(lSkin)) {
            SkinServiceImp skinService = new SkinServiceImp(true);
            ServiceManager.getInstance().registerService(skinService);
            skinService.readSkins();

            Iterator lSkinIter = skinService.getAllSkins().iterator();
            while (lSkinIter.hasNext()) {
                lSkin = (Skin) lSkinIter.next();
                runCommands(i_args, lSkin);
            }
        } else {
            // Without a stop request, only the chosen skin is registered and run.
            SkinServiceImp skinService = new SkinServiceImp();
            ServiceManager.getInstance().registerService(skinService);
            runCommands(i_args, lSkin);
        }
    }

    /**
     * Method to run the command arguments of a particular skin.
     *
     * @param i_args command line arguments
     * @param i_oemSkin skin to run the arguments for
     */
    private static void runCommands(String[] i_args, Skin i_oemSkin) {
        ISkinService lSkinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);

        // The port comes from the skin's message translator and is only printed here.
        IMessageTranslatorService lMsgTranService = lSkinService.getMessageTranslatorService(i_oemSkin);

        int port = lMsgTranService.getPort();
        System.out.println("Port : " + port);

        File monitorDirectory = null;
        String skinFolder = i_oemSkin.getFolderName();

        // The lock path is <home>/<folder>/Monitor/<folder>Lock; for home "/home/u" and folder
        // "Foo" it is "/home/u/Foo/Monitor/FooLock".
        String homeStr1 = System.getProperty("user.home");
        File homeFile = new File(homeStr1);
        if (homeFile.exists()) {
            File lFolderFile = new File(homeStr1 + File.separator + skinFolder);
            if (!lFolderFile.exists()) {
                // The results of mkdir are not checked.
                lFolderFile.mkdir();
            }

            monitorDirectory = new File(homeStr1 + File.separator + skinFolder + File.separator + "Monitor");
            if (!monitorDirectory.exists()) {
                monitorDirectory.mkdir();
            }
        }

        // If the home directory does not exist, monitorDirectory stays null and java.io.File
        // resolves the lock name against the working directory.
        File lockDir = new File(monitorDirectory, skinFolder + "Lock");
        try {
            // If the canonical path cannot be resolved, the commands for this skin are skipped and
            // only a stack trace is printed.
            runCommands(i_args, lockDir.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void runCommands(String[] i_args, String i_lockFile) {
        assert !SwingUtilities.isEventDispatchThread();
        // A new handler and processor are built on every call, so each skin in the stop loop gets
        // its own controller state and lock path.
        CommandHandler commandHandler = new CommandHandler();
        CommandProcessor commandProcessor = new CommandProcessor(i_lockFile);
        commandProcessor.executeCommand(commandHandler, i_args);
    }

    /**
     * Initialize the look and feel to the native look and feel
     */
    private static void initializeLookAndFeel() {
        try {
            // Switches Swing to the platform's native look and feel.
            String pNativeLookAndFeel = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(pNativeLookAndFeel);

            if (OSUtil.isMacOsx()) {
                // On macOS the About entry is removed from the application menu when present.
                Application lApp = new Application();
                if (lApp.isAboutMenuItemPresent()) {
                    lApp.removeAboutMenuItem();
                }
            }
        } catch (ClassNotFoundException i_ClassNotFoundException) {
            // Each look-and-feel failure is only logged, and startup continues with the look and
            // feel already in place.
            LOGGER.info("Main: " + i_ClassNotFoundException.toString());
        } catch (InstantiationException i_InstantiationException) {
            LOGGER.info("Main: " + i_InstantiationException.toString());
        } catch (IllegalAccessException i_IllegalAccessException) {
            LOGGER.info("Main: " + i_IllegalAccessException.toString());
        } catch (UnsupportedLookAndFeelException i_UnsupportedLookAndFeelException) {
            LOGGER.info("Main: " + i_UnsupportedLookAndFeelException.toString());
        }
    }
}
