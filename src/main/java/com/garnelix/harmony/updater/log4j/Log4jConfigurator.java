/*
 * Configures log4j from files in the library folder that PackagePath reports. If an external
 * log4j.properties exists there, it is loaded and applied as is. Otherwise a bundled internal
 * properties resource serves as a template, applied only when a debug.properties file is also
 * present. That debug file's "file" and "debug" keys redirect the clientlogger appender's output
 * file and raise chosen modules to debug level. All reads end in loadProperties, which yields null
 * on absent or unreadable input.
 */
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
 * The Log4jConfigurator class find debug.propertis file, which contains the customer definition of
 * debugging information. This information is useful in customer-site debugging.
 */

public class Log4jConfigurator
{
  protected final static String LOG4J_EXTERNAL_PROPERTIES = "log4j.properties";
  protected final static String LOG4J_DEBUG_PROPERTIES = "debug.properties";
  protected final static String LOG4J_INTERNAL_PROPERTIES = "log4j.internal.properties";
  protected final static String LOG4J_DEFAULT_LOGFILE = "debug.log";
  
  /**
   * Default constructor
   */
  
  public Log4jConfigurator()
  {
    super();
  }
  
  /**
   * Search for debug.properties/log4j.properties and load it.
   */
  
  public void loadConfig()
  {
    File folder = (new PackagePath()).getLibraryFolder();
    // Without a library folder no configuration is applied here at all.
    if(null == folder)
      return;
    File external = new File(folder, LOG4J_EXTERNAL_PROPERTIES);
    if(external.exists())
    {
      Properties props = loadPropertiesFromFile(external.getAbsolutePath());
      if(null != props)
        PropertyConfigurator.configure(props);
    }
    else
    {
      File debug = new File(folder, LOG4J_DEBUG_PROPERTIES);
      // The leading slash makes getResourceAsStream resolve from the classpath root; if
      // debug.properties is absent this template is loaded but never applied.
      Properties props = loadPropertiesFromResource("/" + LOG4J_INTERNAL_PROPERTIES);
      if(null != props && debug.exists())
      {
        Properties settings = loadPropertiesFromFile(debug.getAbsolutePath());
        props = parseCustomDebugSettings(props, settings, folder);
        PropertyConfigurator.configure(props);
      }
    }
  }
  
  /**
   * Works on a clone so the template stays untouched. Example: debug=net,ui with no file key sets
   * clientlogger.file to folder/debug.log and the loggers for net and ui under the fixed package
   * prefix to "debug, clientlogger".
   */
  protected Properties parseCustomDebugSettings(Properties origprops, Properties newprops, File folder)
  {
    Properties newsettings = (Properties)origprops.clone();
    String filename = newprops.getProperty("file");
    if(null == filename || "".equals(filename))
      filename = LOG4J_DEFAULT_LOGFILE;
    File file = new File(folder, filename);
    newsettings.setProperty("log4j.appender.clientlogger.file", file.getAbsolutePath());
    String destmodules = newprops.getProperty("debug");
    // The lowercase key wins; uppercase "DEBUG" is only consulted when "debug" is missing or
    // empty.
    if(null == destmodules || "".equals(destmodules))
      destmodules = newprops.getProperty("DEBUG");
    if(null != destmodules && !"".equals(destmodules))
    {
      // Names are not trimmed, so "net, ui" yields a logger name with a leading space.
      String modules[] = destmodules.split(",");
      for(int i = 0; i < modules.length; i++)
      {
        String module = "log4j.logger.com.logitech.harmony." + modules[i];
        newsettings.setProperty(module, "debug, clientlogger");
      }
    }
    return newsettings;
  }
  
  /**
   * Returns null for a null or empty path, a missing file, or a FileNotFoundException between the
   * exists check and the open.
   */
  protected Properties loadPropertiesFromFile(String path)
  {
    InputStream is = null;
    Properties props = null;
    
    try
    {
      if(null == path || "".equals(path))
        return null;

      File file = new File(path);
      if(file.exists())
      {
        is = new FileInputStream(file);
        return loadProperties(is);
      }
      else
        return null;
    }
    catch(FileNotFoundException e)
    {
    }
    return props;
  }
  
  protected Properties loadPropertiesFromResource(String path)
  {
    if(null == path || "".equals(path))
      return null;
    InputStream is = Log4jConfigurator.class.getResourceAsStream(path);
    return loadProperties(is);
  }
  
  protected Properties loadProperties(InputStream is)
  {
    Properties props = null;
    
    if(null != is)
    {
      try
      {  
        Properties pro = new Properties();
        pro.load(is);
        props = (Properties)pro.clone();
      }
      catch (IOException e)
      {
      }
      finally
      {
        // The stream is closed here even after a failed load, so callers pass ownership of it.
        try { is.close(); } catch (IOException e1) {}
      }
    }
    return props;
  }
   
}
