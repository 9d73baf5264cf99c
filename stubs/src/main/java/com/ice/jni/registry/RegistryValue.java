// Stands in for the ICE JNI Registry library (com.ice.jni.registry), Windows registry access that no package
// registry serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the
// system preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package com.ice.jni.registry;

/**
 * A named value of a registry key.
 */
public abstract class RegistryValue
{
    private final String name;

    protected RegistryValue(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
