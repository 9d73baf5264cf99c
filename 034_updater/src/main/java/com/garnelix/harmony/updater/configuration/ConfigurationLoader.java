package com.garnelix.harmony.updater.configuration;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class loads config file to get the launching information for
 * remote control client application. The config file is organized
 * in XML format with platform elements for Windows or Mac OSX.
 * If config file is invalid, it gives reports to its caller. 
 */
public class ConfigurationLoader implements IConfigurationConstant {
	public static final String CONFIG_CLIENT_START = "Configuration.cfg";
	
  private String m_currDir = null;
  private File m_currFolder = null;
  private File m_configFile = null;

  private String m_Vendor = null;
  private String m_Product = null;
  private String m_Language = null;
  private String m_JreDir = null;
  private String m_GreDir = null;
  private List m_Libraries = new ArrayList();  // contains library path
  private List m_ClassPath = new ArrayList();  // contains class path
  
  private String m_Launcher = null;  // launcher path
  private String m_Helper = null;    // helper path
  private String m_LaunchClass = null;
  private String m_LaunchMethod = null;
  private String m_LaunchType = null;
  private List m_Parameters = new ArrayList();
  
  /**
   * m_Valid reflects the last load attempt. m_Loaded is set only after a fully successful load,
   * and it turns later load calls into no-ops until reload clears it.
   */
  private boolean m_Valid = false;
  private boolean m_Loaded = false;

  /**
   * Reload the last loaded config file. The purpose of this method
   * is to refresh the content of config rules when it gets updated.
   * @return true if reload successful, false otherwise.
   */
  public boolean reload() {
  	// Both branches re-read the same file. The first clears m_Loaded so that load does not just
  	// return the cached result. The second covers a file that was located earlier but failed to
  	// parse or validate. Returns false if no file was ever located or if it has since been
  	// deleted.
  	if (m_Loaded && null != m_configFile && m_configFile.exists()) {
  		m_Loaded = false;
  		return this.load(m_configFile.getAbsolutePath());
  	} else if (null != m_configFile && m_configFile.exists()) {  // if the config file is not loaded before
  		return this.load(m_configFile.getAbsolutePath());
  	}
  	
  	return false;
  }
  
  /**
   * Load a specific config file.
   * 
   * @param configFilePath - a path of the config file
   * @return true if config file is valid (i.e. config file exists and is valid.
   *         false otherwise.
   */
  public boolean load(String configFilePath) {
  	// While loaded, the argument is ignored and the cached m_Valid is returned; use reload to
  	// re-read the file.
  	if (!m_Loaded) {
      File file = null;
			try {
				// The canonical form makes m_currDir absolute, so relative entries in the file
				// resolve against the file's own folder, not the working directory.
				file = new File(configFilePath).getCanonicalFile();
			} catch (IOException e) {
				logString("IOException occurs in locating config file " + configFilePath);
				return false;
			}
		
      m_configFile = file;
      if (!m_configFile.isFile()) {
				logString("config file not exist: " + configFilePath);
      	return false;
      }
      
      m_currFolder = new File(m_configFile.getParent());
      if (!m_currFolder.isDirectory()) {
      	logString("can not access the parent folder of config file " + configFilePath);
      	return false;
      }
      m_currDir = m_currFolder.getAbsolutePath();
      
      // parse the config file
      m_Parameters.clear();
      // Only the lists are reset. Scalar fields such as m_Launcher or m_JreDir keep values from an
      // earlier load when the new file omits the element.
      m_ClassPath.clear();
      m_Libraries.clear();
      // A failed parse can leave partial entries in the lists. The iterators hide them by
      // returning null while m_Valid is false.
      m_Valid = parseConfigFile(m_configFile);
      
      if (m_Valid) {
        // check if any basic requirement fail
        m_Valid = checkBasicRequirement();
      }
      
      if (m_Valid) {
      	logString("config file " + configFilePath + " loaded successfully.");
      	m_Loaded = true;
      }
  	}
  	
    return m_Valid;
  }
  
  /**
   * Config file is valid.
   * 
   * @return valid.
   */
  public boolean isValid() {
    return m_Valid;
  }

