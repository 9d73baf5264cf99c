/*
 * Names the tags, attributes and values of the download.xml patch description, shared by code such
 * as DownloadCache that reads it.
 */
package com.garnelix.harmony.updater.patch;

public interface IPatchConstant {
	//tag names
	String TAG_VERSION = "version";
	String TAG_PATCH_CAPITAL = "Patch";
	String TAG_PATCH = "patch";
	String TAG_DOWNLOAD_CAPITAL = "Download";
	String TAG_DOWNLOAD = "download";
	String TAG_DOWNLOADURL = "DownloadUrl";
	String TAG_NOTHING = "Nothing";
	/**
	 * DownloadCache selects these under the platform element that matches the current OS.
	 */
	String TAG_ELEMENT = "element";
	String TAG_PLATFORM = "platform";
	String TAG_LANGUAGE = "language";
	String TAG_NAME = "name";
	String TAG_CHECKSUM = "checksum";
	String TAG_URL = "url";
	String TAG_SIZE = "size";
	String TAG_REPLACE = "replace";
	String TAG_SCRIPT = "script";
	String TAG_POSTACTION = "postaction";
	String TAG_REGISTRY = "registry";
	String TAG_TYPE = "type";
	String TAG_COMMAND = "command";
	String TAG_APPLESCRIPT = "applescript";
	String TAG_TARGETNAME = "targetname";
	String TAG_ACTION = "action";
	String TAG_ROOT = "root";
	String TAG_KEY = "key";
	String TAG_VALUE = "value";
	String TAG_PARAMETER = "parameter";
	String TAG_FILE = "file";
	String TAG_DIRECTORY = "dir";
	
	//attribute names
	String ATTR_TYPE = "type";
	/**
	 * A missing or empty os counts as VALUE_WINDOWS. Matching ignores case, so "mac osx" matches
	 * VALUE_MACOSX.
	 */
	String ATTR_OS = "os";
	String ATTR_VENDOR = "vendor";
	
	//values
	String VALUE_MACOSX = "Mac Osx";
	String VALUE_ADD = "add";
	String VALUE_REMOVE = "remove";
	String VALUE_MODIFY = "modify";
	String VALUE_DEFAULT = "default";
	String VALUE_OBJECT = "object";
	String VALUE_JARENTITY = "jarentity";
	String VALUE_STATIC = "static";
	/**
	 * For these file-like types, and for a missing type, the named entry must exist in the cache
	 * folder. A regular file must also match its checksum.
	 */
	String VALUE_FILE = "file";
	String VALUE_SHARE = "share";
	String VALUE_SPECIAL = "special";
	String VALUE_EXECUTE = "execute";
	String VALUE_EXTRACT = "extract";
	String VALUE_DONOTHING = "donothing";
	/**
	 * A registry element is valid only when its action, root and key sub-elements are all present.
	 */
	String VALUE_REGISTRY = "registry";
	String VALUE_FILEHANDLER = "File Handler";
	String VALUE_EXIT = "exit";
	String VALUE_EXTRACTANDRUN = "extract_and_run";
	String VALUE_STRING = "string";
	String VALUE_DWORD = "dword";
	String VALUE_WINDOWS = "Windows";
}
