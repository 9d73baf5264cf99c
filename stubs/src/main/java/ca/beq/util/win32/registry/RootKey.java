// Stands in for jRegistryKey (ca.beq.util.win32.registry), Windows registry access that no package registry
// serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the system
// preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package ca.beq.util.win32.registry;

/**
 * The root keys of the registry.
 */
public class RootKey
{
    public static final RootKey HKEY_CLASSES_ROOT = new RootKey("HKEY_CLASSES_ROOT");
    public static final RootKey HKEY_CURRENT_USER = new RootKey("HKEY_CURRENT_USER");
    public static final RootKey HKEY_LOCAL_MACHINE = new RootKey("HKEY_LOCAL_MACHINE");
    public static final RootKey HKEY_USERS = new RootKey("HKEY_USERS");
    public static final RootKey HKEY_CURRENT_CONFIG = new RootKey("HKEY_CURRENT_CONFIG");

    private final String name;

    private RootKey(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
