package com.garnelix.harmony.updater.log4j;

import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up log4j from a properties file in the library folder, or from bundled defaults optionally
 * adjusted by a debug settings file there.
 */
public class Log4jConfigurator {

	protected static final String LOG4J_EXTERNAL_PROPERTIES = "log4j.properties";
	protected static final String LOG4J_INTERNAL_PROPERTIES = "log4j.internal.properties";
	protected static final String LOG4J_DEBUG_PROPERTIES = "debug.properties";
	protected static final String LOG4J_DEFAULT_LOGFILE = "debug.log";

	/**
	 * Log4j looks for the log4j.properties file to get default configuration
	 * information. If it can't find that file, it issues error messages.
	 * Therefore we add this here to get the configuration from code.
	 * <p>
	 * The app using this jar can provide defaults, setup the log directory,
	 * etc. by creating a log4j.properties file at its root level.
	 */
	public void loadConfig() {
		Properties props;
		File file;
		
		File folder = new PackagePath().getLibraryFolder();
		// Without a library folder nothing is configured, and log4j keeps whatever setup it
		// already has.
		if ( null == folder) {
			return;
		}
		
		file = new File(folder, LOG4J_EXTERNAL_PROPERTIES);
		// An external log4j.properties takes over completely. If it exists but cannot be read, the
		// method returns without falling back to the bundled defaults, and debug.properties is
		// ignored.
		if ( file.exists()) {
			props = loadPropertiesFromFile(file.getAbsolutePath());
			if ( null != props) {
				PropertyConfigurator.configure(props);
			}
			return;
		}
		
		file = new File(folder, LOG4J_DEBUG_PROPERTIES);
		// The leading slash makes the lookup start at the classpath root instead of this class's
		// package.
		props = loadPropertiesFromResource("/"+LOG4J_INTERNAL_PROPERTIES);
		if ( null != props ) {
			// debug.properties only adjusts the bundled defaults; it never replaces them.
			if ( file.exists()) {
				Properties props2 = loadPropertiesFromFile(file.getAbsolutePath());
				props = parseCustomDebugSettings(props, props2, folder);
			}
			PropertyConfigurator.configure(props);
		}
	}
	
	/**
	 * Setup customized debug settings: (1) customized debug logging file name,
	 * (2) additional module that's subject to debug logging.
	 * 
	 * @param origprops - the original log4j settings
	 * @param newprops - new settings to be added to the original ones
	 * @param folder - the folder containing the new settings file
	 * @return - the customized log4j settings
	 */
	protected Properties parseCustomDebugSettings(Properties origprops, Properties newprops, File folder) {
		// Works on a copy so the properties passed in stay unchanged.
		Properties newsettings = (Properties)origprops.clone();
		
		// Setup the customized log file name, with the default debug file name being the other option
		String filename = newprops.getProperty("file");
		// A missing or empty "file" entry falls back to debug.log. Either way the name is resolved
		// inside the folder, e.g. file=trace.log gives <folder>/trace.log as the clientlogger
		// appender file.
		if ( null == filename || "".equals(filename)) {
			filename = LOG4J_DEFAULT_LOGFILE;
		}

		File file = new File(folder, filename);
		newsettings.setProperty("log4j.appender.clientlogger.file", file.getAbsolutePath());
		
		// Setup the customized module names that are subject to debug logging
		String destmodules = newprops.getProperty("debug");
		// Lowercase "debug" wins; "DEBUG" is read only when the lowercase key is missing or empty.
		if ( null == destmodules || "".equals(destmodules)) {
			destmodules = newprops.getProperty("DEBUG");
		}
		
		if ( null != destmodules && !"".equals(destmodules)) {
			// Entries are not trimmed. For example, debug=updater,patch adds two logger keys
			// ending in ".updater" and ".patch", each set to "debug, clientlogger".
			String []modules = destmodules.split(",");
			for ( int i = 0; i < modules.length; i++) {
				String module = new StringBuffer()
					.append("log4j.logger.com.logitech.harmony.")
					.append(modules[i])
					.toString();
				newsettings.setProperty(module, "debug, clientlogger");
			}
		}
		
		return newsettings;
	}
		
	/**
	 * Load properties from the specified file.
	 * @param path - the file where its log4j properties to be loaded
	 * @return - the loaded properties
	 */
	protected Properties loadPropertiesFromFile(String path) {
		// Returns null for an empty path, a missing file or a file that cannot be opened; callers
		// must check for null.
		if ( null == path || "".equals(path)) {
			return null;
		}
		
		InputStream is = null;
		
		File file = new File(path);
		if ( file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		else {
			return null;
		}
		
		return loadProperties(is);
	}
	
	/**
	 * Load properties from the specified internal resource.
	 * @param path - the resource path where its log4j properties to be loaded
	 * @return - the loaded properties
	 */
	protected Properties loadPropertiesFromResource(String path) {
		if ( null == path || "".equals(path)) {
			return null;
		}
		
		InputStream is = null;
		is = Log4jConfigurator.class.getResourceAsStream(path);
		
		return loadProperties(is);
	}
	
	/**
	 * Returns null for a null stream or a read error. The stream is always closed here, so callers
	 * must not reuse it.
	 */
	protected Properties loadProperties(InputStream is) {
		if ( null == is) {
			return null;
		}
		
		Properties props = null;

		try {
			Properties tmpprops = new Properties();
			tmpprops.load(is);
			props = (Properties)tmpprops.clone();
		} catch (IOException e) {
			props = null;
		} finally {
			try {
				is.close();
			} catch (IOException e1) {
			}
		}
		
		return props;
	}

};
