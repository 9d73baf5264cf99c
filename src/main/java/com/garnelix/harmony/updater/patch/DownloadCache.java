/*
 * Checks whether a patch download in a per-vendor folder under the temp directory is complete. The
 * constructor locates the folder and its download.xml. Validation then parses that XML once and
 * picks the platform entry matching the running OS. Each of its element children is checked:
 * file-like entries must exist and pass an MD5 check, and registry entries must carry action, root
 * and key. A successful result is cached until destroyDir.
 */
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
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The DownloadCache class monitors the download process.
 * The patches to be downloaded are described in an XML file, and are stored in the cache folder.
 * If the XML file doesn't exist, or the downloaded patches aren't valid, then Updater will stop
 * the installation process.
 */

public class DownloadCache
{
  private final static String CONFIG_DEFAULT_FOLDER_NAME = "remotecontrol";

  public final static String PATCH_CONFIG_FILE_NAME = "download.xml";
  private String	m_configFile = null;
  private File		m_cacheFolder = null;
  private Element m_rootElement = null;
  private boolean m_isValid = false;
  /**
   * Set only once validation succeeds, so a valid result is cached while an invalid one is
   * recomputed on every isValid call.
   */
  private boolean m_Parsed = false;
  
  /**
   * Public constructor
   * @param vendor - vendor name.
   */

  public DownloadCache(String vendor)
  {
    super();
    try
    {
      // A null vendor falls back to this name, giving a cache folder named remotecontrol.tmp.
      if(null == vendor)
        vendor = CONFIG_DEFAULT_FOLDER_NAME;
      File tempDir = null;
      try
      {
        // The OS service's temporary folder is preferred; if it throws, the JVM's java.io.tmpdir
        // is used instead.
        tempDir = new File(OSService.getSpecialFolder(OSService.TEMPORARY));
      }
      catch (IOException e)
      {
        logString("Fail to locate temp from OSService: " + e);
        tempDir = new File(System.getProperty("java.io.tmpdir"));
      }
      m_cacheFolder = new File(tempDir.getCanonicalFile(), vendor + ".tmp");
      logString("download cache folder: " + m_cacheFolder.getAbsolutePath());
      File config = new File(m_cacheFolder, PATCH_CONFIG_FILE_NAME);
      // m_configFile stays null when download.xml is missing, which makes getPackage return null
      // and isValid report false.
      if(config.exists() && config.isFile())
        m_configFile = config.getCanonicalPath();
      else
        logString("can not find download.xml file");
    }
    catch (IOException e)
    {
      // An IOException while resolving canonical paths is only logged; fields assigned before it
      // keep their values.
      logString("fail to locate download cache folder. " + e.getMessage());
    }
  }

  /**
   * Judge if download is complete. Here it simply uses <i>isValid()</i>.
   * @return whether download is completed.
   */
  
  public boolean isDownloadCompleted()
  {
    return isValid();
  }
  
  /**
   * Check if the downloaded patches are valid, i.e. each patch element exists and its checksum is correct.
   * @return whether downloaded patches are valid.
   */
  
  public boolean isValid()
  {
    if(!m_Parsed)
    {
      // On entry m_isValid is always false here, so a missing or empty element list leaves the
      // download invalid. Otherwise every element must pass, and the first failing element ends
      // the loop with false.
      Iterator elements = getIterator();
      if(null != elements)
      {
        for(Iterator iterator = elements; iterator.hasNext(); )
        {
          Element elem = (Element)iterator.next();
          if(!isElementValid(elem))
          {
            m_isValid = false;
            break;
          }
          else
        	m_isValid = true;
        }
      }
      if (m_isValid)
      {
    	m_Parsed = true;
        logString("the downloaded patch is valid");
      }
      else
    	logString("the downloaded patch is invalid");
    }
    return m_isValid;
  }
  
