/*
 * Turns the program's argument array into a map of option values that the rest of the application
 * reads through typed getters. The constructor makes one pass over the arguments. It matches each
 * one against a fixed chain of option prefixes or exact names and stores a String, a Boolean or a
 * byte array under an option key; an argument that matches nothing must name an existing regular
 * file, or the constructor throws. After /api, bare arguments are collected as hex bytes and
 * stored at the end as one trimmed array. The getters only read the map, except setLaunchBrowser,
 * which overwrites one flag.
 */
package com.garnelix.harmony.oemdata.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**Parses the command line arguments passed to the Harmony OEMData application.
 */
public class CommandParser extends MainCommand{
    public static final String ARGUMENT_API = "/api"; //$NON-NLS-1$
    public static final String ARGUMENT_LEARNIRSTART = "/learnirstart"; //$NON-NLS-1$
    public static final String ARGUMENT_LEARNIRSTOP = "/learnirstop"; //$NON-NLS-1$
    public static final String ARGUMENT_UPGRADEFW = "/upgradefw"; //$NON-NLS-1$
    public static final String ARGUMENT_CONFIGUPDATE = "/configupdate"; //$NON-NLS-1$
    public static final String ARGUMENT_HARMONY_FILE = "/harmonyfile"; //$NON-NLS-1$
    public static final String ARGUMENT_QUERY_VERSION = "-version"; //$NON-NLS-1$
    public static final String ARGUMENT_QUERY_VENDOR = "-vendor"; //$NON-NLS-1$
    
   
    /**
     * Raw map from option key to parsed value: Boolean for flags, String for valued options and
     * the file path, byte[] for /api. A repeated option overwrites its earlier value, so the last
     * occurrence wins, and each getter casts to the type stored under its key.
     */
    private Map m_params = new HashMap<>();
    
    /**
     * Thrown by the constructor, carrying the offending argument text, when an argument matches no
     * option and names no existing regular file.
     */
    public class InvalidArgumentException extends Exception{

        InvalidArgumentException(String msg)
        {
            super(msg);
        }
        
        private static final long serialVersionUID = 1L;
        
    }

