package com.garnelix.harmony.updater.checker;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.registry.RegistryWrapper;

import java.io.File;

/**
 * Checks and restores the registry entries that associate the application's file extensions with
 * RemoteCore.exe.
 */
public class FEHChecker {

    public static final String COMMON_FILES_REGISTRY_KEY         = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
    public static final String COMMON_FILES_REGISTRY_NAME        = "CommonFilesDir";
    public static final String COMMON_FILES_SHARED               = "Remote Control Software Shared";
    public static final String COMMON_FILES_COMMON               = "Remote Control Software Common";

    private static final String keyEZHex                          = ".EZHex";
    private static final String keyEZConfig                        = ".EZConfig";
    private static final String keyEZTut                           = ".EZTut";
    private static final String keyEZTutor                         = ".EZTutor";
    private static final String keyEZUp                            = ".EZUp";
    private static final String keyEZUpgrade                       = ".EZUpgrade";
    private static final String keyHcu                             = ".hcu";
    private static final String keyHfw                             = ".hfw";
    private static final String keyHol                             = ".hol";
    private static final String keyRemoteControl10                 = "Remote.Control.10";
    private static final String keyRemoteControl11                 = "Remote.Control.11";
    private static final String keyDefaultIcon                     = "\\DefaultIcon";
    private static final String keyOpen                            = "\\shell\\open";
    private static final String keyCommand                         = "\\shell\\open\\command";

    private static final String descOpenWith                       = "Open With Remote Control Software";
    private static final String descDataType                       = "Remote Control Data File";

    private static final String nameExecutable                     = "RemoteCore.exe";

    private String              m_Root;
    private RegistryWrapper     m_Registry                         = new RegistryWrapper();

    public FEHChecker() {
        // The Common Files directory is read once from HKEY_LOCAL_MACHINE. All shared and common
        // folder paths are built from it.
        m_Registry.setRoot("HKEY_LOCAL_MACHINE");
        m_Root = m_Registry.getStringValue(COMMON_FILES_REGISTRY_KEY, COMMON_FILES_REGISTRY_NAME, "");
    }

    public boolean isRegistered() {
        // Switches to HKEY_CLASSES_ROOT, where every later lookup and write of this object is
        // made.
        m_Registry.setRoot("HKEY_CLASSES_ROOT");
        // The default value of .EZHex names the file type. All nine extension keys must name that
        // same type.
        String key = getKey(keyEZHex);

        // if key is empty, it means no registry exists.
        if ("".equals(key)) {
            logString("");
            return false;
        }

        // if key is invalid
        if (!isKeyValid(key))
            return false;

        // if .ezhex value is not correct
        if (!key.equals(getKey(keyEZHex)))
            return false;

        // if .ezconfig value is not correct
        if (!key.equals(getKey(keyEZConfig)))
            return false;

        // if .eztut is not correct
        if (!key.equals(getKey(keyEZTut)))
            return false;

        // if .eztutor is not correct
        if (!key.equals(getKey(keyEZTutor)))
            return false;

        // if .ezup is not correct
        if (!key.equals(getKey(keyEZUp)))
            return false;

        // if .ezupgrade is not correct
        if (!key.equals(getKey(keyEZUpgrade)))
            return false;

        // if .hcu is not correct
        if (!key.equals(getKey(keyHcu)))
            return false;

        // if .hfw is not correct
        if (!key.equals(getKey(keyHfw)))
            return false;

        // if .hol is not correct
        if (!key.equals(getKey(keyHol)))
            return false;

        // if Icon is empty
        String value = m_Registry.getStringValue(key + keyDefaultIcon, "", "");
        if ("".equals(value))
            return false;

        // if command is empty
        value = m_Registry.getStringValue(key + keyCommand, "", "");
        if ("".equals(value))
            return false;

        // if command is invalid
        if (!isCommandValid(value))
            return false;

        return true;
    }

