/*
 * Tracks a per-vendor download cache folder under the system temporary directory and decides
 * whether a finished download in it is complete. The constructor fixes the folder and, if
 * download.xml already exists inside it, remembers that file. getPackage parses the file once and
 * caches its root, getIterator picks the platform block for the running OS, and isValid checks
 * each of its element entries against the files on disk. mkDir, destroyDir and isDirExist act on
 * the folder itself.
 */
package com.garnelix.harmony.updater;

import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.LogUtil;
import com.garnelix.harmony.util.MD5Sum;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DownloadCache {
	private String m_configFile	=	null;
	private File m_cacheFolder	=	null;
	private Element	m_rootElement	=	null;
	
	private boolean m_isValid = false;
	private	boolean	m_Parsed = false;
	
	/**
	 * Generate a cache instance, all the initiation operations are creating the necessary object to manipulate.
	 * The initiation doesn't create any physical entity (the file, folder, etc).	
	 * */
	public DownloadCache(String vendor) {
		try {
			if (null == vendor)
				vendor	=	IUpdaterConstant.CONFIG_DEFAULT_FOLDER_NAME;
			
			// With a null vendor the folder becomes remotecontrol.tmp inside the canonical temp
			// directory, for example /tmp/remotecontrol.tmp.
			File tempDir = new File(System.getProperty(IUpdaterConstant.SYSTEM_TEMP_FOLDER));
			m_cacheFolder	=	new File(tempDir.getCanonicalFile(), vendor + ".tmp");
			File config	=	new File(m_cacheFolder, IUpdaterConstant.PATCH_CONFIG_FILE_NAME);
			// download.xml is looked up only here, so a file written after construction stays
			// invisible to this instance and getPackage keeps returning null.
			if (config.exists() && config.isFile()) {
				m_configFile	=	config.getCanonicalPath();
			}
		} catch (IOException e) {
			logString("DownloadCache: fail to locate download cache folder. " + e.getMessage());
		}
	}
	
	/**
	 * Whether download completed or not.
	 * */
	public boolean isDownloadCompleted() {
		return isValid();
	}
	
	/**
	 * Whether the download cache is completely valid.
	 * */
	public boolean isValid() {
		// Only a successful check is cached through m_Parsed, and a failed one is repeated on each
		// call. Every element must pass, and an empty or missing element list leaves m_isValid at
		// its previous value, which is false for a new instance. Once m_Parsed is set, destroyDir
		// clearing m_isValid makes this return false without checking again.
		if (!m_Parsed) {
			Iterator	elementIt	=	getIterator();
			if (null != elementIt) {
				Iterator it = elementIt;
				while (it.hasNext()) {
					Element	elem	=	(Element)it.next();
					if (!isElementValid(elem)) {
						m_isValid	=	false;
						break;
					}
					m_isValid	=	true;
				}
			}
			if (m_isValid)
				m_Parsed	=	true;
		}
		
		return	m_isValid;
	}
	
	/**
	 * Gets iterator of the package element. The iteration element includes the element inside.
	 * */
	public Iterator getIterator() {
		Element root	=	getPackage();
		if (null != root) {
			Element platform	=	getPlatformElement(root);
			if (null != platform) {
				List elements	=	platform.selectNodes(IConfigurationConstant.TAG_ELEMENT);
				return elements.iterator();
			}
		}
		return null;
	}
	
	// Get download platform element.
	private Element getPlatformElement(Element parent) {
		if (null != parent) {
			List platforms	=	parent.selectNodes(IConfigurationConstant.TAG_PLATFORM);
			Iterator it	=	platforms.iterator();
			String	os;
			while (it.hasNext()) {
				Element	platform	=	(Element)it.next();
				os	=	platform.attributeValue(IConfigurationConstant.ATTR_OS);
				// A platform whose os attribute is missing or empty counts as Windows here,
				// whereas ConfigurationLoader skips such platforms. The first platform matching
				// the running OS wins.
				if (null == os || "".equals(os))
					os	=	IConfigurationConstant.VALUE_WINDOWS;
				
				os	=	os.toLowerCase();
				if (0 == IConfigurationConstant.VALUE_WINDOWS.compareToIgnoreCase(os) && OSUtil.isWindowsOS() 
				 || 0 == IConfigurationConstant.VALUE_MACOSX.compareToIgnoreCase(os) && OSUtil.isMacOsx()) {
					return	platform;
				}
			}
		}
		
		logString("getPlatformElement: platform element not found");
		return null;
	}
	
	// Gets package element.
	private Element getPackage() {
		try {
			// The root is parsed once and reused. After a parse error it stays null, so the next
			// call reads the file again.
			if (null != m_configFile && null == m_rootElement) {
				SAXReader reader = new SAXReader();
				// Do not resolve external entities or DTDs
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e) {
					logString("getPackage: fail to configure XML reader. " + e.getMessage());
				}
				Document doc = reader.read(m_configFile);
				m_rootElement = doc.getRootElement();
			}
		} catch (DocumentException e) {
			logString("getPackage: DocumentException occurs in reading config file. " + e.getMessage());
		}
		return m_rootElement;
	}
	
	/**
	 * Creates the cache folder in file system.
	 * */
	public void mkDir() {
		// mkdir creates only the last folder level and its false return is not checked, so callers
		// can confirm the result with isDirExist.
		if (!m_cacheFolder.exists() || !m_cacheFolder.isDirectory()) {
			m_cacheFolder.mkdir();
		}
	}
	
	/**
	 * Destroy the cache folder with all its children.
	 * */
	public boolean destroyDir() {
		// Because the flag is cleared first, isValid reports false afterwards even if deletion
		// fails.
		m_isValid = false;
		boolean result = FileUtil.deleteFile(m_cacheFolder);
		if (!result) {
			logString("destroyDir: fail to destroy cache folder");
		}
		return result;
	}

	/**
	 * Returns the instance of the cache folder.
	 * */
	public File getDir() {
		return m_cacheFolder;
	}
	
	/**
	 * Whether the cache folder exists in file system or not.
	 * */
	public boolean isDirExist() {
		if (m_cacheFolder.exists() && m_cacheFolder.isDirectory())
			return true;
		else
			return false;
	}
	
	private boolean isElementValid(Element elem) {
		if (null != elem) {
			String	type	=	elem.attributeValue(IConfigurationConstant.ATTR_TYPE);
			
			// A missing or empty type and the file, share, special and execute types all go to the
			// checksum branch below. Registry entries need action, root and key children, and any
			// other type is logged and rejected.
			if (null != type 
			 && !"".equals(type) 
			 && !IConfigurationConstant.VALUE_FILE.equals(type)
			 && !IConfigurationConstant.VALUE_SHARE.equals(type)
			 && !IConfigurationConstant.VALUE_SPECIAL.equals(type)
			 && !IConfigurationConstant.VALUE_EXECUTE.equals(type)) {
				if (IConfigurationConstant.VALUE_REGISTRY.equals(type)) {
					Element	action	=	(Element)elem.selectSingleNode(IConfigurationConstant.TAG_ACTION);
					Element	root	=	(Element)elem.selectSingleNode(IConfigurationConstant.TAG_ROOT);
					Element	key		=	(Element)elem.selectSingleNode(IConfigurationConstant.TAG_KEY);
					
					if (null != action && null != root && null != key) {
						return	true;
					}
				} else {
					logString("isElementValid: unsupported patch element - " + type);
				}
			} else {
				// File-based element: verify the cached file and its checksum
				String	name	=	elem.elementText(IConfigurationConstant.TAG_NAME);
				
				// The name is resolved relative to the cache folder, and the entry passes only
				// when that regular file exists and its MD5 matches the checksum text.
				File	file	=	new	File(m_cacheFolder, name);
				if (null != file && file.isFile()) {
					String	checksum	=	elem.elementText(IConfigurationConstant.TAG_CHECKSUM);
					if (MD5Sum.isChecksumCorrect(file, checksum))
						return	true;
				}
			}
		}
		
		return false;
	}
	
	// Logging functions.
	private void logString(String line) {
		LogUtil.logString(getClass(), line);
	}
	
}
