package com.garnelix.harmony.oemdata.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parser of command line arguments. Parses and stores the arguments passed to the program from the command line.
 */
public class CommandParser extends MainCommand
{


    /** command line argument after which the following hex values are collected as an api command */
    public static final String  ARGUMENT_API                = "/api";
    /** default command line argument used to request the Learn IR to start using the passed firmware file path */
    public static final String  ARGUMENT_LEARNIRSTART       = "/learnirstart";
    /** default command line argument used to request the Learn IR to stop */
    public static final String  ARGUMENT_LEARNIRSTOP        = "/learnirstop";
    /** default command line argument used to request to upgrade the firmware using the passed firmware file path */
    public static final String  ARGUMENT_UPGRADEFW          = "/upgradefw";
    /** default command line argument used to request to update the remote file to the passed file path */
    public static final String  ARGUMENT_CONFIGUPDATE       = "/configupdate";
    /** key under which the path of an existing file passed on the command line is stored */
    public static final String  ARGUMENT_HARMONY_FILE       = "/harmonyfile";
    /** default command line argument used to request for the version of the server */
    public static final String  ARGUMENT_QUERY_VERSION      = "-version";
    /** default command line argument used to request for the vendor of the server */
    public static final String  ARGUMENT_QUERY_VENDOR       = "-vendor";


    /**
     * Exception used to indicate that an invalid or unsupported command line argument was detected.
     */
    public class InvalidArgumentException extends Exception
    {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor for the InvalidArgumentException.
         */
        InvalidArgumentException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Keys are option strings. Values are String option values or paths, Boolean flags, or the
     * byte[] collected after /api.
     */
    private Map m_params = new HashMap();

