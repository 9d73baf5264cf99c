/*
 * Holds a shared integer code, ERROR_COGNAC_CODE, set to 3.
 */
package com.garnelix.harmony.cognac;

public class CognacConstants {
    public static final int ERROR_COGNAC_CODE = 3;
}
