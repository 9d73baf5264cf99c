package com.garnelix.harmony.updater.patch;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Represents the download cache folder <tmpdir>/<vendor>.tmp and the download.xml it may hold.
 */
public class DownloadCache
{

	public static final String PATCH_CONFIG_FILE_NAME = "download.xml";

	private static final String CONFIG_DEFAULT_FOLDER_NAME = "remotecontrol";
	private static final String SYSTEM_TEMP_FOLDER = "java.io.tmpdir";
	private String m_configFile = null;
	private File m_cacheFolder = null;
	private Element m_rootElement = null;
	private boolean m_isValid = false;
	private boolean m_Parsed = false;

	/**
     * This class relies on the downloaded packages to be in a sub-folder,
     * namely, the cache folder, of the specified temporary system folder, which
     * can be obtained by calling <code>System.getProperty("java.io.tmpdir");</code>.
     * The name of the cache folder is <code>vendor + ".tmp"</code>.
     * <p>
     * Once the cache folder is located, we check to see if a config file named 
     * <code>download.xml</code> exists in that cache folder. If it does, its
     * path is remembered.
     * <p>
     * If no vendor is provided, the default one is used. 
	 * 
	 * @param	vendor 		- the caller/vendor name
	 */
	public DownloadCache(String vendor) {
		try {
			if ( null == vendor) {
				vendor = CONFIG_DEFAULT_FOLDER_NAME;
			}
			
			File tempFolder = new File(System.getProperty(SYSTEM_TEMP_FOLDER));
			// With no vendor this becomes <canonical tmpdir>/remotecontrol.tmp.
			m_cacheFolder = new File(tempFolder.getCanonicalFile(), vendor + ".tmp");
			logString("download cache folder: " + m_cacheFolder.getAbsolutePath());
			File file = new File(m_cacheFolder, PATCH_CONFIG_FILE_NAME);
			// m_configFile stays null when the file is missing. getPackage then returns null, and
			// isValid reports false.
			if ( file.exists() && file.isFile()) {
				m_configFile = file.getCanonicalPath();
			} else {
				logString("can not find " + PATCH_CONFIG_FILE_NAME + " file");
			}	
		} catch (IOException e) {
			logString("fail to locate download cache folder. " + e.getMessage());
		}
	}
    
	public boolean isDownloadCompleted()
	{
		return isValid();
	}
    
	/**
	 * Check if an downloaded update is valid. It is considered valid when
	 * all files to be downloaded have been downloaded and have the correct checksum.
	 * The result is cached to reduce unnecessary re-calculations.
	 * 
	 * @return true for being valid, false for not
	 */
	public boolean isValid() {
		// Only a valid result is cached. An invalid one is checked again on every call, so a later
		// download can still become valid. No config, no matching platform or no elements all give
		// false.
		if ( !m_Parsed) {
			Iterator itf = getIterator();
			if ( null != itf) {
				Iterator it = itf;
				while (it.hasNext()) {
					Element elem = (Element)it.next();
					if ( isElementValid(elem)) {
						m_isValid = true;
					} else {
						m_isValid = false;
						break;
					}
				}
			}
		
			if ( m_isValid) {
				m_Parsed = true;
				logString("the downloaded patch is valid");
			} else {				
				logString("the downloaded patch is invalid");
			}
		}
		
		return m_isValid;
	}
	
	/**
	 * Get the iterator for the elements.
	 * @return the iterator for the elements that need to be executed
	 */
	public Iterator getIterator() {
		// Returns null when there is no config, parsing failed or no platform element matches this
		// OS.
		Element root = getPackage();
		
		if ( null != root) {
			Element elem = getPlatformElement(root);
			if ( null != elem) {
				return elem.selectNodes(IPatchConstant.TAG_ELEMENT).iterator();				
			}
		} 
		
		return null;
	}
	
	private Element getPlatformElement(Element elem)
	{
		if ( null != elem) {
			List nodes = elem.selectNodes(IPatchConstant.TAG_PLATFORM);
			for ( Iterator it = nodes.iterator(); it.hasNext();) {
				Element sub = (Element)it.next();
				String os = sub.attributeValue(IPatchConstant.ATTR_OS);
				
				// A missing os attribute counts as Windows. Matching ignores case, and the first
				// matching platform wins.
				if ( null == os || "".equals(os))
					os = IPatchConstant.VALUE_WINDOWS;
				
				os = os.toLowerCase();
				
				if ( 0 == IPatchConstant.VALUE_WINDOWS.compareToIgnoreCase(os) && OSUtil.isWindowsOS()
						|| 0 == IPatchConstant.VALUE_MACOSX.compareToIgnoreCase(os) && OSUtil.isMacOsx()) {
					return sub;
				}
				else {
					logString("platform element does not match current OS");
					continue;
				}
			}
		}
		
		logString("platform element not found");
		return null;
	}
	