    public void repair() {
        m_Registry.setRoot("HKEY_CLASSES_ROOT");

        // check shared/common folder (pick up one to check)
        String key = detectKey();
        if (null == key) {
            logString("shared/common folder not exists. fail to repair FEH.");
            return;
        }

        // now create registry entries
        String shareDir = getDirByKey(key);
        // For example, with m_Root C:\Program Files\Common Files and key Remote.Control.11, the
        // icon is "C:\Program Files\Common Files\Remote Control Software Common\RemoteCore.exe,
        // 0". The command is that path in quotes followed by "%1".
        String iconString = shareDir + nameExecutable + ", 0";
        String cmdString = "\"" + shareDir + nameExecutable + "\" \"%1\"";

        // All entries are overwritten, including ones that were already correct.
        m_Registry.setStringValue(keyEZHex, "", key);
        m_Registry.setStringValue(keyEZConfig, "", key);
        m_Registry.setStringValue(keyEZTut, "", key);
        m_Registry.setStringValue(keyEZTutor, "", key);
        m_Registry.setStringValue(keyEZUp, "", key);
        m_Registry.setStringValue(keyEZUpgrade, "", key);
        m_Registry.setStringValue(keyHcu, "", key);
        m_Registry.setStringValue(keyHfw, "", key);
        m_Registry.setStringValue(keyHol, "", key);
        m_Registry.setStringValue(key, "", descDataType);
        m_Registry.setStringValue(key + keyDefaultIcon, "", iconString);
        m_Registry.setStringValue(key + keyOpen, "", descOpenWith);
        m_Registry.setStringValue(key + keyCommand, "", cmdString);
        logString("File Extension Handler repaired.");
    }

    /**
     * @return registry key (Remote.Control.10 or Remote.Control.11) or null for failure
     */
    private String detectKey() {
        // check if installed before, .ezhex will be set correctly to contain the right registry key
        String key = getKey(keyEZHex);

        // This match is exact in case, while isKeyValid ignores case.
        if ((keyRemoteControl10.equals(key) || keyRemoteControl11.equals(key)) && detectKey(key))
            return key;

        // if registry is not set correctly, just check existence of shared/common folder
        if (detectKey(keyRemoteControl10))
            return keyRemoteControl10;
        else if (detectKey(keyRemoteControl11))
            return keyRemoteControl11;

        logString("detectKey: Fail to detect a valid key");
        return null;
    }

    /**
     * @param key Registry key
     * @return true if key exists, false otherwise
     */
    private boolean detectKey(String key) {
        File folder = new File(getDirByKey(key));
        if (folder.exists())
            return true;

        return false;
    }

    /**
     * Function get the directory by registry key
     *
     * @param key Registry key, which should be Remote.Control.10, Remote.Control.11 or others
     * @return string of directory
     */
    private String getDirByKey(String key) {
        // Remote.Control.10 maps to the Shared folder and any other key to Common. The result ends
        // with a separator so the executable name can be appended directly.
        String dir = m_Root + File.separator;
        if (keyRemoteControl10.equals(key)) {
            dir += COMMON_FILES_SHARED + File.separator;
        } else {
            // For Remote.Control.11 and others
            dir += COMMON_FILES_COMMON + File.separator;
        }

        return dir;
    }

    /**
     * Function to return the string value of registry key name
     *
     * @param name
     * @return String
     */
    private String getKey(String name) {
        return m_Registry.getStringValue(name, "", "");
    }

    private boolean isKeyValid(String key) {
        if ("".equals(key) || (null == key))
            return false;

        if (!keyRemoteControl10.equalsIgnoreCase(key) && !keyRemoteControl11.equalsIgnoreCase(key))
            return false;

        if ("".equals(getKey(key + keyDefaultIcon)))
            return false;

        if ("".equals(getKey(key + keyCommand)))
            return false;

        return true;
    }

    private boolean isCommandValid(String cmd) {
        // command shall contain the executable
        int posiName = cmd.indexOf(nameExecutable);
        if (posiName >= 0) {
            // if directory contains space, parentheses are required
            int posiSpace = cmd.indexOf(' ');
            // Only the first space is checked. If it comes before the executable name, the command
            // must start with a quote: C:\Program Files\...\RemoteCore.exe "%1" fails, while the
            // fully quoted form passes.
            if ((posiSpace >= 0) && (posiSpace < posiName) && ! cmd.startsWith("\"")) {
                logString("isCommandValid: invalid command (no parentheses for the space in path)");
                return false;
            } else {
                return true;
            }
        } else {
            logString("isCommandValid:  invalid command (executable not found)");
            return false;
        }
    }

    private void logString(String line) {
        LogUtil.logString(FEHChecker.class, line);
    }
}
