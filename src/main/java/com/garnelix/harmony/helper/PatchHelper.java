/*
 * On macOS, reads a command file from the working directory, deletes it, and hands its UTF-8 text
 * as the single argument to the `open` command, then exits the JVM. Debug logging to a log file in
 * the system temp folder is on only if a marker file exists there at startup. main sets the shared
 * static debug state before its first logString call, and logString depends on that order.
 */
package com.garnelix.harmony.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class PatchHelper {

	public static final String COMMAND_FILE_NAME = "patchhelper.cmd";
	public static final String DEBUG_FILE_NAME = "patchhelper.log";

	private static final String ENABLE_DEBUG_FILE_NAME = "rcdebug.cmd";

	private static final String SYSTEM_TEMP_FOLDER = "java.io.tmpdir";

	/**
	 * Read by logString; stays false when java.io.tmpdir is unset, so nothing is logged in that
	 * case.
	 */
	private static boolean ENABLE_DEBUG = false;

	private static File debugOutputFolder = null;
	private static File debugOutputFile = null;

	public static void main(String[] args) {
		// init for debug purpose
		String tmpDir = System.getProperty(SYSTEM_TEMP_FOLDER);
		if (null != tmpDir) {
			debugOutputFolder = new File(tmpDir);
			debugOutputFile = new File(debugOutputFolder, DEBUG_FILE_NAME);
			File debugEnableFile = new File(debugOutputFolder, ENABLE_DEBUG_FILE_NAME);
			if (debugEnableFile.exists()) {
				// logString appends, so the old log is removed to start each debug run with a
				// fresh file.
				debugOutputFile.delete();

				ENABLE_DEBUG = true;
			} else {
				ENABLE_DEBUG = false;
			}
		}

		logString("Enter PatchHelper");

		if (isMacOsx()) {
			String folder = "";
			try {
				// "." resolves against the process's working directory, so the command file is
				// looked up where the process was started.
				File file = new File(".");
				folder = file.getCanonicalPath();
			} catch (IOException e) {
			}
			logString("The folder is: " + folder);

			if (null != folder) {
				File commandFile = new File(folder, COMMAND_FILE_NAME);

				if (commandFile.exists()) {
					byte[] command = loadBinaryFromFile(commandFile);
					// Deleted right after reading and before executing, so one command file is
					// acted on once even if exec fails.
					commandFile.delete();

					try {
						String commandString = new String(command, "UTF-8");
						if (!"".equals(commandString)) {
							// An array keeps the whole file content as one argument, so a path
							// such as "/Applications/My App.app" is not split at the space.
							String[] cmdArray = new String[2];
							cmdArray[0] = "open";
							cmdArray[1] = commandString;

							try {
								Runtime launcher = Runtime.getRuntime();
								launcher.exec(cmdArray);

								logString("Command executed: " + cmdArray[0] + " " + cmdArray[1]);
							} catch (IOException ioe) {
								logString("IOException occurs. " + ioe.getMessage());
							}
						} else {
							logString("No content in file: " + COMMAND_FILE_NAME + ". Do nothing.");
						}
					} catch (UnsupportedEncodingException uee) {
						logString("UnsupportedEncodingException: " + uee.getMessage() + ". Do nothing.");
					}
				} else {
					logString("File not found: " + commandFile.getAbsolutePath() + ". Do nothing.");
				}
			} else {
				logString("Can not locate Java Root folder. Do nothing.");
			}
		} else {
			logString("Un-supported OS detected. Do nothing.");
		}

		// Exit status is 0 whatever branch was taken above.
		System.exit(0);
	}

	private static byte[] loadBinaryFromFile(File file) {
		InputStream inStream = null;

		try {
			inStream = new FileInputStream(file);

			// The file length sizes the buffer; an empty file or any open or read error yields an
			// empty array, which main treats as "no content".
			long numBytes = file.length();
			if (numBytes > 0) {
				byte[] returnValue = new byte[(int) numBytes];
				inStream.read(returnValue);
				return returnValue;
			} else {
				return new byte[0];
			}
		} catch (FileNotFoundException notFoundException) {
			return new byte[0];
		} catch (IOException ioException) {
			return new byte[0];
		} finally {
			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	public static boolean isMacOsx() {
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.startsWith("mac os x")) {
			return true;
		}
		return false;
	}

	private static void logString(String debugMessage) {
		if (ENABLE_DEBUG) {
			FileWriter fileWriter = null;

			try {

				fileWriter = new FileWriter(debugOutputFile, true);
				// Each line carries the class name and ends with CRLF; write errors are swallowed
				// so logging never stops main.
				fileWriter.write(PatchHelper.class.getName() + ": " + debugMessage + "\r\n");
			} catch (IOException e) {
			} finally {
				if (null != fileWriter) {
					try {
						fileWriter.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
