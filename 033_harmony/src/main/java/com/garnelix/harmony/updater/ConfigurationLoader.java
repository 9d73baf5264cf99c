package com.garnelix.harmony.updater;

import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a launcher configuration for the current OS: launch class and method, class path, library
 * path, JRE/GRE folders, launcher and helper. Relative paths resolve against the folder that holds
 * the configuration file. Only Windows and Mac OS X platform entries can be selected.
 */
public class ConfigurationLoader implements IConfigurationConstant {
	private String m_currDir = null;
	private File m_currFolder = null;
	private File m_configFile = null;

	// vendor name
	private String m_Vendor = null;
	// language
	private String m_Language = null;
	
	// JRE Folder path
	private String m_JreDir = null;
	// GRE Folder path
	private String m_GreDir = null;
	
	// File entities added to the class path.
	private List m_Libraries = new ArrayList();
	private List m_ClassPath = new ArrayList();
	
	// main launcher entity
	private String m_Launcher = null;
	
	// helper entity
	private String m_Helper = null;
	
	// main launch class name
	private String m_LaunchClass = null;
	// main launch class method name
	private String m_LaunchMethod = null;
	// class method type: static/object
	private String m_LaunchType = null;
	
	// launch parameters
	private List m_Parameters = new ArrayList();
	
	// flag whether configuration is valid or not
	private boolean m_Valid = false;
	// flag whether configuration is loaded or not
	private boolean m_Loaded = false;
	
	/**
	 * Initiate information from config file, the config file should be the correct one.
	 * */
	public boolean load(String configFilePath) {
			// Once a load has succeeded, later calls return the cached result whatever path is
			// passed. A failed load leaves m_Loaded false, so the next call parses again.
			if (!m_Loaded) {
				File file = null;
				try {
					// The canonical form resolves relative paths and links, so the parent folder
					// computed below is a real directory.
					file = new File(configFilePath).getCanonicalFile();
				} catch (IOException e) {
					logString("load: IOException occurs in locating config file " + configFilePath);
					return false;
				}
				m_configFile = file;
				if (!m_configFile.isFile()) {
					logString("load: invalid config file " + configFilePath);
					return false;
				}
				
				// Get parent directory of the configuration file
				m_currFolder = new File(m_configFile.getParent());
				if (!m_currFolder.isDirectory()) {
					logString("load: can not access the parent folder of config file " + configFilePath);
					return false;
				}
				// This must be set before parsing, because every relative dir in the file is
				// resolved against m_currDir.
				m_currDir = m_currFolder.getAbsolutePath();
				
				// Parse config file
				m_Valid = parseConfigFile(m_configFile);
				// The requirement check runs only after the whole dependency chain is parsed, so a
				// dependency may supply the launch settings or the JRE.
				if (m_Valid) {
					m_Valid = checkBasicRequirement();
				}
				if (m_Valid) {
					logString("load: config file " + configFilePath + " loaded successfully.");
					m_Loaded = true;
				}
			}
			// On repeat calls after success this is the cached flag; the file is not read again.
			return m_Valid;
		
	}

	public boolean isValid() {
		return m_Valid;
	}

	public String getVendor() {
		return m_Vendor;
	}

	public String getLanguage() {
		return m_Language;
	}

	public String getCurrPath() {
		return m_currDir;
	}

	/**
	 * Gets JRE folder path which needed by the config file.
	 * Maybe null.
	 * */
	public String getJREPath() {
		return m_JreDir;
	}
	
	/**
	 * Gets GRE folder path which needed by the config file.
	 * Maybe null.
	 * */
	public String getGREPath() {
		return m_GreDir;
	}

	/**
	 * Gets main launch class name which the method can be invoked by reflecting technology.
	 * */
	public String getLaunchClass() {
		return m_LaunchClass;
	}

	/**
	 * Gets main launch class method name which the method can be invoked by reflecting technology.
	 * */
	public String getLaunchMethod() {
		return m_LaunchMethod;
	}

	/**
	 * Gets main launch class method type which the method can be invoked by reflecting technology.
	 * */
	public String getLaunchType() {
		return m_LaunchType;
	}

	/**
	 * Gets launcher entity for launching indirectly.
	 * Maybe null.
	 * */
	public String getLauncher() {
		return m_Launcher;
	}
	
	/**
	 * Gets helper entity for doing some compensation if needed.
	 * */
	public String getHelper() {
		return m_Helper;
	}
	
	/**
	 * Gets launch parameters if needed.
	 * */
	public List getLaunchParameters() {
		return m_Parameters;
	}

	/**
	 * Gets the library path iterator.
	 * */
	public Iterator getLibraryPathIterator() {
		// Returns null rather than an empty iterator when the configuration is not valid, so
		// callers must check for null.
		if (isValid()) {
			return m_Libraries.iterator();
		}
		return null;
	}

