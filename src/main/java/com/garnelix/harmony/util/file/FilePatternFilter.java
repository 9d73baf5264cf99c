package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implementation of a FileFilter based on regular expressions
 * 
 */
public class FilePatternFilter implements FileFilter
{
	private List m_patterns=new ArrayList();

	/**
	 * Constructor
	 * 
	 * @param i_pattern A regular expression supported by java.lang.String
	 */
	public FilePatternFilter(String i_pattern)
	{
		add(i_pattern);
	}

	/**
	 * Adds a pattern to the FilePatternFilter
	 * 
	 * @param i_pattern A regular expression supported by java.lang.String
	 */
	public void add(String i_pattern)
	{
		m_patterns.add(i_pattern);
	}

	/**
	 * Checks if that file matches the regular expressions added to this FilePatternFilter
	 */
        @Override
	public boolean accept(File i_pathname)
	{
		// With no pattern matching, the file is rejected.
		boolean match=false;

		//  For each pattern, see if we have a match
		for (Iterator it=m_patterns.iterator();it.hasNext();)
		{
			// Patterns are compiled on every call, so an invalid pattern fails here, not in add.
			// matches() needs the whole name to match, not a substring. Only the name is tested,
			// never the directory. Case is ignored for non-ASCII letters too.
			if (Pattern.compile((String) it.next(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(i_pathname.getName()).matches())
			{
				match=true;
				break;
			}
		}

		return match;
	}
}
