/*
 * Reads an XML launch configuration with dom4j and keeps its values: vendor, product, language,
 * launcher and helper files, JRE and GRE directories, launch class, method, type and parameters,
 * classpath entries and library directories. load canonicalizes the file path and records its
 * folder as m_currDir, the base against which every relative directory is resolved. It then
 * empties the lists and calls parseConfigFile, which picks the platform element for the running OS
 * and may recurse into a dependency file. checkBasicRequirement then decides m_Valid. After a
 * successful load, later load calls return the cached result until reload clears m_Loaded.
 */
package com.garnelix.harmony.updater.configuration;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;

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

public class ConfigurationLoader implements IConfigurationConstant {

	public static final String CONFIG_CLIENT_START = "configuration.cfg";

	/**
	 * Set before parsing and never changed by recursion, so paths in a dependency file also
	 * resolve against the primary file's folder.
	 */
	private String m_currDir = null;

	private File m_currFolder = null;

	private File m_configFile = null;

	/**
	 * Can be preset through setVendor before load; see parseConfigFile for when the vendor
	 * attribute replaces it.
	 */
	private String m_Vendor = null;

	private String m_Product = null;

	private String m_Language = null;

	// JRE, GRE
	private String m_JreDir = null;

	private String m_GreDir = null;

	// Libraries
	private List m_Libraries = new ArrayList();

	// ClassPath
	private List m_ClassPath = new ArrayList();

	private String m_Launcher = null;

	private String m_Helper = null;

	// Launch settings
	private String m_LaunchClass = null;

	private String m_LaunchMethod = null;

	private String m_LaunchType = null;

	/**
	 * Trimmed, non-empty parameter texts in document order; getLaunchParameters returns this list
	 * itself.
	 */
	private List m_Parameters = new ArrayList();

	/**
	 * True only after both parsing and checkBasicRequirement succeed.
	 */
	private boolean m_Valid = false;;

	/**
	 * While true, load ignores its argument and returns m_Valid unchanged.
	 */
	private boolean m_Loaded = false;

	// reload
	public boolean reload() {
		// Both branches reload the same file; the first clears m_Loaded so that load parses again.
		// If no load was ever attempted, m_configFile is null and the result is false.
		if (m_Loaded && null != m_configFile && m_configFile.exists()) {
			m_Loaded = false;
			return load(m_configFile.getAbsolutePath());
		}
		else if (null != m_configFile && m_configFile.exists()) {
			return load(m_configFile.getAbsolutePath());
		}
		else {
			return false;
		}
	}

	// load configuration data from primary config file
	public boolean load(String configFilePath) {

		if (!m_Loaded) {

			File file = null;

			// prepare primary config file
			try {
				file = new File(configFilePath).getCanonicalFile();
			}
			catch (IOException e) {
				logString("IOException occurs in locating config file "
				        + configFilePath);
				return false;
			}

			// Stored before the existence check, so reload can retry a path that failed earlier.
			m_configFile = file;
			if (!m_configFile.isFile()) {
				logString("config file not exist: " + configFilePath);
				return false;
			}
			m_currFolder = new File(m_configFile.getParent());
			if (!m_currFolder.isDirectory()) {
				logString("can not access the parent folder of config file "
				        + configFilePath);
				return false;
			}
			m_currDir = m_currFolder.getAbsolutePath();
			// parse config file
			m_Parameters.clear();
			m_ClassPath.clear();
			m_Libraries.clear();
			// The lists are emptied just above because parsing only appends; without that, a
			// reload would duplicate classpath, library and parameter entries.
			m_Valid = parseConfigFile(m_configFile);
			if (m_Valid) {
				m_Valid = checkBasicRequirement();
			}
			if (m_Valid) {
				logString("config file " + configFilePath
				        + " loaded successfully.");
				m_Loaded = true;
			}
		}
		return m_Valid;
	}

	// get validity
	public boolean isValid() {
		return m_Valid;
	}

	// get vendor field
	public String getVendor() {
		return m_Vendor;
	}

	public void setVendor(String vendor) {
		m_Vendor = vendor;
	}

	// get product field
	public String getProduct() {
		return m_Product;
	}

	// get language field
	public String getLanguage() {
		return m_Language;
	}

	public String getCurrPath() {
		return m_currDir;
	}

	// get jre path
	public String getJREPath() {
		return m_JreDir;
	}

	// get gre path
	public String getGREPath() {
		return m_GreDir;
	}

	// get launch class
	public String getLaunchClass() {
		return m_LaunchClass;
	}

	public void setLaunchClass(String clazz) {
		m_LaunchClass = clazz;
	}

	// get launch method
	public String getLaunchMethod() {
		return m_LaunchMethod;
	}

	public void setLaunchMethod(String method) {
		m_LaunchMethod = method;
	}

	// get launch type
	public String getLaunchType() {
		return m_LaunchType;
	}

	public void setLaunchType(String type) {
		m_LaunchType = type;
	}

