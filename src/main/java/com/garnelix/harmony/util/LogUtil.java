package com.garnelix.harmony.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The Log Utility class
 */
public class LogUtil {

    /**
     * constants
     */
    protected static final String PROPERTY_FILE_NAME = "starter.properties";
    protected static final String PROPERTY_DEBUG = "DEBUG";
    protected static final String PROPERTY_DEBUG_TARGET = "DEBUGTARGET";
    protected static final String PROPERTY_DEBUG_EXCLUDE = "DEBUGEXCLUDE";
    public static final String LOG_FILE_NAME = "output.log";
    
    /**
     * Properties loaded from the property file
     */
    protected static Properties m_Properties = null;
    
    /**
     * The Map to get log file path from class pair 
     */
    protected static Map m_ClassMap = new HashMap();
    
    /**
     * Take out ClassData object frequently, so here use a private internal class for that
     */
    private static class ClassData{
        public boolean Enabled = false;
        public String Path = null;
    }

    /**
     * Fast log. It will enabled/disabled depending on the settings in property file
     * 
     * @param clazz
     * @param line
     */
    public static void logString(Class clazz, String line) {
        // A null class, or a null or empty line, is dropped silently.
        if (null!=clazz && null!=line && !"".equals(line)) {
            ClassData data = null;
            
            // Check for ClassData first. If it's not in  the Map, compute it
            if(m_ClassMap.containsKey(clazz)){
                data = (ClassData)m_ClassMap.get(clazz);
            }
            else{
                data = new ClassData();
                data.Enabled = isDebugEnabled(clazz);
                // The path is null when the library folder is unknown. Nothing is then written,
                // even if debug is enabled.
                data.Path = getLogFilePath();
                m_ClassMap.put(clazz, data);
            }
    
            // Log string if necessary
            if(data.Enabled){
                try {
                    if(null!=data.Path){
                        FileWriter writer = new FileWriter(data.Path, true);
                        // Each call opens the file in append mode, writes one "class: text" line
                        // ending in CRLF, and closes it.
                        writer.write(clazz.getName() + ": " + line + "\r\n");
                        writer.close();
                    }
                }
                catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Is debug enabled globally
     * 
     * @return
     */
    public static boolean isDebugEnabled(){
        String enable = getProperty(PROPERTY_DEBUG);
        if(null!=enable){
            enable = enable.toLowerCase();
            // Only "true" or "yes", in any case, enable debug. Any other value, a missing key or a
            // missing file disables it.
            if(enable.equals("true") || enable.equals("yes")){
                return true;
            }
        }

        return false;        
    }

    /**
     * Is debug enabled for the specified class
     * 
     * @param clazz
     * @return
     */
    public static boolean isDebugEnabled(Class clazz){
        boolean result = isDebugEnabled();
        if(result && null!=clazz){
            // Check for DEBUGEXCLUDE first
            if(isClassInPropertyList(clazz, PROPERTY_DEBUG_EXCLUDE)){
                result = false;
            }
            // Check for DEBUGTARGET then
            else if(!isClassInPropertyList(clazz, PROPERTY_DEBUG_TARGET)){
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Is the class in the Property List
     * 
     * @param clazz
     * @return
     */
    private static boolean isClassInPropertyList(Class clazz, String property){
        // Read the target property from property file
        String targetProp = getProperty(property);
        if(null!=targetProp && !"".equals(targetProp)){
            // Get the full class name
            String className = clazz.getName();
            
            // Separate package and class name
            String[] names = className.split("\\.");
            
            // Get all of the target debug class names
            String targets[] = targetProp.split(",");
            
            // Check each target class name to see if it match the request class name
            Iterator it = null;
            // Targets are compared, ignoring case, with each dot-separated part of the full name.
            // "com.garnelix.harmony.updater.Updater" matches target "updater" through either of
            // its last two parts. Target "harmony" matches every class in that package tree.
            for(it=Arrays.asList(targets).iterator(); it.hasNext();){
                String target = (String)it.next();
                target = target.trim();
                
                for(Iterator iter=Arrays.asList(names).iterator(); iter.hasNext();){
                    String name = (String)iter.next();
                    
                    // If matching found, return true
                    if(0==target.compareToIgnoreCase(name)){
                        return true;
                    }
                }
            }
            
            // Return false if no matching found
            return false;
        }
        
        // An absent or empty list means DEBUGTARGET matches every class and DEBUGEXCLUDE matches
        // none. So DEBUG=true alone logs everything.
        return PROPERTY_DEBUG_TARGET.equals(property);
    }
    
    /**
     * @return the log file path, or null if the library folder is unknown
     */
    private static String getLogFilePath(){
        File folder = getLibraryFolder();
        if(null != folder){
            if (!folder.exists()) {
                // The folder is created so the log file can be opened. The result of mkdirs() is
                // ignored.
                folder.mkdirs();
            }
            File file = new File(folder, LOG_FILE_NAME);
            return file.getAbsolutePath();
        }
        
        return null;
    }
    
    /**
     * Get the Library folder under application
     * 
     * @return File object of Library Folder
     */
    public static File getLibraryFolder(){
        File libFolder = null;

        // On macOS the folder is <application.package.root>/Contents/Resources/Java. Elsewhere it
        // is "lib" under the current working directory, so it depends on where the process was
        // launched.
        if (OSUtil.isMacOsx()) {
            // Try to find "application.package.root" passed in from starter
            String packageRoot = System.getProperty("application.package.root");
            if (null != packageRoot) {
                packageRoot += "/Contents/Resources/Java";
                libFolder = new File(packageRoot);
            }
            else {
                System.out.println("'application.package.root' property not defined. Can't find Java folder.");
            }
        }
        else {
            try {
                File curr = new File(".").getCanonicalFile();
                libFolder = new File(curr, "lib");
            }
            catch (IOException e) {
                System.out.println("IOException occurs in locating library folder.");
            }
        }

        return libFolder;
    }

    /**
     * Get property for the given key
     * 
     * @param key
     * @return
     */
    public static String getProperty(String key){
        if(null!=key && !"".equals(key)){
            // Properties load lazily. A failed load leaves them null, so every later call retries
            // the file.
            if(null == m_Properties && !loadPropertyFromFile()){
                return null;
            }
            
            return m_Properties.getProperty(key);
        }
        return null;
    }
    
    /**
     * Load property file from folder
     * 
     * @return
     */
    private static boolean loadPropertyFromFile(){
        try {
            // Get Library folder and then the property file
            File folder = getLibraryFolder();
            if(null == folder){
                return false;
            }
            
            File propFile = new File(folder, PROPERTY_FILE_NAME);
            if (!propFile.isFile()) {
                return false;
            }
    
            // Load property file by Property File
            InputStream is = new FileInputStream(propFile);
            Properties clone = new Properties();
            clone.load(is);
            // The field is set only after load() succeeds, so a failed read leaves it null.
            m_Properties = (Properties) clone.clone();
            is.close();
            
            return true;
        }
        catch (FileNotFoundException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    public static String getCallStack(Exception e){
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
