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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Jar variant: only entries listed in the package's config.xml are written, each to every
 * directory the config maps it to; config.xml itself is never extracted.
 */
public class JarExtractor extends ZipExtractor {
	protected static final String CONFIG_FILE_NAME	= "config.xml";
	protected static final String KEY_SEPARATOR		= "---";
	
	/**
	 *  one directory is specified as target update base folder 
	 */
	public JarExtractor(File sourceFile, String installDir) {
		// Passes null so the superclass opens nothing; the archive is opened here as a JarFile. If
		// that fails, m_SourceFile stays null and getConfig() reports the config as invalid.
		super(null, installDir);
		m_File = sourceFile;
		try {
			m_SourceFile = new JarFile(sourceFile);
		} catch (IOException e) {
			logString("IOException occurs. " + e.getMessage());
		}
		logString("constructor with install dir only");
	}

	/**
	 * 2 directories are specified as target update base and share folder 
	 */
	public JarExtractor(File sourceFile, String installDir, String shareDir) {
		super(null, installDir, shareDir);
		m_File = sourceFile;
		try {
			m_SourceFile = new JarFile(sourceFile);
		} catch (IOException e) {
			logString("IOException occurs. " + e.getMessage());
		}
		logString("constructor with both install dir & share dir");
	}

	/**
	 * False when the config is missing or invalid, or when the archive has no entries; stops at
	 * the first entry whose target cannot be written.
	 */
	public boolean canBeUpdated() {
		boolean bWrite = false;
		if (getConfig()) {
			Enumeration enm = m_SourceFile.entries();
			while (enm.hasMoreElements()) {
				JarEntry entry = (JarEntry)enm.nextElement();
				bWrite = canFileBeUpdated(entry);
				if (! bWrite) {
					logString("file " + m_File.getAbsolutePath() + "can't be updated.");
					break;
				}
			}
		}
		return bWrite;
	}
		
	/**
	 * False for an invalid config or an empty archive; stops at the first failed entry, and files
	 * already written stay in place.
	 */
	public boolean update() {
		boolean bSuccess = false;
		if (getConfig()) {
			Enumeration enm = m_SourceFile.entries();
			while (enm.hasMoreElements()) {
				JarEntry entry = (JarEntry)enm.nextElement();
				bSuccess = processFile(entry);
				if (! bSuccess) {
					logString("fail to update file: " + m_File.getAbsolutePath());
					break;
				}
			}
		}
		return bSuccess;
	}

	/**
	 * Load config file to determine which file can be updated
	 * @param none
	 * @return true if config file is valid.
	 */
	private boolean getConfig() {
		// Parsed at most once; later calls return the cached result. The full entry name is
		// compared, so config.xml counts only at the archive root.
		if (! m_bConfigParsed && (null != m_SourceFile)) {
			Enumeration enm = m_SourceFile.entries();
			while (enm.hasMoreElements()) {
				JarEntry entry = (JarEntry)enm.nextElement();
				String name = entry.getName().toLowerCase();
				if (0 == CONFIG_FILE_NAME.compareToIgnoreCase(name)) {
					Element root = loadConfig(entry);
					if (null != root)
						m_bConfigValid = parseConfig(root);
					break;
				}
			}
			// Set even when no config entry exists, so a missing config stays invalid without
			// rescanning the archive.
			m_bConfigParsed = true;
		}
		return m_bConfigValid;
	}
	
	/**
	 * parse configure file
	 * @param root	the root element of configure file
	 * @return	true if valid configure file
	 * 			false if configure file is invalid
	 */
	private boolean parseConfig(Element root) {
		// The root needs at least one "element" child.
		List elements = root.selectNodes("element");
		if (elements.size() < 1)
			return false;
		
		boolean bSuccess = true;
		for(Iterator itf = elements.iterator(); itf.hasNext();) {
			Element elem = (Element)itf.next();
			String type = elem.attributeValue("type");
			String dir	= elem.elementText("dir");
			String file = elem.elementText("file");
			// One element without a file, or with a directory that cannot be resolved, invalidates
			// the whole config and discards the mappings already made.
			if (null == file) {
				m_FileMap.clear();
				bSuccess = false;
				break;
			}
			
			// A missing dir means the target folder itself.
			if (null == dir)
				dir = ".";
			
			// Type "share" resolves against the shared folder; any other or missing type resolves
			// against the base folder.
			if ((null != type) && type.equals("share")) {
				PackagePath pathGenerator = new PackagePath();
				dir = pathGenerator.parsePath(dir, m_TargetSharedDir);
			} else {
				PackagePath pathGenerator = new PackagePath();
				dir = pathGenerator.parsePath(dir, m_TargetBaseDir);
			}
			if (null == dir) {
				m_FileMap.clear();
				bSuccess = false;
				break;
			}
			
			// Example: file "a.dll", dir "/opt/app", type "share" gives "a.dll---/opt/appshare",
			// so one file can map to several directories.
			String key  = generateKey(file, dir, type);
			m_FileMap.put(key, dir);
		}

		return bSuccess;
	}
	
