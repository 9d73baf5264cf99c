package com.garnelix.harmony.oemdata.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract base class for the EzHex, EzUpgrade, and XML files within an EzControl config file.
 */
public abstract class FileBase {

	protected static final String FILE_NAME_SEPERATOR = ".";

	protected static final String SUFFIX_XML = "xml";
	protected static final String SUFFIX_HEX = "Hex";
	protected static final String SUFFIX_EZHEX = "EzHex";
	protected static final String SUFFIX_EZUPGRADE = "EzUpgrade";

	public abstract String getName();

	/**
	 * Determines if a file is an XML file.
	 *
	 * @param fileName   The name of the file to check.
	 * @return true if it is an XML file, otherwise false.
	 */
	public static boolean isXMLFile(String fileName) {
		return SUFFIX_XML.equalsIgnoreCase(getFileSuffix(fileName));
	}

	/**
	 * Determines if a file is an Intel Hex file.
	 *
	 * @param fileName   The name of the file to check.
	 * @return true if it is an Intel Hex file, otherwise false.
	 */
	public static boolean isHexFile(String fileName) {
		return SUFFIX_HEX.equalsIgnoreCase(getFileSuffix(fileName));
	}

	/**
	 * Determines if a file is an EzHex file.
	 *
	 * @param fileName   The name of the file to check.
	 * @return true if it is an EzHex file, otherwise false.
	 */
	public static boolean isEzHexFile(String fileName) {
		return SUFFIX_EZHEX.equalsIgnoreCase(getFileSuffix(fileName));
	}

	/**
	 * Determines if a file is an EzUpgrade file.
	 *
	 * @param fileName   The name of the file to check.
	 * @return true if it is an EzUpgrade file, otherwise false.
	 */
	public static boolean isEzUpgradeFile(String fileName) {
		return SUFFIX_EZUPGRADE.equalsIgnoreCase(getFileSuffix(fileName));
	}

	/**
	 * Converts the passed input stream into a byte array.  The input stream will be closed
	 *   when it has been converted.
	 */
	public static byte[] getBytesFromInputStream(InputStream inputStream,
			String fileName, int streamSize) throws IOException {
		byte[] bytes = null;
		try {
			// Hex files are parsed as records rather than copied, so streamSize is not used on
			// this path.
			if (isHexFile(fileName)) {
				IntelHex32File hexFile = new IntelHex32File(inputStream);
				hexFile.parse();
				bytes = hexFile.getByteBuffer().array();
			} else {
				bytes = new byte[streamSize];
				int numRead = 0;
				// A single read may return fewer bytes than asked for, so reading repeats until
				// the array is full or read returns -1 at end of stream. If the stream is shorter
				// than streamSize, the remaining bytes stay zero.
				for (int bytesRead = 0; bytesRead < bytes.length
						&& (numRead = inputStream.read(bytes, bytesRead,
								bytes.length - bytesRead)) >= 0;) {
					bytesRead += numRead;
				}
			}
		} catch (IntelHex32File.RecordException e) {
			// Record errors are rethrown as IOException, so callers handle a single exception
			// type.
			throw new IOException("Invalid data of " + fileName + " : "
					+ e.getMessage());
		} finally {
			// This runs even when parsing throws, so the stream is always closed.
			if (inputStream != null)
				inputStream.close();
		}
		return bytes;
	}

	/**
	 * Gets the last part of the file name after the extension separator, which is generally ".".
	 *   If there is no separator then an empty string is returned.
	 *
	 * @param fileName   The name of the file to check.
	 * @return Returns the details at the end of the file name.
	 */
	private static String getFileSuffix(String fileName) {

		String suffix = "";
		if (null != fileName) {
			int index = fileName.lastIndexOf(FILE_NAME_SEPERATOR);
			if (index > -1) {
				// Only the text after the last separator counts, so "a.b.EzHex" gives "EzHex", and
				// a name ending in "." gives an empty suffix.
				suffix = fileName.substring(index + 1);
			}
		}
		return suffix;
	}

}