  /**
   * Returns the element children of the platform entry matching this OS, or null when download.xml
   * is missing, fails to parse, or has no matching platform.
   */
  public Iterator getIterator()
  {
    Element root = getPackage();
    if(null != root)
    {
      Element platform = getPlatformElement(root);
      if(null != platform)
        return platform.selectNodes("element").iterator();
    }
    return null;
  }

  
  /**
   * The first platform whose os attribute matches the running OS wins. A missing or empty os
   * counts as Windows, and names are compared ignoring case, so os="MAC OSX" matches on Mac OS X.
   */
  private Element getPlatformElement(Element parent)
  {
    if(null != parent)
    {
      List platforms = parent.selectNodes("platform");
      Iterator it = platforms.iterator();
      while(it.hasNext())
      {
        Element platform = (Element)it.next();
        String os = platform.attributeValue("os");
        if(null == os || "".equals(os))
          os = "Windows";
        os = os.toLowerCase();
        if( (0 == "Windows".compareToIgnoreCase(os) && OSUtil.isWindowsOS()) ||
		    (0 == "Mac Osx".compareToIgnoreCase(os) && OSUtil.isMacOsx()) )
        {
          return platform;
        }
        else
          logString("platform element does not match current OS");
      }
    }
    logString("platform element not found");
    return null;
  }
  
  /**
   * Parses download.xml once and caches the root; after a failed parse the root stays null, so the
   * next call tries again.
   */
  private Element getPackage()
  {
    try
    {
      if(null != m_configFile && null == m_rootElement)
      {
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(new FileReader(m_configFile));
        m_rootElement = doc.getRootElement();
      }
    }
    catch (FileNotFoundException e)
    {
      logString("FileNotFoundException occurs in reading config file. " + e.getMessage());
    }
    catch (DocumentException e)
    {
      logString("DocumentException occurs in reading config file. " + e.getMessage());
    }
    catch (SAXException e)
    {
      logString("SAXException occurs in reading config file. " + e.getMessage());
    }
    return m_rootElement;
  }
  
  /**
   * Creates the cache folder and any missing parents when it is absent or not a directory.
   */
  public void mkDir()
  {
	if(!m_cacheFolder.exists() || !m_cacheFolder.isDirectory())
      m_cacheFolder.mkdirs();
  }

  /**
   * Remove download folder.
   * @return whether download folder is removed.
   */
  
  public boolean destroyDir()
  {
    // Only m_isValid is cleared and m_Parsed keeps its value, so after an earlier valid result
    // isValid returns false without rechecking.
    m_isValid = false;
    boolean result = FileUtil.deleteFile(m_cacheFolder);
    if(!result)
      logString("fail to destroy cache folder");
    return result;
  }
  
  public File getDir()
  {
    return m_cacheFolder;
  }
  
  public boolean isDirExist()
  {
    if(m_cacheFolder.exists() && m_cacheFolder.isDirectory())
      return true;
    else
      return false;
  }
  
  /**
   * A file-like type needs its named entry inside the cache folder. A regular file must also pass
   * the MD5 check against its checksum child, while an existing non-file entry such as a directory
   * is accepted unchecked. Registry entries need action, root and key children; any other type is
   * rejected.
   */
  private boolean isElementValid(Element elem)
  {
    if(null != elem)
    {
      String type = elem.attributeValue("type");
      // a missing type is treated as a file element
      if(null == type || "".equals(type) || "file".equals(type) || "share".equals(type) || "special".equals(type) || "execute".equals(type) || "extract".equals(type) || "donothing".equals(type) || "extract_and_run".equals(type))
      {
        String name = elem.elementText("name");
        File file = new File(m_cacheFolder, name);
        if(null != file && file.isFile())
        {
          String checksum = elem.elementText("checksum");
          if(Md5Checksum.isChecksumCorrect(file, checksum))
            return true;
          else
            logString("incorrect checksum for element " + name);
        }
        else if(null != file && file.exists())
          return true;
        else
          logString("element not exists: " + name);
      }
      else if("registry".equals(type))
      {
        Element action = (Element) elem.selectSingleNode("action");
        Element root = (Element) elem.selectSingleNode("root");
        Element key = (Element) elem.selectSingleNode("key");
        if(null != action && null != root && null != key)
          return true;
        else
          logString("miss one of the following sub-elements: root, key, action");
      }
      else
        logString("unsupported patch element - " + type);
    }
    return false;
  }

  private void logString(String line)
  {
    LogUtil.logString(DownloadCache.class, line);
  }
  
}
