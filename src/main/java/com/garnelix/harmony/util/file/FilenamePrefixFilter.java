package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implementation of a FilenameFilter based on filename prefix
 * 
 */
public class FilenamePrefixFilter implements FilenameFilter
{
	private String m_prefix=null;
	private boolean m_ignoreCase=false;


	/**
	 * Constructor
	 * 
	 * @param i_prefix A simple String prefix
	 */
	public FilenamePrefixFilter(String i_prefix)
	{
		// Defaults to a case-sensitive comparison.
		this(i_prefix,false);
	}

	/**
	 * Constructor
	 * 
	 * @param i_prefix A simple String prefix
	 * @param i_ignoreCase When TRUE, the prefix and the file names are compared in lowercase
	 */
	public FilenamePrefixFilter(String i_prefix,boolean i_ignoreCase)
	{
		m_ignoreCase=i_ignoreCase;

		if (m_ignoreCase)
		{
			// The prefix is lowercased once here and each name on every call, both with the
			// default locale. A null prefix fails here in this mode. An empty prefix accepts every
			// name.
			m_prefix=i_prefix.toLowerCase();
		}
		else
		{
			m_prefix=i_prefix;
		}
	}

	/**
	 * Checks if the file name starts with the prefix of this FilenamePrefixFilter
	 */
        @Override
	public boolean accept(File i_dir,String i_name)
	{
		boolean accepted=false;

		if (m_ignoreCase)
		{
			accepted=i_name.toLowerCase().startsWith(m_prefix);
		}
		else
		{
			// A null prefix fails here with NullPointerException.
			accepted=i_name.startsWith(m_prefix);
		}

		return accepted;
	}
}
