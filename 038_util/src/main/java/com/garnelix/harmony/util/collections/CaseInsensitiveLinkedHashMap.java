package com.garnelix.harmony.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap class which implements the behavior of a case insensitive map by preserving the keys in the original case. For example keys "HarmonyOne"
 * "harmonyone" and "HARMONYONE" are all the same and will map to whatever the original case was.
 */
public class CaseInsensitiveLinkedHashMap extends LinkedHashMap {
    private static final long serialVersionUID = -2560166468363324569L;

    /**
     * Registry from the lowercased key to the spelling first stored. It must hold an entry for
     * every key in the map.
     */
    private Map m_keys = new HashMap();

    /**
     * Gets the key stored in the map that matches the given key, but in a case insensitive manner.
     * @param i_key key to find in the map as a case insensitive match.
     * @return the actual key in the map that happens to match the given key insensitively.
     */
    private String getKey(Object i_key) {
        String key = (String) i_key;
        String lcKey = key.toLowerCase();
        if (m_keys.containsKey(lcKey)) {
            // An unregistered key is returned unchanged, and its case is kept.
            key = (String) m_keys.get(lcKey);
        }
        return key;
    }

    /** 
     * Default constructor.
     */
    public CaseInsensitiveLinkedHashMap() {
        super();
    }

    /** 
     * Constructor for the specified initial capacity of the hash map.
     * @param i_initialCapacity hash map initial capacity.
     */
    public CaseInsensitiveLinkedHashMap(final int i_initialCapacity) {
        super(i_initialCapacity);
    }

    /** 
     * Constructor for the specified initial capacity and load factor of this hash map.
     * @param i_initialCapacity the initial capacity of this map
     * @param i_loadFactor the load factor of this map
     * @throws IllegalArgumentException if the initial capacity is less than zero, or if the load factor is nonpositive.
     */
    public CaseInsensitiveLinkedHashMap(final int i_initialCapacity, final float i_loadFactor) {
        super(i_initialCapacity, i_loadFactor);
    }

    /** 
     * Constructor for the specified initial capacity, load factor and access order of this hash map.
     * @param i_initialCapacity the initial capacity of this map
     * @param i_loadFactor the load factor of this map
     * @param i_accessOrder the ordering mode - <tt>true</tt> for access-order, <tt>false</tt> for insertion-order
     * @throws IllegalArgumentException if the initial capacity is less than zero, or if the load factor is nonpositive.
     */
    public CaseInsensitiveLinkedHashMap(final int i_initialCapacity, final float i_loadFactor, final boolean i_accessOrder) {
        // With access order true, get on the stored spelling moves that entry to the end. A lookup
        // in any casing reorders it the same way.
        super(i_initialCapacity, i_loadFactor, i_accessOrder);
    }

    /** 
     * Constructor for the specified map.
     * @param i_map the map whose mappings are to be placed in this map
     * @throws NullPointerException if the specified map is null
     */
    public CaseInsensitiveLinkedHashMap(final Map i_map) {
        // m_keys is set by its initializer before this body runs. Each entry goes through put, so
        // copied keys are registered and folded.
        putAll(i_map);
    }

    /**
     * See if the given key exists in the map.
     * @param i_key key to look for as a case insensitive key.
     * @return true if the key in any case exists in the map, otherwise false.
     */
    public boolean containsKey(Object i_key) {
        // Answered from the registry alone. A null key throws NullPointerException, and a
        // non-String key throws ClassCastException.
        return m_keys.containsKey(((String) i_key).toLowerCase());
    }

    /**
     * Gets the value associated with the key matching the given key according to case insensitive rules.
     * @param i_key key to match in the map and get the value associated with it.
     * @return the value associated with the key.
     */
    public Object get(Object i_key) {
        return super.get(getKey(i_key));
    }

    /**
     * Puts the value in the map according to the given key matching the original case if one previously existed in the map.
     * @param i_key key to put in the map.
     * @param i_value value to map to the key.
     * @return the value previously associated with the key.
     */
    public Object put(Object i_key, Object i_value) {
        String key = getKey(i_key);
        // A differently cased put reuses the first spelling. In insertion order, put("Key", 1)
        // then put("KEY", 2) keeps "Key" in its first position, now mapped to 2.
        if (key.equals(i_key)) {
            m_keys.put(key.toLowerCase(), key);
        }
        return super.put(key, i_value);
    }

    /**
     * Puts all of the provided map into the case insensitive map.
     * @param i_map map to put into this case insensitive map.
     */
    public void putAll(Map i_map) {

        // Copies entries one at a time through put so that each key is registered.
        Iterator it = i_map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes the given key from the map as a case insensitive match.
     * @param i_key key to remove.
     * @return the value in the map that was previously associated with the key.
     */

    public Object remove(Object i_key) {
        String key = getKey(i_key);
        // Clearing the registry entry means a later put may introduce a new spelling for the same
        // key.
        m_keys.remove(key.toLowerCase());
        return super.remove(key);
    }

}