  /**
   * Get vendor name from config file.
   * @return Vendor Name.
   */
  public String getVendor() {
		return m_Vendor;
	}

  /**
   * Set vendor name.
   * @param vendor - vendor name.
   */
	public void setVendor(String vendor) {
		this.m_Vendor = vendor;
	}

  /**
   * Get product name from config file.
   * @return Product name to be installed. 
   */
  public String getProduct() {
		return m_Product;
	}

  /**
   * Get default language for the product on the current platform.
   * @return default language.
   */
  public String getLanguage() {
		return m_Language;
	}

  /**
   * Get current folder
   * @return current folder
   */
  public String getCurrPath() {
    return m_currDir;
  }
  
  /**
   * Get JRE folder
   * 
   * @return JRE folder
   */
  public String getJREPath() {
    return m_JreDir;
  }
  
  public String getGREPath() {
    return m_GreDir;
  }
  
  /**
   * Get main entrance class name
   * @return main launch class
   */
  public String getLaunchClass() {
    return m_LaunchClass;
  }
  
  /**
   * Set launch class name.
   * @param launchClass - launch class.
   */
  public void setLaunchClass(String launchClass) {
  	m_LaunchClass = launchClass;
  }
  
  /**
   * Get main launch method
   * @return main launch method
   */
  public String getLaunchMethod() {
    return m_LaunchMethod;
  }
  
  /**
   * Set launch method.
   * @param method - launch method.
   */
  public void setLaunchMethod(String method) {
  	m_LaunchMethod = method;
  }
  
  /**
   * Get main launch class type
   * @return main launch class type
   */
  public String getLaunchType() {
    return m_LaunchType;
  }
  
  /**
   * Set launch class type.
   * @param type - launch class type.
   */
  public void setLaunchType(String type) {
  	m_LaunchType = type;
  }
  
  /**
   * Get launcher executable path
   * @return launcher executable path
   */
  public String getLauncher() {
  	return m_Launcher;
  }
  
  /**
   * Get helper executable path
   * 
   * @return return helper executable path
   */
  public String getHelper() {
    return m_Helper;
  }
  
  /**
   * Get parameters for main entrance class
   * @return parameters for main entrance class
   */
  public List getLaunchParameters() {
    // Returns the internal list itself, so changes made by the caller affect this loader.
    return m_Parameters;
  }
 
  /**
   * Get folder list for library path
   * 
   * @return folder list for library path, or null if config is invalid
   */
  public Iterator getLibraryPathIterator() {
    // Callers must handle null when the last load failed.
    if (isValid()) {
      return m_Libraries.iterator();
    }
    
    return null;
  }
  
