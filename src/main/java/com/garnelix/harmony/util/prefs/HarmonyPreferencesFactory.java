package com.garnelix.harmony.util.prefs;

/**
 * Returns the instance of IHarmonyPreferences for the platform
 * the JVM is running on.
 */
public class HarmonyPreferencesFactory
{
    /**
     * Returns the preference system this JVM is running on
     *
     * @return  A handle to the preference system.
     */
    public static IHarmonyPreferences getPreferences()
    {
        // Go ahead and assume that we use the Windows registry.
        return new WindowsRegistryPreferences();
    }
}
