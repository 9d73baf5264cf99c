package com.garnelix.harmony.updater.extractor;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The class to extract a jar file with a configuration xml file.
 */
public class JarExtractor extends ZipExtractor
{
    /**
     * Constructor, with a jar file and the target folder to extract files.
     * 
     * @param file
     *            File to extract.
     * @param destDir
     *            Target folder to extract files.
     */
    public JarExtractor(File file, String destDir)
    {
        // null is passed so that the superclass opens nothing, and the archive is opened here as a
        // JarFile instead. If opening fails, m_SourceFile stays null and every later check and
        // update returns false.
        super(null, destDir);
        m_File = file;
        try
        {
            m_SourceFile = new JarFile(file);
        }
        catch (IOException e)
        {
            logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
        }
        logString("constructor with install dir only"); //$NON-NLS-1$
    }

    /**
     * Constructor, with a jar file, the target folder to extract regular files and shared files.
     * 
     * @param file
     *            File to extract.
     * @param defaultDir
     *            Target folder to extract files.
     * @param sharedDir
     *            Target folder to extract shared files.
     */
    public JarExtractor(File file, String defaultDir, String sharedDir)
    {
        super(null, defaultDir, sharedDir);
        m_File = file;
        try
        {
            m_SourceFile = new JarFile(file);
        }
        catch (IOException e)
        {
            logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
        }
        logString("constructor with both install dir & share dir"); //$NON-NLS-1$
    }

    /**
     * core function to check if the files within the jar can be updated.
     * 
     * @return true if all files in the jar can be updated. Otherwise, false.
     */
    public boolean canBeUpdated()
    {
        // Stays false when the config is invalid or the jar has no entries. Checking stops at the
        // first entry that cannot be written.
        boolean result = false;

        if (getConfig())
        {
            Enumeration enm = m_SourceFile.entries();
            while (enm.hasMoreElements())
            {
                JarEntry jarEntry = (JarEntry) enm.nextElement();
                result = canFileBeUpdated(jarEntry);
                if (!result)
                {
                    logString("file " + m_File.getAbsolutePath() + "can't be updated.");
                    break;
                }
            }
        }
        return result;
    }