  /**
   * Get jar file list for ClassPath
   * 
   * @return jar file list for ClassPath, or null if config is invalid
   */
  public Iterator getClassPathIterator() {
    if (isValid()) {
      return m_ClassPath.iterator();
    }
    
    return null;
  }

  
  // private methods
  private boolean parseConfigFile(File configFile) {
    Element config = loadConfig(configFile, "configuration");
    if (null == config) {
      return false;
    }
    
    // get vendor name
    String vendor = config.attributeValue("vendor");
    if ((null != vendor) && !"".equals(this.m_Vendor)) {
    	m_Vendor = vendor.trim();
    }
    
    // get product name
    m_Product = config.elementText("product");
    
    // Only the first platform element matching the running OS is used. On any other OS, parsing
    // fails here.
    Element platform = getPlatformElement(config);
    if (null == platform) {
      logString("Platform element not found in config file: " + configFile.getAbsolutePath());
      return false;  // No matching platform found or no platform element defined.
    }
    

    // get launcher element. This is not mandatory for all OS.
    Element launcher = (Element)platform.selectSingleNode("launcher");
    if (null != launcher) {    	
      m_Launcher = parseFile(launcher.elementText("dir"), launcher.elementText("file"));
    }

    // get helper element. This is not mandatory for all OS.
    Element helper = (Element)platform.selectSingleNode("helper");
    if (null != helper) {
      m_Helper = parseFile(helper.elementText("dir"), helper.elementText("file"));
    }
    
    // get JRE element. This is not mandatory for all OS.
    Element jre = (Element)platform.selectSingleNode("jre");
    if (null != jre) {
      m_JreDir = new PackagePath().parsePath(jre.elementText("dir"), m_currDir);
    }
    
    // get GRE element. This is not mandatory for all OS.
    Element gre = (Element)platform.selectSingleNode("gre");
    if (null != gre) {
      m_GreDir = new PackagePath().parsePath(gre.elementText("dir"), m_currDir);
    }
    
    // get launch setting element
    Element launchsetting = (Element)platform.selectSingleNode("launchsettings");
    if (null != launchsetting) {
      m_LaunchClass = launchsetting.elementText("class");
      m_LaunchMethod = launchsetting.elementText("method");
      m_LaunchType = launchsetting.elementText("type");
      // Language is read from the platform element, but only when launchsettings is present.
      m_Language = platform.elementText("language");
 
      List parameters = launchsetting.selectNodes("parameter");
      if (null != parameters) {
				Iterator it = parameters.iterator();
				while (it.hasNext()) {
				  Element paraElem = (Element)it.next();
				  String para = paraElem.getTextTrim();
				  // Blank parameter elements are skipped, so they never produce empty arguments.
				  if ((null != para) && !"".equals(para)) {
				  	m_Parameters.add(para);
				  }
				}
      }
    }
    
    if (!parseClassPath(platform)) {
    	logString("fail to parse ClassPath in config file");
      	return false;
    }
    
    // get other dependencies configuration. This is not mandatory for all OS.
    Element dependent = (Element)platform.selectSingleNode("dependecies");
    if (null != dependent) {
    	
      // The dependency path is relative to the first config file's folder, because m_currDir and
      // m_currFolder stay fixed during the recursion.
      File dependency = new File(m_currFolder, dependent.elementText("file"));
      
      if (dependency.isFile()) {
        // The dependency is parsed with the same rules. Its values overwrite scalar fields, its
        // entries are appended after the current ones, and its result becomes the result of this
        // call. A missing dependency file is ignored.
        return parseConfigFile(dependency);
      }
    }
    
    return true;
  }
  
  /**
   * The parameter is the platform element. Any classpath entry that does not resolve to an
   * existing path fails the whole parse. Library paths are only resolved, not checked for
   * existence.
   */
  private boolean parseClassPath(Element config) {
    // get classpath elements linked to platform element. 
  	List classpath = config.selectNodes("classpath");
  	
  	Iterator it = classpath.iterator();
  	while (it.hasNext()) {
  	  Element classpathElem = (Element) it.next();
	    List dirs = classpathElem.selectNodes("dir");
	    List files = classpathElem.selectNodes("file");  
	    // File children take precedence. When present, they are resolved against the first dir
	    // child and any other dir children are ignored. Dir children become entries only when
	    // there are no file children.
	    if ((null != files) && !files.isEmpty()) {
	    	// classpath links to files
        String dir = classpathElem.elementText("dir");
        Iterator itf = files.iterator();
        while (itf.hasNext()) {
        	Element file = (Element)itf.next();
          // The text is not trimmed, so surrounding whitespace becomes part of the file name.
          String name = file.getText();
          if ((null == name) || "".equals(name)) {
          	logString("invalid class path (null or empty)");
          	return false; 
          }

          String path = this.parseFile(dir, name);
          if (null == path) {
          	logString("invalid class path " + name);
          	return false;
		  	  } else {
		  		  m_ClassPath.add(path);
		  	  }
        }
		  } else if ((null != dirs) && !dirs.isEmpty()) {
	        // classpath links to directories
		  	Iterator itf = dirs.iterator();
		  	while (itf.hasNext()) {
		  		Element dirElem = (Element) itf.next();
  	      String dir = dirElem.getText();
  	      if ((null == dir) || "".equals(dir)) {
  	      	logString("invalid class path (directories)");
  	      	return false;
  	      }
  	      
	        String path = this.parseFile(dir, null);
	        if (null == path) {
	        	logString("invalid class path (directory): " + dir);
	        	return false;
	        } else {
	        	m_ClassPath.add(path);
	        }
		  	}
		  }
	  }
  	
    // get library path directories linked to platform element.
  	List libpath = config.selectNodes("librarypath");
  	Iterator libPathIt = libpath.iterator();
  	while (libPathIt.hasNext()) {
		  Element classpathElem = (Element) libPathIt.next();
	    List dirs = classpathElem.selectNodes("dir");
		  Iterator itf = dirs.iterator();
		  while (itf.hasNext()) {
	      Element dir = (Element)itf.next();
	      
	      String path = new PackagePath().parsePath(dir.getText(), m_currDir);
	      if (null == path) {
	        logString("invalid library path " + dir.getText());
	        return false;
	      }
	      m_Libraries.add(path);
      }
	  }
  	
    return true;
  }
  
