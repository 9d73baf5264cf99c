package com.garnelix.harmony.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class that implements an ArrayList where the keys are case insensitive.
 * 
 */
public class CaseInsensitiveStringList extends ArrayList
{
	/**
	 * The list stores the first registered spelling of each string. Duplicates are still allowed,
	 * e.g. add("abc") then add("ABC") holds "abc" twice.
	 */
	private static final long serialVersionUID = 7121605482172263686L;

	/**
	 * Maps lowercase keys to the first key that was used to
	 * add an object to the map
	 */
	private Map m_keys=new HashMap();

	/**
	 * Constructor
	 */
	public CaseInsensitiveStringList()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param i_collection The collection to use to initialize the object
	 */
	public CaseInsensitiveStringList(Collection i_collection)
	{
		//  For each object, add it to this
		for (Iterator it=i_collection.iterator();it.hasNext();)
		{
			// Goes through add so every element is stored under its registered spelling.
			add(it.next());
		}
	}

	/**
	 * Returns the key to use in the list
	 * 
	 * @param i_key The inputted key
	 * @return The case insensitive key
	 */
	private String getKey(Object i_key)
	{
		String key=(String) i_key;
		String lcKey=key.toLowerCase();

		//  If we already have a key for that
		if (m_keys.containsKey(lcKey))
		{
			//  Map to that key
			key=(String) m_keys.get(lcKey);
		}

		return key;
	}

	public void add(int i_index,Object i_element)
	{
		// Elements must be non-null Strings, as getKey casts and lowercases them.
		String key=getKey(i_element);

		//  If existing key is the inputted key
		if (key.equals(i_element))
		{
			//  Register new key
			m_keys.put(key.toLowerCase(),key);
		}

		//  Put the value with found key
		super.add(i_index,key);
	}

	public boolean add(Object i_element)
	{
		String key=getKey(i_element);

		//  If existing key is the inputted key
		if (key.equals(i_element))
		{
			//  Register new key
			m_keys.put(key.toLowerCase(),key);
		}

		//  Put the value with found key
		return super.add(key);
	}

	public boolean addAll(Collection i_collection)
	{
		int size=size();

		//  For each object, add it to this
		for (Iterator it=i_collection.iterator();it.hasNext();)
		{
			add(it.next());
		}

		// True when at least one element was added; an empty collection gives false.
		return size!=size();
	}

	public boolean addAll(int i_index,Collection i_collection)
	{
		int size=size();
		int index=i_index;

		//  For each object, add it to this
		for (Iterator it=i_collection.iterator();it.hasNext();)
		{
			add(index,it.next());
			
			// Advancing the index keeps the collection's order. Example: inserting [x,y] at 2 puts
			// x at 2 and y at 3.
			index++;
		}

		return size!=size();
	}

	public boolean contains(Object i_element)
	{
		// Matches any case of a registered spelling, since the element is first mapped to the
		// stored spelling.
		return super.contains(getKey(i_element));
	}

	public int indexOf(Object i_element)
	{
		return super.indexOf(getKey(i_element));
	}

	public int lastIndexOf(Object i_element)
	{
		return super.lastIndexOf(getKey(i_element));
	}

	public Object set(int i_index,Object i_element)
	{
		// The replaced element's spelling stays registered.
		String key=getKey(i_element);

		//  If existing key is the inputted key
		if (key.equals(i_element))
		{
			//  Register new key
			m_keys.put(key.toLowerCase(),key);
		}

		//  Put the value with found key
		return super.set(i_index,key);
	}

	public void clear()
	{
		m_keys.clear();
		super.clear();
	}
}
