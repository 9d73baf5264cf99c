package com.garnelix.harmony.updater.patch;

/**
 * Contains the configurations for handling the shared files in patch installation
 */

public interface SharedFileConstant
{
  // prefix for available platform folder
  String COMMON_FILES_FOLDER = "c:\\program files\\common files\\";
  // file indicating the existence of shared folder
  String COMMON_FILES_SHARED = "Remote Control Software Shared";
  // file indicating the existence of common folder
  String COMMON_FILES_COMMON = "Remote Control Software Common";
  // default shared folder
  String WINDOWS_DEFAULT_SHARED_FOLDER = "c:\\program files\\common files\\Remote Control Software Common";
  /**
   * This is the Mac counterpart of the Windows default shared folder, written with forward slashes
   * and lying inside the application bundle.
   */
  String MACOSX_DEFAULT_SHARED_FOLDER = "/Applications/remotecore.app/Contents/Resources/Java";
  // registry key for common files
  String COMMON_FILES_REGISTRY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
  // registry name for common files
  String COMMON_FILES_REGISTRY_NAME = "CommonFilesDir";
  // main program of Harmony Remote Control software
  String REMOTE_CORE_EXECUTABLE = "RemoteCore.exe";
  // command line file for file deletion
  String DELETE_CMD_FILE = "delete.cmd";
  // parameter file for parameter passing
  String PARAMETERS_CMD_FILE = "parameters.cmd";
}
