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

/**
 * The LogUtil class defines utility functions about log print. 
 * It uses external property file to determine which class's debuging info should be printed.
 */

public class LogUtil
{
  private final static String DEBUG_FILE = "debug.properties";
  private final static String PROPERTY_DEBUG = "debug";
  public final static String LOG_FILE_NAME = "debug.log";
  
  protected static Properties m_Properties = null;
  /**
   * Entries are filled on a class's first log call, and its enabled flag and path are then fixed,
   * so later debug.properties changes do not affect classes already cached.
   */
  protected static Map m_ClassMap = new HashMap();

  /**
   * Print string to log file. Log printing can be turned on/off. User can set the targeted classes
   * by adding definition in debug.properties file.
   * @param clazz - the class who is printing.
   * @param line - the string to be printed.
   */
  
  public static void logString(Class clazz, String line)
  {
    // A null class or a null or empty line returns before any cache entry is created.
    if( (null == clazz) || (null == line) || "".equals(line) )
      return;
    ClassData data = null;
    if(m_ClassMap.containsKey(clazz))
      data = (ClassData)m_ClassMap.get(clazz);
    else
    {
      data = new ClassData();
      data.Enabled = isDebugEnabled(clazz);
      data.Path = getLogFilePath();
      m_ClassMap.put(clazz, data);
    }
    if(data.Enabled)
    {
      // print the log to file.
      try
      {
        if(null != data.Path)
        {
          // The file is opened in append mode and closed per line, so each line is written out
          // immediately, and write failures are dropped.
          FileWriter writer = new FileWriter(data.Path, true);
          // The CRLF line ending is used on every platform.
          writer.write(clazz.getName() + ": " + line + "\r\n");
          writer.close();
        }
      }
      catch (IOException e1)
      {
        // do nothing
      }
    } 
  }
  
  /**
   * Judge if debug information is enabled.
   * @param clazz - the class who is printing.
   * @return whether the debug information can be printed.
   */
  
  public static boolean isDebugEnabled(Class clazz)
  {
    boolean result = false;
    if( (null!=clazz) && isClassInPropertyList(clazz, PROPERTY_DEBUG))
      result = true;
    return result;
  }

  /**
   * Check the class name in property list. If it appears in property list,
   * its entrance to final debug file is allowed.
   * @param clazz - the class who is printing.
   * @param property - the property to be checked.
   * @return whether the given class should be printed.
   */
  
  private static boolean isClassInPropertyList(Class clazz, String property)
  {
    String targetProp = getProperty(property);
    if(null != targetProp && !"".equals(targetProp))
    {
      String className = clazz.getName();
      // A target matches any single package or class name segment, ignoring case: "updater"
      // enables every class under ...harmony.updater, and a dotted target such as "updater.util"
      // never matches.
      String names[] = className.split("\\.");
      String targets[] = targetProp.split(",");
      for(int i = 0; i < targets.length; i ++)
      {
        String target =  targets[i].trim();
        for(int j = 0; j < names.length; j ++)
        {
          if(0 == target.compareToIgnoreCase(names[j]))
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Get full path of debug.log file which stores the debug information.
   * @return full path of debug.log file.
   */
  
  private static String getLogFilePath()
  {
    File folder = getLibraryFolder();
    if(null != folder)
    {
      // The folder is created so that FileWriter can create debug.log inside it.
      if(!folder.exists())
        folder.mkdirs();
      File file = new File(folder, LOG_FILE_NAME);
      return file.getAbsolutePath();
    }
    return null;
  }
  
  /**
   * Get the library folder which holds debug.properties and debug.log.
   * @return library folder, or null if it can't be located.
   */
  
  private static File getLibraryFolder()
  {
    File folder = null;
    // On Mac the folder comes from the application.package.root property; elsewhere it is "lib"
    // under the current working directory.
    if(OSUtil.isMacOsx())
    {
      String packageRoot = System.getProperty("application.package.root");
      if(null != packageRoot)
      {
        packageRoot += "/Contents/Java";
        folder = new File(packageRoot);
      }
      else
        System.out.println("'application.package.root' property not defined. Can't find Java folder.");
    }
    else
    {
      try
      {
        File curr = new File(".").getCanonicalFile();
        folder = new File(curr, "lib");
      }
      catch (IOException e)
      {
        System.out.println("IOException occurs in locating library folder.");
      }
    }
    return folder;
  }
  
  /**
   * Get specific property from property file.
   * @param key - to-get-property key.
   * @return property entry.
   */
  
  public static String getProperty(String key)
  {
    if(null != key && !"".equals(key))
    {
      // The properties are loaded once, but while the file is missing every call retries, because
      // m_Properties stays null.
      if(null == m_Properties && !loadPropertyFromFile())
        return null;
      return m_Properties.getProperty(key);
    }
    else
      return null;
  }

  private static boolean loadPropertyFromFile()
  {
    try
    {
      File folder = getLibraryFolder();
      if(null == folder)
        return false;
      File propFile = new File(folder, DEBUG_FILE);
      if(!propFile.isFile())
        return false;
      
      InputStream is = new FileInputStream(propFile);
      Properties pro = new Properties();
      pro.load(is);
      m_Properties = (Properties)pro.clone();
      is.close();
      return true;
    }
    catch (FileNotFoundException e)
    {
    }
    catch (IOException e)
    {
    }
    return false;
  }

  public static String getCallStack(Exception e)
  {
    StringWriter writer = new StringWriter();
    // This returns the full stack trace as text for logging.
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
  
  /**
   * The ClassData class works as a data holder.
   */
  private static class ClassData
  {
    // to identify whether debug information is enabled.
    public boolean Enabled = false;
    // the path of debug information file.
    public String  Path = null;
  }
}
