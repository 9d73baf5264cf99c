package com.garnelix.harmony.updater.patch;

/**
 * <p>
 * Title: Shared Folder Constants on Windows and MacOSX.
 * </p>
 */

public interface SharedFileConstant {	
	/**
	 * The trailing separator is needed because folder names are appended directly.
	 */
	String COMMON_FILES_FOLDER = "c:\\program files\\common files\\";
	
	String COMMON_FILES_SHARED = "Remote Control Software Shared";
		
	String COMMON_FILES_COMMON = "Remote Control Software Common";

	//full path of common shared directory
	//eg. c:\\program files\\common files\\Remote Control Software Common
	String WINDOWS_DEFAULT_SHARED_FOLDER = COMMON_FILES_FOLDER + COMMON_FILES_COMMON;
	String MACOSX_DEFAULT_SHARED_FOLDER = "/Applications/remotecore.app/Contents/Resources/java";
	
	/**
	 * Registry key and value name under which Windows records its Common Files folder.
	 */
	String COMMON_FILES_REGISTRY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
	String COMMON_FILES_REGISTRY_NAME = "CommonFilesDir";
	
	String REMOTE_CORE_EXECUTABLE = "RemoteCore.exe";
	
	String DELETE_CMD_FILE = "delete.cmd";
	String PARAMETERS_CMD_FILE = "parameters.cmd";
}
