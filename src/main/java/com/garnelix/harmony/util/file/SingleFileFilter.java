package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileFilter;

/**
 * A FileFilter that only applies to a single file specified in the constructor.
 * @see FileFilter
 */
public class SingleFileFilter implements FileFilter {
	
	private String filename = null;
	
	/**
	 * Constructor
	 * @param filename Filename (not path) of the single file that should pass this filter
	 */
	public SingleFileFilter(String filename){
		this.filename = filename;		
	}
	
	
        @Override
	public boolean accept(File pathname) {
		// Only the name is compared, ignoring case and the directory; a null filename throws here.
		return filename.equalsIgnoreCase(pathname.getName());
	}
}
