/*
 * Reads server settings from the HarmonyServer subkey under the root opened by the default
 * HarmonyRegistry constructor, and uses fixed defaults when an entry is absent.
 */
package com.garnelix.harmony.util.prefs;

/**
 * Implements IHarmonyPreferences as an extension of the HarmonyRegistry class.
 *
 */
public class WindowsRegistryPreferences
extends      HarmonyRegistry
implements   IHarmonyPreferences {

	public boolean isProductionMachine() {
		int isProd =
			getDWordValue(
				"HarmonyServer",
				"IsProduction",
				0);
		// Only a stored DWORD of exactly 1 counts, so a value of 2 or a missing entry both give
		// false.
		return (1 == isProd);
	}

	public String  getSourcePath() {
		return getPathImp(
			"HarmonyServer",
			"SourcePath",
			"S:\\");
	}

	public String  getBasePath() {
		return getPathImp(
			"HarmonyServer",
			"BasePath",
			"C:\\EasyZapperCompile\\");
	}

	public String  getProcBalancerName() {
		return getStringValue(
			"HarmonyServer",
			"ProcBalancerName",
			"balancer.example");
	}

	public String  getConfigFileAppName() {
		return getStringValue(
			"HarmonyServer",
			"ConfigFileAppName",
			"EasyZapperCompile");
	}

	public int     getConfigFileAppPort() {
		return getDWordValue(
			"HarmonyServer",
			"ConfigFileAppPort",
			8659);
	}

	// Reads a path value and makes sure it ends with a backslash
	private String getPathImp(
		String        subkey,
		String        name,
		String        def) {
		String path = getStringValue(
			subkey,
			name,
			def);
		// For example, a stored "D:\src" becomes "D:\src\"; the defaults already end in a
		// backslash and pass through unchanged.
		return (path.endsWith("\\")) ? path : path + "\\";
	}

}
