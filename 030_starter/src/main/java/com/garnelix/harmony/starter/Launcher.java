/*
 * Starts an application through a file lock and a custom class loader. It picks a working folder:
 * a hashed subfolder of the temp directory on Windows, the library folder elsewhere. It checks
 * that the folder is writable and tries to lock a file in it. Only a launcher that gets the lock
 * goes on. That launcher honours a one-shot start delay, applies patch_ files when system
 * preferences are writable, builds a HarmonyClassLoader from the CLASSPATH property, and
 * reflectively calls the configured main method. The finally block then releases the lock and
 * deletes its file.
 */
package com.garnelix.harmony.starter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class Launcher {
	
	private static final String JAVA_TEMP_DIR = "java.io.tmpdir";
	
	private static final String MSG_FAIL_TO_LAUNCH = "ErrorFailedToLaunch";

	private static final String MSG_RESOURCES_NOT_FOUND = "ErrorResourceNotFound";
	
	private static final String MSG_FAILURE_TITLE = "ErrorFailureTitle";
	
	private static final String MSG_FAIL_TO_LOCATE_FOLDER = "ErrorFailedToLocateFolder";
	
	private static final String MSG_NOT_ENOUGH_PERMISSION = "ErrorNoPermission";
	
	private static final String CLASSPATH_PROPERTY = "CLASSPATH";
	
	private static final int BUFFER_SIZE = 4096;
	
	private static final String PATCH_PREFIX = "patch_";
	
	/**
	 * Set in main after checkDebugSettings has run; until then logString writes nothing.
	 */
	private static boolean ENABLE_DEBUG_LOG = false;
	
	public static void main(String[] args) 
	{		
		// Runs first so any /debugdir= argument reaches StarterProperties before the debug flag is
		// read.
		checkDebugSettings(args);
		
		ENABLE_DEBUG_LOG = StarterProperties.isDebugEnabled(Launcher.class);
		
		File folder; 
		if(StarterProperties.isWindowsOS())
		{
			folder = new File(System.getProperty(Launcher.JAVA_TEMP_DIR));
			File currentFolder = StarterProperties.getLibraryFolder();
			logString("Generating hashcode");
			// Names the folder by the library path's hash as a binary string, so a hash of 5 gives
			// "101". If the hash is Integer.MIN_VALUE, Math.abs returns it unchanged and the
			// negative long prints as 64 binary digits.
			String hashName = Long.toBinaryString((long)Math.abs(currentFolder.getPath().hashCode()));
			logString("Creating temp folder");
			// One library path always maps to the same temp subfolder, so launchers of one
			// installation share a lock file. The result of mkdir is not checked; the canWrite
			// test below ends the launch if the folder is missing.
			folder = new File(folder, hashName);
			if (!folder.exists()) {
				logString("Folder does not exist, creating...");
				folder.mkdir();
			}
		}
		else {
			folder = StarterProperties.getLibraryFolder();
		}
		
		String vendor = StarterProperties.getProperty("VENDOR");
		if(null != vendor) {
			StarterMessageTranslator.setVendor(vendor);
		}
		
		// Only the non-Windows branch can leave this null, since it takes getLibraryFolder's
		// result directly.
		if(null == folder)
		{
			JOptionPane.showMessageDialog(null, 
					StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LOCATE_FOLDER), 
					StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE),
					JOptionPane.ERROR_MESSAGE);
			logString(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LOCATE_FOLDER));
			System.exit(-1);
		}
		
		if(!folder.canWrite())
		{
			JOptionPane.showMessageDialog(null, 
					StarterMessageTranslator.getInstance().getText(Launcher.MSG_NOT_ENOUGH_PERMISSION), 
					StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE), 
					JOptionPane.ERROR_MESSAGE);
			logString("Don't have 'write' permission to application library folder (" + folder.getAbsolutePath() + "). Exiting ...");
			System.exit(-1);
		}

		File lockFile = new File(folder, "launcher.lock");
		FileLock lock = null;
		RandomAccessFile raf = null;
		try 
		{
			raf = new RandomAccessFile(lockFile, "rw");
			FileChannel channel = raf.getChannel(); 
			// tryLock returns null instead of blocking when another process holds the lock. An
			// IOException also leaves lock null. In both cases the launch body is skipped and main
			// returns.
			lock = channel.tryLock();
			
			if(null != lock)
			{
				logString("Lock location:" + lockFile.getAbsolutePath());
				logString("Enter lock successfully (launcher.lock).");
			}
			else
			{
				logString("Fail to enter lock (launcher.lock).");
			}
		} 
		catch (IOException e) 
		{
			logString("IOException occurs when trying to lock (launcher.lock).");
		}

		try {
			if(null != lock)
			{
				// readFileFromLibraryFolder deletes startdelay.cmd after reading it, so the delay
				// applies to one launch only. Content that isn't a plain integer of milliseconds,
				// including an empty file, makes Integer.valueOf throw. Nothing here catches that,
				// but the finally block still runs.
				String sdelay = Launcher.readFileFromLibraryFolder("startdelay.cmd");
				if (null != sdelay) {
					int delay = Integer.valueOf(sdelay);
					if (delay > 0) {
						try {
							Thread.sleep(delay);
							logString("Delay for " + sdelay + " milli-seconds.");
						} catch (InterruptedException e) {
							;
						}
					}
				}

				File parent = null;
				File lib = null;
				String libDir = null;
				
				try {
					lib = StarterProperties.getLibraryFolder();
					if (null == lib || !lib.exists() || !lib.isDirectory()) {
						logString("Fail to locate library folder, exiting application.");
						JOptionPane
								.showMessageDialog(
										null,
										StarterMessageTranslator.getInstance()
												.getText(Launcher.MSG_RESOURCES_NOT_FOUND),
										StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE),
										JOptionPane.ERROR_MESSAGE);
						System.exit(-1);
					}
					libDir = lib.getCanonicalPath();
					parent = lib.getParentFile();
				}
				catch (IOException e) {
					logString("Exception occurs when trying to locate library folder.");
					JOptionPane
							.showMessageDialog(
									null,
									StarterMessageTranslator.getInstance()
											.getText(Launcher.MSG_FAIL_TO_LAUNCH),
									StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE),
									JOptionPane.ERROR_MESSAGE);
				}

				// Reached when getCanonicalPath threw: the catch above shows a dialog but does not
				// exit.
				if (null == lib || null == libDir) {
					JOptionPane
							.showMessageDialog(
									null,
									StarterMessageTranslator.getInstance()
											.getText(Launcher.MSG_RESOURCES_NOT_FOUND),
									StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE),
									JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}

				// Patches are applied only when a test write to system preferences succeeds. The
				// parent folder is patched before the library folder; a null parent is ignored by
				// updateSpecialFiles.
				if (Launcher.hasAdminPrivilege()) {
					updateSpecialFiles(parent);
					updateSpecialFiles(lib);
				}

				ClassLoader loader = Launcher.class.getClassLoader();
				logString("Parent class loader used: " + loader.getClass().getName());
				HarmonyClassLoader classLoader = new HarmonyClassLoader(loader);
				String[] classpath = getClassPathFromPropertiesFile();
				if (null != classpath) {
					// An entry that exists as written is used unchanged. Otherwise "." becomes the
					// library folder and any other entry is resolved against its canonical path,
					// so "app.jar" becomes libDir/app.jar. Entries are added in property order.
					for (int i = 0; i < classpath.length; i++) {
						String path = null;
						File file = new File(classpath[i]);
						if (!file.exists()) {
							if (".".equals(classpath[i]))
								file = lib;
							else {
								file = new File(libDir, classpath[i]);
							}
							path = file.getAbsolutePath();
						} else {
							path = classpath[i];
						}
						classLoader.setClassPath(path);
					}
				} else {
					logString("Can not load any ClassPath from properties file.");
				}
				classLoader.setLibraryPath(libDir);

				String mainClass = StarterProperties.getMainClass();
				String mainMethod = StarterProperties.getMainMethod();

				if (null == mainClass || null == mainMethod) {
					logString("Can't find main class or method of Updater, exiting application.");
					JOptionPane
							.showMessageDialog(
									null,
									StarterMessageTranslator.getInstance()
											.getText(Launcher.MSG_RESOURCES_NOT_FOUND),
									StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE),
									JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}

				// Runs synchronously, so the lock stays held until the launched method returns.
				// System.exit calls inside this try skip the finally block; the lock file then
				// stays on disk, though the OS drops the lock when the process ends.
				Launcher.startApp(classLoader, mainClass, mainMethod, args);

			}	
		}
		finally
		{
			try 
			{
				if(null != lock)
				{
					lock.release();
					logString("Lock released.");
				}
				
			}
			catch (IOException e) 
			{
				logString("IOException occurs to release Lock.");
			}
			try {
				if(null != raf) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the launcher that held the lock deletes the file, so a launcher that lost
			// tryLock leaves the holder's file in place.
			if(null != lock && lockFile.delete())
			{
				logString("Lock file deleted.");
			}
			else if(null != lock)
			{
				logString("Fail to delete lock file.");
			}

		}	
	}

	/**
	 * Takes each regular file whose lowercase name starts with "patch_" and replaces the sibling
	 * named by the rest of its name, so patch_app.jar updates app.jar. The cut keeps the original
	 * case, so PATCH_App.jar targets App.jar. Only the folder itself is scanned, not its
	 * subfolders.
	 */
	private static void updateSpecialFiles(File folder) {
		if(null == folder) return;
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isFile()) {
					String name = pathname.getName().toLowerCase();
					return name.startsWith(PATCH_PREFIX);
				}
				else return false;
			}
			
		};
		File[] patchFiles = folder.listFiles(filter);
		if(null == patchFiles) return;
		for(int i=0; i<patchFiles.length; i++) {
			String name = patchFiles[i].getName();
			logString("Start to process special file " + name);
			File parent = patchFiles[i].getParentFile();
			File origFile = new File(parent, name.substring(Launcher.PATCH_PREFIX.length()));
			if(canWrite(origFile)) {
				try {
					// These two fixed pauses add about one second per patch file.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				};
				File backupFile = null;
				if(origFile.exists()) {
					// The existing target is kept as name.orig until the copy succeeds, then
					// deleted.
					File moved = new File(parent, origFile.getName() + ".orig");
					if(origFile.renameTo(moved)) {
						backupFile = moved;
					}
					else {
						logString("Fail to move " + origFile.getAbsolutePath() + " original file.");
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				};
				// copyFile writes to a temporary file and renames it into place, so the target
				// only changes after a full copy.
				if(copyFile(patchFiles[i], origFile)) {
					logString("File " + origFile.getAbsolutePath() + " updated.");
					if(!deleteFile(patchFiles[i])) {
						logString("Fail to delete " + patchFiles[i].getAbsolutePath() + " patch file.");
					}
					if(null != backupFile) {
						deleteFile(backupFile);
					}
				}
				else {
					// The backup is restored only if the target is gone, for example after
					// copyFile deleted it but the rename failed.
					if(null != backupFile && !origFile.exists()) {
						backupFile.renameTo(origFile);
					}
					logString("Fail to update file: " + origFile.getAbsolutePath());
				}
			}
			else {
				logString("File " + origFile.getAbsolutePath() + " can not be updated.");
			}
		}
	}
	
	/**
	 * An existing file reports its own write permission. A missing file reports its parent's. A
	 * missing or null parent gives false.
	 */
	private static boolean canWrite(File file) {
		if(file.exists()) {
			return file.canWrite();
		}
		File parent = file.getParentFile();
		if(null != parent && parent.exists()) 
			return parent.canWrite();
		else
			return false;
	}

	/**
	 * Start Harmony Updater main application.
	 */
	public static void startApp(ClassLoader loader, String className, String methodName, String[] args)
	{
		try 
		{
			// Loading through the given loader lets the class resolve its dependencies from the
			// configured classpath.
			Class clazz = loader.loadClass(className);

			Class[] types = {String[].class};
			Object[] params = {args};
			// getDeclaredMethod needs a method declared on the class itself taking one String[].
			// The Class object passed to invoke is ignored for a static method; a non-static
			// method makes invoke throw IllegalArgumentException.
			Method method = clazz.getDeclaredMethod(methodName, types);	
			method.invoke(clazz, params);
		} 
		catch (ClassNotFoundException e) 
		{
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "ClassNotFoundException" + "\n" + e.getMessage());
		}
		catch (SecurityException e) 
		{
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "SecurityException" + "\n" + e.getMessage());
		}
		catch (NoSuchMethodException e) 
		{
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "NoSuchMethodException" + "\n" + e.getMessage());
		}
		catch (IllegalArgumentException e) 
		{
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "IllegalArgumentException" + "\n" + e.getMessage());
		} 
		catch (IllegalAccessException e) 
		{
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "IllegalAccessException" + "\n" + e.getMessage());
		} 
		catch (InvocationTargetException e) 
		{
			// Wraps any exception thrown by the launched method. Its own message is usually null,
			// and the cause is not included in the dialog.
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH) 
					+ "\n" + "InvocationTargetException" + "\n" + e.getMessage());
		} 
		catch (Exception e) {
			Launcher.showErrorAndExit(StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAIL_TO_LAUNCH)
					+ "\n" + e.getMessage());
		}
	}
	
	/**
	 * Exits with status 0, while main's own failure paths exit with -1.
	 */
	private static void showErrorAndExit(String message)
	{
		logString(message);
		JOptionPane.showMessageDialog(null, message, 
				Launcher.class.getName() 
				+ " - " + StarterMessageTranslator.getInstance().getText(Launcher.MSG_FAILURE_TITLE), 
				JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}

	/**
	 * Opens, appends and closes debug.log on every call, with CRLF line endings. I/O errors are
	 * ignored so logging never stops the launch.
	 */
	protected static void logString(String line) {
		if(!ENABLE_DEBUG_LOG)
			return;
		try {
			File folder = StarterProperties.getLibraryFolder();
			if(null != folder) {
				File file = new File(folder, "debug.log");
				FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
				writer.write(Launcher.class.getName() + ": " + line + "\r\n");
				writer.close();
			}
		} catch (IOException e) {
			;
		}
	}

	/**
	 * The copy goes to a temp file created next to out, so the final rename stays within one
	 * folder. An existing out is deleted first. On failure the temp file is deleted and false is
	 * returned.
	 */
	private static boolean copyFile(File in, File out) {
		assert(null != in && null != out);
	    FileInputStream fis  = null;
	    FileOutputStream fos = null;
	    File tmpFile = null;
	    boolean result = true;
	    try {
			File folder = out.getParentFile();
			if(null == folder || !folder.exists() || !folder.isDirectory()) {
				result = false;
				// The finally block still runs; with tmpFile null, deleteFile just returns false.
				return false;
			}
	        tmpFile = File.createTempFile(out.getName(), (String)null, folder);
	        fis = new FileInputStream(in);
	        fos = new FileOutputStream(tmpFile);
	        byte[] buff = new byte[BUFFER_SIZE];
	        int len = 0;
	        while ((len = fis.read(buff)) != -1)
	        {
	            fos.write(buff, 0, len);
	        }
	    } catch (IOException e) {
			result = false;
		} finally {
		    try {
		        if (fis != null) {
		            fis.close();
		        }
		        if (fos != null) {
		            fos.close();
		        }
		    }
		    catch (IOException e) {
				;
			}
	        if(result) {
	            if(out.exists() && out.isFile()) {
	            	deleteFile(out);
	            }
	            result = tmpFile.renameTo(out);
	        }
	        else {
	        	deleteFile(tmpFile);
	        }
        }
	    return result;
	}
	
	/**
	 * Deletes a directory's contents recursively, ignoring their results. The return value
	 * reflects only the top-level delete.
	 */
	private static boolean deleteFile(File file) {
		if(null != file) {
			if(file.isDirectory()) {
				String[] list = file.list();
				if(null != list) {
					for(int i=0; i<list.length; i++) {
						deleteFile(new File(file, list[i]));
					}
				}
			}
			return file.delete();
		}
		return false;
	}
	
	/**
	 * Splits on ";" on every platform. An empty property gives one empty entry, which main
	 * resolves to the library folder itself.
	 */
	private static String[] getClassPathFromPropertiesFile()
	{
		String[] results = null;
		
		String classPath = StarterProperties.getProperty(CLASSPATH_PROPERTY);
		if(null != classPath)
		{
			results = classPath.split(";");
		}
		
		return results;
	}

	/**
	 * Reads the whole file as UTF-8 and then deletes it after a half-second pause, so each command
	 * file is consumed once. Returns null when the folder, the name or a readable file is missing;
	 * an empty file gives "".
	 */
	public static String readFileFromLibraryFolder(String name) {
		String content = null;
		File folder = StarterProperties.getLibraryFolder();
		if(null != folder && null != name) {
			File file = new File(folder, name);
			if(file.exists() && file.canRead()) {
				try {
					content = new String(loadBinaryFromFile(file), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				};
				if(!file.delete()) {
					logString("readFileFromApplicationRoot: can't remove file: " + file.getAbsolutePath());
				}
				else {
					logString("readFileFromApplicationRoot: file " + file.getAbsolutePath() + " removed.");
				}
			}
		}
		return content;
	}
	
	/**
	 * Makes a single read into an array sized to the file length. A missing, unreadable or empty
	 * file yields an empty array rather than null.
	 */
	public static byte[] loadBinaryFromFile(File file) {
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			long numBytes = file.length();
			if(numBytes > 0) {
				byte[] value = new byte[(int)numBytes];
				input.read(value);
				return value;
			}
		} catch (FileNotFoundException e) {
			;
		} catch (IOException e) {
			;
		} finally {
			if(null != input) {
				try {
					input.close();
				} catch (IOException e) {
					;
				}
			}
		}
		return new byte[0];
	}
	
	/**
	 * Writes a random integer to key HasPrivilege under the system node Privilege and reads it
	 * back. A matching value means the system store accepted the write; any exception counts as no
	 * privilege. The value is left stored.
	 */
	private static boolean hasAdminPrivilege() {
		try {
			Preferences prefs = Preferences.systemRoot().node("Privilege");
			String name = "HasPrivilege";
			Random generator = new Random(); 
			int num = generator.nextInt();
			String value = String.valueOf(num);
			prefs.put(name, value);
			String ret = prefs.get(name, "false");
			return value.equals(ret);
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * If several arguments match, the last one wins, so "/debugdir=logs" passes "logs".
	 */
	private static void checkDebugSettings(String[] args) {
		String debugDir = null;
		for(int i=0; i<args.length; i++) {
			if(args[i].startsWith("/debugdir=")) {
				debugDir = args[i].substring("/debugdir=".length());
			}
		}
		if(null != debugDir) {
			StarterProperties.setDebugFolder(debugDir);
		}
	}
}
