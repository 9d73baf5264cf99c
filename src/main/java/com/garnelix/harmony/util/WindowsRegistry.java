/*
 * Reads, writes and deletes string and DWORD registry values below one root key held in static
 * fields. Every accessor builds a RegistryKey from the current root, which starts as
 * HKEY_CURRENT_USER and changes only through setRoot, so the setting is shared by all callers and
 * must be made before the accesses it should affect. Writers go through openKey, which creates a
 * missing key first; readers and deleters never create keys. hasCreatePrivilege probes another
 * root without changing the shared one.
 */
package com.garnelix.harmony.util;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import java.util.Random;

public class WindowsRegistry {

		public final static String HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
		public final static String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
		public final static String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
		public final static String HKEY_USERS = "HKEY_USERS";
		public final static String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";

		/**
		 * Root used by every key access; m_RootKeyString is kept in step with it and only appears
		 * in log messages.
		 */
		private static RootKey m_RootKey = RootKey.HKEY_CURRENT_USER;
		private static String m_RootKeyString = HKEY_CURRENT_USER;
		
		private final static String PRIVILEGE_KEY = "Software\\JavaSoft\\Prefs\\Privilege";
		private final static String PRIVILEGE_VALUE = "HasPrivilege";

		
		
		public static String getStringValue(String key, String name, String defaultValue) {
			RegistryKey rKey = new RegistryKey(m_RootKey, key);
			RegistryValue rvalue = rKey.getValue(name);
			// Only the three string types are accepted; a null value or one of another type, such
			// as a DWORD, yields defaultValue instead of a conversion.
			ValueType rtype = (null != rvalue) ? rvalue.getType() : null;
			boolean isStringType = (ValueType.REG_SZ == rtype ||
					ValueType.REG_EXPAND_SZ == rtype ||
					ValueType.REG_MULTI_SZ == rtype);

			if((null != rvalue) && isStringType)
			{
				return (String)rvalue.getData();
			}
			else
			{
				return defaultValue;
			}
		}

		public static int getDWordValue(String key, String name, int defaultValue) {
			RegistryKey rKey = new RegistryKey(m_RootKey, key);
			RegistryValue rvalue = rKey.getValue(name);
			ValueType rtype = (null != rvalue) ? rvalue.getType() : null;
			boolean isDWordType = (ValueType.REG_DWORD == rtype ||
					ValueType.REG_DWORD_BIG_ENDIAN ==  rtype ||
					ValueType.REG_DWORD_LITTLE_ENDIAN == rtype);
			if((null != rvalue) && isDWordType)
			{
				// All three DWORD variants go through this same Integer cast; any other type, or a
				// null value, falls through to defaultValue.
				int ivalue = (Integer)rvalue.getData();
				return ivalue;
			}
			else
			{
				return defaultValue;
			}
		}

		/**
		 * Goes through openKey, so a missing key is created before the value is written.
		 */
		public static void setStringValue(String key,  String name, String value) {
			RegistryKey subkey = openKey(key);
			if(null != subkey)
			{
				RegistryValue strvalue = new RegistryValue(name, value);
				subkey.setValue(strvalue);
			}
		}

		public static void setDWordValue(String key,  String name, int value) {
			RegistryKey subkey = openKey(key);
			if(null != subkey)
			{
				if(null != subkey)
				{
					RegistryValue strvalue = new RegistryValue(name, value);
					subkey.setValue(strvalue);
				}

			}
		}

		/**
		 * Does nothing when the key is absent, so a second call has the same effect as the first.
		 */
		public static void deleteKey(String subkey) {
			RegistryKey rKey = new RegistryKey(m_RootKey, subkey);
			if(rKey.exists())
			{
				rKey.delete();
			}
		}

		public static void deleteValue(String subkey, String name) {
			RegistryKey rkey = new RegistryKey(m_RootKey, subkey);
			if(rkey.exists())
			{
				rkey.deleteValue(name);
			}
		}

		/**
		 * Names are matched exactly against the constants above; any other string, including null
		 * or "HKLM", leaves both root fields unchanged without an error.
		 */
		public static void setRoot(String root) {

			if(HKEY_CLASSES_ROOT.equals(root))
			{
				m_RootKeyString = HKEY_CLASSES_ROOT;
				m_RootKey = RootKey.HKEY_CLASSES_ROOT;
			}
			else if(HKEY_CURRENT_USER.equals(root))
			{
				m_RootKeyString = HKEY_CURRENT_USER;
				m_RootKey = RootKey.HKEY_CURRENT_USER;
			}
			else if(HKEY_LOCAL_MACHINE.equals(root))
			{
				m_RootKeyString = HKEY_LOCAL_MACHINE;
				m_RootKey = RootKey.HKEY_LOCAL_MACHINE;
			}
			else if(HKEY_USERS.equals(root))
			{
				m_RootKeyString = HKEY_USERS;
				m_RootKey = RootKey.HKEY_USERS;
			}
			else if(HKEY_CURRENT_CONFIG.equals(root))
			{
				m_RootKeyString = HKEY_CURRENT_CONFIG;
				m_RootKey = RootKey.HKEY_CURRENT_CONFIG;
			}

		}

		/**
		 * The key is created if missing and returned even when creation failed; that failure is
		 * only logged, with the root name and key path.
		 */
		public static RegistryKey openKey(String keyname) {
			RegistryKey rKey = new RegistryKey(m_RootKey, keyname);
			if(!rKey.exists())
			{
				rKey.create();
			}
			
			if (null == rKey || !rKey.exists()) {
				logString( "openKey: fail to open/create key: " + m_RootKeyString + "\\" + keyname  );
			}
			
			return rKey;
		}

		/**
		 * Creates a test key under the given root key, writes a value to it and reads it back; the test key
		 * is removed again. The root key set with setRoot stays as it was.
		 * 
		 * @param root name of the root key, e.g. HKEY_LOCAL_MACHINE
		 * @return true if the key could be created, written and read back, else false
		 */
		public static boolean hasCreatePrivilege(String root) {
			RootKey savedRootKey = m_RootKey;
			String savedRootKeyString = m_RootKeyString;
			setRoot(root);
			// setRoot only maps the name to a RootKey here; both fields are restored at once, so
			// an unknown name leaves rootKey as the current root, e.g. a test for "HKLM" runs
			// under HKEY_CURRENT_USER by default.
			RootKey rootKey = m_RootKey;
			m_RootKey = savedRootKey;
			m_RootKeyString = savedRootKeyString;

			try
			{
				RegistryKey rKey = new RegistryKey(rootKey, PRIVILEGE_KEY);
				boolean existed = rKey.exists();
				if(!existed)
				{
					rKey.create();
				}
				// A fresh random number means a matching read-back proves this write worked, not a
				// value left by an earlier run.
				String value = String.valueOf(new Random().nextInt());
				rKey.setValue(new RegistryValue(PRIVILEGE_VALUE, value));
				RegistryValue rvalue = rKey.getValue(PRIVILEGE_VALUE);
				boolean result = (null != rvalue) && value.equals(rvalue.getData());
				// Cleanup mirrors what was found: a key that already existed keeps its other
				// values and loses only the test value, while a key created here is removed whole.
				if(existed)
				{
					rKey.deleteValue(PRIVILEGE_VALUE);
				}
				else
				{
					rKey.delete();
				}
				return result;
			}
			catch(Exception e)
			{
				logString( "hasCreatePrivilege: no privilege to create a key under " + root + ": " + e.getMessage() );
				return false;
			}
		}

		private static void logString(String line) {
			LogUtil.logString(WindowsRegistry.class, line);
		}

}
