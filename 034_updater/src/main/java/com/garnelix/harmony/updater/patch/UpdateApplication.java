/*
 * Applies a downloaded patch, described by XML elements held in a DownloadCache, to the local
 * installation, with a dry-run check available before the real run. isUpdatable walks every cached
 * element through canActionBePerformed. update walks the same elements through performAction and
 * stops at the first action that fails. Each element's "type" attribute picks a handler: copying
 * files into the install or shared folder, unpacking jar/zip archives, running commands or
 * AppleScripts, or editing the Windows registry. The handlers share the install and shared folders
 * resolved in the constructor, the cache folder, one registry wrapper, a restart flag raised by
 * the driver step, and a flag set when launching a command throws; Mac-specific helpers are looked
 * up by class name through reflection at call time.
 */
package com.garnelix.harmony.updater.patch;

import com.garnelix.harmony.updater.configuration.ConfigurationLoader;
import com.garnelix.harmony.updater.extractor.IExtractor;
import com.garnelix.harmony.updater.extractor.JarExtractor;
import com.garnelix.harmony.updater.extractor.ZipExtractor;
import com.garnelix.harmony.updater.message.UpdaterMessageTranslator;
import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.updater.util.ReflectionUtil;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.FileUtil;
import com.garnelix.harmony.util.file.PackagePath;
import com.garnelix.harmony.util.registry.RegistryWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class UpdateApplication {
	/**
	 * Files whose target name starts with this prefix skip the write checks in canFileBeUpdated.
	 */
	private static final String PATCH_PREFIX = "patch_";
	/**
	 * Prefix the AppleScript result string must carry before its value (true, false or abort) is
	 * read.
	 */
	private static final String APPLESCRIPT_RESULT = "AppleScriptResult=";
	/**
	 * Replace type whose empty value is filled with the working folder path in runAppleScript.
	 */
	private static final String PATH_REPLACE = "PATH";
	/**
	 * Scripts starting with this text name one of the predefined functions handled in
	 * runAppleScript, instead of embedded AppleScript code.
	 */
	private static final String APPLESCRIPT_CALL = "Call";
	/**
	 * On Mac, when a run ends in exit, this file is written next to the helper and holds the
	 * executable path.
	 */
	private static final String PATCH_HELPER_FILE_NAME = "patchhelper.cmd";
	/**
	 * Codes returned by runDriverConfiguration: runAppleScript exits on RET_FAILURE, sets the
	 * restart flag on RET_RESTART, restarts at once on RET_RESTART_IMMEDIATELY, and continues on
	 * any other value.
	 */
	public static int RET_SUCCESS = 0;
	public static int RET_FAILURE = 1;
	public static int RET_RESTART = 2;
	public static int RET_RESTART_IMMEDIATELY = 3;
	 
	/**
	 * Holds the downloaded patch files and the XML elements iterated by update and isUpdatable;
	 * its folder is the base for every source file name.
	 */
	private DownloadCache m_FileCache = null; 
	private ConfigurationLoader m_ConfigLoader = null; 
	/**
	 * Set only by the driver configuration step; update restarts the computer after every action
	 * has run.
	 */
	private boolean m_RestartComputer = false;
	/**
	 * Shared by the constructor, the registry checks and performRegistryAction; setRoot changes
	 * state that later calls on it use.
	 */
	private RegistryWrapper m_Registry = new RegistryWrapper();
	private File m_installDir = null; 
	/**
	 * Stays null on systems other than Windows and Mac, and on Windows when neither candidate
	 * folder exists, which makes update and isUpdatable return false.
	 */
	private File m_shareDir = null;
	/**
	 * Reset before each execute call and set only when launching or waiting on the process throws.
	 */
	private boolean m_ExecuteFailed = false;
	/**
	 * Lazily cached Class objects for the reflection calls, filled by classForName on first use.
	 */
	static Class classString;
	static Class classBoolean;
	 
	public UpdateApplication(ConfigurationLoader config, DownloadCache cache) {
		m_FileCache = cache;
		m_ConfigLoader = config;
		// The install root comes from PackagePath; the Mac shared folder is a fixed path, set
		// without checking that it exists.
		m_installDir = new PackagePath().getApplicationRoot();
		if (OSUtil.isMacOsx()) {
			m_shareDir = new File("/Applications/remotecore.app/Contents/Resources/Java");		
		}
		else if (OSUtil.isWindowsOS()) {
			// Common files folder read from the registry, with the path given to
			// getSharedDirOfWindows as fallback argument.
			String sharedRoot = getSharedDirOfWindows();
			m_shareDir = new File(sharedRoot, "Remote Control Software Shared");
			// Tries two folder names in order: if the first is absent but the second exists, the
			// second is used; if both are absent the shared folder stays null.
			if (!m_shareDir.exists()) {
				m_shareDir = new File(sharedRoot, "Remote Control Software Common");
				if (!m_shareDir.exists()) 
					m_shareDir = null;
			}
			if (null != m_shareDir) {
				logString("UpdateApplication: share directory: " + m_shareDir.getAbsolutePath());
			}
		}
	}
	
	/**
	 * apply patch. 
	 * @return
	 * 			return false when patch can not be applied; otherwise, return true.
	 */
	public boolean update() {
		// Both folders are required, even for patches that touch only one of them.
		if (null == m_installDir || null == m_shareDir) {
			logString("update: null pointer for install dir or share dir");
			return false;
		}
		
		if (!m_FileCache.isValid()) {
			logString("update: invalid file cache");
			return false;			
		}
		
		// A cache whose download is not finished is not an error: nothing is applied and true is
		// returned.
		if (m_FileCache.isDownloadCompleted()) {
			if (!isInstallDirExists()) {
				logString("update: install dir does not exist");
				return false;
			}
			
			// Actions run in the cache iterator's order; a failure stops the loop but does not
			// undo actions already applied.
			Iterator it = m_FileCache.getIterator();
			while (it.hasNext()) {
				Element element = (Element) it.next();
				if (!performAction(element)) {
					return false;
				}
			}
			
			// check if we need to restart computer
			if (m_RestartComputer) {
				// The flag is raised only by the driver step in runAppleScript, so the restart
				// waits until the whole patch is applied.
				restartComputerByAppleScript();				
			}			
		}
		return true;
	}
	
	/**
	 * check if patch can be applied.
	 * @return
	 * 			if the patch can be successfully applied, the function will return true.
	 */
	public boolean isUpdatable() {
		// Requires both folders to be set and the install folder to exist; the shared folder's
		// existence is not checked here.
		if (!isInstallDirExists()) {
			logString("isUpdatable: invalid install dir");
			return false;
		}
		
		if (!m_FileCache.isValid()) {
			logString("isUpdatable: invalid file cache");
			return false;			
		}
		
		// Stops at the first element that fails its check, after logging its name and type when
		// they are present.
		Iterator it = m_FileCache.getIterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			if (!canActionBePerformed(element)) {
				String type = element.attributeValue("type");
				String name = element.elementText("name");
				if (null != name && null != type)
				    logString("isUpdatable: element " + name + " (type: " + type + ") can't be updated");
				else if (null != name) 
					logString("isUpdatable: the type of element " + name + " not specified");
				else
					logString("isUpdatable: name/type not specified");

				return false;
			}
		}
		return true;		
	}
	
	/**
	 * check if an action can be performed.
	 * @param elem
	 * @return
	 */		
    public boolean canActionBePerformed(Element elem) {
        // A missing type is checked as a plain file, matching performAction; "special" elements
        // are checked like files here, although performAction does nothing for them.
        String type = elem.attributeValue("type");
        if (null == type || type.equals("file") || type.equals("share") || type.equals("special")) {
        	return canFileBeUpdated(elem);
        } 
        else if (null != type && type.equals("extract")){
        	return canCompressedFileBeUpdated(elem);
        }
        else if (null != type && type.equals("extract_and_run")) {
        	// Extract-and-run, execute, do-nothing and unknown types pass without any check here.
        	return true;
        }
        else if (null != type && type.equals("execute")) {
        	return true;
        }		
        else if (null != type && type.equals("registry")) {
        	return canRegistryUpdated(elem);
        }
        else if (null != type && type.equals("donothing")) {
        	return true;
        }
        else {
        	return true;
        }
    }
   
    /**
  	 * verify that the registry can be updated
  	 * @param elem
  	 * @return
  	 * 			return false when the regsitry can not be updated.
  	 */    
    public boolean canRegistryUpdated(Element elem) {
    	// Off Windows the check passes without looking at the element.
    	if (!OSUtil.isWindowsOS()) {
			return true;			
		}
    	
    	String root = elem.elementText("root");
    	String key = elem.elementText("key");
    	// Both root and key are required, but the privilege check uses only the root.
    	if (null == root || null == key) {
    		return false;
    	}
    	
    	return m_Registry.hasCreatePrivilege(root);    	
    }
    
	/**
	 * verify that a compressed file can be updated successfully.
	 * @param elem
	 * @return
	 * 			return false when the file can not be updated.
	 */    
    public boolean canCompressedFileBeUpdated(Element elem) {
        String fileName = elem.elementText("name");
        if (null == fileName || "".equals(fileName)) {
            logString("empty file name found in patch config file");
        	return false;
        }
    	
    	// Only the file extension decides the archive kind, and endsWith is case-sensitive, so
    	// "libs.JAR" fails this check.
    	if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) {
    		logString("file " + fileName + " is not a compressed file");
    		return false;
    	}

    	// Source names are resolved against the cache folder.
    	File src = new File(m_FileCache.getDir(), fileName);
    	if (!(src.exists() && src.isFile())) {
    		logString("file specified in patch config file does not exist (" + fileName + ")");
    		return false;    		
    	}
    	
    	if (fileName.endsWith(".zip")) {
	    	String dir = elem.elementText("dir");
	    	// parsePath is called with no base folder; the ${WORKINGDIR} substitution done in
	    	// performCompressedFileUpdate is not applied here.
	    	String destDir = new PackagePath().parsePath(dir, null);
	    	if (null == destDir) {
	    		logString("fail to parse target path (" + dir + ") for compressed files.");
	    		return false;
	    	}
	    	// The result is read before the extractor is closed, and the extractor is closed in
	    	// both outcomes.
	    	ZipExtractor extractor = new ZipExtractor(src, destDir);
			boolean canBeUpdated = extractor.canBeUpdated();
			extractor.closeFile();
			return canBeUpdated;    	
    	}
    	else {
			// Jar archives are always checked against the install and shared folders, even when
			// the element names its own dir for extraction.
			JarExtractor extractor = new JarExtractor(src, m_installDir.getAbsolutePath(), m_shareDir.getAbsolutePath());
			boolean canBeUpdated = extractor.canBeUpdated();
			extractor.closeFile();
			return canBeUpdated;
    		
    	}
    }
    
	/**
	 * verify that a file can be updated successfully.
	 * @param elem
	 * @return
	 * 			return false when the file can not be updated.
	 */    
    public boolean canFileBeUpdated(Element elem) {
        String fileName = elem.elementText("name");
        if (null == fileName || "".equals(fileName)) {
            logString("performFileUpdate: empty file name found in patch config file");
            return false;
        }
    	
        File source = new File(m_FileCache.getDir(), fileName);
        // A missing source is only logged here; because source.exists() is then false, the write
        // checks below are skipped and the method returns true.
        if (!(source.exists() && source.isFile())) {
    		logString("performFileUpdate: file specified in patch config file does not exist (" + fileName + ")");    		
    	}

        // When given, the target name replaces the source name for both the patch_ test and the
        // destination path.
        String destName = elem.elementText("targetname");
        if (null != destName && !"".equals(destName))
        	fileName = destName;
        
        // For example, targetname "patch_x.bin" returns true before any folder is examined.
        if (fileName.startsWith(PATCH_PREFIX)) {
        	// patch files are not checked here
        	return true;
        }
        
    	// Null when the element is of type share and the shared folder is missing; the checks are
    	// then skipped and true is returned.
    	List destDirs = getTargetDir(elem);
    	if (source.exists() && null != destDirs) {
    		Iterator it = destDirs.iterator();
    		while (it.hasNext()) {
    			File destDir = (File) it.next();
    			// An existing folder must be writable; a missing one passes if its nearest
    			// existing ancestor is writable.
    			if (destDir.exists() && !destDir.canWrite()) {
    				logString("canFileBeUpdated: can not write to destination folder: " + destDir.getAbsolutePath());
    				return false;	    				
    			}
    			else if (!destDir.exists() && !canWrite(destDir)) {
    				logString("canFileBeUpdated: can not write to destination folder: " + destDir.getAbsolutePath());
    				return false;	    				
    			}

    			File dest = new File(destDir, fileName);
    			// A missing destination file passes; only an existing file that cannot be written
    			// fails.
    			if (dest.exists() && !dest.canWrite()) {
    				logString("canFileBeUpdated: can not update destination file: " + dest.getAbsolutePath());
    				return false;	    				
    			}
    		}
    	}
    	return true;        
    }
    
	/**
	 * check if a directory can be written.
	 * @param folder
	 * @return
	 * 		return true when the direcotry can be written
	 */
    private boolean canWrite(File folder) {
    	// Walks up the parent chain to the first folder that exists: for /a/b/c where only /a
    	// exists, the answer is /a.canWrite(). Walking past the root gives null and false.
    	if (null == folder)
    		return false;
    	
    	if (folder.exists()) {
    		return folder.canWrite();
    	}
    	else {
    		return canWrite(folder.getParentFile());
    	}    	
    }
	
	/**
	 * apply an action to target OS.
	 * @param elem
	 * @return
	 */
	private boolean performAction(Element elem) {
		// Unlike canActionBePerformed, unknown types fail here, so an element with an unrecognised
		// type passes isUpdatable but stops update.
		String type = elem.attributeValue("type");
		if (null == type || type.equals("file") || type.equals("share")) {
			return performFileUpdate(elem);
		} 
		else if (null != type && type.equals("special")) {
			// nothing to do here.
			return true;
		}
		else if (type.equals("extract")){
        	return performCompressedFileUpdate(elem);
        }
        else if (type.equals("extract_and_run")) {
        	return performExtractAndRun(elem);
        }
        else if (type.equals("execute")) {
        	return performExecute(elem);
        }		
		else if (type.equals("jarentity")) {
			// nothing to do here.
			return true;
		}
		else if (type.equals("registry")) {
			return performRegistryAction(elem);
		}
		else if (type.equals("donothing")) {
			// nothing to do here.
			return true;
		}
		logString("unexpected action - " + type);
		return false;
	}
	
	/**
	 * perform compressed file update
	 * @param elem
	 * @return
	 * 			update successful, return true 
	 */
    private boolean performCompressedFileUpdate(Element elem) {
    	// getSourceFile rejects empty names and files missing from the cache folder.
    	String fileName = elem.elementText("name");
    	File src = getSourceFile(fileName);
    	if (null == src) {
    		return false;
    	}
    	
    	if (fileName.endsWith(".zip")) {
	    	String dir = elem.elementText("dir");
	    	logString("relative destination directory: " + dir);
	    	String destDir = null;
	    	// ${WORKINGDIR} is replaced with the cache folder path; any other value goes through
	    	// parsePath with no base.
	    	if (null != dir && -1 != dir.indexOf("${WORKINGDIR}")) {
	    		String path = m_FileCache.getDir().getAbsolutePath();
	    		// Doubles each backslash because replaceAll treats backslashes in the replacement
	    		// as escapes: C:\cache becomes C:\\cache, which replaceAll writes back as
	    		// C:\cache.
	    		path = path.replaceAll("\\\\", "\\\\\\\\"); 
	    		destDir = dir.replaceAll("\\$\\{WORKINGDIR\\}", path);
	    	}
	    	else {
	    		destDir = new PackagePath().parsePath(dir, null);
	    	}
	    	
	    	if (null == destDir) {
	    		logString("fail to parse target path (" + dir + ") for compressed files.");
	    		return false;
	    	}
	    	logString("extract zip file " + fileName + " to " + destDir);
	    	ZipExtractor extractor = new ZipExtractor(src, destDir);
			boolean extracted = extractor.extract();
			extractor.closeFile();
			return extracted;
    	}
    	else {
        	// A jar with a dir element is extracted there as a whole; without one, the code below
        	// applies it to the install and shared folders through update().
        	String dir = elem.elementText("dir");
        	if (null != dir && !"".equals(dir)) {
        		String destDir = null;
        		// Same ${WORKINGDIR} handling and backslash doubling as in the zip branch.
        		if (-1 != dir.indexOf("${WORKINGDIR}")) {
    	    		String path = m_FileCache.getDir().getAbsolutePath();
    	    		path = path.replaceAll("\\\\", "\\\\\\\\");        			
    	    		destDir = dir.replaceAll("\\$\\{WORKINGDIR\\}", path);	    		
        		}
        		else {
            		destDir = new PackagePath().parsePath(dir, null);
        		}
    	    	if (null == destDir) {
    	    		logString("fail to parse target path (" + dir + ") for compressed files.");
    	    		return false;
    	    	}

        		JarExtractor extractor = new JarExtractor(src, destDir);
        		boolean result = extractor.extract();
    			extractor.closeFile();
    			return result;
        	}
        	
        	// Reached when the dir element is missing or empty.
        	JarExtractor extractor = new JarExtractor(src, m_installDir.getAbsolutePath(), m_shareDir.getAbsolutePath());
			boolean result = extractor.update();
			extractor.closeFile();
			return result;
    	}
    }
    
	/**
	 * extract a jar/zip file, then run its applescripts or command
	 * @param elem
	 * @return
	 * 			update successful, return true 
	 */ 
    private boolean performExtractAndRun(Element elem) {
    	boolean result = true;
    	String fileName = elem.elementText("name");
    	File src = getSourceFile(fileName);
    	if (null == src) {
    		return false;
    	}
    	logString("source file: " + src.getAbsolutePath());
    	
    	// The temp folder sits beside the cache folder and is named from the configured vendor
    	// name plus ".extract".
    	File parent = m_FileCache.getDir().getParentFile();
    	File tempDir = new File(parent, m_ConfigLoader.getVendor() + ".extract");
    	String destPath = tempDir.getAbsolutePath();
    	logString("destination temp path: " + destPath);
    	IExtractor extractor = null;
    	// The archive kind comes from the extension; other files fail before anything is
    	// extracted.
    	if (fileName.endsWith(".jar")) {
    		extractor = new JarExtractor(src, destPath);
    	}
    	else if (fileName.endsWith(".zip")){
    		extractor = new ZipExtractor(src, destPath);
    	}
    	else {
    		logString("file " + fileName + " is not a jar/zip file");
    		return false;
    	}
    	
    	result = extractor.extract();
    	extractor.closeFile();
    	if (!result) {
    		logString("fail to extract file.");
    		return false;
    	}
    	logString("file " + fileName + " extracted.");
    	    	
    	List appleScripts = elem.selectNodes("applescript");    	
    	// AppleScripts run only on Mac and only when the element has applescript children;
    	// otherwise the command branch runs, on Mac as well.
    	if (null != appleScripts && !appleScripts.isEmpty() && OSUtil.isMacOsx()) {
    		try {
    	    	logString("start to execute applescripts.");
    	    	Iterator it = appleScripts.iterator();
    	    	while (it.hasNext()) {
    	    		Element scriptElem = (Element) it.next();
    	    		// runAppleScript may end the process itself, on an abort result, a failed
    	    		// driver configuration or a requested exit.
    	    		if (!runAppleScript(scriptElem, tempDir)) {
    	    			logString("error to run apple script.");
    	    			return false;
    	    		}
    	    	}
    	    	logString("run apple script successfully.");    	    	
    	    	// The temp folder is deleted only after all scripts succeed; on a failed script it
    	    	// is left in place.
    	    	FileUtil.deleteFile(tempDir);
    		} catch (Exception e) {
    			// An exception is only logged; result stays true, so the action counts as done.
    			logString("Exception occurs in processing AppleScript. " + e.getMessage());    			
    		}
    	}
    	else { 
        	logString("start to execute commands.");
        	
    		String command = elem.elementText("command");
    		// Parameters get placeholder substitution relative to the temp folder, and quoting
    		// where needed.
    		String[] params = getParameters(elem, tempDir);
    		boolean exit = false;
    		String postAct = elem.elementText("postaction");
    		if (null != postAct && 0 == postAct.compareToIgnoreCase("exit")) {
    			exit = true;
    		}
    		
        	// Null when the command is missing, when the temp folder or the command file does not
        	// exist, or when the OS is neither Windows nor Mac.
        	String[] cmdLine = processCommand(command, params, tempDir, exit);
        	if (null == cmdLine) {
        		logString("fail to combine cmmand/parameters. can't execute!");
        		return false;
        	}
        	
        	try {
    				Runtime runtime = Runtime.getRuntime();
    				// Runs in the temp folder and blocks until the process ends; its exit code is
    				// not checked.
    				Process helperProcess = runtime.exec(cmdLine, null, tempDir);
    				helperProcess.waitFor();
    			}
    			catch (IOException e) {
    				result = false;
    				logString("IOException occurs when executing command. " + e.getMessage());    				
    			} catch (InterruptedException e) {
    				result = false;
    				logString("InterruptedException occurs when executing command. " + e.getMessage());
    			}
    			finally {
    	        	// With exit the process ends here with status 0, after delete.cmd is written
    	        	// into the cache folder, so the temp folder is not deleted; this happens even
    	        	// when the command failed.
    	        	if (exit) {
    	    			logString("exit client software upon request.");
    	    			new PackagePath().createFile("delete.cmd", " ", m_FileCache.getDir());
    	    			System.exit(0);
    	        	}
    	        	
    			    FileUtil.deleteFile(tempDir);
    			}
    	}
    		return result;    	
}
    
	/**
	 * run applescript
	 * @param elem
	 * 			applescript element of the patch config file
	 * @param workingDir
	 * 			working directory
	 * @return
	 */ 
    private boolean runAppleScript(Element elem, File workingDir) {    	
    	boolean result = true;
    	// Both arguments are required; null for either fails the action.
    	if (null == elem || null == workingDir) {
    		logString("null elem or null workingDir.");
    		return false;
    	}
    	
    	String script = elem.elementText("script");
    	if (null == script || "".equals(script)) {
    		// An empty or missing script counts as success without running anything.
    		return true;	// empty script    			
    	}
    	
    	// The prefix test is case-sensitive, while the function names below are compared ignoring
    	// case.
    	if (script.startsWith(APPLESCRIPT_CALL)) {
    		logString("start to run pre-defined AppleScript function.");
    		if (0 == script.compareToIgnoreCase("CallLaunchUSBLanDriverInstaller")) {
    			logString("run function: CallLaunchUSBLanDriverInstaller");
    			// Builds the script text for the working folder through reflection; a null result
    			// fails the action.
    			script = getLaunchUSBLanInstaller(workingDir);
    			if (null == script) {
    			   	logString("fail to generate applescrip, return false.");
            		return false;        						
    			}
    		}
    		else if (0 == script.compareToIgnoreCase("CallCheckUSBLanInstallation")) {
    			logString("run function: CallCheckUSBLanInstallation");
    			// A null result is caught by the null check before the script runs.
    			script = getCheckUSBLan();
    		}
    		else if (0 == script.compareToIgnoreCase("CallAllocateIPForUSBLanDriver")) {
    			logString("runAppleScript: run function: CallAllocateIPForUSBLanDriver");
        		// Runs the driver step directly; its return code chooses between exiting,
        		// deferring a restart, restarting now, or continuing.
        		int ret = runDriverConfiguration(true);
        		// Failure removes the working folder and the cache folder and ends the process
        		// with -1, so no later action runs.
        		if (RET_FAILURE == ret) {
        			logString("runAppleScript: fail to configure USBLan driver, abort parching.");
        			FileUtil.deleteFile(workingDir);
        			m_FileCache.destroyDir();
        			System.exit(-1);
        		}
        		else if (RET_RESTART == ret) {
        			logString("runAppleScript: set restart computer flag");
        			FileUtil.deleteFile(workingDir);
        			// The restart is left to update, which runs it after all actions finish.
        			m_RestartComputer = true;
        		}
        		else if (RET_RESTART_IMMEDIATELY == ret) {
        			logString("runAppleScript: restart computer immediately");
        			FileUtil.deleteFile(workingDir);
        			m_FileCache.destroyDir();
					// The restart is requested after the cache folder is already removed, then the
					// process exits with -1.
					restartComputerByAppleScript();
        			System.exit(-1);
        		}
        		else {
        			logString("runAppleScript: usb driver installed & configured correctly.");
        			FileUtil.deleteFile(workingDir);        			
        		}    			
    		}
        	else {
        		logString("invalid applescript call specified, return false.");
        		return false;        		
        	}
    	}
    	else {
	    	// process replace nodes 
	    	logString("start to run embedded AppleScript code in patch config file.");
	    	// Each replace element names a variable in its type attribute. An empty value falls
	    	// back to the working folder for PATH, otherwise to the translator text for that name,
	    	// otherwise to an empty string.
	    	List replaces = elem.selectNodes("replace");
	    	if (null != replaces && !replaces.isEmpty()) {
	    		Iterator it = replaces.iterator();
	    		while (it.hasNext()) {
	    			Element replaceElem = (Element) it.next();
	    			String name = replaceElem.attributeValue("type");
	    			String value = replaceElem.getText();
	    			if (null == value || "".equals(value)) {
	    				if (0 == PATH_REPLACE.compareToIgnoreCase(name)) {
	    					value = workingDir.getAbsolutePath();
	    				}
	    				else {
	    					value = UpdaterMessageTranslator.getInstance().getText(name);
	    					if (null == value) {
	    						value = "";
	    					}	    						
	    				}	    					
	    			}
	    			
	    			try {
		    				// The pattern comes from packVar through reflection; any exception,
		    				// including from a bad pattern or replacement, skips only this
		    				// replacement.
		    				script = script.replaceAll(packVar(name), value); 	    					
	    			} catch (Exception e) {
	    				logString("Exception occurs. " + e.getMessage());
	    				// do nothing and continue		    				
	    			}
	    		}	    			
	    	}
	    	
	    	// Afterwards at most one kind of predefined placeholder (${INSTALLDIR}, ${LAUNCHAPP}
	    	// or ${WORKINGDIR}) is filled in.
	    	script = replacePredefinedConstant(script, workingDir);
    	}
    	
    	if (null == script) {
    		logString("null script detected. return false.");
    		return false;
    	}
    	
    	logString("start to run applescript: " + script);
    	// Returns the script's result text, which may be null.
    	String resultString = runAppleScript(script);    	
    	
    	String action = elem.elementText("postaction");
    	// An exit request ends the process with status 0 right after the script runs and before
    	// its result is read. The cache folder is cleared first and launchbrowser.cmd is created
    	// in the library folder.
    	if (null != action && 0 == action.compareToIgnoreCase("exit")) {
    		logString("client application exit upon request.");
    		m_FileCache.destroyDir();
			new PackagePath().createFileInLibraryFolder("launchbrowser.cmd", null);
    		System.exit(0);
    	}
    	
    	// A null result, or one without the prefix, keeps the default result of true.
    	if (null != resultString) {
    		logString("applescript returns: " + resultString);
    		if (resultString.startsWith(APPLESCRIPT_RESULT)) {
    			// Skips the 18-character prefix: "AppleScriptResult=false" leaves "false" and
    			// fails the action.
    			String rValue = resultString.substring("ApplrScriptResult=".length());
    			if (0 == "true".compareToIgnoreCase(rValue)) {
    				result = true;
    			}
    			else if (0 == "false".compareToIgnoreCase(rValue)) {
    				result = false;
    			}
    			else if (0 == "abort".compareToIgnoreCase(rValue)) {
    				logString("client application abort due to AppleScript's result.");
    				FileUtil.deleteFile(workingDir);
    				m_FileCache.destroyDir();
        			System.exit(-1);    				
    			}
    			else {
    				result = true;	// default value
    			}		    			
    		}
    	}
    	return result;
    }

	/**
	 * get source file
	 * @param fileName
	 * @return
	 * 			if failed, return null
	 */ 
    private File getSourceFile(String fileName) {
    	if (null == fileName || "".equals(fileName)) {
            logString("empty file name found in patch config file");
        	return null;
        }
    	
    	// Names are resolved under the cache folder and must be regular files.
    	File src = new File(m_FileCache.getDir(), fileName);
    	if (!(src.exists() && src.isFile())) {
    		logString("file specified in patch config file does not exist (" + fileName + ")");
    		return null;    		
    	}
    	return src;
    }
    
	/**
	 * perform file update
	 * @param elem
	 * @return
	 * 			update successfully, return true
	 */ 
    private boolean performFileUpdate(Element elem) {
        String fileName = elem.elementText("name");
        if (null == fileName || "".equals(fileName)) {
            logString("invalid file name");
        	return false;
        }
    	
        File source = new File(m_FileCache.getDir(), fileName);
        if (!(source.exists() && source.isFile())) {
    		logString("source file does not exist");
        	return false;
    	}

        // Same target-name rule as canFileBeUpdated.
        String destName = elem.elementText("targetname");
        if (null != destName && !"".equals(destName))
        	fileName = destName;
        
    	boolean result = false;
    	// Each target folder receives a copy; missing folders are created first, and the mkdirs
    	// result is not checked.
    	List destDirs = getTargetDir(elem);
    	if (source.exists() && null != destDirs) {
    		Iterator it = destDirs.iterator();
    		while (it.hasNext()) {
    			File destDir = (File) it.next();
    			if (!destDir.exists()) {
    				destDir.mkdirs();
    			}
    			File dest = new File(destDir, fileName);
	    		// result holds the last copy's outcome. With folders A and B, a failed copy to B
	    		// stops the loop and returns false, while the copy in A stays; an empty folder
	    		// list leaves result false.
	    		result = FileUtil.copyFile(source, dest);
	    		if (false == result) {
	    			logString("fail to copy source file to " + dest.getAbsolutePath());	    			
	    			break;
	    		}
    		}
    	}
    	else {
	    	// Reached when getTargetDir returned null.
	    	logString("fail to update file " + fileName);    		
    	}

    	if (result) {
    		logString("file " + fileName + " updated.");
    	}
    	return result;        
    }
    
	/**
	 * execute command
	 * @param elem
	 * @return
	 * 			execute successully, return true
	 */    
    private boolean performExecute(Element elem) {
    	logString("ready to perform execute action.");
        String fileName = elem.elementText("name");
        if (null == fileName || "".equals(fileName)) {
            logString("invalid file name");
        	return false;
        } 
        boolean exit = false;
        String postAct = elem.elementText("postaction");
        if (null != postAct && 0 == postAct.compareToIgnoreCase("exit")) {
        	logString("execute and exit client application.");
        	exit = true;
        }
        else {
        	logString("execute and continue.");
        }

        // On Mac the name runapplescript.jar means: run the element's applescript children with
        // the folder above the cache as working folder; the jar itself is not launched.
        if ("runapplescript.jar".equals(fileName) && OSUtil.isMacOsx()) {
        	List scripts = elem.elements("applescript");
        	// No scripts counts as success.
        	if (null == scripts || scripts.isEmpty()) 
        		return true;
        	
        	logString("start to execute applescripts.");
        	File workingdir = m_FileCache.getDir().getParentFile();
        	Iterator it = scripts.iterator();
        	while (it.hasNext()) {
        		Element scriptElem = (Element) it.next();
        		if (!runAppleScript(scriptElem, workingdir)) {
        			logString("error to run apple script.");
        			return false;
        		}
        	}        	
        }
        else {
        	// Otherwise the named file is launched from the cache folder, which is also the base
        	// for ${WORKINGDIR} in its parameters.
        	String[] params = getParameters(elem, m_FileCache.getDir());	
        	for (int i = 0; i < params.length; i++) {
        		logString("parameter " + String.valueOf(i) + ": " + params[i]);
        	}
        	// Cleared first so that a failure from an earlier execute action does not carry over.
        	// A null command line inside execute only logs, so this action then still returns
        	// true.
        	m_ExecuteFailed = false;
        	execute(fileName, params, exit);
        	if (m_ExecuteFailed) {
        		return false;
        	}
        }
        return true;        
    }
    
	/**
	 * replace variable defined in patch.xml with actual value
	 * @param text
	 * 			variable defined in patch.xml, START with ${.
	 * @param workingDir
	 * @return
	 * 			valued after substitution
	 */    
    private String replacePredefinedConstant(String text, File workingDir) {
    	String value = text;
    	// Null or empty text is returned unchanged.
    	if (null == text || "".equals(text)) {
    		return value;
    	}

    	// Only the first placeholder kind found is replaced, checked in the order INSTALLDIR,
    	// LAUNCHAPP, WORKINGDIR, though every occurrence of that kind is replaced;
    	// "${INSTALLDIR}/a ${WORKINGDIR}" keeps ${WORKINGDIR}.
    	if (-1 != text.indexOf("${INSTALLDIR}")) {
    		// INSTALLDIR path replacement
    		String path = m_installDir.getAbsolutePath();
    		// Backslashes are doubled so that replaceAll writes them literally.
    		path = path.replaceAll("\\\\", "\\\\\\\\"); 
    		value = value.replaceAll("\\$\\{INSTALLDIR\\}", path);
    	}
    	else if (-1 != text.indexOf("${LAUNCHAPP}")) {    		
    		// LAUNCH app replacement
    		String app = m_ConfigLoader.getLauncher();
    		// The launcher path from the configuration gets the same backslash doubling.
    		app = app.replaceAll("\\\\", "\\\\\\\\"); 
    		value = value.replaceAll("\\$\\{LAUNCHAPP\\}", app);    		
    	}
    	else if (-1 != text.indexOf("${WORKINGDIR}") && null != workingDir) {
    		// WORKINGDIR replacement
    		String dir = workingDir.getAbsolutePath();
    		dir = dir.replaceAll("\\\\", "\\\\\\\\"); 
    		value = value.replaceAll("\\$\\{WORKINGDIR\\}", dir);    		    		
    	}

    	return value;    	
    }
    
	/**
	 * get parameters of a command
	 * @param elem
	 * @param workingDir
	 * @return
	 * 		parameters of the target command.
	 */    
    private String[] getParameters(Element elem, File workingDir) {
        // No parameter children give an empty array rather than null; the Mac branch of
        // processCommand reads params.length.
        String[] params = new String[0];    
    	List elems = elem.elements("parameter");
    	if (!elems.isEmpty()) {
			int i=0;    		
			// One slot per parameter child, filled in document order.
			params = new String[elems.size()];
    		Iterator it = elems.iterator();
    		while (it.hasNext()) {
    			Element paraElem = (Element) it.next();
	    		String param = paraElem.getText();
	    		param = replacePredefinedConstant(param, workingDir);
	    		
	    		// check if we need to put parameter in double quotes
				if (needDoubleQuoted(param)) {
					// On Windows, C:\Program Files\x becomes "C:\Program Files\x".
					params[i++] = "\"" + param + "\"";
				}
				else {
					params[i++] = param;
				}
    		}
    	}
    	return params;
    }

	/**
	 * check if a string needs to be put in double quotes
	 * @param text
	 * @return
	 * 		return true when the string needs to be put in double quotes
	 */     
	private boolean needDoubleQuoted(String text) {
		// On Mac nothing is quoted; processCommand writes Mac parameters to a file, one per line.
		if (null != text && !OSUtil.isMacOsx()) {
			text = text.trim();
			int idx = text.indexOf(" ");
			if (-1 != idx) {
				// Quotes are added only when the trimmed text has a space and neither starts nor
				// ends with a quote: a b is quoted, but "a b" and "a b are not. Empty text has no
				// space, so charAt is never reached for it.
				if ('"' != text.charAt(0) && '"' != text.charAt(text.length() - 1)) {
					return true;
				}
			}
		}
		
		return false;
	}    

	/**
	 * perform regsitry action
	 * @param elem
	 * @return
	 * 		action successful, return true 
	 */     
	private boolean performRegistryAction(Element elem) {
		// Off Windows the registry action fails.
		if (!OSUtil.isWindowsOS()) {
			// we don't update registey on other than windows.
			logString("Registry operation is invalid for the OS other than Windows");
			return false;			
		}
		
		String action = elem.elementText("action");
		String root = elem.elementText("root");
		String key = elem.elementText("key");
		if (null == action || null == root || null == key) {
			logString("action/root/key not defined");
			return false;
		}

		// Sets the wrapper's root for all calls below; it stays set for later users of m_Registry.
		m_Registry.setRoot(root);
		String name = elem.elementText("name");
		String value = elem.elementText("value");
		String type = elem.elementText("type");
		
		// add and modify are handled the same way; the value is read back after writing, but a
		// mismatch is only logged and the method still returns true.
		if (action.equals("add") || action.equals("modify")) {
			if (null == value || null == type) {
				logString("value or type not defined for add/update op.");
				return false;				
			}
			
			// Type names are compared ignoring case; an unknown type writes nothing and still
			// returns true.
			if (0 == type.compareToIgnoreCase("string")) {
				if (null == name) {
					logString("value not defined for string type");
					return false;				
				}
				m_Registry.setStringValue(key, name, value);
				String rvalue = m_Registry.getStringValue(key, name, "_wrong_");
				if (!value.equals(rvalue)) {
					logString("fail to update " + root + "\\" + key + "\\" + name + " to " + value);
				}
				else {
					logString("succeed to update " + root + "\\" + key + "\\" + name + " to " + value);					
				}
			}
			else if (0 == type.compareToIgnoreCase("default")) {
				// The default type writes the key's unnamed value, so name is ignored.
				m_Registry.setStringValue(key, "", value);
				String rvalue = m_Registry.getStringValue(key, "", "_wrong_");
				if (!value.equals(rvalue)) {
					logString("fail to update " + root + "\\" + key + "\\" + "default to " + value);					
				}
				else {
					logString("succees to update " + root + "\\" + key + "\\" + "default to " + value);					
				}
			}
			else if (0 == type.compareToIgnoreCase("dword")) {
				if (null == name) {
					logString("key or value not defined for dword type");
					return false;				
				}				
				// parseInt throws NumberFormatException for non-numeric text, and it propagates
				// out of this method; "10" stores 10.
				int ivalue = Integer.parseInt(value);
				m_Registry.setDWordValue(key, name, ivalue);
				logString("finish updating " + root + "\\" + key + "\\" + name + " to " + value);					
			}
		}
		else if (action.equals("remove")) {
			// Without a name the whole key is deleted, otherwise only the named value; no readback
			// follows. Actions other than add, modify and remove do nothing and return true.
			if (null == name) {
				m_Registry.deleteKey(key);
				logString("finish deleting key " + root + "\\" + key);					
			}
			else {
				m_Registry.deleteValue(key, name);
				logString("finish deleting value " + root + "\\" + key + "\\" + name);									
			}
		}
		return true;		
	}
	
	/**
	 * get target directory for file update.
	 * @param elem
	 * @return
	 * 		return null if app install dir or share dir does not exist.
	 */  	
    private List getTargetDir(Element elem) {
    	String type = elem.attributeValue("type");
    	// The base folder is the install folder, or for type share the shared folder, which must
    	// then exist as a directory.
    	File curr = m_installDir;
    	if (null != type && type.equals("share")) {
    		if (!m_shareDir.exists() || !m_shareDir.isDirectory()) {
    			logString("install dir or share dir does not exist");
    			return null;
    		}
    		curr = m_shareDir;
    	}

    	List dirs = new ArrayList();
    	// Each dir child gives one target. Empty text means the base folder, other text is
    	// resolved by parsePath against the base, and entries it cannot parse are dropped
    	// silently; one empty and one unparseable dir give a list holding only the base.
    	List dirElems = elem.selectNodes("dir");
    	if (!dirElems.isEmpty()) {
    		Iterator it = dirElems.iterator();
    		while (it.hasNext()) {
    			Element dirElem = (Element) it.next(); 
    			String dir = dirElem.getText();
    			if (null == dir || "".equals(dir)) {
    				dirs.add(curr);
    			}
    			else {
    				String targetDir = new PackagePath().parsePath(dir, curr.getAbsolutePath());
	    			if (null != targetDir) 
	    				dirs.add(new File(targetDir));
    			}
    		}
    	}
    	else {
    		// With no dir children the base folder is the only target.
    		dirs.add(curr);
    	}

    	return dirs;
    }	
	
    private boolean isInstallDirExists() {
    	// Only the install folder is tested on disk; the shared folder only has to be non-null.
    	if (null != m_installDir && null != m_shareDir) {
    		if (m_installDir.isDirectory()) {
    			// assume both install and share folder exist
    			return true;
    		}
    	}

    	return false;
    }
   
    /**
     * Launches the command line built by processCommand and waits for it; the process exit code is
     * not read.
     */
    private void execute(String fileName, String[] params, boolean exit) {
    	if (null == fileName) {
    		logString("null pointer to executable file");
    		return;
    	}

    	// The cache folder is the working folder used to locate the executable.
    	String[] cmdLine = processCommand(fileName, params, m_FileCache.getDir(), exit);
    	if (null == cmdLine) {
    		logString("null cmmand line. can't execute!");
    		return;
    	}
    	
    	try {
			Runtime runtime = Runtime.getRuntime();
			// No folder is passed to exec, so the child inherits this process's working folder,
			// unlike in performExtractAndRun.
			Process helperProcess = runtime.exec(cmdLine);
			helperProcess.waitFor();
		}
		catch (IOException e) {
			m_ExecuteFailed = true;
			logString("IOException occurs in trying to execute a file");
		} catch (InterruptedException e) {
			m_ExecuteFailed = true;
			logString("InterruptedException occurs in trying to execute a file");
		}
		
    	// The exit happens even if launching failed; delete.cmd containing a single space is
    	// written into the cache folder first.
    	if (exit) {
    		logString("exit client software upon request.");
			new PackagePath().createFile("delete.cmd", " ", m_FileCache.getDir());
    		System.exit(0);
    	}
    }
    
	/**
	 * process command 
	 * @param fileName
	 * 		the executable file or command to execute
	 * @param params
	 * 		parameters of the command
	 * @param workingDir
	 * 		path of working directory
	 * @param exit
	 * @return
	 * 		return a parameter array
	 */     
    private String[] processCommand(String fileName, String[] params, File workingDir, boolean exit) {
    	if (null == fileName || null == workingDir) {
    		logString("null input argument.");
    		return null;
    	}
    	
    	if (!workingDir.exists()) {
    		logString("working folder not exist: " + workingDir.getAbsolutePath());
    		return null;
    	}
    	
    	// The executable must already exist under the working folder.
    	File exeFile = new File(workingDir, fileName);
    	if (!exeFile.exists()) {
    		logString("executable file not exist: " + exeFile.getAbsolutePath());
    		return null;
    	}
    	
    	String[] cmd = null;
    	String exePath = exeFile.getAbsolutePath();
    	// On Windows each part is wrapped in quotes; with exit, the configured helper is launched
    	// and given the executable path as its first argument.
    	if (OSUtil.isWindowsOS()) {
    		if (exit) {
	    		cmd = new String[2];
	    		cmd[0] = new StringBuffer().append("\"").append(m_ConfigLoader.getHelper()).append("\"").toString();
	    		cmd[1] = new StringBuffer().append("\"").append(exePath).append("\"").toString();
    		}
    		else {
	    		cmd = new String[1];
	    		cmd[0] = new StringBuffer().append("\"").append(exePath).append("\"").toString();    			
    		}
    	}
    	else if (OSUtil.isMacOsx()) {
    		// On Mac both cases go through open; with exit, open starts the helper and the
    		// executable path is written to patchhelper.cmd beside it, where a failed write is
    		// only logged.
    		if (exit) {
    			cmd = new String[2];
    			cmd[0] = "open";
    			cmd[1] = m_ConfigLoader.getHelper();
    			
    			File helper = new File(cmd[1]);
    			File file = new File(helper.getParentFile(), PATCH_HELPER_FILE_NAME);
    			if (new PackagePath().createFile(file, exePath)) {
    				logString("parameter file for patch helper (" + file.getAbsolutePath() + ") created");
    			}
    			else {
    				logString("fail to create patch helper parameter file: " + file.getAbsolutePath());
    			}
    		}
    		else {
    			cmd = new String[2];
    			cmd[0] = "open";
    			cmd[1] = exePath;
    		}    			
    	}
    	else {
    		logString("Unsupported OS detected.");
    		return null;     	  		
    	}
    	
    	String[] cmdLine = null;
    	// Windows parameters are appended to the command line after the command parts.
    	if (OSUtil.isWindowsOS()) {
    		// combine command/parameters 	    		
        	cmdLine = combineCommands(cmd, params);
    	}
    	else if (OSUtil.isMacOsx()) {
    		// Mac parameters are not put on the command line but written one per line to
    		// parameters.cmd in the working folder: a and b give "a\nb\n". No file is written when
    		// there are none.
    		cmdLine = combineCommands(cmd, null);
    		
    		// write parameters to a file
    		String args = "";
    		for (int i = 0; i < params.length; i++) {
    			args += (params[i] + "\n");
    		}
    		if (params.length > 0) {
    			File paramFile = new File(workingDir, "parameters.cmd");
    			// An existing parameters.cmd is deleted first, then the code pauses 300 ms before
    			// the new one is written.
    			if (paramFile.exists()) {
        			// delete existing file first.
    				paramFile.delete();
    				try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						// ignore
					}
    			}
    			
    			String file = paramFile.getAbsolutePath();
					if (new PackagePath().createFile("parameters.cmd", args, workingDir)) {
						logString("parameter file " + file + " created");
					}
					else {
						logString("fail to create parameter file " + file);
					}
    		}    					
    	}

    	if (null != cmdLine) {
	    	for (int i = 0; i < cmdLine.length; i++) {
	    		logString("command & parameter " + String.valueOf(i) + ": " + cmdLine[i]);
	    	}
    	}
		return cmdLine;    	
    }
    
	/**
	 * combine commands and arguments
	 * @param cmd
	 * @param params
	 * @return
	 *		return combined parametrs
	 */ 
    private String[] combineCommands(String[] cmd, String[] params) {
    	// Returns null when cmd is null or empty; otherwise a new array with cmd first and params
    	// after it: ["open", "/x"] with ["p"] gives ["open", "/x", "p"].
    	String[] commands = null;    	
    	int j=0;
    	if (null != cmd && cmd.length >= 1) {
    		if (null != params && params.length >= 1) {
		    	commands = new String[cmd.length + params.length];
		    	for (int i = 0; i < cmd.length; i++) {
		    		commands[j++] = cmd[i];
		    	}
		    	for (int i = 0; i < params.length; i++) {
		    		commands[j++] = params[i];
		    	}    			
    		}
    		else {
    	    	commands = new String[cmd.length];
    	    	for (int i = 0; i < cmd.length; i++) {
    	    		commands[i] = cmd[i];
    	    	}    			
    		}
    		return commands;
    	}
    	else {
    		return commands;
    	}
    }
    
    private String getSharedDirOfWindows() {
    	// Switches the shared registry wrapper to HKEY_LOCAL_MACHINE; the third argument is the
    	// fallback path passed to getStringValue.
    	m_Registry.setRoot("HKEY_LOCAL_MACHINE");
		return m_Registry.getStringValue("SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "CommonFilesDir", "c:\\program files\\common files\\");    	
    }
       
    private void logString(String line) {
    	// Every log line is tagged with this class.
    	LogUtil.logString(UpdateApplication.class, line);    
    }
    
    //--------------------------------------------------------------------------
    // call MacOSX specific function by reflection
    //--------------------------------------------------------------------------
    @SuppressWarnings("null")
	private String packVar(String var) {
    	// Calls the helper's packVar by class name through ReflectionUtil; runAppleScript uses the
    	// result as the regex for replaceAll.
    	final String CLASS_NAME = "com.garnelix.harmony.cognac.mac.workaround.AppleScriptHelper";
    	// classString is filled on first use and reused by the other String-typed reflection
    	// calls.
    	Class types[] = { (classString == null ? (classString = classForName("java.lang.String")) : classString) };
    	Object params[] = {var};
    	String retString =  (String)ReflectionUtil.getInstance().callMethod(CLASS_NAME, "packVar", types, params);
    	return retString;    	
    }
    
    private void restartComputerByAppleScript() {
    	final String CLASS_NAME = "com.garnelix.harmony.applescript.AppleScript";
    	// Asks the AppleScript class, loaded by name, to restart the computer; used for both
    	// deferred and immediate restarts.
    	ReflectionUtil.getInstance().callMethod(CLASS_NAME, "restartComputer", new Class[]{}, new Object[]{});
    }
    
    /**
     * The result is cast to Integer and unboxed; runAppleScript compares it with the RET_ codes.
     */
    @SuppressWarnings("null")
	private int runDriverConfiguration(boolean fromPatch) {
    	Class types[] = {(classBoolean == null ? (classBoolean = classForName("java.lang.Boolean")) : classBoolean)};
    	Object params[] = { new Boolean(fromPatch)};
    	final String CLASS_NAME = "com.garnelix.harmony.cognac.mac.workaround.CognacUSBLanDriverWorkaround";
    	Integer ret = (Integer) ReflectionUtil.getInstance().callMethod(CLASS_NAME, "runDriverConfiguration", types, params);
    	return ret.intValue();
    }
    
    /**
     * Returns script text built for the given folder, or null, which runAppleScript treats as
     * failure.
     */
    @SuppressWarnings("null")
	private String getLaunchUSBLanInstaller(File file) {
    	Class types[] = { (classString == null ? (classString = classForName("java.lang.String")) : classString) };
    	Object params[] = {file.getAbsolutePath()};
    	String CLASS_NAME = "com.garnelix.harmony.cognac.mac.workaround.AppleScriptHelper";
    	return (String)ReflectionUtil.getInstance().callMethod(CLASS_NAME, "getLaunchUSBLanInstaller", types, params);    	    	
    }
    
    private String getCheckUSBLan() {
    	final String CLASS_NAME = "com.garnelix.harmony.cognac.mac.workaround.AppleScriptHelper";
    	return (String)ReflectionUtil.getInstance().callMethod(CLASS_NAME, "getCheckUSBLan", new Class[]{}, new Object[]{});    	    	
    }
    
    /**
     * Runs the script text through the AppleScript class's execute method and returns its result
     * string.
     */
    @SuppressWarnings("null")
	private String runAppleScript(String script) {
    	final String CLASS_NAME = "com.garnelix.harmony.applescript.AppleScript";
    	Class types[] = { (classString == null ? (classString = classForName("java.lang.String")) : classString) };
    	Object params[] = {script};
    	return (String)ReflectionUtil.getInstance().callMethod(CLASS_NAME, "execute", types, params);	    	
    }
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with that exception as cause, so
     * callers need no checked exception handling.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
    }

}
