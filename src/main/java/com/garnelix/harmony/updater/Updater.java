/*
 * Prepares the runtime, applies any fully downloaded patches, then launches the configured
 * application. main sets the user-app property, reads debug arguments, picks a HarmonyClassLoader
 * and loads Configuration.cfg. When the process has system privilege and no delete.cmd is pending,
 * it applies cached patches. It then reloads the configuration, adds its class and library paths
 * to the loader and calls the launch method on a new thread. Two static fields are shared: the
 * status dialog and the debug folder, which checkDebugSettings must set before the configuration
 * is loaded. A flag file in the library folder records a failed patch between runs.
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
 * This class contains business logic to load external/internal JAR/DLLS and to
 * start Harmony Application Suite.
 *
 */
public class Updater {

	/**
	 * These are message keys resolved by UpdaterMessageTranslator.getText, not the text shown to
	 * the user.
	 */
	private static final String MSG_FAIL_TO_LOAD_CONFIG = "ErrorFailedToLoadConfig";
	private static final String MSG_FAIL_TO_UPDATE_APP = "ErrorFailedToUpdateApp";
	private static final String MSG_FAILURE_TITLE = "ErrorFailureTitle";
	private static final String MSG_INVALID_PARAMETER = "ErrorInvalidParam";
	private static final String MSG_FAIL_TO_LAUNCH = "ErrorFailedToLaunch";

	/**
	 * Matched as a case-sensitive substring of the launch class name, so "com.x.maincontrol.Main"
	 * matches but "MainControl" does not.
	 */
	private static final String CLASS_NAME_MAIN_CONTROL = "maincontrol";

	/**
	 * Compared case-insensitively with the launch type in startApp: a match selects an instance
	 * call, any other value a static call.
	 */
	private static final String VALUE_OBJECT = "object";

	/**
	 * One separator character after this prefix is skipped, so "/lang=de" yields "de".
	 */
	private static final String ARGUMENT_LANG = "/lang";

	/**
	 * Lives in the library folder, and only its existence matters: it marks that an earlier patch
	 * attempt failed.
	 */
	private static final String FLAG_FILE_NAME = "flag.update.fail.tmp";
	/**
	 * Holds the dialog shown while patches are applied, or null when none was opened.
	 */
	private static StatusDialog gStatusDlg = null;

	/**
	 * Set only by checkDebugSettings for an existing directory; when set it replaces the
	 * application root as the place to find Configuration.cfg.
	 */
	private static File m_DebugFolder = null;

	/**
	 * On macOS this is the working directory plus "/Java", elsewhere APPDATA plus "/myapp"; if
	 * APPDATA is unset, getenv gives null and the result is "null/myapp".
	 */
	static String getUserAppDirectory(){
		String userApp = null;

		if( OSUtil.isMacOsx() ){
			userApp = System.getProperty("user.dir") + "/Java";  
		}else {
			userApp = System.getenv("APPDATA") + "/myapp";
		}

		return userApp;
	}