    /**
     * core function to update files inside the jar.
     * 
     * @return true if the update succeeds. Otherwise, false.
     */
    public boolean update()
    {
        // Entries are extracted in jar order, and the first failure stops the loop, so files
        // handled before it are already written.
        boolean result = false;
        if (getConfig())
        {
            Enumeration enm = m_SourceFile.entries();
            while (enm.hasMoreElements())
            {
                JarEntry jarEntry = (JarEntry) enm.nextElement();
                result = processFile(jarEntry);
                if (!result)
                {
                    logString("fail to update file: " + m_File.getAbsolutePath());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Parse the config file within the jar to know the locations to extract files.
     * Put each location (aka path) into a hash map.
     * 
     * @return true if parse successfully. Otherwise, false.
     */
    private boolean getConfig()
    {
        // The parse result is cached, failure included. A jar with no entry named config.xml at
        // its root is parsed once and then always reports false.
        if (m_bConfigParsed && (null != m_SourceFile))
        {
            return m_bConfigValid;
        }

        if (null == m_SourceFile)
        {
            return false;
        }

        Enumeration enm = m_SourceFile.entries();
        while (enm.hasMoreElements())
        {
            JarEntry jarEntry = (JarEntry) enm.nextElement();
            String fileName = jarEntry.getName().toLowerCase();
            if (0 == CONFIG_FILE_NAME.compareToIgnoreCase(fileName))
            {
                Element root = loadConfig(jarEntry);
                if (null != root)
                {
                    m_bConfigValid = parseConfig(root);
                }
                break;
            }
        }
        m_bConfigParsed = true;
        return m_bConfigValid;
    }

    /**
     * Parse config dom to gain a hash map to mapping file to its intended target directory.
     * 
     * @param root
     *            config dom.
     * @return true if parse successfully. Otherwise, false.
     */
    @SuppressWarnings("unchecked")
    private boolean parseConfig(Element root)
    {
        // Every element needs a file child. A missing file, or a dir that cannot be resolved,
        // clears the whole map and fails, so a partly filled map is never kept. A missing dir
        // means the target folder itself.
        List elements = root.selectNodes("element"); //$NON-NLS-1$
        if (elements.size() < 1)
        {
            return false;
        }

        boolean result = true;
        for (Iterator iter = elements.iterator(); iter.hasNext();)
        {
            Element element = (Element) iter.next();
            String typeName = element.attributeValue("type"); //$NON-NLS-1$
            String path = element.elementText("dir"); //$NON-NLS-1$
            String file = element.elementText("file"); //$NON-NLS-1$

            if (null == file)
            {
                m_FileMap.clear();
                result = false;
                break;
            }

            if (null == path)
            {
                path = "."; //$NON-NLS-1$
            }

            // Parse the target directory is a regular file or a share file, according to the type.
            PackagePath helper = new PackagePath();
            // Only the exact lowercase type "share" goes to the shared folder. Any other type, or
            // none, goes to the base folder.
            if ((null != typeName) && typeName.equals("share")) //$NON-NLS-1$
            {
                path = helper.parsePath(path, m_TargetSharedDir);
            }
            else
            {
                path = helper.parsePath(path, m_TargetBaseDir);
            }

            if (null == path)
            {
                m_FileMap.clear();
                result = false;
                break;
            }

            String key = generateKey(file, path, typeName);
            m_FileMap.put(key, path);
        }

        return result;
    }

    /**
     * generate a key for a hash map, according to file name, path and type name.
     * (as the map might have items that have same file names. so use a mixed key instead)
     * 
     * @param file
     *            file name.
     * @param path
     *            path
     * @param typeName
     *            type name.
     * @return key
     */
    private String generateKey(String file, String path, String typeName)
    {
        String key = null;
        if ((null != file) && !"".equals(file)) //$NON-NLS-1$
        {
            key = file + KEY_SEPARATOR;
            if ((null != path) && !"".equals(path)) //$NON-NLS-1$
            {
                key += path;
            }
            if ((null != typeName) && !"".equals(typeName)) //$NON-NLS-1$
            {
                key += typeName;
            }
        }

        if (null == key)
        {
            key = "null"; //$NON-NLS-1$
        }
        return key;
    }

    /**
     * Load config xml file from the jar.
     * 
     * @param jarEntry
     *            config file, as a JarEntry of the jar file.
     * @return root of the config xml.
     */
    private Element loadConfig(JarEntry jarEntry)
    {
        // Returns null on any read or parse error, which getConfig treats as an invalid config.
        // The name of the root element is not checked.
        Element root = null;
        InputStream in = null;
        try
        {
            in = m_SourceFile.getInputStream(jarEntry);
            SAXReader saxReader = new SAXReader();
            // Keep external entities and DTDs out of the parse.
            try
            {
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            }
            catch (SAXException e)
            {
            }
            Document doc = saxReader.read(in);
            root = doc.getRootElement();
        }
        catch (IOException e)
        {
        }
        catch (DocumentException e)
        {
        }
        finally
        {
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return root;
    }

    /**
     * Check if a file inside the jar can be updated, according to its intended directory,
     * as well as its access permission.
     * 
     * @param jarEntry
     *            file, as a JarEntry of the jar file.
     * @return true if the file can be updated, otherwise, false.
     */
    private boolean canFileBeUpdated(JarEntry jarEntry)
    {
        boolean result = true;
        String name = jarEntry.getName();
        // The config file itself is never extracted and always counts as updatable. An entry with
        // no matching map key is skipped and also counts as updatable.
        if (0 != CONFIG_FILE_NAME.compareToIgnoreCase(name))
        {
            // The separator in the prefix keeps "a.jar" from matching the key of "a.jar.bak".
            String prefix = name + KEY_SEPARATOR;
            Iterator iter = m_FileMap.entrySet().iterator();
            while (result && iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                if (!((String) entry.getKey()).startsWith(prefix))
                {
                    continue;
                }
                File directory = new File((String) entry.getValue());
                File file = new File(directory, name);
                // An existing target must be writable. Otherwise the target folder, or its nearest
                // existing ancestor, must be writable.
                if (file.exists())
                {
                    result = file.canWrite();
                }
                else
                {
                    result = canWrite(directory);
                }
            }
        }
        return result;
    }

    /**
     * Extract or update a file inside the jar into its intended directory.
     * 
     * @param jarEntry
     *            file, as a JarEntry of the jar file.
     * @return true if succeeds, otherwise, false.
     */
    private boolean processFile(JarEntry jarEntry)
    {
        boolean result = true;
        String name = jarEntry.getName();

        if (0 != CONFIG_FILE_NAME.compareToIgnoreCase(name))
        {
            String prefix = name + KEY_SEPARATOR;
            Set set = m_FileMap.entrySet();
            Iterator iter = set.iterator();

            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();

                if (key.startsWith(prefix))
                {
                    String path = (String) entry.getValue();
                    File directory = new File(path);
                    // Target folders are created here, while canFileBeUpdated only required a
                    // writable ancestor. If creation fails, extractFile cannot write the file and
                    // reports the failure.
                    if (!directory.exists())
                    {
                        directory.mkdirs();
                    }
                    result = extractFile(directory, jarEntry);
                    if (!result)
                    {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Log a string, with JarExtractor as its source.
     * 
     * @param s
     *            string to be logged.
     */
    private static void logString(String s)
    {
        LogUtil.logString(JarExtractor.class, s);
    }

    /** key separator */
    protected static final String KEY_SEPARATOR = "---"; //$NON-NLS-1$

    /** config file name */
    protected static final String CONFIG_FILE_NAME = "config.xml"; //$NON-NLS-1$
}
