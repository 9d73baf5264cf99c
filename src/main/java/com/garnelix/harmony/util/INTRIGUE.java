/*
 * Debug checks and console tracing, all gated by one flag read once at class load; when the flag
 * is off, every method does nothing.
 */
package com.garnelix.harmony.util;

import java.util.Date;
import java.util.prefs.Preferences;

public class INTRIGUE {

	private static final boolean g_IsEnabled;

	static {
		Preferences pPrefs = Preferences.userNodeForPackage(INTRIGUE.class);
		// A missing "debug" key in this package's user preferences node yields true, so checks run
		// unless a preference turns them off.
		g_IsEnabled = pPrefs.getBoolean("debug", true);
	}

	public static void ASSERT(boolean i_Condition) {
		if (g_IsEnabled) {
			if (!i_Condition) {
				System.out.println("ASSERT FAILED");
				// Throwing Error rather than an exception means catch (Exception) blocks do not
				// swallow the failure.
				throw new Error();
			}
		}
	}

	public static void ASSERT_PTR(Object i_pData) {
		if (g_IsEnabled) {
			if (i_pData == null) {
				System.out.println("ASSERT_PTR FAILED");
				throw new Error();
			}
		}
	}

	public static void ERROR(String i_String) {
		if (g_IsEnabled) {
			TRACE("***ERROR: " + i_String);
		}
	}

	public static void TRACE(String i_String) {
		if (g_IsEnabled) {
			// Each line is prefixed with the current Date's toString and flushed at once.
			System.out.println(new Date().toString() + ": " + i_String);
			System.out.flush();
		}
	}

	public static void TRACE(int i_Value) {
		if (g_IsEnabled) {
			TRACE(Integer.toString(i_Value));
		}
	}

	public static void DUMP(int i_Value) {
		if (g_IsEnabled) {
			TRACE(Integer.toString(i_Value));
		}
	}

	public static void DUMP(double i_Value) {
		if (g_IsEnabled) {
			TRACE(Double.toString(i_Value));
		}
	}
}