	/**
	 * main routine of program
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		// Published as a system property first, so that code loaded later can read it.
		System.setProperty("userApp.root", getUserAppDirectory());
		
        // Must run before loadApplicationConfiguration, which reads the debug folder this call may
        // set.
        checkDebugSettings(args);

		loadLookAndFeel();

		HarmonyClassLoader loader = addClassPathFromProperties();

		loadLog4jConfig();

		ConfigurationLoader cfgLoader = loadApplicationConfiguration();
		// A null loader means the file could not be located, parsed or read; the process shows a
		// dialog and exits with status 0.
		if( null == cfgLoader ){
			JOptionPane.showMessageDialog(null,
					UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG),
					UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE),
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		String vendor = cfgLoader.getVendor();

		String lang = getLangFromArguments(args);
		boolean isFromMainControl = (cfgLoader.getLaunchClass().indexOf(CLASS_NAME_MAIN_CONTROL)!=-1)? true : false;

		logString("Set up vendor [" + vendor + "] and languange [" + lang + "]: from " + "MainControl:" + isFromMainControl); //$NON-NLS-1$ //$NON-NLS-2$

		// An explicit language wins; the vendor only sets the translator when no /lang argument
		// was given and the launch class matches maincontrol.
		if( null != lang ){
			//language should have a higher priority to take effect.
			UpdaterMessageTranslator.getInstance().updateLocale(new Locale(lang));
		}else if( isFromMainControl ){
			//ignore vendor parameter if it's not from MainControl.
			UpdaterMessageTranslator.getInstance().setVendor(vendor);
		}

		DownloadCache downloadCache = new DownloadCache(vendor);

		// Patching is skipped while a pending delete script exists
		File deleteCmdFile = new File(downloadCache.getDir(), "delete.cmd");

		// Patching needs system privilege and no pending delete.cmd; otherwise any existing cache
		// directory is destroyed, so the cached patches are not applied on a later start.
		if (new AccessPrivilege().hasSystemPrivilege() && ! deleteCmdFile.exists()) {
			if( downloadCache.isDirExist() ){
				gStatusDlg = new StatusDialog();
				gStatusDlg.setVisible(true);
				gStatusDlg.toFront();

				// When the download is incomplete, only the dialog is closed and the cache is left
				// as it is.
				if( downloadCache.isDownloadCompleted() ){		//if all patch file(s) have been downloaded.
					logString( "Downloaded patch file(s) found. Start to update application." ); //$NON-NLS-1$
					UpdateApplication updateApplication = new UpdateApplication(cfgLoader, downloadCache);
					// Short-circuit evaluation means update() runs only when isUpdatable() is
					// true; on success the flag file is removed as well as the cache.
					if( updateApplication.isUpdatable() && updateApplication.update() ){
						if( !downloadCache.destroyDir() ){
							logString( "Fail to delete downloaded cache directory: " + downloadCache.getDir().getAbsolutePath() ); //$NON-NLS-1$
						}
						//Delete the update fail flag file if it exists.
						deleteFailureMarkFile();
					}else{
						// Failure handling spans two runs: the first failure writes the flag,
						// shows an error and exits; the next failure finds the flag, removes both
						// flag and cache, and starts the unpatched application.
						if( isFailureMarkFileExists() ){
							deleteFailureMarkFile();
							downloadCache.destroyDir();
						}else{
							logString( "Fail to update patch file(s) to application. Exiting ..." ); //$NON-NLS-1$

							MarkUpdateFailure();

							disposeStatusDlg();

							JOptionPane.showMessageDialog(null,
									UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_UPDATE_APP),
									UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE),
									JOptionPane.ERROR_MESSAGE);

							System.exit( 0 );
						}
					}
				}else{			//if some patch file(s) are missing.
					// Nulling the field stops the later disposeStatusDlg call from disposing this
					// dialog again.
					gStatusDlg.dispose();
					gStatusDlg = null;
				}
			}
		}else {
			if (downloadCache.isDirExist()) {
				downloadCache.destroyDir();
			}
		}

		//reload application harmony configuration
		if( !cfgLoader.reload() ){
			logString( "Fail to reload application configuration file." ); //$NON-NLS-1$

			JOptionPane.showMessageDialog(null,
					UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG),
					UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE),
					JOptionPane.ERROR_MESSAGE);

			System.exit( 0 );
		}
		// Exits through showErrorAndExit if the configuration is invalid; the loader is cast to
		// HarmonyClassLoader, which both branches of addClassPathFromProperties return.
		loadHarmonyClasses( loader, cfgLoader );

		//Perform harmony client installation verification. If harmony is not registered, do the repairs.
		//Please note this should be only done in windows OS.
		checkClientInstallation();

		// Final copies are needed because the anonymous Runnable can only capture final locals.
		final HarmonyClassLoader capturedLoader = loader;
		final ConfigurationLoader capturedConfig = cfgLoader;
		final String[] capturedArgs = args;

		Runnable r = new Runnable() {
			public void run() {
				startApp( capturedLoader, capturedConfig, capturedArgs );
			}
		};
		// The launch runs on its own thread while main closes the dialog and returns; startApp
		// catches its own exceptions.
		new Thread( r ).start();

		disposeStatusDlg();
	}

	/**
	 * The field is not cleared here, so calling this twice disposes the same dialog again.
	 */
	public static void disposeStatusDlg(){
		if( gStatusDlg != null ){
			gStatusDlg.dispose();
		}
	}

