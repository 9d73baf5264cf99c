/*
 * Offers the same static registry operations as WindowsRegistry but calls them through reflection,
 * so that class and its registry library are loaded only when OSUtil reports Windows. Elsewhere
 * each operation does nothing, the getters return their default and hasCreatePrivilege returns
 * true. Each call looks up the class and method by name and parameter types anew, passes the
 * arguments as an Object array and invokes the static method; exceptions are logged and swallowed,
 * so callers see only a default result or unchanged state. The root chosen with setRoot lives in
 * WindowsRegistry's static fields and applies to all later calls.
 */
package com.garnelix.harmony.util.registry;

import com.garnelix.harmony.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RegistryWrapper {

	// looked up by reflection, and only on Windows
	private static final String WINDOWS_REGISTRY_CLASS = "com.garnelix.harmony.util.WindowsRegistry";

	
	
	public static String getStringValue(String key, String name, String defaultValue) {
		// Starting from defaultValue means that off Windows, or after any exception, the caller
		// gets its own default back; on success the delegate already returns defaultValue for a
		// missing or non-string value.
		String value = defaultValue;

		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				// These types must match the target's declared parameters exactly, since
				// getDeclaredMethod does no widening or boxing.
				Class[] types = { 
						String.class, 
						String.class, 
						String.class };
				Object[] params = { key, name, defaultValue };
				Method method = clazz.getDeclaredMethod( "getStringValue", types );
				// For a static method invoke ignores its first argument; the class object is only
				// passed to fill that place.
				value = (String) method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				// Wraps any exception thrown inside the WindowsRegistry method itself.
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
		
		return value;
	}
	
	public static int getDWordValue(String key, String name, int defaultValue) {
		// As with getStringValue, off Windows or after any exception the caller's default comes
		// back unchanged.
		int value = defaultValue;

		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class, 
						String.class,
						int.class };
				Object[] params = { key, name, new Integer( defaultValue) };
				Method method = clazz.getDeclaredMethod( "getDWordValue", types );
				// invoke returns the int result boxed, so a stored DWORD of 5 arrives as Integer 5
				// and is unwrapped to 5 here.
				Integer val = (Integer) method.invoke( clazz, params);
				value = val.intValue();
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
		
		return value;
	}

	/**
	 * Does nothing off Windows; on Windows the delegate creates the key when needed before
	 * writing.
	 */
	public static void setStringValue(String key,  String name, String value) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class, 
						String.class,
						String.class};
				Object[] params = { key, name, value };
				Method method = clazz.getDeclaredMethod( "setStringValue", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}

	public static void setDWordValue(String key,  String name, int value) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class, 
						String.class,
						int.class };
				// The int is boxed to fit the Object array, and invoke unboxes it again for the
				// int.class parameter.
				Object[] params = { key, name, new Integer(value) };
				Method method = clazz.getDeclaredMethod( "setDWordValue", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Removes the key under the current root; the delegate skips a key that does not exist, and
	 * any failure is only logged.
	 */
	public static void deleteKey(String subkey) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class
						};
				Object[] params = { subkey };
				Method method = clazz.getDeclaredMethod( "deleteKey", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Deletes one named value; nothing happens when the key itself does not exist.
	 */
	public static void deleteValue(String subkey, String name) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );

				Class[] types = { 
						String.class, 
						String.class
						};
				Object[] params = { subkey, name };
				Method method = clazz.getDeclaredMethod( "deleteValue", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Changes the root for all later calls, whether made through this class or on WindowsRegistry
	 * directly, since the state is static there; an unknown name leaves the root as it was.
	 */
	public static void setRoot(String root) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class
						};
				Object[] params = { root };
				Method method = clazz.getDeclaredMethod( "setRoot", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}
	
	/**
	 * The RegistryKey the delegate returns is discarded, so the only effect is creating the key
	 * when it is missing.
	 */
	public static void openKey(String keyname) {
		if ( OSUtil.isWindowsOS() ) {
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class
						};
				Object[] params = { keyname };
				Method method = clazz.getDeclaredMethod( "openKey", types );
				method.invoke( clazz, params);
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (SecurityException e) {
				logString( "SecurityException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (IllegalArgumentException e) {
				logString( "IllegalArgumentException occurs. " + e.getMessage() );
			}
			catch (IllegalAccessException e) {
				logString( "IllegalAccessException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
	}

	/**
	 * Checks if the current user may create a key under the given root key, write a value to it and read it back.
	 * Outside Windows there is no registry to guard, so the check passes.
	 * 
	 * @param root name of the root key, e.g. "HKEY_LOCAL_MACHINE"
	 * @return true if the key could be created, written and read back, else false
	 */
	public static boolean hasCreatePrivilege(String root) {
		// true stays the answer when not on Windows; on Windows it is reset to false so that any
		// exception leaves a denial.
		boolean result = true;

		if ( OSUtil.isWindowsOS() ) {
			result = false;
			try{ 
				Class clazz = Class.forName( WINDOWS_REGISTRY_CLASS );
				
				Class[] types = { 
						String.class
						};
				Object[] params = { root };
				Method method = clazz.getDeclaredMethod( "hasCreatePrivilege", types );
				// The delegate's primitive boolean result arrives boxed as a Boolean.
				Boolean val = (Boolean) method.invoke( clazz, params);
				result = val.booleanValue();
			} 
			catch (ClassNotFoundException e) {
				logString( "ClassNotFoundException occurs. " + e.getMessage() );
			}
			catch (NoSuchMethodException e) {
				logString( "NoSuchMethodException occurs. " + e.getMessage() );
			}
			catch (InvocationTargetException e) {
				logString( "InvocationTargetException occurs. " + e.getMessage() );
			}
			catch (Exception e) {
				logString( "Exception occurs. " + e.getMessage() );
			}
		}
		
		return result;
	}

	/**
	 * Checks if the current user has the administrator's right to create keys under HKEY_LOCAL_MACHINE.
	 * 
	 * @return true if a key under HKEY_LOCAL_MACHINE could be created, written and read back, else false
	 */
	public static boolean hasAdminPrivilege() {
		// The string must equal WindowsRegistry.HKEY_LOCAL_MACHINE exactly, otherwise setRoot's
		// lookup fails and the probe runs under the current root instead.
		return hasCreatePrivilege( "HKEY_LOCAL_MACHINE" );
	}

	private static void logString(String line) {
		// Passes this class to LogUtil with each message.
		LogUtil.logString(RegistryWrapper.class, line);
	}
}
