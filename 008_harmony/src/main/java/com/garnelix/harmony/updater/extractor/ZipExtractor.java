package com.garnelix.harmony.updater.extractor;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the whole archive under the target base folder.
 */
public class ZipExtractor implements IExtractor {
	protected static final int BUFFER_SIZE  		= 32768;
	protected static final String APPLESCRIP_CLASS	= "com.garnelix.harmony.applescript.AppleScript"; 
	
	protected File m_File			= null;
	protected ZipFile m_SourceFile	= null;
	protected String m_TargetBaseDir;
	protected String m_TargetSharedDir;
	/**
	 * Keys are "file---dir" plus the type, each mapped to its resolved directory; only
	 * JarExtractor fills this map.
	 */
	protected Map m_FileMap	= new HashMap();	// save the target string for each zip entry
	protected boolean m_bConfigParsed = false;
	protected boolean m_bConfigValid = false;

	/**
	 *  one directory is specified as target update base folder 
	 */
    public ZipExtractor(File sourceFile, String installDir) {
    	m_TargetBaseDir		= installDir;
    	// With a single directory, shared files go to the base folder.
    	m_TargetSharedDir	= installDir;
    	
		// A null source leaves both m_File and m_SourceFile null, which lets JarExtractor open the
		// archive itself.
		if (null != sourceFile) {
			try {
				m_File = sourceFile;
		    	m_SourceFile = new ZipFile(sourceFile);
			} catch (IOException e) {
				logString("IOException occurs. " + e.getMessage());
			}
		}
	}
	
	/**
	 * 2 directories are specified as target update base and share folder 
	 */
	public ZipExtractor(File sourceFile, String installDir, String shareDir) {
    	m_TargetBaseDir		= installDir;
    	m_TargetSharedDir	= shareDir;
    	
		if (null != sourceFile) {
			try {
				m_File = sourceFile;
		    	m_SourceFile = new ZipFile(sourceFile);
			} catch (IOException e) {
				logString("IOException occurs. " + e.getMessage());
			}
		}
    }

	/**
	 * @return true if 		all target files can be updated,
	 * 		   false if 	any file can't be updated
	 */
	public boolean canBeUpdated() {
		// Checks only the two folders, or their nearest existing ancestors; the entries are not
		// inspected.
		File baseFolder = new File(m_TargetBaseDir);
		if (! canWrite(baseFolder))
			return false;
		
		File shareFolder = new File(m_TargetSharedDir);
		return canWrite(shareFolder);
	}
    
	/**
 	 * @return true if 		all entries are successfully extracted,
	 * 		   false if 	any entry is NOT successfully extracted
	 */
	public boolean extract() {
		boolean result	= false;
		File baseFolder	= new File(m_TargetBaseDir);

		// make sure target base folder exists and can be written
		if (! baseFolder.exists())
			baseFolder.mkdirs();
		if (! baseFolder.canWrite()) {
			logString("don't have \"write\" permission for folder " + m_TargetBaseDir);
			return result;
		}
		
		// On macOS the archive goes to unzip through AppleScript. The result is not checked, so
		// this always returns true, and m_SourceFile is not read. The escaped quotes keep spaces
		// in paths intact through both the AppleScript string and the shell.
		if (OSUtil.isMacOsx()) {
			/*
			 * decompressing files on OSX using "unzip" command line tool following AppleScript command:
			 *	do shell script "unzip /XXX/XXX/current/Incoming/xxx\\ update.zip -d /XXX/XXX/current/Harmony\\ Update\\ Universal\\ Binary.app/Contents/MacOS/"
			 * 
			 */
			String srcFile = m_File.getAbsolutePath();						// file path to archive to be decompressed
			String destDir = baseFolder.getAbsolutePath();					// destination directory to store uncompressed files	
			String command = "do shell script \"unzip \\\"" 	+ srcFile + "\\\" "	// decompress from zip file specified by srcFile
					                + "-d \\\"" 			+ destDir + "\\\"\"";		// extract files to destDir
			logString("execute AppleScript: " + command);
			executeAppleScript(command);
			return true;
		}
		
		if (null == m_SourceFile) {
			logString("source archive could not be opened.");
			return result;
		}

		// extract folder one by one
		Enumeration enm = m_SourceFile.entries();
		while (enm.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enm.nextElement();
			if (entry.isDirectory()) {
				String path	= entry.getName();
				File dir	= new File(baseFolder, path);
				dir.mkdirs();
			}
		}

		// extract file one by one
		enm = m_SourceFile.entries();
		while (enm.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enm.nextElement();
			if (entry.isDirectory())
				continue;
			
			// An archive with no file entries returns false, because result is never set.
			result = extractFile(baseFolder, entry);
			if (! result)
				break;
		}
		return result;
	}