	/**
	 * Arguments are lowercased and the last /lang argument wins; an empty value such as "/lang="
	 * is returned as "" without conversion.
	 */
	private static String getLangFromArguments(String[] args) {
		String lang = null;

		Iterator it = Arrays.asList( args ).iterator();
		while( it.hasNext() ){
			String argument = (String)it.next();
			argument = argument.toLowerCase();
			if( argument.toLowerCase().startsWith(ARGUMENT_LANG) && argument.length() >= ARGUMENT_LANG.length() + 1){
				lang = argument.substring(ARGUMENT_LANG.length() + 1);
			}
		}

		if( null != lang && !"".equals(lang) ){
			lang = LanguageUtil.getLangIDIn2Chars(lang);
		}

		return lang;
	}

	/**
	 * If Updater was loaded by a HarmonyClassLoader, that loader is reused and CLASSPATH entries
	 * from the starter properties are added by reflection; otherwise a new HarmonyClassLoader is
	 * created with the current loader as parent, and nothing is added.
	 */
	private static HarmonyClassLoader addClassPathFromProperties() {
		logString("addClassPathFromProperties: enter."); //$NON-NLS-1$

		HarmonyClassLoader loader = null;

		ClassLoader parent = Updater.class.getClassLoader();
		if( parent instanceof HarmonyClassLoader ){
			loader = (HarmonyClassLoader)parent;

			logString("HarmonyClassLoader used. URLS loaded: "); //$NON-NLS-1$
			URL[] urls = loader.getURLs();
			if( urls != null ){
				for( int i = 0; i < urls.length; i++ ){
					logString( urls[i].toString() );
				}
			}

			try {
				boolean exist = false;

				Method isExistsMethod = null;
				Method addURLMethod = null;

				//for updater: java.net.URLClassLoader
				Method[] methods = URLClassLoader.class.getDeclaredMethods();
				for( int i = 0; i < methods.length; i++ ){
					if( "addURL".equals(methods[i].getName()) ){ //$NON-NLS-1$
						logString("addClassPathFromProperties: addURL method found."); //$NON-NLS-1$
						addURLMethod = methods[i];
						addURLMethod.setAccessible(true);
					}
				}

				//for starter/harmony: HarmonyClassLoader
				methods = HarmonyClassLoader.class.getDeclaredMethods();
				for( int i = 0; i < methods.length; i++ ){
					if( "isClassPathExist".equals(methods[i].getName()) ){ //$NON-NLS-1$
						logString("addClassPathFromProperties: isClassPathExist method found."); //$NON-NLS-1$
						isExistsMethod = methods[i];
						isExistsMethod.setAccessible(true);
					}
				}

				if( null != addURLMethod ){

					// The library folder is read before the properties field is cleared.
					File lib = StarterProperties.getLibraryFolder();

					// Clears the static m_Properties field of StarterProperties before CLASSPATH
					// is read.
					clearStarterProperties();
					String[] classpath = getClassPathFromPropertiesFile();
					if( null != classpath ){
						for( int j = 0; j < classpath.length; j++ ){
							File path = null;
							Object[] params = null;
							
							exist = false;
							
							path = new File( classpath[j] );
							// A relative jar name not found from the working directory is looked
							// up in the library folder, e.g. "core.jar" becomes lib/core.jar; the
							// check is case-sensitive and other entries are not looked up there.
							if( !path.exists() && classpath[j].endsWith("jar") ){ //$NON-NLS-1$
								path = new File(lib, classpath[j]);
							}

							if( !path.exists() ){
								logString("addClassPathFromProperties: ClassPath ["+ classpath[j] +"] not exist."); //$NON-NLS-1$ //$NON-NLS-2$
								continue;
							}

							if( null != isExistsMethod ){
								params = new Object[1];
								params[0] = path.getAbsolutePath();
								// The duplicate check is given the absolute path string, not a
								// URL.
								exist = (Boolean)isExistsMethod.invoke(loader, params);
							}

							if( null != path && path.exists() && !exist ){
								URL url = path.toURL();
								params = new Object[1];
								params[0] = url;
								addURLMethod.invoke(loader, params);

								logString("addClassPathFromProperties: ClassPath is reset to: " + url.toString()); //$NON-NLS-1$
							}else if( exist ){
								logString("addClassPathFromProperties: ClassPath for " + classpath[j]  //$NON-NLS-1$
												+ " already exists."); //$NON-NLS-1$
							}
						}
					}else{
						logString("addClassPathFromProperties: no ClassPath is found from starter.properties."); //$NON-NLS-1$
					}
				}

			} catch (SecurityException e) {
				logString("addClassPathFromProperties: SecurityException occurs. " + e.getMessage()); //$NON-NLS-1$
			} catch (MalformedURLException e) {
				logString("addClassPathFromProperties: MalformedURLException occurs. " + e.getMessage()); //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				logString("addClassPathFromProperties: IllegalArgumentException occurs. " + e.getMessage()); //$NON-NLS-1$
			} catch (IllegalAccessException e) {
				logString("addClassPathFromProperties: IllegalAccessException occurs. " + e.getMessage()); //$NON-NLS-1$
			} catch (InvocationTargetException e) {
				logString("addClassPathFromProperties: InvocationTargetException occurs. " + e.getMessage()); //$NON-NLS-1$
			} catch (Exception e) {
				logString("addClassPathFromProperties: Exception occurs. " + e.getMessage()); //$NON-NLS-1$
			}
		}else{
			logString("addClassPathFromProperties: create a new HarmonyClassLoader object."); //$NON-NLS-1$
			loader = new HarmonyClassLoader( parent );
		}

		return loader;
	}

