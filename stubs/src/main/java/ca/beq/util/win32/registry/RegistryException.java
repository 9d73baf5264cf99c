// Stands in for jRegistryKey (ca.beq.util.win32.registry), Windows registry access that no package registry
// serves. Keys and values are kept in java.util.prefs, under the node "registry/<root key name>" of the system
// preferences (the user preferences for HKEY_CURRENT_USER); a value is stored as "<type>:<data>".
package ca.beq.util.win32.registry;

/**
 * Thrown when the registry cannot be read or written.
 */
public class RegistryException extends RuntimeException
{
    public RegistryException(String message)
    {
        super(message);
    }
}
