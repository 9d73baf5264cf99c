// Stands in for the ICE JNI Registry library (com.ice.jni.registry), Windows registry access that no package
// registry serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the
// system preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package com.ice.jni.registry;

/**
 * A 32 bit number value (REG_DWORD) of a registry key.
 */
public class RegDWordValue extends RegistryValue
{
    private final int data;

    public RegDWordValue(String name, int data)
    {
        super(name);
        this.data = data;
    }

    public int getData()
    {
        return data;
    }
}