	private static void clearStarterProperties() {
		// Only the first field named m_Properties is changed; for a static field Field.set ignores
		// its object argument, and errors are only logged.
		Field[] fields = StarterProperties.class.getDeclaredFields();
		for( int i = 0; i < fields.length; i++ ){
			if( "m_Properties".equals(fields[i].getName()) ){ //$NON-NLS-1$
				fields[i].setAccessible(true);
				try {
					fields[i].set(StarterProperties.class, null);
				} catch (IllegalArgumentException e) {
					logString("clearStarterProperties: IllegalArgumentException occurs. " + e.getMessage());  //$NON-NLS-1$
				} catch (IllegalAccessException e) {
					logString("clearStarterProperties: IllegalAccessException occurs. " + e.getMessage());  //$NON-NLS-1$
				}
				break;
			}
		}
	}

	/**
	 * The value is split on semicolons, e.g. "a.jar;b.jar" gives two entries; an empty value gives
	 * one empty entry, which does not exist as a file and is skipped.
	 */
	private static String[] getClassPathFromPropertiesFile() {
		String[] results = null;

		final String KEY = "CLASSPATH"; //$NON-NLS-1$

		String classPath = StarterProperties.getProperty( KEY );
		if( null != classPath ){
			results = classPath.split(";"); //$NON-NLS-1$
		}

		return results;
	}

	/**
	 * True only for exactly one argument that names an existing regular file, which is treated as
	 * a request to open that file.
	 */
	private static boolean isFileExtensionHandlingRequest(String[] args) {
		if( args.length == 1 ){
			File file = new File( args[0] );
			if( file.exists() && file.isFile() ){
				return true;
			}
		}

		return false;
	}

