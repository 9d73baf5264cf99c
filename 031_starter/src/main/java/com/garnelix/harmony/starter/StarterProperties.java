/*
 * Reads the launcher's configuration from starter.properties and an optional debug.properties in a
 * platform-dependent library folder, loading both lazily on first lookup and caching them in
 * static fields. Callers get the class and method name to launch, with built-in defaults as
 * fallback, and can ask whether debug output is on for a given class. The folder is the working
 * directory's lib subfolder, or on Mac OS X a path under the application package root, unless
 * setDebugFolder set an override first. Files already cached are not reloaded, so the override
 * must be set before the first lookup. Errors are appended to debug.log in the same folder.
 */
package com.garnelix.harmony.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Accessing class for the starter.properties file.
 */
public class StarterProperties
{
	private static final String UPDATER_MAINCLASS_DEFAULT = "com.garnelix.harmony.updater.Updater";
	private static final String UPDATER_MAINMETHOD_DEFAULT = "main";

	private static final String PROPERTY_FILE        = "starter.properties";
	private static final String DEBUG_FILE           = "debug.properties";

	private static final String PROPERTY_MAINCLASS   = "MAINCLASS";
	private static final String PROPERTY_MAINMETHOD  = "MAINMETHOD";
	private static final String PROPERTY_DEBUG       = "debug";

	public  static final String LOG_FILE_NAME        = "debug.log";
	
	/**
	 * Stays null until a load succeeds, so a failed load is retried on the next lookup.
	 */
	private static Properties  m_Properties = null;
	/**
	 * Stays null when debug.properties is absent, even after starter.properties has loaded.
	 */
	private static Properties  m_DebugProperties = null;

	private static boolean     ENABLE_ERROR_LOG = true;

	private static File        DEBUG_LIB_FOLDER = null;

	public static String getProperty(String propertyName)
	{
		if((null == propertyName) || ("".equals(propertyName)))
		{
			return null;
		}
		
		// A null or empty name is rejected above, before any load is attempted.
		if((null == m_Properties) && (!loadPropertyFromFile()))
		{
			return null;
		}

		return m_Properties.getProperty(propertyName);
	}

	private static String getDebugProperty(String propertyName)
	{
		if((null == propertyName) || ("".equals(propertyName)))
		{
			return null;
		}

		// The reload is gated on the debug table only, so a missing debug file leads to another
		// load attempt on each call.
		if((null == m_DebugProperties) && (!loadPropertyFromFile()))
		{
			return null;
		}

		if(null != m_DebugProperties)
		{
			return m_DebugProperties.getProperty(propertyName);
		}

		return null;
	}

	private static boolean loadPropertyFromFile()
	{
		boolean result = false;

		try
		{
			File rootFolder = StarterProperties.getLibraryFolder();
			if(null == rootFolder)
			{
				return false;
			}
	
			File propertyFile = new File(rootFolder, PROPERTY_FILE);
			if(!propertyFile.isFile())
			{
				return false;
			}

			InputStream stream = new FileInputStream(propertyFile);
			Properties properties = new Properties();
			properties.load(stream);
			m_Properties = (Properties)properties.clone();
			stream.close();
			// Success depends only on starter.properties; a missing or unreadable debug file
			// leaves the result true.
			result = true;

			propertyFile = new File(rootFolder, DEBUG_FILE);
			if((propertyFile.exists()) && (propertyFile.isFile()))
			{
				stream = new FileInputStream(propertyFile);
				properties = new Properties();
				properties.load(stream);
				m_DebugProperties = (Properties)properties.clone();
				stream.close();
			}
		}
		catch (FileNotFoundException e)
		{
			logString("FileNotFoundException occurs when loading starter.properties file.");
		}
		catch (IOException e)
		{
			logString("IOException occurs when loading starter.properties file.");
		}
		
		return result;
	}

