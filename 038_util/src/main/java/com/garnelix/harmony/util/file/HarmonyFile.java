package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

/**
 * File extension with some common file operations.
 */

public class HarmonyFile extends File {
	private static final String CLASS_NAME = "com.garnelix.harmony.util.file.HarmonyFile";
	private static Logger log = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Constructs a HarmonyFile from a pathname.
	 * @param i_pathname directory or file name to create object as.
	 */
	public HarmonyFile(String i_pathname) {
		super(i_pathname);
	}
	
	/**
	 * Constructs a HarmonyFile from a URI.
	 * @param i_uri directory to create object as.
	 */
	public HarmonyFile(URI i_uri) {
		super(i_uri);
	}
	
	/**
	 * Constructs a HarmonyFile from a file and pathname.
	 * @param i_parent directory to build this file from.
	 * @param i_child file or sub-directory in the directory.
	 */
	public HarmonyFile(File i_parent, String i_child) {
		super(i_parent, i_child);
	}
	
	/**
	 * Constructs a HarmonyFile from a directory and pathname.
	 * @param i_parent directory to build this file from.
	 * @param i_child file or sub-directory in the directory.
	 */
	public HarmonyFile(HarmonyFile i_parent, String i_child) {
		super(i_parent, i_child);
	}
	
	/**
	 * Constructs a HarmonyFile from a parent directory and child abstract path.
	 * @param i_parent directory path.
	 * @param i_child file or sub-directory abstract path.
	 */
	public HarmonyFile(String i_parent, String i_child) {
		super(i_parent, i_child);
	}
	
	/**
	 * Deletes the entries directly in this directory and then the directory itself.
	 * @return true if the directory was deleted, otherwise false.
	 */
	public boolean removeDirectory() {
		// A plain file, or a missing path, returns false and nothing is deleted.
		if (!isDirectory()) {
			return false;
		}
		// Only direct entries are deleted, and their results are ignored. A non-empty subdirectory
		// stays behind, and then the final delete returns false.
		File[] files = listFiles();
		for (int i = 0; i < files.length; ++i) {
			files[i].delete();
		}
		return delete();
	}
	
	/**
	 * Creates this file with the given contents atomically.
	 * The contents are first written to a file with the extension .tmp next to this path, which is then renamed to this path.
	 * @param i_contents contents of the file to be created.
	 * @return the created file.
	 * @throws IOException when this file already exists, or the file can not be created, written or renamed.
	 */
	public HarmonyFile createFileAtomic(String i_contents) throws IOException {
		// Don't stick null in files
		if (i_contents == null) {
			throw new IllegalArgumentException();
		}
		// The temporary name is this path plus ".tmp", so "a/b.txt" writes "a/b.txt.tmp".
		HarmonyFile temp = new HarmonyFile(getPath() + ".tmp");
		FileWriter fw = null;
		boolean created = false;
		try {
			// Fails if the destination exists or a .tmp file is already there. created is set only
			// when this call made the temp file, so finally never deletes one it did not create.
			if (exists() || !(created = temp.createNewFile())) {
				throw new IOException("Could not create file: " + temp.getAbsolutePath());
			}
			
			// Write the contents to the temporary file
			fw = new FileWriter(temp);
				
			fw.write(i_contents);
			// Closed before the rename so the contents are flushed. The second close in finally
			// has no effect on a closed writer.
			fw.close();
			HarmonyFile dest = new HarmonyFile(getPath());
			// rename the temporary file to the destination, or fail during the attempt.
			if (!temp.renameTo(dest)) {
				throw new IOException("Could not rename file: " + temp.getAbsolutePath());
			}
			return dest;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} finally {
				// remove the temporary file if it was left behind by a failed attempt
				if (created && temp.exists()) {
					temp.delete();
				}
			}
		}
	}
	
	/**
	 * Searches for the given filename in this directory.
	 * @param i_fileName name of the file to look for in the directory.
	 * @return true when the filename is found otherwise false.
	 */
	public boolean foundInDirectory(String i_fileName) {
		log.entering(CLASS_NAME, "foundInDirectory", i_fileName);
		if (i_fileName == null) {
			throw new IllegalArgumentException("null filename");
		}
		if (!isDirectory()) {
			// Unlike removeDirectory, a non-directory throws here instead of returning false.
			RuntimeException re = new RuntimeException("Abstract path is not a directory: " + this.getPath());
			log.throwing(CLASS_NAME, "foundInDirectory", re);
			throw re;
		}
		File[] files = listFiles(new SingleFileFilter(i_fileName));
		if (files.length > 0) {
			assert (files.length == 1);
			log.finer(i_fileName + " was found in " + this.getPath());
		} else {
			log.finer(i_fileName + "was NOT found in " + this.getPath());
		}
		// Found only when the filter matched exactly one entry.
		boolean found = files.length == 1;
		log.exiting(CLASS_NAME, "foundInDirectory", new Boolean(found));
        return found;
	}
}
