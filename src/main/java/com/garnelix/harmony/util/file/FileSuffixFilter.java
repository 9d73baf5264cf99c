package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a FileFilter based on file suffixes
 * 
 */
public class FileSuffixFilter implements FileFilter
{
	private List m_suffixes=new ArrayList();

	/**
	 * Constructor
	 * 
	 * @param i_suffix A simple String suffix
	 */
	public FileSuffixFilter(String i_suffix)
	{
		add(i_suffix);
	}

	/**
	 * Adds a suffix to FileSuffixFilter
	 * 
	 * @param i_suffix A simple String suffix
	 */
	public void add(String i_suffix)
	{
		// Suffixes are stored upper-cased so accept can match regardless of case; a null suffix
		// throws here.
		m_suffixes.add(i_suffix.toUpperCase());
	}

	/**
	 * Checks if the file name ends with one of the suffix added to the FileSuffixFilter
	 */
        @Override
	public boolean accept(File i_pathname)
	{
		boolean match=false;

		//  For each suffix, see if we have a match
		for (Iterator it=m_suffixes.iterator();it.hasNext();)
		{
			// This is plain endsWith with no dot implied, so suffix "txt" also accepts "notestxt".
			if (i_pathname.getName().toUpperCase().endsWith((String) it.next()))
			{
				match=true;
				break;
			}
		}

		return match;
	}
}
