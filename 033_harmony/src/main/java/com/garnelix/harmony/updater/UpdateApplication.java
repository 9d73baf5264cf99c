package com.garnelix.harmony.updater;

import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.registry.RegistryWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Class to handle the application update
 * Purpose of this class is to perform File IO and update operations
 * specified by the entries of the download cache.
 */
public class UpdateApplication
{
	private static final String COMMON_FILES_REGISTRY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
	private static final String COMMON_FILES_REGISTRY_NAME = "CommonFilesDir";
	private static final String WINDOWS_DEFAULT_SHARED_FOLDER = "c:\\program files\\common files\\remote control";
	private static final String MACOSX_DEFAULT_SHARED_FOLDER = "/Applications/remotecore.app/Contents/Resources/java";

	// target files starting with this prefix are not checked for writability
	private static final String PATCH_PREFIX = "patch_";

	private DownloadCache m_FileCache = null;
	private ConfigurationLoader m_ConfigLoader = null;
	private File m_installDir = null;
	private File m_shareDir = null;
	private boolean m_ExecuteFailed = false;


	/**
	 * Constructor for updating the application
	 * @param config configuration loader, used to obtain the helper executable
	 * @param cache download cache holding the update entries
	 */
	public UpdateApplication(ConfigurationLoader config, DownloadCache cache)
	{
		m_FileCache = cache;
		m_ConfigLoader = config;

		m_installDir = FileUtil.getApplicationRoot();
		
		// m_shareDir is left null on other systems; update() and isUpdatable() then refuse to run.
		if(OSUtil.isMacOsx())
		{
			m_shareDir = new File(MACOSX_DEFAULT_SHARED_FOLDER);
		}
		else if(OSUtil.isWindowsOS())
		{
			// retrieve shared folder from registry
			m_shareDir = new File(getSharedDirOfWindows(), "Remote Control Software Shared");
		}
	}

