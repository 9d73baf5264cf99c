package com.garnelix.harmony.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * OSService is a utility class for obtaining OS-specific information in an OS-independent manner.
 */
public class OSService
{
    public final static int APP_DATA = 0; // directory for persistent application data
    public final static int USER_HOME = 1; // user home
    public final static int TEMPORARY = 2; // temporary directory
    public final static int DESKTOP = 3; // desktop directory
    public final static int DOCUMENTS = 4; // documents directory

    /**
     * Stays null on any OS other than Mac OS X and Windows, and getSpecialFolder then throws for
     * every folder type.
     */
    private static IOSService service = null;

    /**
     * Interface for OS-specific services
     */
    interface IOSService
    {
        public String getSpecialFolder(int folderType);
    }

    static
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("mac os x"))
        {
            service = new MacService();
        }
        else if (os.startsWith("windows"))
        {
            String version = System.getProperty("os.version").toLowerCase();
            // Only os.version values starting with "6" use the registry lookup; for example "5.1"
            // or "10.0" fall back to WinService.
            if (version.startsWith("6"))
            {
                service = new VistaService();
            }
            else
            {
                service = new WinService();
            }
        }
    }

    /**
     * Returns the absolute path to the specified special folder. The folderType can be one of the following:
     * 
     * APP_DATA For Windows, returns user home directory. For Mac, returns ~/Library/Application Support.
     * 
     * USER_HOME Returns user home directory.
     * 
     * TEMPORARY: Returns the temporary directory.
     * 
     * DESKTOP The directory location where files can be placed on the Desktop. This is a subdirectory of the user home
     * Directory. For Vista it is "Users\<user>\Desktop". For Mac OS X, it is "~/Desktop".
     * 
     * DOCUMENTS The documents directory. For Vista, it's "C:\Users\<user>\Documents". For Mac OS X, it's
     * "~/Documents".
     * 
     * @param folderType one of the above
     * @return Absolute path to the specified special folder.
     */
    public static String getSpecialFolder(int folderType) throws IOException
    {
        if (service == null)
        {
            throw new IOException("Unsupported OS: " + System.getProperty("os.name"));
        }
        switch (folderType)
        {
            case APP_DATA:
            case USER_HOME:
            case TEMPORARY:
            case DESKTOP:
            case DOCUMENTS:
                // A null from the service becomes an IOException, so callers of this method never
                // receive null.
                String folder = service.getSpecialFolder(folderType);
                if (folder == null)
                {
                    throw new IOException("The specified folder not found: " + String.valueOf(folderType));
                }
                return folder;
            default:
                throw new IOException("Unsupported folder type: " + String.valueOf(folderType));
        }
    }

    /**
     * For Windows platform
     */
    static class WinService implements IOSService
    {
        public String getSpecialFolder(int folderType)
        {
            String home = System.getProperty("user.home");
            String temp = System.getProperty("java.io.tmpdir");
            switch (folderType)
            {
                case APP_DATA:
                    return home;
                case USER_HOME:
                    return home;
                case TEMPORARY:
                    return temp;
                case DESKTOP:
                    return home + File.separator + "Desktop";
                case DOCUMENTS:
                    return home + File.separator + "My Documents";
                default:
                    return null;
            }
        }
    }

    /**
     * For Mac OS X
     */
    static class MacService implements IOSService
    {
        public String getSpecialFolder(int folderType)
        {
            String home = System.getProperty("user.home");
            String temp = System.getProperty("java.io.tmpdir");
            switch (folderType)
            {
                case APP_DATA:
                    return home + File.separator + "Library" + File.separator + "Application Support";
                case USER_HOME:
                    return home;
                case TEMPORARY:
                    return temp;
                case DESKTOP:
                    return home + File.separator + "Desktop";
                case DOCUMENTS:
                    return home + File.separator + "Documents";
                default:
                    return null;
            }
        }
    }

    /**
     * For Vista, using Windows shell registry look-up
     */
    static class VistaService implements IOSService
    {
        /**
         * The registry value name is appended directly after "/v ".
         */
        private static final String QUERY_CMD = "reg query "
            + "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v ";
        private static final String REGSTR_TOKEN = "REG_SZ";
        private static final String KEY_PERSONAL = "Personal";
        private static final String KEY_APPDATA = "AppData";
        private static final String KEY_DESKYOP = "Desktop";
        /**
         * This value name contains a space, so it carries its own quotes for the command line.
         */
        private static final String KEY_LOCAL = "\"Local AppData\"";

        public String getSpecialFolder(int folderType)
        {
            try
            {
                // application data uses the user home
                if (folderType == APP_DATA)
                {
                    // Vista resolves application data exactly like the user home.
                    folderType = USER_HOME;
                }
                String name = getValueName(folderType);
                if (name == null)
                {
                    return null;
                }
                // call the shell
                String cmd = QUERY_CMD + name;
                Process process = Runtime.getRuntime().exec(cmd);
                // Output is drained on a separate thread while the process runs, so reg is not
                // blocked on a full pipe.
                StreamPumper pumper = new StreamPumper(process.getInputStream());
                pumper.start();
                process.waitFor();
                // Joining after waitFor ensures the whole output has been copied before it is
                // read.
                pumper.join();
                String result = pumper.getResult();
                int p = result.indexOf(REGSTR_TOKEN);
                if (p == -1)
                {
                    return null;
                }
                // The folder path is the text after the value type; trim drops the padding and the
                // trailing line break.
                String folder = result.substring(p + REGSTR_TOKEN.length()).trim();
                // transform the result
                switch (folderType)
                {
                    // Example: "C:\Users\<user>\Desktop" loses 8 characters (7 for "Desktop" plus
                    // the separator), giving "C:\Users\<user>".
                    case USER_HOME:
                        // strip the trailing separator and "Desktop" from the desktop folder
                        folder = folder.substring(0, folder.length() - (KEY_DESKYOP.length() + 1));
                        break;
                    case TEMPORARY:
                        folder = folder + File.separator + "Temp"; // Temp lives under "Local AppData"
                        break;
                    default:
                        break;
                }
                return folder;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        /**
         * Maps a folder type to its value name under Shell Folders; an unknown type gives null,
         * which makes getSpecialFolder return null.
         */
        private String getValueName(int folderType)
        {
            switch (folderType)
            {
                case APP_DATA:
                    return KEY_APPDATA;
                case USER_HOME:
                    return KEY_DESKYOP;
                case TEMPORARY:
                    return KEY_LOCAL;
                case DESKTOP:
                    return KEY_DESKYOP;
                case DOCUMENTS:
                    return KEY_PERSONAL;
                default:
                    return null;
            }
        }

        static class StreamPumper extends Thread
        {
            private InputStream is;
            private StringWriter sw;

            StreamPumper(InputStream is)
            {
                this.is = is;
                sw = new StringWriter();
            }

            /**
             * A read error ends the copy silently, leaving whatever was read so far as the result.
             */
            public void run()
            {
                try
                {
                    int c;
                    while ((c = is.read()) != -1)
                        sw.write(c);
                }
                catch (IOException e)
                {
                }
            }

            String getResult()
            {
                return sw.toString();
            }
        }
    }
}
