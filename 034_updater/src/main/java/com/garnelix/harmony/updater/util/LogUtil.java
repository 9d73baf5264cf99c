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
	
	// Property file in the library folder
	private static final String DEBUG_FILE = "debug.properties";
	// Property key: a string of class names concatenated by comma. 
	private final static String PROPERTY_DEBUG = "debug";	
	// Log file
	public static final String LOG_FILE_NAME = "debug.log";
	
	// Buffer 
	protected static Properties m_Properties = null;
	private static class ClassData {
		public boolean Enabled = false;
		public String Path = null;
	}	
	protected static Map m_ClassMap = new HashMap();
	
	
	/**
	 * Log string. The mothod will automatically detect the log
	 * switch.
	 * 
	 * @param clazz The class which write log info
	 * @param line
	 * @return void
	 */
	public static void logString(Class clazz, String line) {
		// A null class or a null or empty line returns before the cache, so such calls never
		// create an entry.
		if (null == clazz || null == line || "".equals(line)) {
			return;
		}
		ClassData data = null;
		// Each class's enabled flag and log path are computed once and cached, so later edits to
		// debug.properties do not affect a class already seen.
		if (m_ClassMap.containsKey(clazz)) {
			data = (ClassData) m_ClassMap.get(clazz);
		} else {
			data = new ClassData();
			data.Enabled = isDebugEnabled(clazz);
			data.Path = getLogFilePath();
			m_ClassMap.put(clazz, data);
		}
		if (data.Enabled) {
			try {
				if (null != data.Path) {
					// Append mode with a reopen per line keeps earlier output. IO failures are
					// dropped without notice.
					FileWriter writer = new FileWriter(data.Path, true);
					writer.write(clazz.getName() + ": " + line + "\r\n");
					writer.close();
				}
			} catch (IOException e) {
			}
			
		}		
	}	
	
	/**
	 * Judge if the class is listed in the live debug property file.
	 * 
	 * @param clazz
	 * @return boolean
	 */
	public static boolean isDebugEnabled(Class clazz) {
		boolean result = false;
		if (null != clazz) {
			if (isClassInPropertyList(clazz, "debug")) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Judge if the class is listed in some property. 
	 * You can find the live debug property file under the library folder.
	 * 
	 * @param clazz
	 * @param property 
	 * @return boolean
	 */
	private static boolean isClassInPropertyList(Class clazz, String property) {
		String targetProp = getProperty(property);
		if (null == targetProp || "".equals(targetProp)) {
			return false;
		} else {
			// Compare each dot-separated part of the class name
			String className = clazz.getName();
			String[] names = className.split("\\.");
			String[] targets = targetProp.split(",");
			
			// A class is enabled if any trimmed comma entry equals any dot-separated part of its
			// name, ignoring case. For example, "debug=updater" enables every class with an
			// "updater" package segment.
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
	}	
	
	/**
	 * Get log file path under the library folder.
	 * 
	 * @return String
	 */
	private static String getLogFilePath() {
		File folder = getLibraryFolder();
		if (null != folder) {
			if (!folder.exists()) {
				// The folder is created here so the writer can create debug.log. The mkdirs result
				// is not checked.
				folder.mkdirs();
			}
			File file = new File(folder, LOG_FILE_NAME);
			return file.getAbsolutePath(); 
		}
		return null;
	}	
	
	/**
	 * Use to get the library folder in current platform
	 * 
	 * @return File
	 */
	private static File getLibraryFolder() {
		File libraryFolder = null;
		if (OSUtil.isMacOsx()) {
			String packageRoot = System.getProperty("application.package.root");
			if (null != packageRoot) {
				// On Mac OS X the folder sits inside the application bundle. Elsewhere it is "lib"
				// under the canonical working directory.
				packageRoot += "/Contents/Resources/Java";
				libraryFolder = new File(packageRoot);
			} else {
				System.out.println("'application.package.root' property not defined. Can't find Java folder.");
			}
		} else {
			try {
				File curr = new File(".").getCanonicalFile();
				libraryFolder = new File(curr, "lib");
			} catch (IOException e) {
				System.out.println("IOException occurs in locating library folder.");
			}
		}
		return libraryFolder;
	}
	
	/**
	 * 获取指定名字的属性值
	 * @param key
	 * @return 容错性是null，出现错误返回为null
	 */
	public static String getProperty(String key) {
		String propertyValue = null;
		if (null == key || "".equals(key)) {
			return null;
		}    
		
		if (null == m_Properties) {
		    // m_Properties stays null when loading fails, so every lookup retries the file until
		    // one load succeeds.
		    if (false == loadPropertyFromFile()) {
		        return null;
		    }    
		}	
		
		propertyValue = m_Properties.getProperty(key);
		
		return propertyValue;
	}	
	
	/**
	 * 从文件中获取属性配置
	 * @return boolean
	 */
	private static boolean loadPropertyFromFile() {
		try {
			File folder = getLibraryFolder();
			if (null == folder) {
				return false;
			}
			File propFile = new File(folder, DEBUG_FILE);
			if (propFile.isFile() == false) {				
			    return false;
			}
			
			InputStream is = new FileInputStream(propFile);
			Properties clone = new Properties();			
			clone.load(is);
			m_Properties = (Properties)clone.clone();
			is.close();	
			return true;
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}
		return false;
	}
	
	/**
	 * e must be non-null. The result is the full printed stack trace.
	 */
	public static String getCallStack(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}	
	
}