	public static File getLibraryFolder()
	{
		// An override from setDebugFolder takes precedence on every platform.
		if(null != DEBUG_LIB_FOLDER)
		{
			return DEBUG_LIB_FOLDER;
		}

		File libPath = null;

		if(isMacOsx())
		{
			String rootPath = System.getProperty("application.package.root");
			if(null != rootPath)
			{
				rootPath = rootPath + "/Contents/Resources/Java";
				libPath = new File(rootPath);
			}
			else 
			{
				System.out.println("'application.package.root' property not defined. Can't find Java folder.");
			}
				
		}
		else
		{
			try
			{
				// The canonical form turns "." into the absolute working directory before lib is
				// appended.
				File rootPath = new File(".").getCanonicalFile();
				libPath = new File(rootPath, "lib");
			}
			catch (IOException e)
			{
				System.out.println("IOException occurs in locating library folder.");
			}
		}

		return libPath;
	}
	
	public static boolean isDebugEnabled(Class targetClass)
	{
		if(null == targetClass)
		{
			return false;
		}
		
		String targetConfig = StarterProperties.getDebugProperty(PROPERTY_DEBUG);
		if((null == targetConfig) || ("".equals(targetConfig)))
		{
			return false;
		}
		
		String namespace = targetClass.getName();
		// Splits the class name into its package and class segments, for example
		// com.garnelix.harmony.updater.Updater becomes five parts.
		String[] splits = namespace.split("\\.");
		
		// The debug value is a comma-separated list; with "net, Updater" the trimmed item
		// "Updater" equals the last segment and the method returns true.
		String[] configItems = targetConfig.split(",");
		for(int i = 0; i < configItems.length; i++)
		{
			String configItem = configItems[i].trim();
			for(int j = 0; j < splits.length; j++)
			{
				// Matching ignores case and must equal a whole segment, so "harm" does not match
				// "harmony".
				if(0 == configItem.compareToIgnoreCase(splits[j]))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static String getMainClass()
	{
		String mainclass = StarterProperties.getProperty(PROPERTY_MAINCLASS);
		if(null == mainclass)
		{
			StarterProperties.logString("Can not find MainClass definition in property file. The default value used.");
			mainclass = UPDATER_MAINCLASS_DEFAULT;
		}

		return mainclass;
	}

	public static String getMainMethod()
	{
		String method = StarterProperties.getProperty(PROPERTY_MAINMETHOD);
		if(null == method)
		{
			StarterProperties.logString("Can not find MainMethod definition in property file. The default value used.");
			method = UPDATER_MAINMETHOD_DEFAULT;
		}

		return method;
	}

	public static boolean isMacOsx()
	{
        String osName = System.getProperty("os.name").toLowerCase();
        if(osName.startsWith("mac os x"))
        {
            return true;
        }

        return false;
	}

	public static boolean isWindowsOS()
	{
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows"))
        {
			return true;
		}

        return false;
	}

	public static boolean setDebugFolder(String folder)
	{
		File folderFolder = new File(folder);
		if((!folderFolder.exists()) || (!folderFolder.isDirectory()))
		{
			return false;
		}
		
		// On Windows the given folder must contain a lib directory, which becomes the override; on
		// any other system except Mac OS X the call returns false.
		if(isWindowsOS())
		{
			File libFolder = new File(folderFolder, "lib");
			if((libFolder.exists()) && (libFolder.isDirectory()))
			{
				DEBUG_LIB_FOLDER = libFolder;
				return true;
			}
		}
		else if(isMacOsx())
		{
			DEBUG_LIB_FOLDER = folderFolder;
			return true;
		}
		
		return false;
	}

	protected static void logString(String line)
	{
		if(ENABLE_ERROR_LOG)
		{
			try
			{
				File libFolder = StarterProperties.getLibraryFolder();
				// If no library folder was found, the null parent makes this resolve debug.log
				// against the working directory.
				File logFile = new File(libFolder, LOG_FILE_NAME);
				// Opens in append mode so each message is added after earlier log entries.
				FileWriter fw = new FileWriter(logFile.getAbsolutePath(), true);
				// Lines end in CRLF, and IOExceptions are swallowed so logging never disrupts the
				// caller.
				fw.write((StarterProperties.class).getName() + ": " + line + "\r\n");
				fw.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
