/*
 * Checks and restores the Windows file-type associations that map nine extension keys to one
 * program identifier, Remote.Control.10 or Remote.Control.11, whose open command runs
 * RemoteCore.exe. The constructor reads the Common Files directory from HKEY_LOCAL_MACHINE into
 * m_Root. isRegistered and repair both switch the shared RegistryWrapper to HKEY_CLASSES_ROOT.
 * isRegistered requires every extension to name the same identifier, and that identifier must have
 * non-empty icon and command entries with a command that passes isCommandValid. repair picks an
 * identifier whose install folder exists under m_Root and rewrites all extension, icon and command
 * entries to point at it.
 */
package com.garnelix.harmony.updater.checker;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.registry.RegistryWrapper;

import java.io.File;

public class FEHChecker {
	/**
	 * Key path and value name read under HKEY_LOCAL_MACHINE in the constructor, giving the base
	 * directory that getDirByKey builds on.
	 */
	public static final String COMMON_FILES_REGISTRY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";

	public static final String COMMON_FILES_REGISTRY_NAME = "CommonFilesDir";

	/**
	 * Folder under m_Root used for Remote.Control.10. getDirByKey uses COMMON_FILES_COMMON for
	 * every other identifier.
	 */
	public static final String COMMON_FILES_SHARED = "Remote Control Software Shared";

	public static final String COMMON_FILES_COMMON = "Remote Control Software Common";

	private static final String keyEZHex = ".EZHex";

	private static final String keyEZConfig = ".EZConfig";

	private static final String keyEZTut = ".EZTut";

	private static final String keyEZTutor = ".EZTutor";

	private static final String keyEZUp = ".EZUp";

	private static final String keyEZUpgrade = ".EZUpgrade";

	private static final String keyHcu = ".hcu";

	private static final String keyHfw = ".hfw";

	private static final String keyHol = ".hol";

	private static final String keyRemoteControl10 = "Remote.Control.10";

	private static final String keyRemoteControl11 = "Remote.Control.11";

	/**
	 * Suffixes appended to an identifier to reach its icon, open verb and command subkeys.
	 */
	private static final String keyDefaultIcon = "\\DefaultIcon";

	private static final String keyOpen = "\\shell\\open";

	private static final String keyCommand = "\\shell\\open\\command";

	private static final String descOpenWith = "Open With Remote Control Software";

	private static final String descDataType = "Remote Control Data File";

	private static final String nameExecutable = "RemoteCore.exe";

	/**
	 * Common Files directory, or "" when the registry value is missing; in that case every folder
	 * path built from it starts with the separator.
	 */
	private String m_Root;

	/**
	 * The wrapper holds a current root. Each public method sets the root it needs, because the
	 * constructor leaves it at HKEY_LOCAL_MACHINE.
	 */
	private RegistryWrapper m_Registry = new RegistryWrapper();

	public FEHChecker() {
		m_Registry.setRoot("HKEY_LOCAL_MACHINE");
		m_Root = m_Registry.getStringValue(COMMON_FILES_REGISTRY_KEY,
		                                   COMMON_FILES_REGISTRY_NAME, "");
	}

	public boolean isRegistered() {
		m_Registry.setRoot("HKEY_CLASSES_ROOT");
		// The identifier named by .EZHex is the reference that all other extensions must match.
		String key = getKey(keyEZHex);
		if ("".equals(key)) {
			logString("");
			return false;
		}
		if (!isKeyValid(key)) {
			return false;
		}
		if (!key.equals(getKey(keyEZHex))) {
			return false;
		}
		if (!key.equals(getKey(keyEZConfig))) {
			return false;
		}
		if (!key.equals(getKey(keyEZTut))) {
			return false;
		}
		if (!key.equals(getKey(keyEZTutor))) {
			return false;
		}
		if (!key.equals(getKey(keyEZUp))) {
			return false;
		}
		if (!key.equals(getKey(keyEZUpgrade))) {
			return false;
		}
		if (!key.equals(getKey(keyHcu))) {
			return false;
		}
		if (!key.equals(getKey(keyHfw))) {
			return false;
		}
		if (!key.equals(getKey(keyHol))) {
			return false;
		}
		// The empty value name reads the default value of the DefaultIcon subkey.
		String value = m_Registry.getStringValue(key + keyDefaultIcon, "", "");
		if ("".equals(value)) {
			return false;
		}
		value = m_Registry.getStringValue(key + keyCommand, "", "");
		if ("".equals(value) || !isCommandValid(value)) {
			return false;
		}
		return true;

	}

