package com.garnelix.harmony.updater.patch;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.Md5Checksum;
import com.garnelix.harmony.util.OSService;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class defines the location of patch cache folder.
 * It also defines the methods to parse *.xml config file 
 * of a patch package.  
 */
public class DownloadCache {
	public static final String PATCH_CONFIG_FILE_NAME = "download.xml";
	
	/**
	 * Used when no vendor is given; the cache is then remotecontrol.tmp inside the temp folder.
	 */
	private static final String CONFIG_DEFAULT_FOLDER_NAME = "remotecontrol";

  private String m_configFile = null;
  private File m_cacheFolder = null;
  
  private Element m_rootElement = null;
  private boolean m_isValid = false;
  private boolean m_Parsed = false;
    
	/**
	 * download.xml is located only here. If it is absent at construction, this instance never
	 * validates, even after the file is downloaded, so a new instance is needed.
	 */
	public DownloadCache(String vendor) {
    File tempDir = null;
    
		try {
      if (null == vendor) {
        vendor = CONFIG_DEFAULT_FOLDER_NAME;  
      }
      
      try {
        tempDir = new File(OSService.getSpecialFolder(2));        
      } catch (IOException e) {
        logString("Fail to locate temp from OSService: " + e);
        // Fallback when the OS lookup fails. The folder name is the same either way: vendor "acme"
        // gives acme.tmp inside the temp folder.
        tempDir = new File(System.getProperty("java.io.tmpdir"));  // temp directory
      }
      m_cacheFolder = new File(tempDir.getCanonicalFile(), vendor + ".tmp");
      logString("download cache folder: " + m_cacheFolder.getAbsolutePath());
      File config = new File(m_cacheFolder, PATCH_CONFIG_FILE_NAME);
      if (config.exists() && config.isFile()) {
        m_configFile = config.getCanonicalPath();
      } else {
      	logString("can not find download.xml file");
      }
		} catch (IOException e) {
			logString("fail to locate download cache folder. " + e.getMessage());
		}
	}

	/**
	 * Check if the download operation is completed.
	 * @return true if download is completed, false otherwise.
	 */
	public boolean isDownloadCompleted() {
		return isValid();  // download completed if it is valid.
	}
	
	/**
	 * Check if the patch download is completed.
	 * @return true if the patch has been downloaded, false otherwise
	 */
	public boolean isValid() {
		// Only a positive result is cached; an invalid download is re-checked on every call.
		if (!m_Parsed) {			
			Iterator itf = this.getIterator();
			if (null != itf) {
        Iterator it = itf;
			  // An empty element list leaves m_isValid unchanged, so a patch with no elements
			  // stays invalid.
			  while (it.hasNext()) {
		  		Element elem = (Element)it.next();
			    if (!isElementValid(elem)) {
			    	m_isValid = false;
			    	break;
			    }
			    // Set after each passing element. The first failing element stops the loop with
			    // false.
			    m_isValid = true;
			  }
      }
			
			if (m_isValid) {
				m_Parsed = true;
				logString("the downloaded patch is valid");
			} else {
				logString("the downloaded patch is invalid");
			}
		}
		
		return m_isValid;
	}
	
	/**
	 * Get the iterator of action and actionfile list for the current OS. 
	 * 
	 * @return the iterator of action and actionfile list.
	 */
	public Iterator getIterator() { 
    Element root = getPackage();
    if (null != root) {
      Element platform = getPlatformElement(root);
      if (null != platform) {
        return platform.selectNodes("element").iterator();
      }
    }
    
	  return null;		
	}
    