	// get launcher executable.
	public String getLauncher() {
		return m_Launcher;
	}

	// get helper utility path
	public String getHelper() {
		return m_Helper;
	}

	// get launch parameters
	public List getLaunchParameters() {
		return m_Parameters;
	}

	// get library path iterator.
	public Iterator getLibraryPathIterator() {
		// Returns null rather than an empty iterator while the configuration is invalid, so
		// callers must check.
		if (isValid()) {
			return m_Libraries.iterator();
		}
		else {
			return null;
		}
	}

	// get classpath iterator.
	public Iterator getClassPathIterator() {
		if (isValid()) {
			return m_ClassPath.iterator();
		}
		else {
			return null;
		}
	}

	private boolean parseConfigFile(File configFile) {

		Element config = loadConfig(configFile, TAG_CONFIGURATION);
		if (null == config) {
			return false;
		}

		String vendor = config.attributeValue(ATTR_VENDOR);
		// The trimmed attribute replaces m_Vendor unless m_Vendor currently holds an empty string.
		// A null or any other preset value is overwritten.
		if (null != vendor && !"".equals(m_Vendor)) {
			m_Vendor = vendor.trim();
		}

		m_Product = config.elementText(TAG_PRODUCT);
		// Only the first platform element matching the running OS is used; a missing match fails
		// the whole load.
		Element platform = getPlatformElement(config);

		if (null == platform) {
			logString("Platform element not found in config file: "
			        + configFile.getAbsolutePath());
			return false;
		}

		Element launcher = (Element) platform.selectSingleNode(TAG_LAUNCHER);
		if (null != launcher) {
			// parseFile returns null when the file is missing, so m_Launcher stays null without
			// failing the load.
			m_Launcher = parseFile(launcher.elementText(TAG_DIRECTORY),
			                       launcher.elementText(TAG_FILE));
		}

		Element helper = (Element) platform.selectSingleNode(TAG_HELPER);
		if (null != helper) {
			m_Helper = parseFile(helper.elementText(TAG_DIRECTORY),
			                     helper.elementText(TAG_FILE));
		}

		Element jre = (Element) platform.selectSingleNode(TAG_JRE);
		if (null != jre) {
			m_JreDir = new PackagePath().parsePath(jre
			        .elementText(TAG_DIRECTORY), m_currDir);
		}

		Element gre = (Element) platform.selectSingleNode(TAG_GRE);
		if (null != gre) {
			m_GreDir = new PackagePath().parsePath(gre
			        .elementText(TAG_DIRECTORY), m_currDir);
		}

		Element launchsetting = (Element) platform
		        .selectSingleNode(TAG_LAUNCHSETTINGS);
		if (null != launchsetting) {
			m_LaunchClass = launchsetting.elementText(TAG_CLASS);
			m_LaunchMethod = launchsetting.elementText(TAG_METHOD);
			m_LaunchType = launchsetting.elementText(TAG_TYPE);
			// Language is read from the platform element, not from launchsettings, but only when
			// launchsettings is present.
			m_Language = platform.elementText(TAG_LANGUAGE);

			List parameters = launchsetting.selectNodes(TAG_PARAMETER);
			if (null != parameters) {
				for (Iterator it = parameters.iterator(); it.hasNext();) {
					Element paraElem = (Element) it.next();
					// Blank parameter elements are skipped rather than kept as empty strings.
					String para = paraElem.getTextTrim();
					if (null != para && !"".equals(para)) {
						m_Parameters.add(para);
					}
				}
			}
		}

		// Fills both the classpath and the library-path lists; any unresolvable entry fails the
		// load.
		if (!parseClassPath(platform)) {
			logString("fail to parse ClassPath in config file");
			return false;
		}

		Element dependent = (Element) platform
		        .selectSingleNode(TAG_DEPENDENCIES);
		if (null != dependent) {
			// The dependency file is resolved against the primary file's folder. Its scalar values
			// overwrite this file's, its list entries are appended, and its result becomes this
			// call's result. If it is not an existing file, it is skipped and parsing succeeds.
			File dependency = new File(m_currFolder, dependent
			        .elementText(TAG_FILE));
			if (dependency.isFile()) {
				return parseConfigFile(dependency);
			}
		}
		return true;
	}

