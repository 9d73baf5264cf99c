// Stands in for jRegistryKey (ca.beq.util.win32.registry), Windows registry access that no package registry
// serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the system
// preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package ca.beq.util.win32.registry;

/**
 * The types of registry values.
 */
public class ValueType
{
    public static final ValueType REG_SZ = new ValueType("REG_SZ");
    public static final ValueType REG_EXPAND_SZ = new ValueType("REG_EXPAND_SZ");
    public static final ValueType REG_MULTI_SZ = new ValueType("REG_MULTI_SZ");
    public static final ValueType REG_DWORD = new ValueType("REG_DWORD");
    public static final ValueType REG_DWORD_LITTLE_ENDIAN = new ValueType("REG_DWORD_LITTLE_ENDIAN");
    public static final ValueType REG_DWORD_BIG_ENDIAN = new ValueType("REG_DWORD_BIG_ENDIAN");

    private static final ValueType[] ALL = { REG_SZ, REG_EXPAND_SZ, REG_MULTI_SZ, REG_DWORD, REG_DWORD_LITTLE_ENDIAN,
        REG_DWORD_BIG_ENDIAN };

    private final String name;

    private ValueType(String name)
    {
        this.name = name;
    }

    /**
     * @return the type of the given name, or null if there is none
     */
    static ValueType forName(String name)
    {
        for (int i = 0; i < ALL.length; i++)
        {
            if (ALL[i].name.equals(name))
            {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString()
    {
        return name;
    }
}
