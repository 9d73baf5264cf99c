// Stands in for the ICE JNI Registry library (com.ice.jni.registry), Windows registry access that no package
// registry serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the
// system preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package com.ice.jni.registry;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A key of the registry: a root key and a path of sub key names separated by backslashes. Names are compared
 * without regard to case, as Windows does.
 */
public class RegistryKey
{
    private final String rootName;
    private final String path;

    RegistryKey(String rootName, String path)
    {
        this.rootName = rootName;
        this.path = path;
    }

    /**
     * @return the full name of the key, starting with the root key's name
     */
    private String getFullName()
    {
        return path.length() == 0 ? rootName : rootName + "\\" + path;
    }

    /**
     * Opens a sub key of this key.
     * 
     * @param subkey path of the sub key, names separated by backslashes
     * @return the sub key
     * @throws NoSuchKeyException if the sub key does not exist
     * @throws RegistryException if the registry cannot be read
     */
    public RegistryKey openSubKey(String subkey) throws NoSuchKeyException, RegistryException
    {
        String subPath = path.length() == 0 ? subkey : path + "\\" + subkey;
        RegistryKey key = new RegistryKey(rootName, subPath);
        if (key.node() == null)
        {
            throw new NoSuchKeyException(key.getFullName());
        }
        return key;
    }

    /**
     * Reads a value of this key.
     * 
     * @param valueName name of the value, "" for the key's default value
     * @return a RegStringValue or RegDWordValue
     * @throws NoSuchValueException if the key has no such value
     * @throws RegistryException if the key does not exist, cannot be read, or holds a value of another type
     */
    public RegistryValue getValue(String valueName) throws NoSuchValueException, RegistryException
    {
        Preferences node = node();
        if (node == null)
        {
            throw new NoSuchKeyException(getFullName());
        }
        String stored = null;
        try
        {
            String[] keys = node.keys();
            for (int i = 0; i < keys.length && stored == null; i++)
            {
                if (keys[i].equalsIgnoreCase(valueName))
                {
                    stored = node.get(keys[i], null);
                }
            }
        }
        catch (BackingStoreException e)
        {
            throw new RegistryException(getFullName() + ": " + e.getMessage());
        }
        if (stored == null)
        {
            throw new NoSuchValueException(getFullName() + "\\" + valueName);
        }
        int colon = stored.indexOf(':');
        String type = colon < 0 ? "REG_SZ" : stored.substring(0, colon);
        String data = colon < 0 ? stored : stored.substring(colon + 1);
        if (type.equals("REG_SZ") || type.equals("REG_EXPAND_SZ"))
        {
            return new RegStringValue(valueName, data);
        }
        if (type.startsWith("REG_DWORD"))
        {
            try
            {
                return new RegDWordValue(valueName, Integer.parseInt(data));
            }
            catch (NumberFormatException e)
            {
                throw new RegistryException(getFullName() + "\\" + valueName + ": bad number " + data);
            }
        }
        throw new RegistryException(getFullName() + "\\" + valueName + ": unsupported type " + type);
    }

    /**
     * Closes the key. Its keys and values stay stored; the key holds no open handle.
     * 
     * @throws RegistryException if the key cannot be closed
     */
    public void closeKey() throws RegistryException
    {
    }

    /**
     * @return the preferences node holding this key, or null if the key does not exist
     */
    private Preferences node() throws RegistryException
    {
        Preferences root = "HKEY_CURRENT_USER".equals(rootName) ? Preferences.userRoot() : Preferences.systemRoot();
        Preferences node = root.node("registry/" + rootName);
        try
        {
            String[] names = path.split("\\\\");
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].length() == 0)
                {
                    continue;
                }
                String child = null;
                String[] children = node.childrenNames();
                for (int j = 0; j < children.length && child == null; j++)
                {
                    if (children[j].equalsIgnoreCase(names[i]))
                    {
                        child = children[j];
                    }
                }
                if (child == null)
                {
                    return null;
                }
                node = node.node(child);
            }
        }
        catch (BackingStoreException e)
        {
            throw new RegistryException(getFullName() + ": " + e.getMessage());
        }
        return node;
    }
}
