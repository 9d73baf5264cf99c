// Stands in for the ICE JNI Registry library (com.ice.jni.registry), Windows registry access that no package
// registry serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the
// system preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package com.ice.jni.registry;

/**
 * Thrown when a registry value does not exist.
 */
public class NoSuchValueException extends RegistryException
{
    public NoSuchValueException(String message)
    {
        super(message);
    }
}
