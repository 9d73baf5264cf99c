/*
 * Reads an XML launch configuration into fields that describe how to start a Java program: vendor,
 * product, language, the launcher and helper files, the JRE/GRE folders, the launch class, method,
 * type and parameters, plus class and library paths. load() makes the config path canonical,
 * records its folder, then runs parseConfigFile() and checkBasicRequirement(); only a file that
 * passes both sets m_Valid and m_Loaded. All relative paths are resolved against that folder
 * through PackagePath. Parsing picks the one platform element that matches the running OS and may
 * chain into a dependent config file, whose values are added to the same fields.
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

    public static final String CONFIG_CLIENT_START = "Configuration.cfg";

    /**
     * Absolute path of the folder that holds the main config file; it must be set before parsing
     * because every relative dir is resolved against it, including those in dependent config
     * files.
     */
    private String             m_currDir         = null;
    private File               m_currFolder      = null;
    private File               m_configFile      = null;

    private String             m_Vendor          = null;
    private String             m_Product         = null;
    private String             m_Language        = null;

    private String             m_JreDir          = null;
    private String             m_GreDir          = null;

    /**
     * These lists grow during parsing and only reload() clears them, so a dependent config file
     * appends to what the main file added.
     */
    private List               m_Libraries       = new ArrayList();
    private List               m_ClassPath       = new ArrayList();

    private String             m_Launcher        = null;
    private String             m_Helper          = null;

    private String             m_LaunchClass     = null;
    private String             m_LaunchMethod    = null;
    private String             m_LaunchType      = null;
    private List               m_Parameters      = new ArrayList();

    private boolean            m_Valid           = false;
    /**
     * Set only after a load that succeeds, so a failed load() may be tried again; once it is set,
     * load() returns early and does not read the file again.
     */
    private boolean            m_Loaded          = false;

    /**
     * Clears the three lists and parses m_configFile again; m_Loaded is reset first so load() does
     * not return early. Returns false when no file was ever set or it has since been removed.
     * Scalar fields are not cleared, so any value the new file omits keeps its old setting.
     */
    public boolean reload() {
        m_Libraries.clear();
        m_ClassPath.clear();
        m_Parameters.clear();
        if (m_Loaded && (null != m_configFile) && (m_configFile.exists())) {
            m_Loaded = false;
            return load(m_configFile.getAbsolutePath());
        } else if ((null != m_configFile) && (m_configFile.exists())) {
            return load(m_configFile.getAbsolutePath());
        } else {
            return false;
        }
    }

    /**
     * The path argument is ignored while a config is already loaded; the result is then just the
     * cached m_Valid.
     */
    public boolean load(String configFilePath) {
        if (!m_Loaded) {
            File file = null;
            try {
                // getCanonicalFile() makes the path absolute and removes any "." or ".." segments,
                // so later relative resolution starts from a real folder.
                file = new File(configFilePath).getCanonicalFile();
            } catch (IOException e) {
                logString("IOException occurs in locating config file " + configFilePath);
                return false;
            }

            // check config file
            m_configFile = file;
            if (!m_configFile.isFile()) {
                logString("config file not exist: " + configFilePath);
                return false;
            }

            // save parent directory
            m_currFolder = new File(m_configFile.getParent());
            if (!m_currFolder.isDirectory()) {
                logString("can not access the parent folder of config file " + configFilePath);
                return false;
            }

            m_currDir = m_currFolder.getAbsolutePath();

            // parse config file
            m_Valid = this.parseConfigFile(m_configFile);

            // Structural parsing comes first; the launch settings and JRE are then checked on the
            // fields it has filled.
            if (m_Valid)
                m_Valid = checkBasicRequirement();

            if (m_Valid) {
                logString("config file " + configFilePath + " loaded successfully.");
                m_Loaded = true;
            }
        }

        return m_Valid;
    }

    public boolean isValid() {
        return m_Valid;
    }

    public String getVendor() {
        return m_Vendor;
    }

    public void setVendor(String vendor) {
        m_Vendor = vendor;
    }

    public String getProduct() {
        return m_Product;
    }

    public String getLanguage() {
        return m_Language;
    }

    public String getCurrPath() {
        return m_currDir;
    }

    public String getJREPath() {
        return m_JreDir;
    }

    public String getGREPath() {
        return m_GreDir;
    }

    public String getLaunchClass() {
        return m_LaunchClass;
    }

    public void setLaunchClass(String clazz) {
        m_LaunchClass = clazz;
    }

    public String getLaunchMethod() {
        return m_LaunchMethod;
    }

    public void setLaunchMethod(String method) {
        m_LaunchMethod = method;
    }

    public String getLaunchType() {
        return m_LaunchType;
    }

    public void setLaunchType(String type) {
        m_LaunchType = type;
    }

    public String getLauncher() {
        return m_Launcher;
    }

    public String getHelper() {
        return m_Helper;
    }

    /**
     * Returns the internal list itself, not a copy, and it holds only trimmed, non-empty parameter
     * texts.
     */
    public List getLaunchParameters() {
        return m_Parameters;
    }

    /**
     * Returns null, not an empty iterator, while the config is invalid, so callers must check for
     * null.
     */
    public Iterator getLibraryPathIterator() {
        if (isValid())
            return m_Libraries.iterator();
        else
            return null;
    }

    public Iterator getClassPathIterator() {
        if (isValid())
            return m_ClassPath.iterator();
        else
            return null;
    }

    // private methods
    private boolean parseConfigFile(File configFile) {
        // Yields null when the file cannot be read or parsed, or when its root is not
        // <configuration> (compared case-insensitively).
        Element config = loadConfig(configFile, "configuration");

        if (null == config)
            return false;

        String vendor = config.attributeValue("vendor");
        if (null != vendor && !"".equals(m_Vendor)) {
            m_Vendor = vendor.trim();
        }

        // elementText() returns null when there is no <product> child, so m_Product may stay null.
        m_Product = config.elementText("product");

        // Only the first <platform> whose os attribute matches the running OS is read; all the
        // others are skipped.
        Element platform = this.getPlatformElement(config);
        if (null == platform) {
            logString("Platform element not found in config file: " + configFile.getAbsolutePath());
            return false;
        }

        // now handle "launcher"
        Element launcher = (Element) platform.selectSingleNode("launcher");
        if (null != launcher) {
            // Null when the file is missing, because parseFile() returns null instead of failing,
            // so a missing launcher or helper does not stop parsing.
            m_Launcher = parseFile(launcher.elementText("dir"), launcher.elementText("file"));
        }

        // now handle "helper"
        Element helper = (Element) platform.selectSingleNode("helper");
        if (null != helper) {
            m_Helper = parseFile(helper.elementText("dir"), helper.elementText("file"));
        }

        // now handle "jre/gre"
        Element jre = (Element) platform.selectSingleNode("jre");
        if (null != jre) {
            // The dir text goes to PackagePath relative to m_currDir; the folder is not checked
            // for existence here.
            m_JreDir = new PackagePath().parsePath(jre.elementText("dir"), m_currDir);
        }

        Element gre = (Element) platform.selectSingleNode("gre");
        if (null != gre) {
            m_GreDir = new PackagePath().parsePath(gre.elementText("dir"), m_currDir);
        }

        // now handle "launchsettings"
        Element launchsetting = (Element) platform.selectSingleNode("launchsettings");
        if (null != launchsetting) {
            m_LaunchClass = launchsetting.elementText("class");
            m_LaunchMethod = launchsetting.elementText("method");
            m_LaunchType = launchsetting.elementText("type");

            // The language is read from the platform element, but only when it has a
            // launchsettings child.
            m_Language = platform.elementText("language");
            List parameters = launchsetting.selectNodes("parameter");
            if (null != parameters) {
                Iterator it = parameters.iterator();
                while (it.hasNext()) {
                    Element paraElem = (Element) it.next();
                    String para = paraElem.getTextTrim();
                    if ((null != para) && !"".equals(para))
                        m_Parameters.add(para);
                }
            }
        }

        // now handle "classpath" and "librarypath"
        if (!parseClassPath(platform)) {
            logString("fail to parse ClassPath in config file");
            return false;
        }

        // check dependency
        Element dependent = (Element) platform.selectSingleNode("dependecies");
        if (null != dependent) {
            File dependency = new File(m_currFolder, dependent.elementText("file"));
            if (dependency.isFile()) {
                return parseConfigFile(dependency);
            }
        }

        // everything is fine
        return true;
    }

    /**
     * Any empty or unresolvable classpath entry, or any library dir that PackagePath cannot
     * resolve, fails the whole parse.
     */
    private boolean parseClassPath(Element config) {
        // check "classpath"
        List classpath = config.selectNodes("classpath");
        Iterator it = classpath.iterator();
        while (it.hasNext()) {
            Element clazz = (Element) it.next();

            List dirs = clazz.selectNodes("dir");
            List files = clazz.selectNodes("file");
            if ((null != files) && !files.isEmpty()) {
                String dir = clazz.elementText("dir");
                Iterator itf = files.iterator();
                while (itf.hasNext()) {
                    Element file = (Element) itf.next();
                    String name = file.getText();
                    if ((null == name) || "".equals(name)) {
                        logString("invalid class path (null or empty)");
                        return false;
                    }

                    String path = this.parseFile(dir, name);

                    if (null == path) {
                        logString("invalid class path " + name);
                        return false;
                    }

                    m_ClassPath.add(path);
                }
            } else if ((null != dirs) && !dirs.isEmpty()) {
                Iterator itf = dirs.iterator();
                while (itf.hasNext()) {
                    Element dirElem = (Element) itf.next();
                    String dir = dirElem.getText();
                    if ((null == dir) || "".equals(dir)) {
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

        // check "librarypath"
        List libpath = config.selectNodes("librarypath");
        Iterator it1 = libpath.iterator();
        while (it1.hasNext()) {
            Element clazz = (Element) it1.next();

            List dirs = clazz.selectNodes("dir");
            Iterator itf = dirs.iterator();
            while (itf.hasNext()) {
                Element dir = (Element) itf.next();
                // Library dirs are only resolved, not checked for existence, unlike classpath
                // entries.
                String folder = new PackagePath().parsePath(dir.getText(), m_currDir);
                if (null == folder) {
                    logString("invalid library path " + dir.getText());
                    return false;
                }
                m_Libraries.add(folder);
            }
        }

        // everything is fine
        return true;
    }

    /**
     * All three launch settings must be present; a JRE folder is required only when running on
     * Windows.
     */
    private boolean checkBasicRequirement() {
        // check main class
        if ((null == m_LaunchClass) || (null == m_LaunchMethod) || (null == m_LaunchType)) {
            logString("main class/method not definied.");
            return false;
        }

        // check jre folder
        if (OSUtil.isWindowsOS() && (null == m_JreDir)) {
            logString("JRE folder not specified for Windows.");
            return false;
        }

        return true;
    }

    /**
     * Matching ignores case, so os="WINDOWS" is chosen on Windows and os="mac osx" on Mac OS X; a
     * platform with no os attribute is skipped.
     */
    private Element getPlatformElement(Element root) {
        List platforms = root.selectNodes("platform");
        Iterator it = platforms.iterator();
        while (it.hasNext()) {
            Element platform = (Element) it.next();
            String os = platform.attributeValue("os");
            if (null == os)
                continue;
            os = os.toLowerCase();
            if (0 == "Windows".compareToIgnoreCase(os) && OSUtil.isWindowsOS())
                return platform;
            else if (0 == "Mac Osx".compareToIgnoreCase(os) && OSUtil.isMacOsx())
                return platform;
        }

        return null;
    }

    private Element loadConfig(File configFile, String rootTagName) {
        Element root = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            try {
                // These features stop the parser from fetching external entities and DTDs; if the
                // parser rejects one, this is only logged and the read still goes ahead.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                logString("SAXException occurs in configuring XML parser. " + e.getMessage());
            }
            // reader.read() throws DocumentException on malformed XML, which is logged below and
            // makes this method return null.
            Document doc = reader.read(fis);
            root = doc.getRootElement();
            if (root != null) {
                if (root.getName().compareToIgnoreCase(rootTagName) == 0)
                    return root;
                else
                    logString("fail to load config file. Root element " + root.getName()
                            + " does not match the required root tag name " + rootTagName);
            } else {
                logString("fail to get root element of the config file.");
            }
        } catch (IOException e) {
            logString("IOException occurs in loading config file. " + e.getMessage());
        } catch (DocumentException e) {
            logString("DocumentException occurs in loading config file. " + e.getMessage());
        } finally {
            // The finally block also runs after the early return of root, so the stream is always
            // closed, and any error while closing is ignored.
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e1) {
                }
            }
        }

        // Reached on every failure path: a wrong root name, no root, or an I/O or parse error.
        logString("fail to load config file " + configFile.getAbsolutePath());
        return null;
    }

    /**
     * Resolves relativePath against m_currDir and appends name when given; returns the canonical
     * path of an existing file or folder, otherwise null.
     */
    private String parseFile(String relativePath, String name) {
        try {
            String path = new PackagePath().parsePath(relativePath, m_currDir);
            File file = null;
            if (null != name) {
                file = new File(path, name);
            } else {
                file = new File(path);
            }
            // getCanonicalPath() can throw IOException, which is caught below and also gives null.
            if (file.exists())
                return file.getCanonicalPath();
            else
                logString("file " + name + " in " + path + " not found.");
        } catch (IOException e) {
            // just eat the exception
        }

        // failed, return null
        return null;
    }

    private void logString(String line) {
        LogUtil.logString(ConfigurationLoader.class, line);
    }
}
