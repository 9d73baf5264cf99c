/*
 * Reads typed values from the Windows registry beneath one key under HKEY_LOCAL_MACHINE, and
 * returns caller-supplied defaults whenever a key or value cannot be read.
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
 * HarmonyRegistry provides a means to access values in the computer's
 * registry. It is used by the WindowsRegistryPrefrences object.
 *
 */
public class HarmonyRegistry {

	private RegistryKey harmonyRoot = null;

        private static final String REG_HARMONY_ROOT =
                "SOFTWARE\\IntrigueTechnologies.com\\";

        public HarmonyRegistry() {
            this(REG_HARMONY_ROOT);
        }

	public HarmonyRegistry(String path) {
		// If the path cannot be opened, harmonyRoot stays at the HKEY_LOCAL_MACHINE root, and
		// later subkeys are resolved from there.
		harmonyRoot = Registry.HKEY_LOCAL_MACHINE;
		try {
			harmonyRoot = harmonyRoot.openSubKey(path);
		} catch (NoSuchKeyException nske) {
		} catch (RegistryException e) {
		}
	}

	public String getStringValue(
		String        subkey,
		String        name,
		String        def) {
		RegStringValue value = (RegStringValue)getValueImp(subkey, name);
		// getValueImp yields null on any registry failure, which maps to def; a value that is
		// found is cast to the string value type.
		return (null == value) ? def : value.getData();
	}

	public int getDWordValue(
		String        subkey,
		String        name,
		int           def) {
		RegDWordValue value = (RegDWordValue)getValueImp(subkey, name);
		return (null == value) ? def : value.getData();
	}

	private RegistryValue getValueImp(
		String        subkey,
		String        name) {
		RegistryKey regKey = null;
		RegistryValue  value  = null;

		try {
			// Each lookup opens its own subkey and closes it in finally, so no handle outlives the
			// call; any error leaves value null.
			regKey = harmonyRoot.openSubKey(subkey);
			value  = regKey.getValue(name);
		} catch (NoSuchKeyException  nske) {
		} catch (NoSuchValueException nsve) {
		} catch (RegistryException    re  ) {
		} finally {
			if (null != regKey) try { regKey.closeKey(); } catch (RegistryException closeError) {}
		}

		return value;
	}

}
