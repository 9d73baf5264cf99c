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

public class ZipExtractor implements IExtractor
{
	/*
	 * The size of buffer for extraction from source file to destination file.
	 */
	protected static final int BUFFER_SIZE = 32768; //32KB
	protected static final String APPLESCRIP_CLASS =
		"com.garnelix.harmony.applescript.AppleScript";

	/*
	 * The base directory of the target installation
	 */
	protected String m_TargetBaseDir;
	
	/*
	 * The base directory of the shared object installation
	 */
	protected String m_TargetSharedDir;
	
	/*
	 * The reference of the source zip file
	 */
	protected File m_File = null;
	protected ZipFile m_SourceFile = null;

	/*
	 * the filters of files that should not be updated.
	 */
	protected Map m_FileMap = new HashMap();

	/*
	 * The flags to indicate whether the config has been parsed.
	 */
	protected boolean m_bConfigParsed = false;
	
	/*
	 * The flags to indicate whether the config is valid.
	 */
	protected boolean m_bConfigValid = false;
	
	/**
	 * The constructor
	 * @param sourceFile The description of the source file for decompression
	 * @param destDir The destination directory
	 */
	public ZipExtractor(File sourceFile, String destDir)
	{
		m_TargetBaseDir = destDir;
		// Base and shared folder are the same here, so canBeUpdated checks one folder twice.
		m_TargetSharedDir = destDir; //same as shared folder
		if (null != sourceFile)
		{
			try
			{
				m_File = sourceFile;
				// If opening fails, m_File is still set and m_SourceFile stays null, so only the
				// Mac OS X branch of extract can proceed.
				m_SourceFile = new ZipFile(sourceFile);
			}
			catch (IOException ioe)
			{
				logString("IOException occurs. " + ioe.getMessage());
			}
		}
	}
	
	/**
	 * The constructor
	 * @param sourceFile The description of the source file for decompression
	 * @param destDir The destination base directory
	 * @param sharedDir The shared object base directory
	 */
	public ZipExtractor(File sourceFile, String destDir, String sharedDir)
	{
		m_TargetBaseDir = destDir;
		m_TargetSharedDir = sharedDir;
		if (null != sourceFile)
		{
			try
			{
				m_File = sourceFile;
				m_SourceFile = new ZipFile(sourceFile);
			}
			catch (IOException ioe)
			{
				logString("IOException occurs. " + ioe.getMessage());
			}
		}
	}

	/**
	 * @see com.garnelix.harmony.updater.extractor.IExtractor#canBeUpdated()
	 */
	public boolean canBeUpdated()
	{
		boolean result = false;
		// Both folders must be writable; the shared folder is checked only if the base folder
		// passes.
		if (canWrite(new File(m_TargetBaseDir)))
		{
			result = canWrite(new File(m_TargetSharedDir));
		}
		
		return result;
	}

	/**
	 * @see com.garnelix.harmony.updater.extractor.IExtractor#extract()
	 */
	public boolean extract()
	{
		boolean result = false;
		//set the base folder
		File baseFolder = new File(m_TargetBaseDir);
		if (!baseFolder.exists())
		{
			baseFolder.mkdirs();
		}
		if(!baseFolder.canWrite())
		{
			logString("don't have \"write\" permission for folder " + m_TargetBaseDir);
			return result;
		}
		// On Mac OS X the archive is unpacked by unzip through AppleScript and true is returned
		// whatever the script does; m_SourceFile is not read on this path.
		if (OSUtil.isMacOsx())
		{
			String destDir = baseFolder.getAbsolutePath();
			// The escaped quotes become plain double quotes around each path in the shell command,
			// so paths with spaces stay one argument.
			String applescript = "do shell script \"unzip \\\"" + m_File.getAbsolutePath() + "\\\"" +
					" -d \\\"" + destDir + "\\\"\"";
			logString("execute AppleScript: " + applescript);
			executeAppleScript(applescript);
			return true;
		}
		
		if (null == m_SourceFile)
		{
			logString("source archive could not be opened.");
			return result;
		}

		//create the folders of the zip file in the base folder
		Enumeration enm = m_SourceFile.entries();
		while (enm.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry)enm.nextElement();
			if (entry.isDirectory())
			{
				String path = entry.getName();
				File dstDir = new File(baseFolder, path);
				dstDir.mkdirs();
			}
		}

		//extract file: copy source to destination file
		enm = m_SourceFile.entries();
		while (enm.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry)enm.nextElement();
			if (entry.isDirectory())
			{
				continue;
			}
			// Files extracted before a failure stay on disk.
			result = extractFile(baseFolder, entry);
			
