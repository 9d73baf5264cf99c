package com.garnelix.harmony.util.collections;

import java.util.Comparator;

/**
 * Helper class that is use to compare two Strings (ignoring the case).
 * 
 */
public class CaseInsensitiveComparator implements Comparator
{
	/**
	 * Compares its two arguments for order.
	 * Returns a negative integer, zero, or a
	 * positive integer as the first argument is less than, equal to, or
	 * greater than the second.
	 */
        @Override
	public int compare(Object i_object1,Object i_object2)
	{
		// Other types are ordered by their toString form; a null argument throws.
		if ((i_object1 instanceof String) &&
	    	(i_object2 instanceof String))
		{
			String str1 = (String) i_object1;
			String str2 = (String) i_object2;

			// Both sides are lowercased, so "Abc" and "abc" compare as 0 and a sorted set keeps
			// only one of them.
			return str1.toLowerCase().compareTo(str2.toLowerCase());
		}

		//  If either object is not a string, compare their string forms
		return i_object1.toString().compareTo(i_object2.toString());
	}
}
