/*
 * Builds the data object for each supported file kind from a path, passing any IOException its
 * constructor raises on to the caller, and extracts a file name's extension.
 */
package com.garnelix.harmony.oemdata.data;

import java.io.File;
import java.io.IOException;

public class FileConverter
{

    /**
     * Takes the text after the last dot: "fw.v2.ezhex" gives "ezhex", and a name with no dot, or
     * ending in a dot, gives an empty string.
     */
    public String getExtensionFromFile(String i_Filename)
    {

        String extension = "";

        int DotPos = i_Filename.lastIndexOf(".");

        if (DotPos >= 0)
        {

            extension = i_Filename.substring(DotPos + 1, i_Filename.length());

        }

        return extension;

    }

    public EZHex convertToEZHex(String i_eZUpdateFile) throws IOException
    {

        EZHex hex = new EZHex(i_eZUpdateFile);

        return hex;

    }

    public EZTut convertToEZTut(String i_eZTutFile) throws IOException
    {

        EZTut tut = new EZTut(i_eZTutFile);

        return tut;

    }

    public EZUpgrade convertToEZUpgrade(String i_eZUpgradeFile) throws IOException
    {

        EZUpgrade ezUpgrade = new EZUpgrade(i_eZUpgradeFile);

        return ezUpgrade;

    }
    
   public HarmonyConfigFile convertToConfigFile(String i_configFile) throws IOException    
    {   
    
	File file = new File(i_configFile);
	
	HarmonyConfigFile configFile = new HarmonyConfigFile(file);
	
	return configFile;
	
    }
}
