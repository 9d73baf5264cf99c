/*
 * Holds one unit's version data, read from a VERSIONINFORMATION/VERSION element, together with the
 * client software strings, and decides whether the unit meets version constraints given as XML.
 * The constructor reads the values once, and addToXml copies them into another element.
 * matchVersion treats a list of VERSION constraints as alternatives, and matchVersionTag requires
 * every field inside a single constraint to match. Each field is compared through matchString, and
 * board values are first normalised by getConvertedBoardRevision.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.util.DomUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class VersionHelper {

	private static final Logger g_logger = Logger.getLogger(VersionHelper.class);

	/**
	 * Becomes true only when the constructor receives a non-null element. It gates addToXml and is
	 * reported by isValid.
	 */
	private boolean m_IsValid = false;
	private String m_ClientSoftware;
	private String m_ClientSoftwareType;
	private String m_Firmware = null;
	private String m_FirmwareType = null;
	private String m_Board = null;
	private String m_Flash = null;
	private String m_Protocol = null;
	private String m_Architecture = null;
	private String m_Skin = null;
	private String m_Id = null;
	private String m_FriendlyHWRev = null;
	private String m_FriendlyFWRev = null;

	public VersionHelper(String i_ClientSoftware, String i_ClientSoftwareType, Element versionXml) {
		assert !m_IsValid;
		m_ClientSoftware = i_ClientSoftware;
		m_ClientSoftwareType = i_ClientSoftwareType;
		if (versionXml != null) {
			Element version = DomUtil.getSingleChild(versionXml, "VERSIONINFORMATION/VERSION");
			m_Firmware = DomUtil.getXmlValue(version, "SOFTWARE");
			m_FirmwareType = DomUtil.getXmlValue(version, "SOFTWARETYPE");
			m_Id = DomUtil.getXmlValue(version, "ID");
			m_Board = DomUtil.getXmlValue(version, "BOARD");
			m_Flash = DomUtil.getXmlValue(version, "FLASH");
			m_Protocol = DomUtil.getXmlValue(version, "PROTOCOL");
			m_Architecture = DomUtil.getXmlValue(version, "ARCHITECTURE");
			m_Skin = DomUtil.getXmlValue(version, "SKIN");
			// The two friendly revision fields are kept only for their getters. addToXml does not
			// write them back.
			m_FriendlyHWRev = DomUtil.getXmlValue(version, "HARDWAREREVISION");
			m_FriendlyFWRev = DomUtil.getXmlValue(version, "FIRMWAREREVISION");
			m_IsValid = true;
		}
	}

	public void addToXml(Element pVersion) {
		assert pVersion != null;
		// An instance built from null XML writes nothing, not even the client software strings.
		if (m_IsValid) {
			DomUtil.setXmlValue(pVersion, "CLIENTSOFTWARE", m_ClientSoftware);
			DomUtil.setXmlValue(pVersion, "CLIENTSOFTWARETYPE", m_ClientSoftwareType);
			DomUtil.setXmlValue(pVersion, "SOFTWARE", m_Firmware);
			DomUtil.setXmlValue(pVersion, "SOFTWARETYPE", m_FirmwareType);
			DomUtil.setXmlValue(pVersion, "ID", m_Id);
			DomUtil.setXmlValue(pVersion, "BOARD", m_Board);
			DomUtil.setXmlValue(pVersion, "FLASH", m_Flash);
			DomUtil.setXmlValue(pVersion, "PROTOCOL", m_Protocol);
			DomUtil.setXmlValue(pVersion, "ARCHITECTURE", m_Architecture);
			DomUtil.setXmlValue(pVersion, "SKIN", m_Skin);
		}
	}

	public boolean isValid() {
		return m_IsValid;
	}

	/**
	 * A null constraint matches any unit. Without VERSION children the element itself is taken as
	 * one constraint. Otherwise the first VERSION child that matches returns true, so the children
	 * act as OR alternatives, and false means none of them matched.
	 */
	public boolean matchVersion(String softwareVersion, Element i_Versions) {
		if (i_Versions == null) {
			return true;
		}
		// if VERSION elements exist, check each version to see if one matches
		List versionsList = i_Versions.elements("VERSION");
		if (versionsList.isEmpty()) {
			if (matchVersionTag(softwareVersion, i_Versions)) {
				return true;
			}
		} else {
			for (int index = 0; index < versionsList.size(); index++) {
				Element version = (Element) versionsList.get(index);
				// test if the version matched
				if (matchVersionTag(softwareVersion, version)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null element matches. A CLIENTSOFTWARE child switches to an exact, case-sensitive text
	 * comparison against softwareVersion, and the hardware fields are then ignored.
	 */
	private boolean matchVersionTag(String softwareVersion, Element i_version) {
		if (i_version == null) {
			return true;
		}
		boolean returnValue = false;
		Element pClientSoftwareVersion = DomUtil.getSingleChild(i_version, "CLIENTSOFTWARE");
		if (pClientSoftwareVersion != null) {
			if (DomUtil.getText(pClientSoftwareVersion).equals(softwareVersion)) {
				returnValue = true;
			}
		} else {
			// Every hardware check runs even after one has failed, so that each mismatch is
			// logged. The result is true only if all six pass.
			returnValue = true;
			// Each field is read from the upper-case tag, then from the mixed-case tag, with the
			// unit's own value as the default. A constraint that leaves a field out therefore
			// compares the unit with itself.
			String bver = getXmlValue(i_version, "BOARD", "Board", m_Board);
			// The constraint board and the unit board go through the same conversion, so a legacy
			// integer and a dotted value are compared in one form.
			String board = getConvertedBoardRevision(bver);
			String unitBoard = getConvertedBoardRevision(m_Board);
			String flash = getXmlValue(i_version, "FLASH", "Flash", m_Flash);
			String softwareType = getXmlValue(i_version, "SOFTWARETYPE", "SoftwareType", m_FirmwareType);

			String protocol = getXmlValue(i_version, "PROTOCOL", "Protocol", m_Protocol);
			String architecture = getXmlValue(i_version, "ARCHITECTURE", "Architecture", m_Architecture);
			String skin = getXmlValue(i_version, "SKIN", "Skin", m_Skin);

			if (!matchString(board, unitBoard)) {
				g_logger.info("VersionHelper: MatchString failed on 'Board' (" + board + ") [" + m_Board + "]");
				returnValue = false;
			}
			if (!matchString(flash, m_Flash)) {
				g_logger.info("VersionHelper: MatchString failed on 'Flash' (" + flash + ") [" + m_Flash + "]");
				returnValue = false;
			}
			if (!matchString(softwareType, m_FirmwareType)) {
				g_logger.info("VersionHelper: MatchString failed on 'SoftwareType' ("
						+ softwareType + ") [" + m_FirmwareType + "]");
				returnValue = false;
			}
			if (!matchString(protocol, m_Protocol)) {
				g_logger.info("VersionHelper: MatchString failed on 'Protocol' (" + protocol + ") [" + m_Protocol + "]");
				returnValue = false;
			}
			if (!matchString(architecture, m_Architecture)) {
				g_logger.info("VersionHelper: MatchString failed on 'Architecture' ("
						+ architecture + ") [" + m_Architecture + "]");
				returnValue = false;
			}
			if (!matchString(skin, m_Skin)) {
				g_logger.info("VersionHelper: MatchString failed on 'Skin' (" + skin + ") [" + m_Skin + "]");
				returnValue = false;
			}
		}
		return returnValue;
	}

	/**
	 * Converts a raw board value (e.g. "512.0", or an integer such as "1")
	 * to its friendly representation. Values without a dot are treated as
	 * legacy integer revisions; three-character values get ".0" appended.
	 * @param originalBoard A string retrieved from the DeviceXML
	 * @return The "friendly" representation of the hardware revision
	 */
	private String getConvertedBoardRevision(String originalBoard) {
		if (originalBoard == null) {
			return null;
		} else if (originalBoard.indexOf(".") == -1) {
			// not in the XX.Y format, so convert it as a legacy integer revision
			int num = 0;
			// A value with no dot that is not numeric leaves num at 0, so it is converted as
			// revision 0.
			try {
				num = Integer.valueOf(originalBoard);
			} catch (NumberFormatException e) {
			}
			return SystemInfo.convertAsFriendStringLegacy(num);
		} else if (originalBoard.length() == 3) {
			// For example, "1.2" contains a dot and has length 3, so it becomes "1.2.0". "12.3" is
			// returned unchanged.
			return originalBoard + ".0";
		}
		return originalBoard;
	}

	/**
	 * The tag1 child's text is used whenever that child exists, even if the text is empty. Only
	 * when it is absent is tag2 tried, with defaultValue as the fallback.
	 */
	private static String getXmlValue(Element i_parent, String tag1, String tag2, String defaultValue) {
		Element flashTag = DomUtil.getSingleChild(i_parent, tag1);
		String value;
		if (flashTag == null) {
			value = DomUtil.getXmlValue(i_parent, tag2, defaultValue);
		} else {
			value = DomUtil.getText(flashTag);
		}
		return value;
	}

	/**
	 * A null or empty expected value acts as a wildcard. Otherwise the comparison ignores case, so
	 * "Arm" matches "ARM", and a null actual fails.
	 */
	private static boolean matchString(String expected, String actual) {
		if (expected == null || "".equals(expected) || (actual != null && expected.compareToIgnoreCase(actual) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * A prefix comparison: "5" matches "512", and a null or empty expected value matches anything.
	 */
	private static boolean matchStringLegacy(String expected, String actual) {
		if (expected == null || "".equals(expected) || actual.startsWith(expected)) {
			return true;
		}
		return false;
	}

	public String getClientSoftwareVersion() {
		return m_ClientSoftware;
	}

	public String getClientSoftwareType() {
		return m_ClientSoftwareType;
	}

	public String getUnitId() {
		return m_Id;
	}

	public String getUnitBoard() {
		return m_Board;
	}

	public String getUnitFlash() {
		return m_Flash;
	}

	public String getUnitProtocol() {
		return m_Protocol;
	}

	public String getUnitArchitecture() {
		return m_Architecture;
	}

	public String getUnitSkin() {
		return m_Skin;
	}

	/**
	 * The unit's software values come from the SOFTWARE and SOFTWARETYPE tags, not from the client
	 * software arguments.
	 */
	public String getUnitSoftwareVersion() {
		return m_Firmware;
	}

	public String getUnitSoftwareType() {
		return m_FirmwareType;
	}

	public String getFriendlyHardwareRevision() {
		return m_FriendlyHWRev;
	}

	public String getFriendlyFirmwareRevision() {
		return m_FriendlyFWRev;
	}

}
