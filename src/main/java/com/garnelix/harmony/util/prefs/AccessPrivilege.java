package com.garnelix.harmony.util.prefs;

import java.util.Random;
import java.util.prefs.Preferences;

/**
 * Uses Preferences API to check if the user has system wide privilege to create the registry key.
 */
public class AccessPrivilege
{
    private static final String PRIVILEGE     = "Privilege";
    private static final String HAS_PRIVILEGE = "HasPrivilege";

    /**
     * Returns whether the current user has privilege to create a system wide registry key,
     * write to that key and read it back.
     * @return True if the current user has privilege to create a system wide registry key,
     *         write to that key and read it back; otherwise, false.
     */
    public boolean hasSystemPrivilege()
    {
        try
        {
            // Writing under the system root needs system-wide rights. Any failure to create, write
            // or read lands in the catch and counts as no privilege.
            Preferences prefs = Preferences.systemRoot().node( PRIVILEGE );
            
            // A fresh random value means a value left by an earlier run cannot pass the check.
            Random generator = new Random();
            int num = generator.nextInt();
            String value = String.valueOf(num);
            
            prefs.put( HAS_PRIVILEGE, value );
            
            // "false" never equals the text of an int, so a missing value reads as no privilege.
            String ret =  prefs.get( HAS_PRIVILEGE, "false" );
            
            return value.equals(ret);
        }
        catch( Exception e )
        {
            return false;
        }
    }
}
