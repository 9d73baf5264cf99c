// Stands in for jRegistryKey (ca.beq.util.win32.registry), Windows registry access that no package registry
// serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the system
// preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package ca.beq.util.win32.registry;

/**
 * A named value of a registry key: a String for the string types, an Integer for the number types.
 */
public class RegistryValue
{
    private final String name;
    private final ValueType type;
    private final Object data;

    /**
     * A string value (REG_SZ).
     */
    public RegistryValue(String name, String data)
    {
        this(name, ValueType.REG_SZ, data);
    }

    /**
     * A 32 bit number value (REG_DWORD).
     */
    public RegistryValue(String name, int data)
    {
        this(name, ValueType.REG_DWORD, Integer.valueOf(data));
    }

    RegistryValue(String name, ValueType type, Object data)
    {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public ValueType getType()
    {
        return type;
    }

    public Object getData()
    {
        return data;
    }
}
