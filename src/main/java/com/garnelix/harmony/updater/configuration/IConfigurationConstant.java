/*
 * Shared names for the configuration XML: TAG_ constants are element names, ATTR_ constants are
 * attribute names, and VALUE_ constants are literal attribute or text values. ConfigurationLoader
 * implements this interface to use the names unqualified. Child elements are selected by XPath,
 * whose name matching is case-sensitive, so configuration files must use these exact spellings.
 * The loader compares only the root tag and the os attribute ignoring case.
 */
package com.garnelix.harmony.updater.configuration;

public interface IConfigurationConstant {

	public static final String TAG_CLASS = "class";

	public static final String TAG_CLASSPATH = "classpath";

	public static final String TAG_CONFIGURATION = "configuration";

	/**
	 * The loader looks for a child element with exactly this spelling; a file using any other
	 * spelling gets no dependency processing.
	 */
	public static final String TAG_DEPENDENCIES = "dependecies";

	/**
	 * Used both for directory entries inside classpath and librarypath and for the directory of
	 * launcher, helper, jre and gre.
	 */
	public static final String TAG_DIRECTORY = "dir";

	public static final String TAG_FILE = "file";

	public static final String TAG_LAUNCHSETTINGS = "launchsettings";

	public static final String TAG_LIBRARYPATH = "librarypath";

	public static final String TAG_METHOD = "method";

	public static final String TAG_PARAMETER = "parameter";

	public static final String TAG_PLATFORM = "platform";

	public static final String TAG_TYPE = "type";

	public static final String TAG_HELPER = "helper";

	public static final String TAG_LAUNCHER = "launcher";

	public static final String TAG_GRE = "gre";

	public static final String TAG_JRE = "jre";

	public static final String TAG_ACTION = "action";

	public static final String TAG_APPLESCRIPT = "applescript";

	public static final String TAG_CHECKSUM = "checksum";

	public static final String TAG_COMMAND = "command";

	public static final String TAG_DOWNLOAD = "download";

	/**
	 * The DownloadUrl, Download and Patch names keep their capitalised spelling, separate from the
	 * lowercase download and patch tags, because element matching is case-sensitive.
	 */
	public static final String TAG_DOWNLOADURL = "DownloadUrl";

	public static final String TAG_DOWNLOAD_CAPITAL = "Download";

	public static final String TAG_ELEMENT = "element";

	public static final String TAG_KEY = "key";

	public static final String TAG_LANGUAGE = "language";

	public static final String TAG_NAME = "name";

	public static final String TAG_NOTHING = "Nothing";

	public static final String TAG_PATCH = "patch";

	public static final String TAG_PATCH_CAPITAL = "Patch";

	public static final String TAG_POSTACTION = "postaction";

	public static final String TAG_PRODUCT = "product";

	public static final String TAG_REGISTRY = "registry";

	public static final String TAG_REPLACE = "replace";

	public static final String TAG_ROOT = "root";

	public static final String TAG_SCRIPT = "script";

	public static final String TAG_SIZE = "size";

	public static final String TAG_TARGETNAME = "targetname";

	public static final String TAG_URL = "url";

	public static final String TAG_VALUE = "value";

	public static final String TAG_VERSION = "version";

	/**
	 * Attribute of a platform element whose value is compared with VALUE_WINDOWS or VALUE_MACOSX
	 * to select the platform matching the running OS.
	 */
	public static final String ATTR_OS = "os";

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_VENDOR = "vendor";

	public static final String VALUE_ADD = "add";

	public static final String VALUE_DEFAULT = "default";

	public static final String VALUE_DONOTHING = "donothing";

	public static final String VALUE_DWORD = "dword";

	public static final String VALUE_EXECUTE = "execute";

	public static final String VALUE_EXIT = "exit";

	public static final String VALUE_EXTRACT = "extract";

	public static final String VALUE_EXTRACTANDRUN = "extract_and_run";

	public static final String VALUE_FILE = "file";

	public static final String VALUE_FILEHANDLER = "File Handler";

	public static final String VALUE_JARENTITY = "jarentity";

	/**
	 * Must match an os attribute ignoring case, so "mac osx" also selects the Mac OS X platform.
	 */
	public static final String VALUE_MACOSX = "Mac Osx";

	public static final String VALUE_MODIFY = "modify";

	public static final String VALUE_OBJECT = "object";

	public static final String VALUE_REGISTRY = "registry";

	public static final String VALUE_REMOVE = "remove";

	public static final String VALUE_SHARE = "share";

	public static final String VALUE_SPECIAL = "special";

	public static final String VALUE_STATIC = "static";

	public static final String VALUE_STRING = "string";

	public static final String VALUE_WINDOWS = "Windows";

}