	/**
	 * extract entry to folder, which is a member of package file identified by m_File member
	 * @param folder	where to store the extracted file
	 * @param entry		indicate which file to be extracted
	 * @return true if 		extract succeeds,
	 * 		   false if 	extract fails
	 */
	protected boolean extractFile(File folder, ZipEntry entry) {
		boolean result	= true;
		InputStream input			= null;
		FileOutputStream output 	= null;

		if ((null == folder) || (null == entry)) {
			logString("null pointer of folder or zip entry.");
			return false;
		}

		String name = entry.getName();
		byte[] buffter = new byte[BUFFER_SIZE];

		// make sure dest file exists and can be written
		File dest = new File(folder, name);					
		String destFile	= dest.getAbsolutePath();

		// refuse entries that would be written outside the target folder
		try {
			// The trailing separator matters: for folder /opt/app, entry "../app2/x" becomes
			// /opt/app2/x, which a bare prefix test would accept. An entry that resolves to the
			// folder itself is also rejected.
			if (!dest.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
				logString("entry \"" + name + "\" is outside the target folder");
				return false;
			}
		} catch (IOException e) {
			logString("IOException occurs. " + e.getMessage());
			return false;
		}

		// If deletion fails, this is only logged, and opening the stream decides the outcome. The
		// 500 ms pause happens for every overwritten file.
		if (dest.exists() && dest.isFile()) {						// file with same name exists
			logString("file \"" + destFile + "\" exists, try to delete it");
			if(!dest.delete())
				logString("unable to delete the file");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}

		try {
			dest.getParentFile().mkdirs();							// make sure parent folder exists
			output	= new FileOutputStream(dest);					// open dest file
			input	= m_SourceFile.getInputStream(entry); 		// open entry as input stream
			while (true) {
				// read() returns -1 only at end of stream, and a 0-byte read writes nothing.
				int n = input.read(buffter);
				if (n >= 0) {
					output.write(buffter, 0, n);					// write buffer to dest file
				} else {
					logString("file \"" +  destFile + "\" created successfully.");
					break;
				}
			}
		} catch (IOException e) {
			logString("IOException occurs. " + e.getMessage());
			// A partly written destination file is left on disk.
			result = false;
		} finally {														// clean up
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {}
			}
			if (null != output) {
				try {
					output.close();
					logString("destination file \"" + destFile + "\" closed.");
				} catch (IOException e1) {
					logString("IOException occurs when trying to close dest file");
				}
			}
		}

		return result;
	}

	/**
	 * close source file when update is done.
	 * @param none
	 * @return void
	 */
	public void closeFile() {
		if (OSUtil.isMacOsx())
			return;
		
		if (null != m_SourceFile) {
			try {
				m_SourceFile.close();
				Thread.sleep(500);
				logString("source file closed for decompression.");
			} catch (IOException e) {
				logString("IOException occurs. " + e.getMessage());
			} catch (InterruptedException e) {
				logString("InterruptedException occurs. " + e.getMessage());
			}
		}
	}

	/**
	 * test write permission for folder. 
	 * it will test both the specified folder and its parent
	 * @param folder	folder to be tested.
	 * @return 			true if permission allowed
	 */
	protected static boolean canWrite(File folder) {
		// For a missing folder, the nearest existing ancestor decides. The result is false when no
		// ancestor exists, such as a relative path with no parent.
		boolean bWrite = false;
		
		if (folder.exists())
			bWrite = folder.canWrite();
		else {
			File parent = folder.getParentFile();		// test file's write permission recursively
			if (null != parent)
				bWrite = canWrite(parent);
		}
		
		return bWrite;
	}
	
	/**
	 * execute AppleScript
	 * @param command		command to be executed
	 * @return	return value for the AppleScript command executed
	 */
	private static String executeAppleScript(String command) {
		// Returns "" when not on macOS or when the call fails. Failures are only logged.
		String strReturn = "";
		
		if (OSUtil.isMacOsx()) {
			try {
				// Loaded by name, so the class is needed only at run time. It must have a
				// no-argument constructor and execute(String) returning String.
				Class ASClass = Class.forName(APPLESCRIP_CLASS);
				Class types[] = new Class[] {
					String.class
				};
				Object args[] = new Object[] {
					command
				};
			
				Method as_execute = ASClass.getDeclaredMethod("execute", types);
				Object appleScript = ASClass.newInstance();
				strReturn = (String)as_execute.invoke(appleScript, args);
			}
		    catch (ClassNotFoundException e) {
		    	logString("ClassNotFoundException occurs. " + e.getMessage()); 
		    }
			catch (SecurityException e) {
				logString("SecurityException occurs. " + e.getMessage());
			}
			catch (NoSuchMethodException e) {
				logString("NoSuchMethodException occurs. " + e.getMessage());
			}
			catch (IllegalArgumentException e) {
				logString("IllegalArgumentException occurs. " + e.getMessage());
			}
			catch (IllegalAccessException e ) {
				logString("IllegalAccessException occurs. " + e.getMessage());
			}
			catch(InvocationTargetException i) {
				logString("InvocationTargetException occurs. " +i.getMessage());
			}
	    	catch (Exception e) {
	    		logString("Exception occurs. " + e.getMessage());		
	    	}
		}
		return strReturn;
	}
	
	private static void logString(String strLog) {
		LogUtil.logString(ZipExtractor.class, strLog);
	}
}