	// Parse classpath.
	private boolean parseClassPath(Element config) {

		List classpath = config.selectNodes(TAG_CLASSPATH);
		for (Iterator it = classpath.iterator(); it.hasNext();) {
			Element clazz = (Element) it.next();

			List dirs = clazz.selectNodes(TAG_DIRECTORY);
			List files = clazz.selectNodes(TAG_FILE);

			// parse files in classpath.
			if (null != files && !files.isEmpty()) {
				String dir = clazz.elementText(TAG_DIRECTORY);
				for (Iterator itf = files.iterator(); itf.hasNext();) {
					Element file = (Element) itf.next();
					// getText is not trimmed, so surrounding whitespace becomes part of the file
					// name.
					String name = file.getText();
					if (null == name || "".equals(name)) {
						logString("invalid class path (null or empty)");
						return false;
					}
					String path = parseFile(dir, name);
					if (null == path) {
						logString("invalid class path " + name);
						return false;
					}
					m_ClassPath.add(path);
				}

			}
			// parse directories in classpath.
			else if (null != dirs && !dirs.isEmpty()) {
				for (Iterator itf = dirs.iterator(); itf.hasNext();) {
					Element dirElem = (Element) itf.next();
					String dir = dirElem.getText();
					if (null == dir || "".equals(dir)) {
						logString("invalid class path (directories)");
						return false;
					}
					String path = parseFile(dir, null);
					if (null == path) {
						logString("invalid class path (directory): " + dir);
						return false;
					}
					m_ClassPath.add(path);
				}
			}
		}

		// Library directories are resolved but not checked for existence; only a null result from
		// PackagePath fails.
		List libpath = config.selectNodes(TAG_LIBRARYPATH);
		for (Iterator it = libpath.iterator(); it.hasNext();) {
			Element clazz = (Element) it.next();

			List dirs = clazz.selectNodes(TAG_DIRECTORY);
			for (Iterator itf = dirs.iterator(); itf.hasNext();) {
				Element dir = (Element) itf.next();
				String folder = new PackagePath().parsePath(dir.getText(),
				                                            m_currDir);
				if (null == folder) {
					logString("invalid library path " + dir.getText());
					return false;
				}
				m_Libraries.add(folder);
			}
		}

		return true;
	}

	// Check the basic requirement for the launch class and method.
	private boolean checkBasicRequirement() {
		// check launch class, method and type.
		if (null == m_LaunchClass || null == m_LaunchMethod || null == m_LaunchType) {
			logString("main class/method not definied.");
			return false;
		}
		// check m_JRE
		if (OSUtil.isWindowsOS()) {
			if (null == m_JreDir) {
				logString("JRE folder not specified for Windows.");
				return false;
			}
		}
		// m_GRE can be null or valid.
		return true;
	}

	// get platform element
	private Element getPlatformElement(Element root) {
		// The os attribute is compared ignoring case against "Windows" and "Mac Osx". On any other
		// running OS nothing matches and null is returned.
		List platforms = root.selectNodes(TAG_PLATFORM);
		for (Iterator it = platforms.iterator(); it.hasNext();) {
			Element platform = (Element) it.next();
			String os = platform.attributeValue(ATTR_OS);
			if (null != os && 0 == VALUE_WINDOWS.compareToIgnoreCase(os)
			        && OSUtil.isWindowsOS()) {
				return platform;
			}
			else if (null != os
			        && 0 == VALUE_MACOSX.compareToIgnoreCase(os)
			        && OSUtil.isMacOsx()) {
				return platform;
			}
		}
		return null;
	}

	/**
	 * Returns the root element only when its name equals rootTagName ignoring case; every failure
	 * is logged and yields null.
	 */
	private Element loadConfig(File configFile, String rootTagName) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			try {
				// Keeps the parser from fetching external entities or DTDs. A parser that rejects
				// these features leaves the exception swallowed, and reading proceeds with its
				// defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException e) {
				// parser does not support these features.
			}
			Document doc = reader.read(fis);
			// get root and check the name
			Element root = doc.getRootElement();
			if (root != null) {
				if (root.getName().compareToIgnoreCase(rootTagName) == 0) {
					return root;
				}
				else {
					logString("fail to load config file. Root element "
					        + root.getName()
					        + " does not match the required root tag name "
					        + rootTagName);
				}
			}
			else {
				logString("fail to get root element of the config file.");
			}
		}
		catch (IOException e) {
			logString("IOException occurs in loading config file. "
			        + e.getMessage());
		}
		catch (DocumentException e) {
			logString("DocumentException occurs in loading config file. "
			        + e.getMessage());
		}
		finally {
			// The stream is closed on every path, including the early return of the root element.
			if (null != fis) {
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}
		// Reached after any failure: a wrong root name, a missing root or an exception.
		logString("fail to load config file " + configFile.getAbsolutePath());
		return null;
	}

	/**
	 * Resolves relativePath against m_currDir and appends name when given. It returns the
	 * canonical path only if that file or folder exists, and null otherwise, including when
	 * canonicalization throws.
	 */
	private String parseFile(String relativePath, String name) {
		try {
			String path = new PackagePath().parsePath(relativePath, m_currDir);
			File file = null;

			if (null != name) {
				file = new File(path, name);
			}
			else {
				file = new File(path);
			}

			if (file.exists()) {
				return file.getCanonicalPath();
			}
			else {
				logString("file " + name + " in " + path + " not found.");
			}
		}
		catch (IOException e) {
			// ignore this exception.
		}
		return null;
	}

	private void logString(String line) {
		LogUtil.logString(ConfigurationLoader.class, line);
	}
}
