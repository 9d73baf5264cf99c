package com.garnelix.harmony.vodka;

/**
 * Holds URI path constants, each given with a leading slash.
 */
public class UnifiedNamespacePaths {
    // URI path for the RF configuration
    public static final String RF_CONFIGURATION = "/xmluserrfsetting";
}
