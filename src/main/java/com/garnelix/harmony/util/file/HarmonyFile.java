package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

/**
 * Class to manipulate file and folders.
 * 
 */
public class HarmonyFile extends File
{
	
	private static final String CLASS_NAME="com.garnelix.harmony.util.file.HarmonyFile";
	
	private static Logger log = Logger.getLogger(CLASS_NAME);	
	
	public HarmonyFile(String i_pathToOpen)
	{
		super(i_pathToOpen);
	}

	public HarmonyFile(URI uri) {
		super(uri);
	}
	
	public HarmonyFile(File i_dir,String i_filename)
	{
		super(i_dir,i_filename);
	}

	public HarmonyFile(HarmonyFile i_dir,String i_filename)
	{
		super(i_dir,i_filename);
	}

	public HarmonyFile(String i_dir,String i_filename)
	{
		super(i_dir,i_filename);
	}

	/**
	 * Removes the given directory from the disk
	 * 
	 * @return True iff the directory could be deleted
	 */
	public boolean removeDirectory()
	{
		//  If it is not a directory, return false
		if (!isDirectory())
		{
			return false;
		}

		//  Remove the files directly inside the directory
		File[] files=listFiles();

		// Only direct children are deleted and their results ignored. A non-empty subdirectory
		// stays, and the final delete then returns false.
		for (int i=0;i<files.length;i++)
		{
			files[i].delete();
		}

		return delete();
	}

	/**
	 * Creates a temporary file with the given
	 * content and renames the temporary file to its original
	 * name.
	 * For example, the content is written to FileOrig.txt.tmp
	 * and then FileOrig.txt.tmp is renamed to FileOrig.txt
	 * 
	 * @param i_data The data to be written to the file
	 * @return A {@link HarmonyFile HarmonyFile}
	 * @throws IOException
	 */
	public HarmonyFile createFileAtomic(String i_data) throws IOException{
		if( null == i_data )
		{
			throw new IllegalArgumentException();
		}					
		
		// The temp file sits next to the target with ".tmp" appended, e.g. "data.txt" uses
		// "data.txt.tmp".
		HarmonyFile temp = new HarmonyFile(this.getPath() + ".tmp");
		FileWriter fw = null;
		boolean created = false;
		
		try
		{
			// Fails when the target already exists or the temp file already exists. Because of the
			// short-circuit, created is true only when this call made the temp file, so the
			// finally block never deletes a .tmp it did not create.
			if( this.exists() || !(created = temp.createNewFile())){
				throw new IOException("Could not create file: " + temp.getAbsolutePath());
			}
			
			fw = new FileWriter(temp);
			fw.write( i_data );
			// Closed before the rename so all data is written. Closing a FileWriter again in
			// finally has no effect.
			fw.close();
			
			// create new file object (to clear any cached File 
			// properties we may have cached from before).
			HarmonyFile dest = new HarmonyFile(this.getPath());
			
			// if we were unable to rename, something bad happened...
			if( !temp.renameTo( dest ) )
			{
				// could not be renamed, file probably not permitted to write
				throw new IOException("Could not rename file: " + 
									  temp.getAbsolutePath());
			}		
			
			// After a successful rename the temp path no longer exists, so the cleanup below
			// deletes nothing.
			return dest;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			try
			{
				if( fw != null )
				{
					fw.close();
				}
			}
			finally
			{
				// a failed write or rename must not leave the temporary file behind
				if( created && temp.exists() )
				{
					temp.delete();
				}
			}
		}
	}		
	
	/**
	 * Checks to see if a specified filename exists in the specified directory.
	 * @param i_Filename Filename (NOT path) of the file you are searching for
	 * @return True if the file exists in the directory, false otherwise.  Note, a
	 * RuntimeException is thrown if the File instance is NOT a directory.
	 */
	public boolean foundInDirectory(String i_Filename){
		
		final String METHOD_NAME = "foundInDirectory";
		log.entering(CLASS_NAME, METHOD_NAME, i_Filename);
		
		// Checked before the directory test, so a null name fails even on a non-directory.
		if( i_Filename == null ){
			throw new IllegalArgumentException("null filename");
		}
		
		if( !this.isDirectory() ){
			RuntimeException re = new RuntimeException("Abstract path is not a directory: " + this.getPath());
			log.throwing(CLASS_NAME, METHOD_NAME, re);
			throw re;
		}
		
		File[] foundFiles = this.listFiles(new SingleFileFilter(i_Filename));
		
		if( foundFiles.length > 0 ){
			assert (foundFiles.length == 1);
			log.finer(i_Filename + " was found in " + this.getPath());
		}
		else{
			log.finer(i_Filename + "was NOT found in " + this.getPath());
		}		
		
		// Only exactly one match counts as found. The length check above is an assert, active only
		// with -ea.
		boolean found = (foundFiles.length == 1);
		log.exiting(CLASS_NAME, METHOD_NAME, new Boolean(found));
		return  found;
	}
}