  private Element getPlatformElement(Element parent) {
    if (null != parent) {
      List platforms = parent.selectNodes("platform");
      
      Iterator it = platforms.iterator();
      while (it.hasNext()) {
        Element platform = (Element)it.next(); 

        String os = platform.attributeValue("os");
        // A missing or empty os attribute means Windows here, whereas ConfigurationLoader never
        // selects such a platform.
        if ((null == os) || "".equals(os)) {
          os = "Windows";  // default is windows
        }
        os = os.toLowerCase();
        
        if (((0 == "Windows".compareToIgnoreCase(os)) && OSUtil.isWindowsOS()) || 
        		((0 == "Mac Osx".compareToIgnoreCase(os)) && OSUtil.isMacOsx()))
        {
          return platform;
        }
        
        logString("platform element does not match current OS");
        // to support other OS later, step 1: define the OS type(os attribute) in config file;
        // step 2: handle the parsing of the OS elements here.
      }
    }
    logString("platform element not found");
    
    return null;
  }
    
  private Element getPackage() {
    try {    
      // The document is read once and cached, so later changes to download.xml are not seen by
      // this instance.
      if ((null != m_configFile) && (null == m_rootElement)) {
        SAXReader reader = new SAXReader();
        // resolve external entities and DTDs to empty content
        reader.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
          }
        });
        Document doc = reader.read(new FileReader(m_configFile));
        m_rootElement = doc.getRootElement();
      }    
    } catch (FileNotFoundException e) {
      logString("FileNotFoundException occurs in reading config file. " + e.getMessage());
    } catch (DocumentException e) {
      logString("DocumentException occurs in reading config file. " + e.getMessage());
    }
    
    return m_rootElement;
  }
  
  /**
   * Create patch cache folder before actual download action 
   * happens.
   */
  public void mkDir() {
  	if (!m_cacheFolder.exists() || !m_cacheFolder.isDirectory()) {
  		m_cacheFolder.mkdirs();
  	}
  }
  
  /**
   * Destroy patch cache folder.
   * @return true if destroy operation is successful, false otherwise.
   */
  public boolean destroyDir() {
  	// m_Parsed is not cleared, so after this call isValid returns false without re-checking.
  	m_isValid = false;

  	boolean result = FileUtil.deleteFile(m_cacheFolder);
  	if (!result) {
  		logString("fail to destroy cache folder");
  	}
  		
  	return result;
  }
  
  /**
   * Get cache folder.
   * 
   * @return cache folder.
   */
  public File getDir() {
  	return m_cacheFolder;
  }
  
  /**
   * Get existence of cache folder.
   * 
   * @return true if cache folder exists. false otherwise.
   */
  public boolean isDirExist() {
  	if (m_cacheFolder.exists() && m_cacheFolder.isDirectory()) {
  		return true;
  	}
  	
  	return false;
  }
  
  private boolean isElementValid(Element elem) {
  	if (null != elem) {
  		String type = elem.attributeValue("type");
  		
  		// elements without a type are treated as files
  		if ((null == type) || "".equals(type) || 
  				"file".equals(type) || "share".equals(type) || 
  				"special".equals(type) || "execute".equals(type) || 
  				"extract".equals(type) || "donothing".equals(type) || 
          "extract_and_run".equals(type)) 
  		{
				String name = elem.elementText("name");
  			File file = new File(m_cacheFolder, name);
  			// A regular file must match its checksum. Any other existing entry, such as a folder,
  			// is accepted without one.
  			if ((null != file) && file.isFile()) {
  				String checksum = elem.elementText("checksum");
  				
  				if (Md5Checksum.isChecksumCorrect(file, checksum)) {
  					return true;
  				} else {
  					logString("incorrect checksum for element " + name);
  				}
  			} else if ((null != file) && file.exists()) {
  				return true;
  			} else {
  				logString("element not exists: " + name);
  			}
  		} else if ("registry".equals(type)) {
  			// Registry entries are checked only for the presence of action, root and key; their
  			// values are not inspected here.
  			Element action = (Element) elem.selectSingleNode("action");
        Element root = (Element) elem.selectSingleNode("root");
        Element key = (Element) elem.selectSingleNode("key");
        if ((null != action) && (null != root) && (null != key)) {
          return true;
        } else {
          logString("miss one of the following sub-elements: root, key, action");
        }
  		} else {
  			logString("unsupported patch element - " + type);
  		}
  	}
  	
  	return false;
  }
  
	private void logString(String line) {
		LogUtil.logString(DownloadCache.class, line);		
	}
}
