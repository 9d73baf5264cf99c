package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/** This class is used to contain the various files that can make up a Harmony database file.
 *   It gets all the files (EzHex, EzUpgrade, and the XML file) that make up the Harmony database file.
 */
public class HarmonyConfigFile extends FileBase {
	private static final Logger g_logger = Logger.getLogger(HarmonyConfigFile.class);

	private static final int LAST_FIRMWARE_REGION = 2;

	private static final String FILE_NAME_PREFIX = "Region_";
	/**
	 * The whole entry name must match, including any directory part: "Region_", one or two digits,
	 * then one of the three extensions in any letter case.
	 */
	private static final Pattern PREFIX_PATTERN = Pattern.compile("^Region_[0-9]{1,2}.(Hex|EzHex|EzUpgrade)$",
			Pattern.CASE_INSENSITIVE);

	private File m_File;
	private ZipFile m_ZipFile;
	private String m_XMLFileName;
	private List m_BinaryFileNames = new ArrayList();

	/**
	 * Creates the specified HarmonyConfigFile instance.
	 *
	 * @param file   File containing the zip file contents.
	 */
	public HarmonyConfigFile(File file) throws ZipException, IOException {
		// The zip stays open for the life of this instance. It is closed only when the constructor
		// throws, or in delete().
		m_File = file;
		m_ZipFile = new ZipFile(file);
		Enumeration e = m_ZipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry)e.nextElement();
			String zipName = zipEntry.getName();
			if (isXMLFile(zipName)) {
				// At most one XML entry is allowed. The zip is closed before throwing so a
				// rejected file does not keep its handle open.
				if (null == m_XMLFileName) {
					m_XMLFileName = zipName;
				} else {
					m_ZipFile.close();
					throw new IOException("Configuration file contains 2 xml files");
				}
			} else if (isSupportedBinaryFile(zipName)) {
				m_BinaryFileNames.add(zipName);
			} else {
				// Any entry that is neither the XML file nor a matching binary file rejects the
				// whole configuration file.
				m_ZipFile.close();
				throw new IOException("Configuration file contains invalid File Name : " + zipName);
			}
		}
		// Sort the firmware files so that region 2 comes first.
		HexFileComparator comparator = new HexFileComparator();
		// Collections.sort is stable, so region 2 files move to the front and all other files keep
		// their zip entry order.
		Collections.sort(m_BinaryFileNames, comparator);
	}

	/**
	 * Delete the image file.
	 *
	 */
	public boolean delete() {
		try {
			// The zip is closed before deleting the file. A failed close is only logged, and the
			// delete is still attempted. This instance should not be used afterwards.
			m_ZipFile.close();
		} catch (IOException e) {
			g_logger.error("IO exception - can't close configuration file!");
		}
		return m_File.delete();
	}

	public String getName()
	{
		return m_ZipFile.getName();
	}

	/**
	 * Gets the binary File name portion of the harmony configuration file.
	 *
	 * @return List of strings containing the file names of the binary files.
	 */
	public List getBinaryFileNames() {
		// This returns the internal list itself, so changes made by a caller also change this
		// instance.
		return m_BinaryFileNames;
	}

	/**
	 * Gets the firmware/database region number of the binary file.
	 *
	 * @param fileName   Name of the firmware/database file.
	 * @return Integer value of the region, with -1 meaning indeterminate.
	 */
	public static int getRegionNumber(String fileName) {
		try {
			// This takes the text between the 7-character prefix and the last FILE_NAME_SEPERATOR.
			// The prefix itself is skipped by length, not checked. A null name, a missing
			// separator or non-numeric text all give -1.
			String regionNo = fileName.substring(FILE_NAME_PREFIX.length(), fileName.lastIndexOf(FILE_NAME_SEPERATOR));
			return Integer.parseInt(regionNo);
		} catch (Exception e) {
			g_logger.error("Unable to get region number: " + fileName);
			return -1;
		}
	}

	/**
	 * Converts a firmware/database file into a byte array.
	 *
	 * @param file   The file to convert.
	 * @return Byte array containing the contents of the specified file.
	 * @throws IOException
	 */
	public byte[] getBytesFromFile(File file) throws IOException {
		// The file length is cast to int and passed as the expected size.
		return getBytesFromInputStream(new FileInputStream(file), file.getName(), (int)file.length());
	}

	/**
	 * Gets the contents of the specified firmware/database file.
	 *
	 * @param fileName   Name of the firmware/database xml file.
	 * @return Byte array containing the firmware/database file.
	 * @throws IOException
	 */
	public byte[] getBytes(String fileName) throws IOException {
		ZipEntry zipEntry = m_ZipFile.getEntry(fileName);
		if (null == zipEntry) {
			throw new IOException(fileName + " was not found.");
		}
		// ZipEntry.getSize() returns -1 when the size is unknown, and that -1 is passed on
		// unchanged.
		long size = zipEntry.getSize();
		if (size > Integer.MAX_VALUE) {
			throw new IOException(fileName + " was too big!!  size > MAXINT");
		}

		return getBytesFromInputStream(getInputStreamFromZipEntry(fileName), fileName, (int)size);
	}

	/**
	 * Gets the Xml portion of the harmony configuration file.
	 *
	 * @return HarmonyConfigXml instance representing the Xml portion of the harmony configuration file.
	 */
	public HarmonyConfigXml getConfigXml() {
		// getXml() may return null. HarmonyConfigXml accepts a null root, and its getters then
		// return null or their defaults.
		return new HarmonyConfigXml(getXml());
	}

	/**
	 * Gets the contents of the XML portion of the harmony configuration file.
	 *
	 * @return Element containing the XML contents of the XML file, or null if it can't be loaded
	 */
	public Element getXml() {
		Element xmlFile = null;
		if (null != m_XMLFileName) {
			try {
				// Each call reopens and re-parses the XML entry, and the result is not cached.
				xmlFile = DomUtil.loadXmlDocument(getInputStreamFromZipEntry(m_XMLFileName));
			} catch (DocumentException e) {
				g_logger.error("Document exception - can't load xml file!");
			} catch (IOException e) {
				g_logger.error("IO exception - can't load xml file!");
			}
		}
		return xmlFile;
	}

	/**
	 * Gets the input stream associated with the entry of the specified fileName of the zip file.
	 *
	 * @param fileName   Name of the file in the EzControl zip file to get an input stream for.
	 * @return InputStream linked up to the specified entry of the zip file.
	 * @throws IOException
	 */
	private InputStream getInputStreamFromZipEntry(String fileName) throws IOException {
		ZipEntry zipEntry = m_ZipFile.getEntry(fileName);
		if (null == zipEntry) {
			throw new IOException(fileName + " was not found.");
		}
		// The stream reads from the shared ZipFile, so it stops working once delete() has closed
		// the zip.
		return m_ZipFile.getInputStream(zipEntry);
	}

	/**
	 * Determines if the specified file is a supported binary file type.
	 * <p><b>Note:</b> The file must begin with FILE_NAME_PREFIX 'Region_' and
	 *   end with one of the following extensions: 'Hex', 'EzHex', or 'EzUpgrade'.
	 *
	 * @param fileName  The name of the file to check.
	 * @return true if it is a supported hex file, otherwise false.
	 */
	private boolean isSupportedBinaryFile(String fileName) {
		if (PREFIX_PATTERN.matcher(fileName).matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A private class which compares to HEX file based on their region numbers.  These
	 *   file names must be in the form "Region_0.Hex".
	 */
	private class HexFileComparator implements Comparator {
		/**
		 * Compares the two specified files of the specified region format "Region_#.Hex"
		 *   such that region 2 always comes first; all other regions compare as equal.
		 *
		 * @param file1   The first file name to compare.
		 * @param file2   The second file name to compare.
		 * @return -1: If only file1 is in region 2.
		 *          1: If only file2 is in region 2.
		 *          0: Otherwise.
		 */
		public int compare(Object file1, Object file2) {
			// Names that cannot be parsed give -1 and are treated like any region other than 2.
			int region1 = getRegionNumber((String)file1);
			int region2 = getRegionNumber((String)file2);

			// Only membership in region 2 is ordered. All region 2 files are equal to each other,
			// and so are all the others, which keeps the ordering consistent for sorting.
			if (region1 == region2) {
				return 0;
			} else if (region1 == LAST_FIRMWARE_REGION) {
				return -1;
			} else if (region2 == LAST_FIRMWARE_REGION) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