    /**
     * Constructor for the command line parser. Separates the command line arguments and stores the values in a
     * map by name.
     * 
     * @param args
     *            the arguments passed in from the command line.
     */
    public CommandParser(String[] args) throws InvalidArgumentException
    {
        // posi is the number of api bytes collected so far.
        int posi = 0;
        byte[] params = null;
        boolean hasApiCommand = false;

        Iterator it = Arrays.asList(args).iterator();

        while (it.hasNext())
        {
            String argument = (String)it.next();

            // After /api, any later argument not starting with "/" or "-" is read as one hex byte.
            // This test comes first, so such arguments never reach the file-path branch. Options
            // may still follow /api, and byte collection resumes after them.
            if (hasApiCommand && !argument.startsWith("/") && !argument.startsWith("-"))
            {
                if (params == null)
                {
                    // args.length is an upper bound, because each collected byte comes from a
                    // distinct argument.
                    params = new byte[args.length];
                }

                // The cast keeps only the low eight bits, so a parsed value above 0xFF is
                // truncated.
                params[posi++] = (byte)ByteUtil.getIntFromHexString(argument);
            }
            else if (argument.toLowerCase().startsWith("/vendor")) {
                m_params.put("/vendor", getOptionValue(argument, "/vendor"));
            }
            else if (argument.toLowerCase().startsWith("/lang"))
            {
                m_params.put("/lang", getOptionValue(argument, "/lang"));
            }
            else if (argument.toLowerCase().startsWith("/url"))
            {
                m_params.put("/url", getOptionValue(argument, "/url"));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_CONFIGUPDATE))
            {
                m_params.put(ARGUMENT_CONFIGUPDATE, getOptionValue(argument, ARGUMENT_CONFIGUPDATE));
            }
            else if (argument.equalsIgnoreCase("/launchbrowser"))
            {
                // Flags are stored as Boolean through autoboxing, and the has* getters cast them
                // back.
                m_params.put("/launchbrowser", true);
            }
            else if (argument.equalsIgnoreCase("/stop"))
            {
                m_params.put("/stop", true);
            }
            else if (argument.equalsIgnoreCase("/monitor"))
            {
                m_params.put("/monitor", true);
            }
            else if (argument.equalsIgnoreCase("/debug"))
            {
                m_params.put("/debug", true);
            }
            else if (argument.equalsIgnoreCase(ARGUMENT_QUERY_VERSION))
            {
                m_params.put(ARGUMENT_QUERY_VERSION, true);
            }
            else if (argument.equalsIgnoreCase(ARGUMENT_QUERY_VENDOR))
            {
                m_params.put(ARGUMENT_QUERY_VENDOR, true);
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_LEARNIRSTART))
            {
                m_params.put(ARGUMENT_LEARNIRSTART, getOptionValue(argument, ARGUMENT_LEARNIRSTART));
            }
            else if (argument.equalsIgnoreCase(ARGUMENT_LEARNIRSTOP))
            {
                m_params.put(ARGUMENT_LEARNIRSTOP, true);
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_UPGRADEFW))
            {
                m_params.put(ARGUMENT_UPGRADEFW, getOptionValue(argument, ARGUMENT_UPGRADEFW));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_CONFIGUPDATE))
            {
                m_params.put(ARGUMENT_CONFIGUPDATE, getOptionValue(argument, ARGUMENT_CONFIGUPDATE));
            }
            else if (argument.toLowerCase().startsWith(ARGUMENT_API))
            {
                // /api only switches on byte collection. Its own text is not stored.
                hasApiCommand = true;
            }
            else
            {
                // Any other argument must name an existing regular file; with a null option,
                // getOptionValue returns the argument unchanged. If several files are given, the
                // last one wins.
                String path = getOptionValue(argument, null);

                File file = new File(path);
                
                if (file.exists() && file.isFile())
                {
                    m_params.put(ARGUMENT_HARMONY_FILE, path);
                }
                else
                {
                    throw new InvalidArgumentException("Invalid or unsupported argument: " + argument);
                }
            }
        }
        // The api command is stored only when at least one byte was collected, so a lone /api
        // leaves apiCommand() returning null.
        if (posi > 0)
        {
            byte[] apiCmd = new byte[posi];

            System.arraycopy(params, 0, apiCmd, 0, posi);

            m_params.put(ARGUMENT_API, apiCmd);
        }

    }

    /**
     * Drops the option name plus one separator character, and then one pair of matching
     * surrounding quotes. For example, "/lang=en" gives "en" and "/url='x'" gives "x". An argument
     * no longer than the option name, such as "/lang", is returned whole.
     */
    private String getOptionValue(String argument, String option)
    {
        String res = null;

        if (option != null && argument.length() >= option.length() + 1)
        {
            res = argument.substring(option.length() + 1);

            if (res.startsWith("\"") && res.endsWith("\"") || res.startsWith("'") && res.endsWith("'"))
            {
                res = res.substring(1, res.length() - 1);
            }
        }
        else
        {
            res = argument;
        }

        return res;
    }

    /**
     * Method hasLaunchBrowser.
     * 
     * @return boolean whether the passed command arguments include the launch browser request.
     */
    public boolean hasLaunchBrowser()
    {
        // A missing key means the flag was not given, so the result is false.
        Boolean param = (Boolean)m_params.get("/launchbrowser");

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets whether the launch browser request is present.
     * 
     * @param launch
     *            the new value of the launch browser request.
     */
    public void setLaunchBrowser(boolean launch)
    {
        // Overrides whatever the command line supplied.
        m_params.put("/launchbrowser", launch);
    }

    /**
     * Method hasStop.
     * 
     * @return boolean whether the passed command arguments include the stop request.
     */
    public boolean hasStop()
    {
        Boolean param = (Boolean)m_params.get("/stop");

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Method hasMonitor.
     * 
     * @return boolean whether the passed command arguments include the monitor request.
     */
    public boolean hasMonitor()
    {
        Boolean param = (Boolean)m_params.get("/monitor");

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Method hasDebug.
     * 
     * @return boolean whether the passed command arguments include the DEBUG request.
     */
    public boolean hasDebug()
    {
        Boolean param = (Boolean)m_params.get("/debug");

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Method hasQueryVersion.
     * 
     * @return boolean whether the passed command arguments include the query version request.
     */
    public boolean hasQueryVersion()
    {
        Boolean param = (Boolean)m_params.get(ARGUMENT_QUERY_VERSION);

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Method HasQueryVendor.
     * 
     * @return boolean whether the passed command arguments include the query vendor request.
     */
    public boolean hasQueryVendor()
    {
        Boolean param = (Boolean)m_params.get(ARGUMENT_QUERY_VENDOR);

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Method hasLearnIRStop.
     * 
     * @return boolean whether the passed command arguments include the learn ir stop request.
     */
    public boolean hasLearnIRStop()
    {
        Boolean param = (Boolean)m_params.get(ARGUMENT_LEARNIRSTOP);

        if (param != null)
        {
            return param.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Getter for the 'vendor' parameter.
     * 
     * @return String the vendor command argument
     */
    public String vendor()
    {

        return (String)m_params.get("/vendor");
    }

    /**
     * Getter for the 'language' parameter.
     * 
     * @return String the language command argument
     */
    public String language()
    {

        return (String)m_params.get("/lang");
    }

    /**
     * Getter for the 'url' parameter.
     * 
     * @return String the url command argument
     */
    public String url()
    {

        return (String)m_params.get("/url");
    }

    /**
     * Getter for the 'upgradefw' parameter.
     * 
     * @return String the upgrade firmware path command argument
     */
    public String pathToFWUpgradeFile()
    {

        return (String)m_params.get(ARGUMENT_UPGRADEFW);
    }

    /**
     * Getter for the 'learnirstart' parameter.
     * 
     * @return String the learn ir path command argument
     */
    public String pathToLearnIRFile()
    {

        return (String)m_params.get(ARGUMENT_LEARNIRSTART);
    }

    /**
     * Getter for the 'harmonyfile' parameter.
     * 
     * @return String the harmony file path command argument
     */
    public String pathToHarmonyFile()
    {

        return (String)m_params.get(ARGUMENT_HARMONY_FILE);
    }

    /**
     * Getter for the 'configupdate' parameter.
     * 
     * @return String the config update path command argument
     */
    public String pathToConfigUpdateFile()
    {

        return (String)m_params.get(ARGUMENT_CONFIGUPDATE);
    }

   /**
     * Getter for the 'api' parameter
     * 
     * @return byte[] the api command bytes
     */
    public byte[] apiCommand()
    {
        // Returns the stored array itself, not a copy, or null when no api bytes were given.
        return (byte[])m_params.get(ARGUMENT_API);
    }
}