	public void repair() {
		m_Registry.setRoot("HKEY_CLASSES_ROOT");
		// detect whether there is a valid key.
		String key = detectKey();

		if (null == key) {
			logString("shared/common folder not exists. fail to repair FEH.");
			return;
		}

		String shareDir = getDirByKey(key);
		// With m_Root "C:\CF" and key Remote.Control.11, this gives "C:\CF\Remote Control Software
		// Common\RemoteCore.exe, 0", meaning icon index 0 of the executable.
		String iconString = shareDir + nameExecutable + ", 0";
		// The executable path is quoted so that a space in the path survives, which also passes
		// isCommandValid's leading-quote rule; %1 receives the opened file.
		String cmdString = "\"" + shareDir + nameExecutable + "\" \"%1\"";
		// set registry entries according to the detected key.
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
	 * detect whether a valid key exists, namely valid folder of installed RemoteControlSoftware exists.
	 * @return a vailid key or null if no valid key found.
	 */

	private String detectKey() {
		// The identifier already named by .EZHex is kept when it is one of the two known ones and
		// its folder exists. Otherwise Remote.Control.10 is tried, then Remote.Control.11.
		String key = getKey(keyEZHex);
		if ((keyRemoteControl10.equals(key) || keyRemoteControl11.equals(key)) && detectKey(key)) {
			return key;
		} else if (detectKey(keyRemoteControl10)) {
			return keyRemoteControl10;
		} else if (detectKey(keyRemoteControl11)) {
			return keyRemoteControl11;
		} else {
			logString("detectKey: Fail to detect a valid key");
			return null; // can not find a vailid key.
		}
	}

	/**
	 * Only checks that the folder exists; it does not look for the executable inside it.
	 */
	private boolean detectKey(String key) {
		File folder = new File(getDirByKey(key));
		if (folder.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * With m_Root "C:\CF", Remote.Control.10 gives "C:\CF\Remote Control Software Shared\", and
	 * any other key gives the "...Common\" folder, always ending in a separator.
	 */
	private String getDirByKey(String key) {
		String dir = m_Root + File.separator;
		if (keyRemoteControl10.equals(key)) {
			dir = dir + COMMON_FILES_SHARED + File.separator;
		} else { // for keyRemoteControl11 and giving wrong key.
			dir = dir + COMMON_FILES_COMMON + File.separator;
		}
		return dir;
	}

	/**
	 * Reads the default value of the named key under the current root; callers treat "" as
	 * missing.
	 */
	private String getKey(String name) {
		return m_Registry.getStringValue(name, "", "");
	}

	private boolean isKeyValid(String key) {
		if ("".equals(key) || key == null) {
			return false;
		} else if (keyRemoteControl10.equalsIgnoreCase(key)
		        || keyRemoteControl11.equalsIgnoreCase(key))  {
			if ("".equals(getKey(key + keyDefaultIcon))) {
				return false;
			}
			if ("".equals(getKey(key + keyCommand))) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * test whether command is valid or not.
	 * @param cmd, command to test
	 * @return true if command is valid, false otherwise.
	 */

	private boolean isCommandValid(String cmd) {
		// "\"C:\\A B\\RemoteCore.exe\" \"%1\"" passes, because its first space comes before the
		// name and it starts with a quote. "C:\A B\RemoteCore.exe %1" fails. "C:\AB\RemoteCore.exe
		// %1" passes, because its first space comes after the name.
		int posiName = cmd.indexOf(nameExecutable);
		if (posiName >= 0) {
			int posiSpace = cmd.indexOf(' ');
			if (posiSpace >= 0 && posiSpace < posiName) {
				if (!cmd.startsWith("\"")) {
					logString("isCommandValid: invalid command (no parentheses for the space in path)");
					return false;
				}
			}
			return true;
		} else { // executable of RemoteControlSoftware not found, wrong command
			logString("isCommandValid:  invalid command (executable not found)");
			return false;
		}
	}

	/**
	 * Tags each line with this class through LogUtil.
	 */
	private void logString(String line) {
		LogUtil.logString(FEHChecker.class, line);
	}
}