	/**
	 * Please note: start logic can not throw out any exception to the language
	 * runtime, it must catch them to prevent showing dirty errors to the user.
	 */
	public static void startApp( ClassLoader loader, ConfigurationLoader config, String[] args ){
		try {
			List parameters = config.getLaunchParameters();

			int numOfParas = parameters.size();
			int point = 0;
			int origSize = args.length;
			// Configured parameters are appended only when the call is not a file-open request:
			// with two parameters, ["x.doc"] stays length 1 while ["/lang=de"] grows to length 3.
			String newArgs[] = new String[origSize + (isFileExtensionHandlingRequest(args) ? 0 : numOfParas)];
			for( point = 0; point < origSize; point++ ){
				newArgs[point] = args[point];
			}

			// handle file association open
			if (!isFileExtensionHandlingRequest(args)) {
				Iterator it = parameters.iterator();
				while (it.hasNext()) {
					String para = (String) it.next();
					newArgs[point++] = para;
				}
			}

			// The launch method is looked up with a single String[] parameter and receives the
			// combined array.
			Class[] types = new Class[1];
			types[0] = String[].class;
			Object params[] = new Object[1];
			params[0] = newArgs;

			if( VALUE_OBJECT.compareToIgnoreCase(config.getLaunchType()) == 0 ){ //$NON-NLS-1$
				ReflectionUtil.getInstance().callMethod(config.getLaunchClass(), config.getLaunchMethod(), types, params );
			}else{
				ReflectionUtil.getInstance().callStaticMethod(config.getLaunchClass(), config.getLaunchMethod(), types, params);
			}
		} catch (Exception e) {
			// Any failure, including one thrown by the launched method, ends the process with a
			// dialog that includes the call stack.
			showErrorAndExit(UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LAUNCH)
					+ "\n" //$NON-NLS-1$
					+ e.getMessage() + "\n" + e.getMessage() + "\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ LogUtil.getCallStack(e));
		}
	}

	public static void loadHarmonyClasses( ClassLoader classLoader, ConfigurationLoader config )
	{
		// showErrorAndExit calls System.exit, so the checks below never run with a null or invalid
		// configuration.
		if( null == config ){
			showErrorAndExit( UpdaterMessageTranslator.getInstance().getText(MSG_INVALID_PARAMETER) );
		}

		if( !config.isValid() ){
			showErrorAndExit( UpdaterMessageTranslator.getInstance().getText(MSG_FAIL_TO_LOAD_CONFIG) );
		}

		HarmonyClassLoader loader = (HarmonyClassLoader)classLoader;

		// The JRE path is added as a library path; the GRE path is also exported as jrex.gre.path.
		String jre = config.getJREPath();
		if( null != jre ){
			loader.setLibraryPath( jre );
		}

		String gre = config.getGREPath();
		if( null != gre ){
			System.setProperty( "jrex.gre.path", gre ); //$NON-NLS-1$
			loader.setLibraryPath( gre );
		}

		// Null iterators are tolerated; entries are added in configuration order.
		Iterator classIt = config.getClassPathIterator();
		if( null != classIt ){
			for( Iterator it = classIt; it.hasNext(); ){
				String path = (String)it.next();
				loader.setClassPath( path );
			}
		}

		Iterator libIt = config.getLibraryPathIterator();
		if( null != libIt ){
			for( Iterator it = libIt; it.hasNext(); ){
				String path = (String)it.next();
				loader.setLibraryPath( path );
			}
		}
	}

	private static void loadLog4jConfig() {
		Log4jConfigurator log4j = new Log4jConfigurator();
		log4j.loadConfig();
	}


	/**
	 * Only runs on Windows, and repair is called only when the checker reports that registration
	 * is missing.
	 */
	private static void checkClientInstallation() {
		if( OSUtil.isWindowsOS() ){
			FEHChecker checker = new FEHChecker();
			if( !checker.isRegistered() ){
				checker.repair();
			}
		}
	}