	private Element getPackage()
	{
		try {
			// The root is parsed once and kept. A failed parse leaves it null, so the next call
			// tries again.
			if (null != m_configFile && null == m_rootElement) {
				SAXReader xmlReader = new SAXReader();
				// keep the config file from pulling in external entities
				try {
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e) {
					// An unsupported feature is only logged, and parsing continues with the
					// reader's defaults.
					logString("SAXException occurs in configuring xml reader. " + e.getMessage());
				}
				// FileReader decodes with the platform default charset.
				Document doc = xmlReader.read(new FileReader(m_configFile));
				m_rootElement  = doc.getRootElement();
			}
		} catch (FileNotFoundException e) {
			logString("FileNotFoundException occurs in reading config file. " + e.getMessage());
		} catch (DocumentException e) {
			logString("DocumentException occurs in reading config file. " + e.getMessage());
		}

		return m_rootElement;
	}
	
	public void mkDir() {
		if ( !m_cacheFolder.exists() || !m_cacheFolder.isDirectory()) {
			// mkdir creates only the last folder level, so the temp folder must already exist.
			m_cacheFolder.mkdir();
		}
	}
	
	public boolean destroyDir() {
		// m_Parsed and the parsed root are left as they are. After a valid result, later isValid
		// calls keep returning false without checking again.
		m_isValid = false;
		
		boolean result = FileUtil.deleteFile(m_cacheFolder);
		if ( !result) {
			logString("fail to destroy cache folder");
		}
		
		return result;
	}
	
	public File getDir() {
		return m_cacheFolder;
	}
	
	public boolean isDirExist() {
		if ( m_cacheFolder.exists() && m_cacheFolder.isDirectory()) {
			return true;
		}
		
		return false;
	}

	/**
	 * File-like types need a regular file with a matching checksum, or any existing non-file path.
	 * A registry element needs only its action, root and key sub-elements; nothing on disk is
	 * checked. Any other type is invalid.
	 */
	private boolean isElementValid(Element elem) {
		if ( null != elem) {
			String type = elem.attributeValue(IPatchConstant.ATTR_TYPE);
			
			// a missing type is handled like a file element
			if ( null == type || "".equals(type)
				|| IPatchConstant.VALUE_FILE.equals(type)
				|| IPatchConstant.VALUE_SHARE.equals(type)
				|| IPatchConstant.VALUE_SPECIAL.equals(type)
				|| IPatchConstant.VALUE_EXECUTE.equals(type)
				|| IPatchConstant.VALUE_EXTRACT.equals(type)
				|| IPatchConstant.VALUE_DONOTHING.equals(type)
				|| IPatchConstant.VALUE_EXTRACTANDRUN.equals(type)) {
				String name = elem.elementText(IPatchConstant.TAG_NAME);
				File file = new File(m_cacheFolder, name);
				
				if ( null != file && file.isFile() ) {
					String checksum = elem.elementText(IPatchConstant.TAG_CHECKSUM);
					if ( Md5Checksum.isChecksumCorrect(file, checksum)) {
						return true;
					} else {
						logString("incorrect checksum for element " + name);
					}
				} else {
					if ( null != file && file.exists()) { //for "donothing" it would be a folder
						return true;
					}
					
					logString("element not exists: " + name);
				}
			} else if ( IPatchConstant.VALUE_REGISTRY.equals(type)) {
				Element action = (Element)elem.selectSingleNode(IPatchConstant.TAG_ACTION);
				Element root = (Element)elem.selectSingleNode(IPatchConstant.TAG_ROOT);
				Element key = (Element)elem.selectSingleNode(IPatchConstant.TAG_KEY);
				
				if ( null != action && null != root && null != key) {
					return true;
				} else {
					logString("miss one of the following sub-elements: "
							+ IPatchConstant.TAG_ROOT + ", " 
							+ IPatchConstant.TAG_KEY + ", "
							+ IPatchConstant.TAG_ACTION);
				}
			} else {
				logString("unsupported patch element - " + type);
			}
		}

		return false;
	}
	
	
	/**
	 * Output general information this program prints.
	 * 
	 * @param line - info string
	 */
	private void logString(String line) {
		LogUtil.logString(DownloadCache.class, line);
	}

}