	/**
	 * generate key string for configured file
	 * @param file	fileName of configured file
	 * @param dir	target directory
	 * @return		valid key string for a configured file
	 */
	private String generateKey(String file, String dir, String type) {
		// The literal "null" contains no separator, so it never matches an entry's "name---"
		// prefix.
		String key = null;
		if ((null != file) && !"".equals(file))
			key = file + KEY_SEPARATOR;
		else
			return "null";
		
		if ((null != dir) && !"".equals(dir))
			key += dir;
		if ((null != type) && !"".equals(type))
			key += type;
		
		return key;
	}
	
	/**
	 * load configure file from package
	 * @param entry		zip/jar entry of configure file
	 * @return			root element of configure file
	 */
	private Element loadConfig(JarEntry entry) {
		Element root		= null;
        InputStream is 		= null;
        try {
            is = m_SourceFile.getInputStream(entry);
            SAXReader reader = new SAXReader();
            Document doc = reader.read(is);
            root = doc.getRootElement();
        }
        catch (IOException e) {}
        catch (DocumentException e) {  	}
        finally {
        	if (null != is) {
        		try {
					is.close();
				} catch (IOException e) {}
        	}
        }
        return root;
	}
	
	/**
	 * test write permission for target file.
	 * @param entry		zip/jar entry of file to be updated
	 * @return			true if permission allowed
	 */
	private boolean canFileBeUpdated(JarEntry entry) {
		boolean bWrite = true;

		String name = entry.getName();
		// The config entry, and entries that match no key, always count as writable.
		if (0 != CONFIG_FILE_NAME.compareToIgnoreCase(name)) {
			String keyPrefix = name + KEY_SEPARATOR;
			Iterator it = m_FileMap.entrySet().iterator();
			while (bWrite && it.hasNext()) {
				Map.Entry pEntry = (Map.Entry)it.next();
				String folder = (String)pEntry.getValue();
				if (((String)pEntry.getKey()).startsWith(keyPrefix)) {
				File dir = new File(folder);
				File file = new File(dir, name);
				// An existing file needs write permission; otherwise the nearest existing ancestor
				// of the directory must be writable.
				if (file.exists())
					bWrite = file.canWrite();
				else
					bWrite = canWrite(dir);
				}
			}
		}
		
		return bWrite;
	}

	/**
	 * extract a file to target folder recording to configure file
	 * @param entry		zip/jar entry of the file
	 * @return		true if succeed to extract file
	 * 				false if fail
	 */
	private boolean processFile(JarEntry entry) {
		boolean bSuccess = true;

		String name = entry.getName();
		// Entries not in the map are skipped and count as success; an entry mapped to several
		// directories is copied to each.
		if (0 != CONFIG_FILE_NAME.compareToIgnoreCase(name)) {
			String keyPrefix = name + KEY_SEPARATOR;
			Iterator it = m_FileMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pEntry = (Map.Entry)it.next();
				String key = (String)pEntry.getKey();	
				if (key.startsWith(keyPrefix)) {
					String dir = (String)pEntry.getValue();
					File folder = new File(dir);
					if (! folder.exists()) {
						folder.mkdirs();
					}
					bSuccess = extractFile(folder, entry);
					if (! bSuccess)
						break;
				}
			}
		}
		
		return bSuccess;
	}

	private static void logString(String strLog) {
		LogUtil.logString(JarExtractor.class, strLog);
	}
}
