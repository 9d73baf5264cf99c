package com.garnelix.harmony.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A String List class based upon the ArrayList, but will automatically adjust strings added or queried to the case provided in the earliest add operation
 * insensitively matching the string.
 */
public class CaseInsensitiveStringList extends ArrayList {
    private static final long serialVersionUID = 7121605482172263686L;

    /**
     * Registry from the lowercased string to the first spelling added. Only add and set write to
     * it and nothing in this class removes entries. After add("Foo"), remove(0), add("FOO"), the
     * list stores "Foo".
     */
    private Map m_keys = new HashMap();

    /**
     * Gets the matching case key that matches the given string case insensitively.
     * @param i_key string to match case insensitively.
     * @return the string in the matching case insensitively when found.
     */
    private String getKey(Object i_key) {
        String key = (String) i_key;
        String lcKey = key.toLowerCase();
        // A null element throws NullPointerException, and a non-String throws ClassCastException.
        if (m_keys.containsKey(lcKey)) {
            key = (String) m_keys.get(lcKey);
        }
        return key;
    }

    /**
     * Default constructor constructing an empty list.
     */
    public CaseInsensitiveStringList() {
        super();
    }

    /**
     * Builds this list with the given collection.
     * @param i_collection collection to initialize this list with.
     */
    public CaseInsensitiveStringList(Collection i_collection) {
        // Elements go through add, so they are folded to the spelling of the earliest matching
        // element.
        Iterator it = i_collection.iterator();
        while (it.hasNext()) {
            add(it.next());
        }
    }

    /**
     * Add the given object at the given index, matching the case of the first matching case insensitively.
     * @param i_index index to insert the object into.
     * @param i_element object to insert.
     */
    public void add(int i_index, Object i_element) {
        String key = getKey(i_element);
        // Only the first spelling is registered. After add("Foo"), add("FOO") stores "Foo" again
        // as a second element.
        if (key.equals(i_element)) {
            m_keys.put(key.toLowerCase(), key);
        }
        super.add(i_index, key);
    }

    /**
     * Add the given object matching the case in the list.
     * @param i_element object to add.
     * @return true when the object is added as expected based upon the underlying ArrayList add which always returns true.
     */
    public boolean add(Object i_element) {
        String key = getKey(i_element);
        if (key.equals(i_element)) {
            m_keys.put(key.toLowerCase(), key);
        }
        return super.add(key);
    }

    /**
     * Add all of the elements in the given collection to the list.
     * @param i_collection collection of elements to add to this list.
     * @return true if the size of the list changed, otherwise false.
     */
    public boolean addAll(Collection i_collection) {
        // add always grows the list, so the result is true exactly when the collection is
        // non-empty.
        int size = size();
        Iterator it = i_collection.iterator();
        while (it.hasNext()) {
            add(it.next());
        }
        return size != size(); 
    }

    /**
     * Add all of the elements in the given collection.
     * @param i_index index to insert all of the elements starting at.
     * @param i_collection collection of objects to insert into this list.
     * @return true if the size of the list changed, otherwise false.
     */
    public boolean addAll(int i_index, Collection i_collection) {
        int size = size();
        int index = i_index;
        Iterator it = i_collection.iterator();
        while (it.hasNext()) {
            // Incrementing the index keeps collection order. addAll(1, [x, y]) puts x at 1 and y
            // at 2.
            add(index++, it.next());
        }
        return size != size(); 
    }

    /**
     * See if the given element is found in the list as a case insensitive match.
     * @param i_element element to look for.
     * @return true if the element is found.
     */
    public boolean contains(Object i_element) {
        // Matches by equals on the stored spelling, so "foo" finds "Foo" once "Foo" has been
        // added.
        return super.contains(getKey(i_element));
    }

    /**
     * See if the given element is found in the list as a case insensitive match and return its index. 
     * @param i_element element to look for.
     * @return the index position when found, -1 otherwise.
     */
    public int indexOf(Object i_element) {
        return super.indexOf(getKey(i_element));
    }

    /**
     * See if the given element is found in the list as a case insensitive match and return its last index. 
     * @param i_element element to look for.
     * @return the index position when found, -1 otherwise.
     */
    public int lastIndexOf(Object i_element) {
        return super.lastIndexOf(getKey(i_element));
    }

    /**
     * Set the given element at the index in the list matching the case of the first insensitive match.
     * @param i_index index to set the element at.
     * @param i_element element to set.
     * @return the element previously at the index.
     */
    public Object set(int i_index, Object i_element) {
        String key = getKey(i_element);
        // set registers a new spelling just as add does. The replaced element's spelling stays
        // registered.
        if (key.equals(i_element)) {
            m_keys.put(key.toLowerCase(), key);
        }
        return super.set(i_index, key);
    }
}