	/**
	 * This method iterates over the entries of the download cache
	 * and performs the action described by each of them
	 * @return boolean true if operation succeeded, false otherwise
	 */
	public boolean update()
	{
		// m_shareDir stays null on systems that are neither macOS nor Windows, so updates always
		// fail there.
		if (null == m_installDir || null == m_shareDir)
		{
			logString("update: null pointer for install dir or share dir");
			return false;
		}
		
		if(!m_FileCache.isValid())
		{
			logString("update: invalid file cache");
			return false;
		}
		
		// If the download is not complete, nothing is applied and true is still returned.
		if(m_FileCache.isDownloadCompleted())
		{
			if(!isInstallDirExists())
			{
				logString("update: install dir does not exist");
				return false;
			}
			
			// perform update
			Iterator it = m_FileCache.getIterator();
			while (it.hasNext()) {
				Element elem = (Element) it.next();
				// Stops at the first failing entry. Entries already applied stay applied.
				if(!performAction(elem))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method returns true if the Application can be updated. This method does not actually update the application
	 * @return boolean true if true if the Application can be updated. This method does not actually update the application
	 */
	public boolean isUpdatable()
	{
		if (!isInstallDirExists())
		{
			logString("isUpdatable: invalid install dir");
			return false;
		}

		if(!m_FileCache.isValid())
		{
			logString("isUpdatable: invalid file cache");
			return false;
		}

		// Unlike update(), this checks entries without requiring the download to be complete.
		Iterator it = m_FileCache.getIterator();
		while (it.hasNext()) {
			Element elem = (Element) it.next();
			if(!canActionBePerformed(elem))
			{
				return false;
			}
		}

		return true;
	}

	public boolean canActionBePerformed(Element elem)
	{
		String type = elem.attributeValue("type");
		// These types are all file copies, so they share the file checks.
		if (null == type || "file".equals(type) || "share".equals(type) || "special".equals(type))
		{
			return canFileBeUpdated(elem);
		}
		else if ("execute".equals(type))
		{
			// don't perform any checking?
			return true;
		}
		else if ("registry".equals(type))
		{
			// windows only
			if (OSUtil.isWindowsOS())
				return true;
			else
				return false;
		}
		else
		{
			// other types, e.g. jarentity
			return true;
		}
	}

	public boolean canFileBeUpdated(Element elem)
	{
		// obtain source filename (also as default out filename)
		String fileName = elem.elementText("name");
		if (null == fileName || "".equals(fileName))
		{
			logString("performFileUpdate: empty file name found in patch config file");
			return false;
		}

		File sourceFile = new File(m_FileCache.getDir(), fileName);
		// A missing source is only logged and does not fail the check. The target checks below run
		// only when the source exists.
		if (!sourceFile.exists() || !sourceFile.isFile())
		{
			logString("performFileUpdate: file specified in patch config file does not exist (" + fileName + ")");
		}

		// change to target file name if specified
		String temp = elem.elementText("targetname");
		if (null != temp && !"".equals(temp))
		{
			fileName = temp;
		}

		// Targets named with this prefix skip the writability checks and are always reported as
		// updatable.
		if (!fileName.startsWith(PATCH_PREFIX))
		{
			List targetDirList = getTargetDir(elem);

			// if source file exist and target dir is valid
			if (sourceFile.exists() && null != targetDirList)
			{
				Iterator it = targetDirList.iterator();
				while (it.hasNext())
				{
					File targetDir = (File)it.next();
					if (targetDir.exists() && !targetDir.canWrite())
					{
						logString("canFileBeUpdated: can not write to destination folder: " + targetDir.getAbsolutePath());
						return false;
					}

					// A missing directory is judged by its nearest existing ancestor, because
					// performFileUpdate creates it with mkdirs.
					if (!targetDir.exists() && !canWrite(targetDir))
					{
						logString("canFileBeUpdated: can not write to destination folder: " + targetDir.getAbsolutePath());
						return false;
					}

					File targetFile = new File(targetDir, fileName);
					if (targetFile.exists() && !targetFile.canWrite())
					{
						logString("canFileBeUpdated: can not update destination file: " + targetFile.getAbsolutePath());
						return false;
					}
				}
			}
		}

		return true;
	}

	// checks the nearest existing ancestor folder for write access
	private boolean canWrite(File targetDir)
	{
		if (null == targetDir)
		{
			return false;
		}

		if (targetDir.exists())
		{
			return targetDir.canWrite();
		}
		else
		{
			// The recursion ends at a null parent (beyond the filesystem root), which counts as
			// not writable.
			return canWrite(targetDir.getParentFile());
		}
	}

	/**
	 * This method performs the action based on the contents of the XML object which was passed in to the method. The action can result in a file being updated, a file being executed or the registry being changed.
	 * @param elem - this parameter is an XMLObject which is used to perform the specified action
	 * @return boolean return true if the action was successfully performed, returns false otherwise
	 */
	private boolean performAction(Element elem)
	{
		String type = elem.attributeValue("type");
		// A null type or "file" or "share" means a file copy. "special" and "jarentity" need no
		// work here. Any other type fails, which stops update() at this entry.
		if (null != type && !type.equals("file") && !type.equals("share")) 
		{
			if (type.equals("special")) 
			{
				return true;
			} 
			else if (type.equals("execute")) 
			{
				return performExecute(elem);
			} 
			else if (type.equals("jarentity")) 
			{
				return true;
			} 
			else if (type.equals("registry")) 
			{
				return performRegistryAction(elem);
			} 
			else 
			{
				logString("performAction: unexpected action - " + type);
				return false;
			}

		} 
		else 
		{
			return performFileUpdate(elem);
		}
	}

	/**
	 * This method performs the update on the files specified in the XMLObject.
	 * @param elem - XMLObject from which the file updates are specified
	 * @return boolean return true if the files were successfully updated, returns false otherwise
	 */
	private boolean performFileUpdate(Element elem) 
	{
		// obtain source filename (also as default out filename)
		String fileName = elem.elementText("name");
		if (null == fileName || "".equals(fileName)) 
		{
			logString("performFileUpdate: invalid file name");
			return false;
		}

		File sourceFile = new File(m_FileCache.getDir(), fileName);
		if (!sourceFile.exists() || !sourceFile.isFile()) 
		{
			logString("performFileUpdate: source file does not exist");
			return false;
		}

		// change to target file name if specified
		String temp = elem.elementText("targetname");
		if (null != temp && !"".equals(temp)) 
		{
			fileName = temp;
		}

		List targetDirList = getTargetDir(elem);

		// Stays false when the target list is empty, for example when every dir entry failed to
		// resolve. In that case the update fails.
		boolean copy_status = false;
		// if source file exist and target dir is valid
		if (sourceFile.exists() && null != targetDirList) {
			Iterator it = targetDirList.iterator();
			while (it.hasNext()) {
				File targetDir = (File)it.next();

				if (!targetDir.exists())
				{
					targetDir.mkdirs();
				}

				File targetFile = new File(targetDir, fileName);
				copy_status = FileUtil.copyFile(sourceFile, targetFile);
				// Copying stops at the first failed target. Targets copied before it keep the new
				// file.
				if (false == copy_status) 
				{
					logString("performFileUpdate: fail to copy source file to " + 
							targetFile.getAbsolutePath());

					break;
				}
			}
		} 
		else 
		{
			logString("performFileUpdate: fail to update file " + fileName);
		}

		if (copy_status) 
		{
			logString("performFileUpdate: file " + fileName + " updated.");
		}

		return copy_status;
	}

	/**
	 * This method is used to execute and run files which have been specified in the XML object passed in the argument
	 * @param elem - XMLObject from which the executable file is retrieved and run
	 * @return boolean return true if the file was successfully executed, returns false otherwise
	 */
	private boolean performExecute(Element elem) 
	{
		boolean isWin = OSUtil.isWindowsOS();

		String fileName = elem.elementText("name");
		if (null == fileName || "".equals(fileName)) 
		{
			LogUtil.logString(getClass(), "performExecute: invalid file name");
			return false;
		}

		File targetFile = new File(m_FileCache.getDir(), fileName);
		if (!targetFile.isFile()) 
		{
			LogUtil.logString(getClass(), "performExecute: target file does not exist");
			return false;
		}

		String temp = elem.elementText("postaction");
		// execute() reports failure only through this field, so it is cleared before each run. A
		// previous entry's failure must not leak into this result.
		m_ExecuteFailed = false;
		if (isWin && null != temp && 0== temp.compareToIgnoreCase("exit")) 
		{
			execute(targetFile, true);
		} 
		else 
		{
			execute(targetFile, false);
		}

		return !m_ExecuteFailed;
	}

	private boolean performRegistryAction(Element elem) 
	{
		if (!OSUtil.isWindowsOS()) {
			LogUtil.logString(this.getClass(), "Registry operation is invalid for the OS other than Windows");
			return false;
		}

		String action = elem.elementText("action"), root = elem.elementText("root"), key = elem
				.elementText("key");
		if (null == action || null == root || null == key) {
			LogUtil.logString(getClass(), "Registry operation: action/root/key not defined");
			return false;
		}

		// The root stays set on the shared wrapper for later calls, so it is set before every
		// registry sequence.
		RegistryWrapper.setRoot(root);
		String valueName = elem.elementText("name"), value = elem.elementText("value"), type = elem
				.elementText("type");

		if (action.equals("add") || action.equals("modify")) 
		{
			// value only required for add/modify
			if (null == value || null == type) 
			{
				LogUtil.logString(this.getClass(), "Registry operation: value or type not defined for add/update op.");
				return false;
			}

			if (0 == type.compareToIgnoreCase("string")) 
			{
				if (null == valueName) {
					LogUtil.logString(this.getClass(), "Registry operation: value not defined for string type");
					return false;
				} 
				else 
				{
					RegistryWrapper.setStringValue(key, valueName, value);
					// The written value is read back to verify it. "_wrong_" is returned when the
					// value cannot be read. A mismatch is only logged; the action still succeeds.
					String rvalue = RegistryWrapper.getStringValue(key, valueName, "_wrong_");
					if (!value.equals(rvalue)) 
					{
						LogUtil.logString(this.getClass(), "Registry operation: fail to update " + root + "\\" + key + "\\" + valueName + " to " + value);
					} 
					else 
					{
						LogUtil.logString(this.getClass(), "Registry operation: succeed to update " + root + "\\" + key + "\\" + valueName + " to " + value);
					}
				}

			} 
			else if (0 == type.compareToIgnoreCase("default")) 
			{
				// An empty value name addresses the key's default value, so no name is required
				// for this type.
				RegistryWrapper.setStringValue(key, "", value);
				String rvalue = RegistryWrapper.getStringValue(key, "", "_wrong_");
				if (!value.equals(rvalue)) 
				{
					LogUtil.logString(this.getClass(), "Registry operation: fail to update " + root + "\\" + key + "\\" + "default to " + value);
				}
				else
				{
					LogUtil.logString(this.getClass(), "Registry operation: succees to update " + root + "\\" + key + "\\" + "default to " + value);
				}
				
			} 
			else if (0 == type.compareToIgnoreCase("dword"))
			{
				if (null == valueName) 
				{
					LogUtil.logString(this.getClass(), "Registry operation: key or value not defined for dword type");
					return false;
				} 
				else 
				{
					// A non-numeric value throws NumberFormatException, which is not caught here
					// and propagates out of update().
					int ivalue = Integer.parseInt(value);
					RegistryWrapper.setDWordValue(key, valueName, ivalue);					
					LogUtil.logString(getClass(), "Registry operation: finish updating " + root + "\\" + key + "\\" + valueName + " to " + value);
				}

			}
		} 
		else if (action.equals("remove")) 
		{
			// Without a value name the whole key is deleted; with one, only that value.
			if (null == valueName) 
			{
				RegistryWrapper.deleteKey(key);
				LogUtil.logString(getClass(), "Registry operation: finish deleting key " + root + "\\" + key);

			} 
			else 
			{
				RegistryWrapper.deleteValue(key, valueName);
				LogUtil.logString(getClass(), "Registry operation: finish deleting value " + root + "\\" + key + "\\" + valueName);
			}
		}

		// Actions other than add, modify and remove, and unknown value types, change nothing and
		// still succeed.
		return true;
	}

	/**
	 * This method returns a list of target directory File objects based on the data in the XMLObject
	 * @param elem - This XMLObject contains details about the file and on ones where a target directory is specified
	 * @return a list of target directory File objects derived from the data in the XMLObject
	 */
	private List getTargetDir(Element elem) 
	{
		File dir;
		String type = elem.attributeValue("type");
		// Only "share" entries go to the shared folder, which must already exist. The install dir
		// is checked in isInstallDirExists.
		if (null == type || !type.equals("share")) 
		{
			dir = m_installDir;
		} 
		else 
		{
			dir = m_shareDir;
			if (!dir.exists() || !dir.isDirectory()) 
			{
				LogUtil.logString(getClass(), "getTargetDir: install dir or share dir does not exist");
				return null;
			}
		}

		List targetDirList = new ArrayList();
		List list = elem.selectNodes("dir");
		if (!list.isEmpty()) 
		{
			Iterator it = list.iterator();
			while (it.hasNext()) 
			{
				Element temp = (Element) it.next();
				String inDir = temp.getText();
				if (null != inDir && !"".equals(inDir)) 
				{
					// Each dir text is resolved against the base dir. Unresolvable entries are
					// dropped, and empty dir tags mean the base dir itself.
					String targetDirPath = FileUtil.parsePath(inDir, FileUtil.getPath(dir));
					if (null != targetDirPath) 
					{
						targetDirList.add(new File(targetDirPath));
					}
				} 
				else 
				{
					targetDirList.add(dir);
				}
			}
		} 
		else 
		{
			// no dir tag specified, target dir is simply the base dir
			targetDirList.add(dir);
		}

		return targetDirList;
	}

	/**
	 * Checks if the Installation directory exists
	 * @return boolean return true if the installation directory exists, returns false otherwise
	 */
	private boolean isInstallDirExists() 
	{
		// Also false when m_shareDir is null, which happens on systems other than macOS and
		// Windows.
		if (null == m_installDir || null == m_shareDir || !m_installDir.isDirectory()) 
		{
			return false;
		} 
		else 
		{
			return true;
		}
	}

	/**
	 * This method executes a file specified by a File object
	 * @param exeFile
	 * @param exit
	 */
	private void execute(File exeFile, boolean exit) 
	{
		try 
		{
			if (null == exeFile) 
			{
				LogUtil.logString(this.getClass(), "execute: null pointer to executable file");
				return;
			}

			if (!exeFile.exists()) 
			{
				LogUtil.logString(this.getClass(), "execute: The required executable file not exist: " + exeFile.getAbsolutePath());
				return;
			}

			String cmdline = null;
			String[] cmdarray = null;
			Runtime runtime = Runtime.getRuntime();
			if (OSUtil.isWindowsOS()) 
			{
				if (exit) 
				{
					// The helper is started with the executable's quoted path as its argument, so
					// the helper runs that file. Without the quotes, paths with spaces would split
					// into several arguments.
					cmdline = "\"" + m_ConfigLoader.getHelper() + "\" \"" + FileUtil.getPath(exeFile) + "\"";
				} 
				else 
				{
					cmdline = "\"" + FileUtil.getPath(exeFile) + "\"";
				}
			} 
			else if(OSUtil.isMacOsx())
			{
				cmdarray = new String[] { "open", FileUtil.getPath(exeFile) };
			}
			else
			{
				LogUtil.logString(this.getClass(), "execute: Unsupported OS detected. Abort execution.");
				return;
			}

			// macOS goes through "open" as a separate argument array. Windows uses the single
			// quoted command line built above.
			Process helperProcess = (null != cmdarray) ? runtime.exec(cmdarray) : runtime.exec(cmdline);
			try 
			{
				helperProcess.waitFor();
			} 
			catch (InterruptedException e) 
			{
				// An interrupted wait counts as a failure. The exit below still happens if it was
				// requested.
				m_ExecuteFailed = true;
				LogUtil.logString(this.getClass(), "execute: InterruptedException occurs in trying to execute a file");
			}

			// Reached only on Windows with postaction "exit", after the helper has finished. The
			// JVM ends here, so performExecute never returns and update() applies no cache entries
			// after this one.
			if (exit) 
			{
				// exit current harmony
				System.exit(0);
			}

		} 
		catch (IOException e) 
		{
			m_ExecuteFailed = true;
			LogUtil.logString(this.getClass(), "execute: IOException occurs in trying to execute a file");
		}

		if (null != exeFile) 
		{
			LogUtil.logString(this.getClass(), "execute: file " + exeFile.getAbsolutePath() + " executed.");
		}
	}

	private String getSharedDirOfWindows() 
	{
		RegistryWrapper.setRoot("HKEY_LOCAL_MACHINE");
		// The third argument is the fallback used when the registry value is absent. "Remote
		// Control Software Shared" is appended to the result in the constructor.
		String result = RegistryWrapper.getStringValue(COMMON_FILES_REGISTRY_KEY, COMMON_FILES_REGISTRY_NAME, WINDOWS_DEFAULT_SHARED_FOLDER);
		
		return result;
	}

	private void logString(String line)
	{
		LogUtil.logString(getClass(), line);
	}
	
}
