package com.garnelix.harmony.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class that implements a HashMap where the keys are case insensitive.
 * 
 */
public class CaseInsensitiveHashMap extends HashMap
{
	/**
	 * Entries are stored under the first spelling used for a key, and m_keys maps its lowercase
	 * form to that spelling. Keys must be non-null Strings: others fail in the cast or in
	 * toLowerCase, which uses the default locale.
	 */
	private static final long serialVersionUID = -8120745517555610339L;
	
	/**
	 * Maps lowercase keys to the first key that was used to
	 * add an object to the map
	 */
	private Map m_keys=new HashMap();

	/**
	 * Constructor
	 */
	public CaseInsensitiveHashMap()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param i_initialCapacity The initial capacity
	 */
	public CaseInsensitiveHashMap(int i_initialCapacity)
	{
		super(i_initialCapacity);
	}

	/**
	 * Constructor
	 * 
	 * @param i_initialCapacity The initial capacity
	 * @param i_loadFactor The load factor
	 */
	public CaseInsensitiveHashMap(int i_initialCapacity,float i_loadFactor)
	{
		super(i_initialCapacity,i_loadFactor);
	}

	/**
	 * Constructor
	 * 
	 * @param i_map The map to use to initialize the map content
	 */
	public CaseInsensitiveHashMap(Map i_map)
	{
		// Goes through put, so keys differing only in case collapse into one entry. The value
		// iterated last wins.
		putAll(i_map);
	}

	/**
	 * Returns the key to use in the map
	 * 
	 * @param i_key The inputted key
	 * @return The case insensitive key
	 */
	private String getKey(Object i_key)
	{
		// A key not seen before is returned as given.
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

        @Override
	public boolean containsKey(Object i_key)
	{
		String key=(String) i_key;

		// Looks up only m_keys, so it must stay in step with the entries of the map itself.
		return m_keys.containsKey(key.toLowerCase());
	}

        @Override
	public Object get(Object i_key)
	{
		return super.get(getKey(i_key));
	}

        @Override
	public Object put(Object i_key,Object i_value)
	{
		// After put("Foo", 1) and then put("FOO", 2), the single entry is "Foo" with value 2.
		String key=getKey(i_key);

		//  If existing key is the inputted key
		if (key.equals(i_key))
		{
			//  Register new key
			m_keys.put(key.toLowerCase(),key);
		}

		//  Put the value with found key
		return super.put(key,i_value);
	}

        @Override
	public void putAll(Map i_map)
	{
		for (Iterator it=i_map.entrySet().iterator();it.hasNext();)
		{
			Map.Entry entry=(Map.Entry) it.next();

			put(entry.getKey(),entry.getValue());
		}
	}

        @Override
	public Object remove(Object i_key)
	{
		String key=getKey(i_key);

		// Dropping the lowercase mapping as well lets a later put register a new spelling.
		m_keys.remove(key.toLowerCase());
		return super.remove(key);
	}

        @Override
	public void clear()
	{
		m_keys.clear();
		super.clear();
	}
}
