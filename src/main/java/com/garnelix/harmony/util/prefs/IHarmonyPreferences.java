package com.garnelix.harmony.util.prefs;

/**
 * Provides common access to operating system preferences systems
 * such as the Windows Registry.
 *
 */
public interface IHarmonyPreferences {

	/**
	 * In WindowsRegistryPreferences every getter falls back to a built-in default when the setting
	 * is missing.
	 */
	public boolean isProductionMachine();

	public String  getSourcePath();

	public String  getBasePath();

	public String  getProcBalancerName();

	public String  getConfigFileAppName();

	public int     getConfigFileAppPort();

}