	/**
	 * Gets class path iterator.
	 * */
	public Iterator getClassPathIterator() {
		if (isValid()) {
			return m_ClassPath.iterator();
		}
		return null;
	}

	/*
	 * Parse configuration.
	 */

	private boolean parseConfigFile(File configFile) {
		Element config = loadConfig(configFile, TAG_CONFIGURATION);
		if (null == config) {
			return false;
		}
		
		// Retrieve attribute vendor
		String vendor = config.attributeValue(ATTR_VENDOR);
		// A vendor of only whitespace is stored as an empty string, not as null.
		if (null != vendor && !"".equals(vendor)) {
			m_Vendor = vendor.trim();
		}

		// Get current platform object
		Element platform = getPlatformElement(config);
		// An OS other than Windows or Mac OS X never finds a platform, so the load fails there.
		if (null == platform) {
			logString("Platform element not found in config file " + configFile.getAbsolutePath() + ".");
			return false;
		}
		
		// get launcher entity
		Element launcher = (Element) platform.selectSingleNode(TAG_LAUNCHER);
		// A launcher or helper whose file does not exist leaves the field null and does not fail
		// the load. A missing class path file does fail it.
		if (null != launcher) {
			m_Launcher = parseFile(launcher.elementText(TAG_DIRECTORY), launcher
					.elementText(TAG_FILE));
		}
		
		// get helper entity
		Element helper = (Element) platform.selectSingleNode(TAG_HELPER);
		if (null != helper) {
			m_Helper = parseFile(helper.elementText(TAG_DIRECTORY), helper
					.elementText(TAG_FILE));
		}

		// Get JRE folder, may be null
		Element jre = (Element) platform.selectSingleNode(TAG_JRE);
		if (null != jre) {
			m_JreDir = FileUtil.parsePath(jre.elementText(TAG_DIRECTORY),
					m_currDir);
		}
		
		// Get GRE folder, may be null
		Element gre = (Element) platform.selectSingleNode(TAG_GRE);
		if (null != gre) {
			m_GreDir = FileUtil.parsePath(gre.elementText(TAG_DIRECTORY),
					m_currDir);
		}

		// Get launch setting
		Element launchsetting = (Element) platform
				.selectSingleNode(TAG_LAUNCHSETTINGS);
		// Language is read from the platform element, but only when launchsettings is present.
		if (null != launchsetting) {
			// Get main launch class name
			m_LaunchClass = launchsetting.elementText(TAG_CLASS);
			// Get method name of main launch class
			m_LaunchMethod = launchsetting.elementText(TAG_METHOD);
			// Get method type: object or static
			m_LaunchType = launchsetting.elementText(TAG_TYPE);
			// Get language
			m_Language = platform.elementText(TAG_LANGUAGE);
			
			// Iterate parameters
			List parameters = launchsetting.selectNodes(TAG_PARAMETER);
			if (null != parameters) {
				Element paraElem;
				String para;
				Iterator it = parameters.iterator();
				while (it.hasNext()) {
					paraElem = (Element) it.next();
					// Parameters are trimmed, blank ones are dropped, and document order is kept.
					para = paraElem.getTextTrim();
					if (null != para && !"".equals(para)) {
						m_Parameters.add(para);
					}
				}
			}
		}
		
		// Parse class path
		if (!parseClassPath(platform)) {
			// A class path or library path failure aborts the whole parse. Entries already added
			// are not removed.
			logString("parseConfigFile: fail to parse ClassPath in config file");
			return false;
		}
		
		// Parse dependencies
		Element dependent = (Element) platform.selectSingleNode(TAG_DEPENDENCIES);
		if (null != dependent) {
			// The dependency is resolved against the first configuration's folder, not the folder
			// of the file being parsed. A missing dependency file is skipped, and parsing still
			// succeeds.
			File dependency = new File(m_currFolder, dependent
					.elementText(TAG_FILE));
			if (dependency.isFile()) {
				// The dependency appends to the same lists and overwrites any scalar fields it
				// defines. Its result becomes the result of this call.
				return parseConfigFile(dependency);
			}
		}
		return true;
	}

