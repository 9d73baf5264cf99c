package com.garnelix.harmony.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Helper class that implements a LinkedMap where the keys are case insensitive.
 * 
 */
public class CaseInsensitiveLinkedMap extends LinkedMap
{
	private static final long serialVersionUID = -875546983546641015L;

	/**
	 * There is no initializer; the field is created lazily in keys(). This makes it usable even by
	 * overridden methods called while the superclass constructor runs, and after deserialization,
	 * since transient fields are not restored. Every access must therefore go through keys().
	 */
	private transient Map m_keys;	//  Maps lowercase keys to the first key that was used to add an object to the map

	/**
	 * Returns the lowercase key registry of this map, creating it when needed
	 * 
	 * @return The key registry
	 */
	private Map keys()
	{
		if (m_keys==null)
		{
			m_keys=new HashMap();
		}

		return m_keys;
	}

	/**
	 * Constructor
	 */
	public CaseInsensitiveLinkedMap()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param i_initialCapacity Initial capacity to use with the LinkedMap
	 */
	public CaseInsensitiveLinkedMap(int i_initialCapacity)
	{
		super(i_initialCapacity);
	}

	/**
	 * Constructor
	 * 
	 * @param i_initialCapacity Initial capacity to use with the LinkedMap
	 * @param i_loadFactor
	 */
	public CaseInsensitiveLinkedMap(int i_initialCapacity,float i_loadFactor)
	{
		super(i_initialCapacity,i_loadFactor);
	}

	/**
	 * Constructor
	 * 
	 * @param i_map The map to use to initialize the content of the Map
	 */
	public CaseInsensitiveLinkedMap(Map i_map)
	{
		super(i_map);
	}

	/**
	 * Returns the key to use in the map
	 * 
	 * @param i_key The inputted key
	 * @return The case insensitive key
	 */
	private String getKey(Object i_key)
	{
		// Keys must be non-null Strings: other types fail this cast, and null fails at
		// toLowerCase.
		String key=(String) i_key;
		String lcKey=key.toLowerCase();

		//  If we already have a key for that
		if (keys().containsKey(lcKey))
		{
			//  Map to that key
			key=(String) keys().get(lcKey);
		}

		return key;
	}

	public boolean containsKey(Object i_key)
	{
		String key=(String) i_key;

		// Answers from the registry alone, so any case of a registered spelling counts as present.
		return keys().containsKey(key.toLowerCase());
	}

	public Object get(Object i_key)
	{
		return super.get(getKey(i_key));
	}

	public Object put(Object i_key,Object i_value)
	{
		// Example: put("Name",1) then put("NAME",2) leaves one entry under "Name" with value 2,
		// keeping its original position in the order.
		String key=getKey(i_key);

		//  If existing key is the inputted key
		if (key.equals(i_key))
		{
			//  Register new key
			keys().put(key.toLowerCase(),key);
		}

		//  Put the value with found key
		return super.put(key,i_value);
	}

	public void putAll(Map i_map)
	{
		for (Iterator it=i_map.entrySet().iterator();it.hasNext();)
		{
			Map.Entry entry=(Map.Entry) it.next();

			put(entry.getKey(),entry.getValue());
		}
	}

	public Object remove(Object i_key)
	{
		String key=getKey(i_key);

		// The registry entry is dropped with the value, so a later put in any case registers its
		// own spelling.
		keys().remove(key.toLowerCase());
		return super.remove(key);
	}

	/**
	 * LinkedMap compares keys exactly, so the stored spelling is looked up before asking for
	 * positions or neighbours.
	 */
	public int indexOf(Object i_key)
	{
		return super.indexOf(getKey(i_key));
	}

	public Object nextKey(Object i_key)
	{
		return super.nextKey(getKey(i_key));
	}

	public Object previousKey(Object i_key)
	{
		return super.previousKey(getKey(i_key));
	}

	public void clear()
	{
		keys().clear();
		super.clear();
	}
}