    /**
     * Returns the part of the argument following the option name, without surrounding quotes.
     * If no option is given or the argument is too short, the whole argument is returned.
     * @param argument
     * @param compare
     * @return String
     */
    private String getOptionValue(String argument, String compare) {
        String res = null;
        // Skips the option name plus one separator character, so "/vendor=acme" gives "acme" and
        // "/url:'x y'" gives "x y" once the quotes are stripped. A bare "/vendor" (7 chars, 8
        // needed) or a null compare returns the argument unchanged.
        if (compare != null && argument.length() >= compare.length()+1) {
            res = argument.substring(compare.length()+1);
            
            // remove quotes if there are some
            if (res.startsWith("\"") && res.endsWith("\"") || res.startsWith("'") && res.endsWith("'"))
                res = res.substring(1, res.length()-1);
        }
        else
            res = argument;

        return res;
    }

    
    /**
     * Creates the parser
     *
     */
    public CommandParser(String[] args) throws InvalidArgumentException {
          
        byte[] params = null;
        boolean hasApiCommand = false;

        // Count of bytes collected after /api, and also the next write index into params.
        int posi = 0;
        for (Iterator it = Arrays.asList(args).iterator(); it.hasNext();) {
            String argument = (String) it.next();
            // Checked first, so once /api has appeared every later argument that does not start
            // with '/' or '-' is read as a hex byte instead of a file path; options after /api are
            // still recognised.
            if (hasApiCommand && !argument.startsWith("/") && !argument.startsWith("-")) {
                // Sized to the whole argument count, which bounds how many bytes can follow /api,
                // so posi cannot run past the end.
                if (params == null)
                    params = new byte[args.length];
                // The int from ByteUtil.getIntFromHexString is cast to byte, which keeps only its
                // low 8 bits.
                params[posi++] = (byte) ByteUtil.getIntFromHexString(argument);
            }
            else if (argument.toLowerCase().startsWith("/vendor")) {
                // Prefix match on the lower-cased argument, so "/VENDOR=x" is accepted too, while
                // the stored key is always the lower-case literal.
                m_params.put("/vendor", getOptionValue(argument, "/vendor"));
            }
            else if (argument.toLowerCase().startsWith("/lang")) {
                m_params.put("/lang", getOptionValue(argument, "/lang"));
            }
            else if (argument.toLowerCase().startsWith("/url")) {
                m_params.put("/url", getOptionValue(argument, "/url"));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_CONFIGUPDATE)) {
                    m_params.put(ARGUMENT_CONFIGUPDATE, getOptionValue(argument, ARGUMENT_CONFIGUPDATE));
            }
            else if (argument.equalsIgnoreCase("/launchbrowser")) {
                // Flags are matched exactly, ignoring case, and stored as a boxed true.
                m_params.put("/launchbrowser", true);
            }
            else if (argument.equalsIgnoreCase("/stop")) {
                m_params.put("/stop", true);
            }                           
            else if (argument.equalsIgnoreCase("/monitor")) {
                m_params.put("/monitor", true);
            } 
            else if (argument.equalsIgnoreCase("/debug")) {
                m_params.put("/debug", true);
            }  
            else if (argument.equalsIgnoreCase(ARGUMENT_QUERY_VERSION)) {
                m_params.put(ARGUMENT_QUERY_VERSION, true);
            } 
            else if (argument.equalsIgnoreCase(ARGUMENT_QUERY_VENDOR)) {
                m_params.put(ARGUMENT_QUERY_VENDOR, true);
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_LEARNIRSTART)) {
                    // LEARNIRSTART takes a value, read back by pathToLearnIRFile, whereas
                    // LEARNIRSTOP below is a plain flag.
                    m_params.put(ARGUMENT_LEARNIRSTART, getOptionValue(argument, ARGUMENT_LEARNIRSTART));
            }
            else if (argument.equalsIgnoreCase(ARGUMENT_LEARNIRSTOP)) {
                m_params.put(ARGUMENT_LEARNIRSTOP, true);
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_UPGRADEFW)) {
                    m_params.put(ARGUMENT_UPGRADEFW, getOptionValue(argument, ARGUMENT_UPGRADEFW));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_CONFIGUPDATE)) {
                m_params.put(ARGUMENT_CONFIGUPDATE, getOptionValue(argument, ARGUMENT_CONFIGUPDATE));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_API)) {
                // Only switches later bare arguments into hex-byte mode; the /api argument itself
                // stores nothing.
                hasApiCommand = true;
            }
            else{
                // With a null option name, getOptionValue returns the argument as it is, so any
                // quotes are kept here.
                String path = getOptionValue(argument, null);
                File file = new File(path);
                // The path must exist and be a regular file; a directory or a missing path ends
                // parsing with InvalidArgumentException. Each accepted file replaces the previous
                // one.
                if(file.exists() && file.isFile())
                {
                	m_params.put(ARGUMENT_HARMONY_FILE, path);
                }
                else
                	throw new InvalidArgumentException("Invalid or unsupported argument: "+argument );
            }
        }
        
        // Copies only the posi bytes actually written: three hex arguments after /api in a
        // five-argument list give a three-element array. If no bytes followed /api, nothing is
        // stored and apiCommand returns null.
        if (posi > 0) {
            byte[] apiCmd = new byte[posi];
            System.arraycopy(params, 0, apiCmd, 0, posi);
            m_params.put(ARGUMENT_API, apiCmd);
        }

        
    }
    
    /**
     * Returns true if /launchbrowser option was used.
     * @return boolean
     */
    public boolean hasLaunchBrowser() {
        // A missing key means the flag was not given, so the result is false; the cast relies on
        // the constructor and setLaunchBrowser storing only Booleans under this key.
        Boolean param = (Boolean) m_params.get("/launchbrowser");
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    

    /**
     * Sets the launch browser flag (aka sets the /launchbrowser option)
     */
    public void setLaunchBrowser(boolean launch) {
        // Writes straight into the parsed map, so a later hasLaunchBrowser returns this value
        // whatever the command line said.
        m_params.put("/launchbrowser", launch);
    }
    
    /**
     * Returns true if /debug option was used.
     * @return boolean
     */
    public boolean hasDebug() {
        Boolean param = (Boolean) m_params.get("/debug");
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    
    /**
     * Returns true if /stop option was used.
     * @return boolean
     */
    public boolean hasStop() {
        // Same pattern as the other flag getters: false unless the constructor stored true.
        Boolean param = (Boolean) m_params.get("/stop");
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    
    /**
     * Returns true if /monitor option was used.
     * @return boolean
     */
    public boolean hasMonitor() {
        Boolean param = (Boolean) m_params.get("/monitor");
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    
    /**
     * Returns true if -version option was used.
     * @return boolean
     */
    public boolean hasQueryVersion() {
        Boolean param = (Boolean) m_params.get(ARGUMENT_QUERY_VERSION);
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    

    /**
     * Returns true if -vendor option was used.
     * @return boolean
     */
    public boolean hasQueryVendor() {
        Boolean param = (Boolean) m_params.get(ARGUMENT_QUERY_VENDOR);
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }
    
    /**
     * Returns true if /learnirstop option was used.
     * @return boolean
     */
    public boolean hasLearnIRStop() {
        Boolean param = (Boolean) m_params.get(ARGUMENT_LEARNIRSTOP);
        if ( param != null ){
            return param.booleanValue();
        }
        return false;
    }

    /**
     * Returns the string or null if /vendor was not set.
     * @return String
     */
    public String vendor() {
        // The text after "/vendor" and one separator character, with quotes stripped.
        return (String) m_params.get("/vendor");
    }

    /**
     * @return String
     */
    public String language() {
        // Null unless a /lang argument was given.
        return (String) m_params.get("/lang");
    }

    /**
     * @return String
     */
    public String url() {
        return (String) m_params.get("/url");
    }
    
    /**
     * @return String
     */
    public String pathToFWUpgradeFile() {
        // The text after "/upgradefw" and one separator; unlike the bare file path, its existence
        // is not checked during parsing.
        return (String) m_params.get(ARGUMENT_UPGRADEFW);
    }
    
    /**
     * @return String
     */
    public String pathToLearnIRFile() {
        return (String) m_params.get(ARGUMENT_LEARNIRSTART);
    }
    
    /**
     * @return String
     */
    public String pathToHarmonyFile() {
        // Set only by a bare argument that named an existing regular file when it was parsed.
        return (String) m_params.get(ARGUMENT_HARMONY_FILE);
    }
    
    /**
     * @return String
     */
    public String pathToConfigUpdateFile() {
        return (String) m_params.get(ARGUMENT_CONFIGUPDATE);
    }
    
    /**
     * @return byte[]
     */
    public byte[] apiCommand() {
        // Null when /api was absent or no hex bytes followed it; otherwise exactly as long as the
        // number of bytes collected.
        return (byte[])m_params.get(ARGUMENT_API);
    }
}
