package com.garnelix.harmony.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * A CaseInsensitiveLinkedMap class which implements the behavior of a case insensitive map by preserving the keys in the original case. For example keys
 * "HarmonyOne" "harmonyone" and "HARMONYONE" are all the same and will map to whatever the original case was.
 */
public class CaseInsensitiveLinkedMap extends LinkedMap {
    private static final long serialVersionUID = -875546983546641015L;

    /**
     * Not serialized with the map. It is reached only through keys(), which creates it when it is
     * null.
     */
    private transient Map m_keys;

    /**
     * Gets the lowercase key registry of this map, creating it when needed.
     * @return the key registry.
     */
    private Map keys() {
        // Lazy creation keeps the registry available even if put runs before this class's field
        // initializers, for example from a superclass constructor.
        if (m_keys == null) {
            m_keys = new HashMap();
        }
        return m_keys;
    }

    public CaseInsensitiveLinkedMap() {
        super();
    }

    public CaseInsensitiveLinkedMap(int initialCapacity) {
        super(initialCapacity);
    }

    public CaseInsensitiveLinkedMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public CaseInsensitiveLinkedMap(Map map) {
        // Entries are copied by the superclass constructor. Keys are registered only where that
        // path calls back into put.
        super(map);
    }

    /**
     * Gets the key stored in the map that matches the given key, but in a case insensitive manner.
     * @param i_key key to find in the map as a case insensitive match.
     * @return the actual key in the map that happens to match the given key insensitively.
     */
    private String getKey(Object i_key) {
        String key = (String) i_key;
        String lcKey = key.toLowerCase();
        // An unregistered key passes through unchanged with its case.
        if (keys().containsKey(lcKey)) {
            key = (String) keys().get(lcKey);
        }
        return key;
    }

    /**
     * See if the given key exists in the map.
     * @param i_key key to look for as a case insensitive key.
     * @return true if the key in any case exists in the map, otherwise false.
     */
    public boolean containsKey(Object i_key) {
        return keys().containsKey(((String) i_key).toLowerCase());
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
        // Only a first or identical spelling is registered. Later casings map onto the stored one.
        if (key.equals(i_key)) {
            keys().put(key.toLowerCase(), key);
        }
        return super.put(key, i_value);
    }

    /**
     * Puts all of the provided map into the case insensitive map.
     * @param i_map map to put into this case insensitive map.
     */
    public void putAll(Map i_map) {

        Iterator it = i_map.entrySet().iterator();

        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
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
        // Removes the registry entry so that containsKey reports false and a new spelling can be
        // registered.
        keys().remove(key.toLowerCase());
        return super.remove(key);
    }

    public int indexOf(Object i_key) {
        // Folds to the stored spelling first, so indexOf("HARMONYONE") finds "HarmonyOne".
        return super.indexOf(getKey(i_key));
    }

    public Object nextKey(Object i_key) {
        // Neighbour lookups accept any casing of a stored key. An unknown key is passed on
        // unchanged.
        return super.nextKey(getKey(i_key));
    }

    public Object previousKey(Object i_key) {
        return super.previousKey(getKey(i_key));
    }
}
