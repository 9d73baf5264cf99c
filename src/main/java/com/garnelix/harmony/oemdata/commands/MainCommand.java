/*
 * Defines the slash-prefixed command line switches as constants and groups all eight in one array
 * that getSupportedArguments hands out.
 */
package com.garnelix.harmony.oemdata.commands;

/**
 * Command line arguments.
 *
 */
public class MainCommand
{
    public static final String ARGUMENT_MONITOR = "/monitor";
    public static final String ARGUMENT_STOP = "/stop";
    public static final String ARGUMENT_LAUNCHBROWSER = "/launchbrowser";
    public static final String ARGUMENT_URL = "/url";
    public static final String ARGUMENT_CONFIG = "/config";
    public static final String ARGUMENT_VENDOR = "/vendor";
    public static final String ARGUMENT_DEBUG = "/debug";
    public static final String ARGUMENT_LANG = "/lang";

    /**
     * The trailing comma after ARGUMENT_LANG adds no element.
     */
    private static final String[] SUPPORTED_ARGUMENTS =
    {
        ARGUMENT_MONITOR,
        ARGUMENT_STOP,
        ARGUMENT_LAUNCHBROWSER,
        ARGUMENT_URL,
        ARGUMENT_CONFIG,
        ARGUMENT_VENDOR,
        ARGUMENT_DEBUG,
        ARGUMENT_LANG,

    };

    /**
     * Returns the same array instance on each call rather than a copy.
     */
    public static String[] getSupportedArguments()
    {
        return SUPPORTED_ARGUMENTS;
    }


}
