// Stands in for the ICE JNI Registry library (com.ice.jni.registry), Windows registry access that no package
// registry serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the
// system preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package com.ice.jni.registry;

/**
 * A string value (REG_SZ or REG_EXPAND_SZ) of a registry key.
 */
public class RegStringValue extends RegistryValue
{
    private final String data;

    public RegStringValue(String name, String data)
    {
        super(name);
        this.data = data;
    }

    public String getData()
    {
        return data;
    }
}