	/**
	 * Logs the message, closes any status dialog, shows an error titled with this class name, then
	 * exits with status 0.
	 */
	private static void showErrorAndExit(String message) {
		logString( message );

		disposeStatusDlg();

		JOptionPane.showMessageDialog(null,
				message,
				Updater.class.getName() + " - " + //$NON-NLS-1$
				UpdaterMessageTranslator.getInstance().getText(MSG_FAILURE_TITLE),
				JOptionPane.ERROR_MESSAGE);

		System.exit( 0 );
	}

	/**
	 * All failures are ignored, leaving Swing's default look and feel in place.
	 */
	private static void loadLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (UnsupportedLookAndFeelException e) {
		}
	}

	/*
	 * Load the application configuration file along with application installation, and read all of its contents into memory.
	 */
	public static ConfigurationLoader loadApplicationConfiguration() {

		logString( "Load Configuration.cfg" ); //$NON-NLS-1$

		try {
			File curr = null;
			// The debug folder set from /debugdir takes precedence over the application root.
			if( null != m_DebugFolder ){
				curr = m_DebugFolder;
			}else{
				curr = new PackagePath().getApplicationRoot();
			}

			if( null == curr ){
				logString( "Fail to locate application root directory" ); //$NON-NLS-1$
				return null;
			}

			File configFile = new File( curr, "Configuration.cfg" ); //$NON-NLS-1$
			// A missing file is only logged; the result of load() decides whether a loader is
			// returned.
			if( !configFile.exists() ){
				logString( "Fail to locate application configuration file" ); //$NON-NLS-1$
			}

			ConfigurationLoader loader = new ConfigurationLoader();
			// getCanonicalPath can throw IOException, which is logged and leads to a null return.
			if( loader.load( configFile.getCanonicalPath() ) ){
				return loader;
			}
			logString( "Fail to load and parse application configuration file" ); //$NON-NLS-1$
		} catch (IOException e) {
			logString( "IOException occurs in loadApplicationConfiguration. " + e.getMessage() ); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Appends the class name to the flag file in the library folder and does nothing when that
	 * folder is null; IO errors are only logged.
	 */
	private static void MarkUpdateFailure(){
		try {
			File folder = StarterProperties.getLibraryFolder();
			if( null != folder ){
				File file = new File(folder, FLAG_FILE_NAME);
				FileWriter writer;
				writer = new FileWriter(file.getAbsolutePath(), true);
				writer.write( Updater.class.getName() );
				writer.close();
			}
		} catch (IOException e) {
			logString("MarkUpdateFailure: IOException occurs. " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns false when the library folder is null.
	 */
	private static boolean isFailureMarkFileExists(){
		File folder = StarterProperties.getLibraryFolder();
		if( null != folder ){
			File file = new File(folder, FLAG_FILE_NAME);
			return file.exists();
		}

		return false;
	}

	/**
	 * Does nothing when the library folder or the file is missing; the result of delete() is not
	 * checked.
	 */
	private static void deleteFailureMarkFile(){
		File folder = StarterProperties.getLibraryFolder();
		if( null != folder ){
			File file = new File(folder, FLAG_FILE_NAME);
			if( file.exists() ){
				file.delete();
			}
		}
	}

	private static void logString( String line )
	{
		LogUtil.logString( Updater.class, line );
	}

    /**
     * The "/debugdir=" prefix is case-sensitive and the last match wins; a path that is not an
     * existing directory is ignored and m_DebugFolder stays null.
     */
    private static void checkDebugSettings(String[] args) {
        String debugDir = null;
        
        for( int i = 0; i < args.length; i++ ){
            if( args[i].startsWith("/debugdir=") ){ //$NON-NLS-1$
                debugDir = args[i].substring( "/debugdir=".length() ); //$NON-NLS-1$
            }
        }
        
        if( null != debugDir ){
            File folder = new File( debugDir );
            if( folder != null && folder.exists() && folder.isDirectory() ){
                m_DebugFolder = folder;
            }
        }else{
        	debugDir = getUserAppDirectory();
        }
    }

}