  /** 
   * Pre-launch validation of the config settings so we get earlier, and less cryptic, failures when
   * user starts RC.
   */
  private boolean checkBasicRequirement() {
  	if ((null == m_LaunchClass) || (null == m_LaunchMethod) || (null == m_LaunchType)) {
  		logString("main class/method not definied.");
  	  return false;
  	}
  	
  	// A JRE folder is required only on Windows; other platforms pass without a jre element.
  	if (OSUtil.isWindowsOS() && (null == m_JreDir)) {
  		logString("JRE folder not specified for Windows.");
  		return false;
  	}
  	
  	return true;
  }
    
  private Element getPlatformElement(Element root) {
    List platforms = root.selectNodes("platform");
    Iterator it = platforms.iterator();
    while (it.hasNext()) {
      Element platform = (Element)it.next();
      String os = platform.attributeValue("os");
      if (null != os) {
        os = os.toLowerCase();
      }
      // Platform names match case-insensitively. A platform without an os attribute is never
      // chosen.
      if ((null != os) && (0 == "Windows".compareToIgnoreCase(os)) && OSUtil.isWindowsOS()) {
        return platform;
      } else if ((null != os) && (0 == "Mac Osx".compareToIgnoreCase(os)) && 
      	         OSUtil.isMacOsx()) {
    	  return platform;
      }
      
      // to support other OS later, step 1: define the OS type(os attribute) in config file;
      // step 2: handle the parsing of the OS elements here.
    }
    
    return null;
  }

  private Element loadConfig(File configFile, String rootTagName) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(configFile);
      SAXReader reader = new SAXReader();
      // resolve external entities and DTDs to empty content
      reader.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      Document doc = reader.read(fis);
      Element root = doc.getRootElement();
      if (root != null) {
        // The root name check is case-insensitive, so "Configuration" also matches.
        if (root.getName().compareToIgnoreCase(rootTagName) == 0) {
          return root;
        } else {
          logString("fail to load config file. Root element " + root.getName() + 
          		       " does not match the required root tag name " + rootTagName);
        }
      } else {
        logString("fail to get root element of the config file.");
      }
      
    } catch (IOException e) {
      logString("IOException occurs in loading config file. " + e.getMessage());
    } catch (DocumentException e) {
      logString("DocumentException occurs in loading config file. " + e.getMessage());
    } finally {
      if (null != fis) {
        try {
          fis.close();
        } catch (IOException e) {          
        }
      }
    }
    
    logString("fail to load config file " + configFile.getAbsolutePath());
    return null;
  }

  /**
   * Returns the canonical path of an existing file or folder, or null if it is missing or
   * canonicalization fails. With a null name, relativePath itself names the target, which is how
   * classpath directories are resolved.
   */
  private String parseFile(String relativePath, String name) {
    String result = null;
    try {
      PackagePath packagePath = new PackagePath(); 
	    String path = packagePath.parsePath(relativePath, m_currDir);
	    
	    File file = null;
	    if (null != name) {
	      file = new File(path, name); 
      } else {
	    	file = new File(path);
	    }
	    
	    if (file.exists()) {
	  	  result = file.getCanonicalPath();
	    } else {
        logString("file " + name + " in " + path + " not found."); 
	    }
    } catch (IOException e) {
    }
    
    return result;
  }
  
  private void logString(String line) {
    LogUtil.logString(ConfigurationLoader.class, line);    
  }
}
