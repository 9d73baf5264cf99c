/*
 * Finds the library folder for the current OS and reads the starter and debug settings from it.
 * The first getProperty or getDebugProperty call loads both files into the static caches at once.
 * A folder set through setDebugFolder replaces the computed one for every later lookup. Settings
 * loaded before that call stay cached from the earlier folder. getMainClass and getMainMethod fall
 * back to fixed defaults when their keys are missing, and isDebugEnabled matches parts of a class
 * name against the debug key.
 */
package com.garnelix.harmony.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** This class manages all properties that are needed by the starter application, 
 * including a manager of debug properties in interest.
 * The properties file must be called "starter.properties" and must be found in the 
 * library folder.
 */
public class StarterProperties {

	private static final String UPDATER_MAINCLASS_DEFAULT = "com.garnelix.harmony.updater.Updater";
	private static final String UPDATER_MAINMETHOD_DEFAULT = "main";
	
	private static final String PROPERTY_FILE      = "starter.properties";
	
	private static final String DEBUG_FILE         = "debug.properties";
	
	private static final String PROPERTY_MAINCLASS = "MAINCLASS";
	private static final String PROPERTY_MAINMETHOD= "MAINMETHOD";
	private static final String PROPERTY_DEBUG     = "debug";
	
	public  static final String LOG_FILE_NAME      = "debug.log";
	
	private static Properties m_Properties = null;
	private static Properties m_DebugProperties = null;
	private static boolean ENABLE_ERROR_LOG = true;
	private static File DEBUG_LIB_FOLDER = null;

	public static String getProperty(String key) {
	    if (null == key || "".equals(key)) return null;
	    // A failed load leaves m_Properties null, so each later call tries to read the file again.
	    if (null == m_Properties && !loadPropertyFromFile()) {
	        return null;
	    }
	    return m_Properties.getProperty(key);
	}
	
	private static String getDebugProperty(String key) {
		 if (null == key || "".equals(key)) return null;
		 // This uses the same combined load. When starter.properties exists but debug.properties
		 // does not, m_DebugProperties stays null, so every call rereads both files and then
		 // returns null at the check below.
		 if (null == m_DebugProperties && !loadPropertyFromFile()) {
			 return null;
		 }
		 // Debug proeprty file may not exist, thus need to check if m_DebugProperty is null.
		 if (null != m_DebugProperties) {
		     return m_DebugProperties.getProperty(key);
		 }
		 return null;
	}
	
	private static boolean loadPropertyFromFile() {
	    boolean result = false;
        try {
        	File folder = getLibraryFolder();
        	if (null != folder) {
	            File propFile = new File(folder, PROPERTY_FILE);
	            // Without starter.properties the method returns before debug.properties is read,
	            // so the debug settings depend on both files.
	            if(!propFile.isFile()) {
	                return false;
	            }
	            InputStream is = new FileInputStream(propFile);
	            Properties clone = new Properties();
	            clone.load(is);
	            m_Properties = (Properties)clone.clone();
	            is.close();
	            result = true;
	            
	            // Load debug properties file
	            propFile = new File(folder, DEBUG_FILE);
	            // The debug file is optional; whether it is present does not change the true
	            // result.
	            if (propFile.exists() && propFile.isFile()) {
		            is = new FileInputStream(propFile);
		            clone = new Properties();
		            clone.load(is);
		            m_DebugProperties = (Properties)clone.clone();
		            is.close();
	            }
            }
        } catch (FileNotFoundException e) {
            logString("FileNotFoundException occurs when loading "+PROPERTY_FILE+" file.");
        } catch (IOException e) {
            logString("IOException occurs when loading "+PROPERTY_FILE+" file.");
        }
	    return result;
	}
	
	/** Return library folder where libs and properties file could be found.
	 * @return - java.io.File instance that describes library folder.
	 */
	public static File getLibraryFolder() {
		// The folder set by setDebugFolder takes priority for every caller, including the location
		// of the log file.
		if (null != DEBUG_LIB_FOLDER) {
			return DEBUG_LIB_FOLDER;
		}
		File libFolder = null;
        if (isMacOsx()) {
            // For example, a root of /Applications/X.app gives /Applications/X.app/Contents/Java.
            // If the property is not set, the result stays null.
            String packageRoot = System.getProperty("application.package.root");
            if (null != packageRoot) {
                packageRoot += "/Contents/Java";
                libFolder = new File(packageRoot);
            } else {
            	System.out.println(("'application.package.root' property not defined. Can't find Java folder."));
            }
        } else {
            try {
                // Get the current "installation" folder.
                File curr = new File(".").getCanonicalFile();
                libFolder = new File(curr, "lib");
            }  catch (IOException e) {
            	System.out.println("IOException occurs in locating library folder.");
            }
        }
        return libFolder;
    }
	
	public static boolean isDebugEnabled(Class clazz) {
		if (null == clazz) return false;
		String targetProp = getDebugProperty(PROPERTY_DEBUG);
		// A missing or empty debug key means debug is off for every class.
		if (null == targetProp || "".equals(targetProp)) return false;
		String className = clazz.getName();

		// For example, com.garnelix.harmony.starter.Launcher splits into five parts. A debug value
		// of "Harmony, foo" gives the trimmed targets "Harmony" and "foo", and "Harmony" matches
		// "harmony" ignoring case. So one target can switch on every class whose name contains
		// that part.
		String[] names = className.split("\\.");

		String[] targets = targetProp.split(",");
		for (int i=0; i < targets.length; i++) {
			String target = targets[i].trim();
			for (int j=0; j < names.length; j++) {
				if (0 == target.compareToIgnoreCase(names[j])) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getMainClass() {
		String mainclass = getProperty(PROPERTY_MAINCLASS);
		if (null == mainclass) {
			// ENABLE_ERROR_LOG is true, so this fallback is always written to the log file.
			logString("Can not find MainClass definition in property file. The default value used.");
			mainclass = UPDATER_MAINCLASS_DEFAULT;
		}
		return mainclass;
	}
	
	public static String getMainMethod() {
		String mainmethod = getProperty(PROPERTY_MAINMETHOD);
		if (null == mainmethod) {
			logString("Can not find MainMethod definition in property file. The default value used.");
			mainmethod = UPDATER_MAINMETHOD_DEFAULT;
		}
		return mainmethod;
	}
	
	public static boolean isMacOsx() {
        // The name is lowercased before the prefix check, so "Mac OS X" matches.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("mac os x"))
            return true;
        else
            return false;
    }
	
	/** Check if OS is windows OS. Here treat all windows OS same, whatever it is xp, vista and so on.
	 * @return - return true when current OS is windows, otherwise return false.
	 */
	public static boolean isWindowsOS() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) 
			return true;
		else
			return false;
	}
	
	public static boolean setDebugFolder(String dir) {
		File folder = new File(dir);
		if (folder.exists() && folder.isDirectory()) {
			// On Windows the given directory must contain a lib subfolder, and that subfolder
			// becomes the override. On macOS the directory itself is used. On any other OS nothing
			// is set and the method returns false.
			if (isWindowsOS()) {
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
        if (ENABLE_ERROR_LOG) {
            try {
            	File folder = getLibraryFolder();
                // If getLibraryFolder returns null, the File constructor treats the parent as
                // absent, so the log name is resolved against the working directory.
                File file = new File(folder, LOG_FILE_NAME);
                FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
                writer.write(StarterProperties.class.getName()+": "+line+"\r\n");
                writer.close();
            } catch (IOException e) {}
        }
    }
	
}
