/*
 * Reads string and DWORD values from the Windows registry under a root key in HKEY_LOCAL_MACHINE,
 * returning a caller-supplied default when a key or value can't be read. The constructor opens the
 * root once, and each getter goes through getValueImp, which opens the subkey, reads the value and
 * closes the subkey again.
 */
package com.garnelix.harmony.util.prefs;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

/**
 * Accesess registry keys and values
 */
public class HarmonyRegistry {
	private static final String	REG_HARMONY_ROOT	= "SOFTWARE\\IntrigueTechnologies.com\\";
	private RegistryKey			harmonyRoot			= null;

	public HarmonyRegistry() {
		this(REG_HARMONY_ROOT);
	}

	public HarmonyRegistry(String rootPath) {
		// If opening rootPath fails, harmonyRoot keeps this hive value, so later lookups resolve
		// subKey directly under HKEY_LOCAL_MACHINE.
		harmonyRoot = Registry.HKEY_LOCAL_MACHINE;
		try {
			harmonyRoot = harmonyRoot.openSubKey(rootPath);
		} catch (NoSuchKeyException nske) {
			// nothing to do
		} catch (RegistryException re) {
			// nothing to do failed to init
		}
	}

	public String getStringValue(String subKey, String valueName, String defValue) {
		// The value must be stored as a string for this cast; a null result falls back to
		// defValue.
		RegStringValue regValue = (RegStringValue) getValueImp(subKey, valueName);
		return (regValue == null) ? defValue : regValue.getData();
	}

	public int getDWordValue(String subKey, String valueName, int defValue) {
		RegDWordValue regValue = (RegDWordValue) getValueImp(subKey, valueName);
		return (regValue == null) ? defValue : regValue.getData();
	}

	private RegistryValue getValueImp(String subKey, String valueName) {
		RegistryKey regKey = null;
		RegistryValue regValue = null;
		try {
			regKey = harmonyRoot.openSubKey(subKey);
			regValue = regKey.getValue(valueName);
		} catch (NoSuchKeyException nske) {
			// nothing to do key not found
		} catch (NoSuchValueException nsve) {
			// nothing to do value not found
		} catch (RegistryException re) {
			// nothing to do failed to init
		} finally {
			// regKey stays null when openSubKey threw, so only an opened subkey is closed, and a
			// close error is ignored so the value already read is still returned.
			if (regKey != null) {
				try {
					regKey.closeKey();
				} catch (RegistryException re) {
					// nothing to do
				}
			}
		}
		// Null means the subkey or value was missing or the read failed.
		return regValue;
	}
}