			//stop at the first file that fails
			if (!result)
			{
				break;
			}
		}

		// An archive with no file entries, including one holding only directories, returns false,
		// because only extractFile ever sets result.
		return result;
	}
	
	/**
	 * Extracts a single zip entry into the given folder, replacing an existing file.
	 * @param folder The destination folder
	 * @param entry The zip entry to extract
	 * @return true if the entry was written
	 */
	protected boolean extractFile(File folder, ZipEntry entry)
	{
		boolean result = true;
		InputStream in = null;
		FileOutputStream out = null;
		int len;

		if (null != folder && null != entry)
		{
			String name = entry.getName();
			byte[] buffer = new byte[BUFFER_SIZE];
			File dstFile = new File(folder, name);
			String filename = dstFile.getAbsolutePath();
			if (dstFile.exists() && dstFile.isFile())
			{
				logString("file \"" + filename + "\" exists, try to delete it");
				// A failed delete is only logged; the stream below then replaces the file or fails
				// with an IOException.
				if (!dstFile.delete())
				{
					logString("unable to delete the file");
				}
				try
				{
					// sleep for 500ms before we re-create the file
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{}
			}
			
			try
			{
				dstFile.getParentFile().mkdirs();
				out = new FileOutputStream(dstFile);
				in = m_SourceFile.getInputStream(entry);
				// read returns -1 at end of entry; a read of 0 bytes writes nothing and loops
				// again.
				while ((len = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, len);
				}
				logString("file \"" + filename + "\" created successfully.");
			}
			catch (IOException ioe)
			{
				logString("IOException occurs. " + ioe.getMessage());
				result = false;
			}
			finally
			{
				if (null != in)
				{
					try
					{
						in.close();
					}
					catch (IOException ioe) {}
				}
				if (null != out)
				{
					try
					{
						// A failure on close is logged but does not change the result.
						out.close();
						logString("destination file \"" + filename + "\" closed.");
					}
					catch (IOException ioe)
					{
						logString("IOException occurs when trying to close dest file");
					}
				}
			}
		}
		else
		{
			logString("null pointer of folder or zip entry.");
			result = false;
		}
			
		return result;
	}
	
	/**
	 * close the zip file (avoid locking) after updating process
	 */
	public void closeFile()
	{
		if (null != m_SourceFile)
		{
			// On Mac OS X the archive is left open, matching extract, which never reads it there.
			if (OSUtil.isMacOsx())
			{
				//do not close the file on macosx
				return;
			}
			try
			{
				// close the file so we can realse the resrouce
				m_SourceFile.close();
				// sleep for 500ms to make sure closing is done
				Thread.sleep(500);
				logString("source file closed for decompression.");
			}
			catch (IOException ioe)
			{
				logString("IOException occurs. " + ioe.getMessage());
			}
			catch (InterruptedException e)
			{
				logString("InterruptedException occurs. " + e.getMessage());
			}
		}
	}
	
	/**
	 * whether the file can be modified
	 * @param name The directory/file name
	 * @return true if it can be ovewritten/modified
	 */
	protected static boolean canWrite(File name)
	{
		// A missing path takes the writability of its nearest existing ancestor, e.g. for a/b/c
		// with only a present, a decides; no existing ancestor gives false.
		if (name.exists())
		{
			return name.canWrite();
		}
		else
		{
			File parent = name.getParentFile();
			if (null != parent)
			{
				return canWrite(parent);
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Returns the script result, or "" when not on Mac OS X or when any reflective step fails;
	 * failures are only logged.
	 */
	private static String executeAppleScript(String script)
	{
		String result = "";
		if (OSUtil.isMacOsx())
		{
			try
			{
				Class c = Class.forName(APPLESCRIP_CLASS);
				Class[] parameterTypes = new Class[] { ((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))) };
				Object[] parameters = new Object[] { script };
				Method method = c.getDeclaredMethod("execute", parameterTypes);
				result = (String)method.invoke(c, parameters);
			}
			catch (ClassNotFoundException e)
			{
				logString("ClassNotFoundException occurs. " + e.getMessage());
			}
			catch (SecurityException e)
			{
				logString("SecurityException occurs. " + e.getMessage());
			}
			catch (NoSuchMethodException e)
			{
				logString("NoSuchMethodException occurs. " + e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				logString("IllegalArgumentException occurs. " + e.getMessage());
			}
			catch (IllegalAccessException e)
			{
				logString("IllegalAccessException occurs. " + e.getMessage());
			}
			catch (InvocationTargetException e)
			{
				logString("InvocationTargetException occurs. " + e.getMessage());
			}
			catch (Exception e)
			{
				logString("Exception occurs. " + e.getMessage());
			}
		}

		return result;
	}
	
	private static void logString(String str)
	{
		// The Class object is looked up once and cached in zipExtractorClass.
		LogUtil.logString((zipExtractorClass != null) ? zipExtractorClass : (zipExtractorClass = loadClass("com.garnelix.harmony.updater.extractor.ZipExtractor")), str);
	}

    static Class
    loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A missing class surfaces as NoClassDefFoundError with the original exception as its
            // cause.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    static Class stringClass;
    static Class zipExtractorClass;
}
