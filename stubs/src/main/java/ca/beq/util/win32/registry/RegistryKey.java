// Stands in for jRegistryKey (ca.beq.util.win32.registry), Windows registry access that no package registry
// serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the system
// preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package ca.beq.util.win32.registry;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A key of the registry: a root key and a path of sub key names separated by backslashes. Names are compared
 * without regard to case, as Windows does. Changes are written to the store at once.
 */
public class RegistryKey
{
    private final RootKey root;
    private final String path;

    public RegistryKey(RootKey root, String path)
    {
        this.root = root;
        this.path = path;
    }

    /**
     * @return true if the key exists
     * @throws RegistryException if the registry cannot be read
     */
    public boolean exists()
    {
        return node(false) != null;
    }

    /**
     * Creates the key and the keys above it that are missing.
     * 
     * @throws RegistryException if the registry cannot be written
     */
    public void create()
    {
        flush(node(true));
    }

    /**
     * Deletes the key with its sub keys and values.
     * 
     * @throws RegistryException if the key does not exist or the registry cannot be written
     */
    public void delete()
    {
        Preferences node = existingNode();
        Preferences parent = node.parent();
        try
        {
            node.removeNode();
        }
        catch (BackingStoreException e)
        {
            throw new RegistryException(getFullName() + ": " + e.getMessage());
        }
        flush(parent);
    }

    /**
     * Reads a value of this key.
     * 
     * @param name name of the value, "" for the key's default value
     * @return the value, or null if the key or the value does not exist
     * @throws RegistryException if the registry cannot be read
     */
    public RegistryValue getValue(String name)
    {
        Preferences node = node(false);
        if (node == null)
        {
            return null;
        }
        String key = valueKey(node, name);
        String stored = (key == null) ? null : node.get(key, null);
        if (stored == null)
        {
            return null;
        }
        int colon = stored.indexOf(':');
        ValueType type = (colon < 0) ? null : ValueType.forName(stored.substring(0, colon));
        if (type == null)
        {
            return new RegistryValue(name, ValueType.REG_SZ, stored);
        }
        String data = stored.substring(colon + 1);
        if (type == ValueType.REG_DWORD || type == ValueType.REG_DWORD_LITTLE_ENDIAN
            || type == ValueType.REG_DWORD_BIG_ENDIAN)
        {
            try
            {
                return new RegistryValue(name, type, Integer.valueOf(data));
            }
            catch (NumberFormatException e)
            {
                throw new RegistryException(getFullName() + "\\" + name + ": bad number " + data);
            }
        }
        return new RegistryValue(name, type, data);
    }

    /**
     * Writes a value to this key, replacing a value of the same name.
     * 
     * @throws RegistryException if the key does not exist or the registry cannot be written
     */
    public void setValue(RegistryValue value)
    {
        Preferences node = existingNode();
        String key = valueKey(node, value.getName());
        if (key != null)
        {
            node.remove(key);
        }
        node.put(value.getName(), value.getType() + ":" + value.getData());
        flush(node);
    }

    /**
     * Deletes a value of this key.
     * 
     * @throws RegistryException if the key or the value does not exist or the registry cannot be written
     */
    public void deleteValue(String name)
    {
        Preferences node = existingNode();
        String key = valueKey(node, name);
        if (key == null)
        {
            throw new RegistryException(getFullName() + "\\" + name + ": no such value");
        }
        node.remove(key);
        flush(node);
    }

    private String getFullName()
    {
        return root + "\\" + path;
    }

    private Preferences existingNode()
    {
        Preferences node = node(false);
        if (node == null)
        {
            throw new RegistryException(getFullName() + ": no such key");
        }
        return node;
    }

    /**
     * @return the stored name of the value that matches the given name without regard to case, or null
     */
    private String valueKey(Preferences node, String name)
    {
        try
        {
            String[] keys = node.keys();
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i].equalsIgnoreCase(name))
                {
                    return keys[i];
                }
            }
            return null;
        }
        catch (BackingStoreException e)
        {
            throw new RegistryException(getFullName() + ": " + e.getMessage());
        }
    }

    /**
     * @param create true to create the missing keys on the way
     * @return the preferences node holding this key, or null if it does not exist and create is false
     */
    private Preferences node(boolean create)
    {
        Preferences base = (root == RootKey.HKEY_CURRENT_USER) ? Preferences.userRoot() : Preferences.systemRoot();
        Preferences node = base.node("registry/" + root);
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
                    if (!create)
                    {
                        return null;
                    }
                    child = names[i];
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

    private void flush(Preferences node)
    {
        try
        {
            node.flush();
        }
        catch (BackingStoreException e)
        {
            throw new RegistryException(getFullName() + ": " + e.getMessage());
        }
    }
}