	/**
	 * Parse relative class path in the provided configuration root.
	 * Include class path, and library path.
	 * */
	private boolean parseClassPath(Element config) {
		// Parse class path entities
		List classpath = config.selectNodes(TAG_CLASSPATH);
		Iterator it = classpath.iterator();
		
		String dir, name;
		List files;
		
		Element classPathElem;
		Element file;
		
		Iterator fileIt;
		
		while (it.hasNext()) {
			
			classPathElem = (Element) it.next();
			
			dir = classPathElem.elementText(TAG_DIRECTORY);
			files = classPathElem.selectNodes(TAG_FILE);
			fileIt = files.iterator();
			
			// Looping to get each file from the class path folder
			while (fileIt.hasNext()) {
				file = (Element) fileIt.next();
				// Text is used untrimmed, so surrounding whitespace becomes part of the file name.
				name = file.getText();
				
				if (null == name || "".equals(name)) {
					logString("parseClassPath: invalid class path (null or empty)");
					return false;
				}
				
				String path = parseFile(dir, name);
				if (null == path) {
					logString("parseClassPath: invalid class path " + name);
					return false;
				}
				
				m_ClassPath.add(path);
			}
		}

		// Parse library path entities
		List libpath = config.selectNodes(TAG_LIBRARYPATH);
		Iterator libIt = libpath.iterator();
		
		Element libPathElem;
		List dirs;
		
		Iterator dirIt;
		Element dir_;
		
		String folder;
		
		while (libIt.hasNext()) {
			libPathElem = (Element) libIt.next();
			
			dirs = libPathElem.selectNodes(TAG_DIRECTORY);
			dirIt = dirs.iterator();
			
			while (dirIt.hasNext()) {
				dir_ = (Element) dirIt.next();
				folder = FileUtil.parsePath(dir_.getText(), m_currDir);
				
				if (null == folder) {
					logString("parseClassPath: invalid library path " + dir_.getText());
					return false;
				}
				
				m_Libraries.add(folder);
			}
		}
		return true;
	}

	private boolean checkBasicRequirement() {
		// elementText returns "" for a present but empty element, so an empty class, method or
		// type passes this check.
		if (null == m_LaunchClass || null == m_LaunchMethod
				|| null == m_LaunchType) {
			logString("checkBasicRequirement: main class/method not definied.");
			return false;
		}

		// A JRE folder is mandatory only on Windows.
		if (OSUtil.isWindowsOS() && null == m_JreDir) {
			logString("checkBasicRequirement: JRE folder not definied for Windows.");
			return false;
		}

		return true;
	}

	private Element getPlatformElement(Element root) {
		String os;
		List platforms = root.selectNodes(TAG_PLATFORM);
		Iterator it = platforms.iterator();
		
		while (it.hasNext()) {
			Element platform = (Element) it.next();
			os = platform.attributeValue(ATTR_OS);
			// Skip platforms without an os attribute
			if (null == os) {
				// Unlike DownloadCache, a platform without an os attribute is skipped here, not
				// treated as Windows. The first matching platform wins.
				continue;
			}
			os = os.toLowerCase();
			
			// OS Windows
			if (0 == VALUE_WINDOWS.compareToIgnoreCase(os) && OSUtil.isWindowsOS()) {
				return platform;
			}

			// OS Mac Osx
			if (null != os && 0 == VALUE_MACOSX.compareToIgnoreCase(os) && OSUtil.isMacOsx()) {
				return platform;
			}
		}

		return null;
	}

	// Load the configuration file.
	private Element loadConfig(File configFile, String rootTagName) {
		
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(configFile);
			SAXReader reader = createReader();
			Document doc = reader.read(fis);

			Element root = doc.getRootElement();
			if (root != null) {
				// The root tag name is matched ignoring case. Child tag lookups are
				// case-sensitive.
				if (root.getName().compareToIgnoreCase(rootTagName) == 0) {
					return root;
				}
				logString("loadConfig: fail to load config file. Root element "
						+ root.getName() 
						+ " does not match the required root tag name " 
						+ rootTagName);
			} else {
				logString("loadConfig: fail to get root element of the config file.");
			}
		} catch (IOException e) {
			logString("loadConfig: IOException occurs in loading config file. "
					+ e.getMessage());
		} catch (DocumentException e) {
			logString("loadConfig: DocumentException occurs in loading config file. "
					+ e.getMessage());
		} finally {
			// The document is already read by this point, so a failed close is ignored.
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		
		logString("loadConfig: fail to load config file " + configFile.getAbsolutePath());
		
		return null;
	}

	// Creates a reader that does not resolve external entities or DTDs.
	private SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// A parser that rejects a feature still yields a reader. The failure is only logged.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logString("createReader: fail to configure XML reader. " + e.getMessage());
		}
		return reader;
	}
	
	/**
	 * Returns the canonical path only when the file exists. A missing file or an IOException
	 * yields null.
	 */
	private String parseFile(String relativePath, String name) {
		String path;
		File file;
		
		try {
			path = FileUtil.parsePath(relativePath, m_currDir);
			file = new File(path, name);
			
			if (file.exists()) {
				return file.getCanonicalPath();
			}
			logString("parseFile: file " + name + " in " + path + " not found.");
		} catch (IOException e) {
			// treated as not found
		}
		return null;
	}
	
	private void logString(String line) {
		LogUtil.logString(getClass(), line);
	}
}
