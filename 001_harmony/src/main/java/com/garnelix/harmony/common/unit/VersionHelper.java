package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.util.DomUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * A helper class that parse out version information from a version xml tag<BR/>
 * Also checks the current unit against those version values 
 */
public class VersionHelper {

	/////////////////////////////////////////////////////////////////////////////////
	// Static Fields
	/////////////////////////////////////////////////////////////////////////////////
	private static final Logger g_logger = Logger.getLogger(VersionHelper.class);

	/////////////////////////////////////////////////////////////////////////////////
	// Member Fields
	/////////////////////////////////////////////////////////////////////////////////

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

	/////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * CTOR 
	 * @param versionXml - version xml tag
	 */
	public VersionHelper(String i_ClientSoftware, String i_ClientSoftwareType, Element versionXml) {
		assert(!m_IsValid);
		m_ClientSoftware = i_ClientSoftware;
		m_ClientSoftwareType = i_ClientSoftwareType;
		if(versionXml == null) {
			return;
		}
		Element version = DomUtil.getSingleChild(versionXml, "VERSIONINFORMATION/VERSION");
		m_Firmware = DomUtil.getXmlValue(version, "SOFTWARE");
		m_FirmwareType = DomUtil.getXmlValue(version, "SOFTWARETYPE");
		m_Id = DomUtil.getXmlValue(version, "ID");
		m_Board = DomUtil.getXmlValue(version, "BOARD");
		m_Flash = DomUtil.getXmlValue(version, "FLASH");
		m_Protocol = DomUtil.getXmlValue(version, "PROTOCOL");
		m_Architecture = DomUtil.getXmlValue(version, "ARCHITECTURE");
		m_Skin = DomUtil.getXmlValue(version, "SKIN");
		m_FriendlyHWRev = DomUtil.getXmlValue(version, "HARDWAREREVISION");
		m_FriendlyFWRev = DomUtil.getXmlValue(version, "FIRMWAREREVISION");
		m_IsValid = true;
	}
	
	/**
	 * Stuff the member fields into the passed in element 
	 * @param pVersion - Element to write data to
	 */
	public void addToXml(Element pVersion) {
		assert(pVersion != null);
		if(!m_IsValid)
			return;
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

	/**
	 * Returns true if the parse was successfull
	 * @return true if the parse was successfull
	 */
	public boolean isValid() {
		return m_IsValid;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Parse Methods
	////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns true if any of the VERSION children items match what the unit reports itself as
	 * @param i_Versions the VERSIONS element (has VERSION children items)
	 * @return true if any VERSION matches this unit
	 */
	public boolean matchVersion(String i_appVersion, Element i_Versions) {
		if(i_Versions != null) {
			@SuppressWarnings("unchecked") List<Element> versionsList = i_Versions.elements("VERSION");
			if(versionsList.isEmpty()) {
				if(matchVersionTag(i_appVersion, i_Versions)) {
					return true;
				}
			} else {
				for(int index = 0; index < versionsList.size(); index++) {
					Element version = (Element)versionsList.get(index);
					if(matchVersionTag(i_appVersion, version)) {
						return true;
					}
				}
			}
			return false;

		}
		return true;
		
	}
	/**
	 * Returns true if the VERSION tag matches what the unit reports itself as
	 * @param i_version VERSION element
	 * @return true if this version matches this unit
	 */
	private boolean matchVersionTag(String i_appVersion, Element i_version) {

		if(i_version == null)
			return true;

		boolean returnValue = false;
		Element pClientSoftwareVersion = DomUtil.getSingleChild(i_version, "CLIENTSOFTWARE");
		if(pClientSoftwareVersion != null) {
			if(DomUtil.getText(pClientSoftwareVersion).equals(i_appVersion)) {
				returnValue = true;
			}
		} else {
			returnValue = true;
			
			String flash = DomUtil.getXmlValue(i_version, "FLASH", m_Flash);
			String softwareType = DomUtil.getXmlValue(i_version, "SOFTWARETYPE", m_FirmwareType);
			String architecture = DomUtil.getXmlValue(i_version, "ARCHITECTURE", m_Architecture);
			String skin = DomUtil.getXmlValue(i_version, "SKIN", m_Skin);
			
			if(!matchString(flash, m_Flash)) {
				g_logger.info("VersionHelper: MatchString failed on 'Flash' ("+flash+") ["+m_Flash+"]");
				returnValue = false;
			}
			if(!matchString(softwareType, m_FirmwareType)) {
				g_logger.info("VersionHelper: MatchString failed on 'SoftwareType' ("+softwareType+") ["+m_FirmwareType+"]");
				returnValue = false;
			}
			if(!matchString(architecture, m_Architecture)) {
				g_logger.info("VersionHelper: MatchString failed on 'Architecture' ("+architecture+") ["+m_Architecture+"]");
				returnValue = false;
			}
			if(!matchString(skin, m_Skin)) {
				g_logger.info("VersionHelper: MatchString failed on 'Skin' ("+skin+") ["+m_Skin+"]");
				returnValue = false;
			}
		}
		return returnValue;
	}

	private static boolean matchString(String i_SearchFor, String i_isSearchIn)
	{
	  if ((i_SearchFor == null) || ("".equals(i_SearchFor))) {
	    return true;
	  }
	  if ((i_isSearchIn != null) && (i_SearchFor.compareToIgnoreCase(i_isSearchIn) == 0))
	  {
	    return true;
	  }
	  return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Accessors
	////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the client software version
	 * @return the current client software version
	 */
	public String getClientSoftwareVersion() {
		return m_ClientSoftware;
	}

	/**
	 * Gets the client software type
	 * @return the current client software type
	 */
	public String getClientSoftwareType() {
		return m_ClientSoftwareType;
	}
	
	/**
	 * Returns the unit ID
	 * @return the unit id
	 */
	public String getUnitId() {
		return m_Id;
	}

	/**
	 * Gets the board type 
	 * @return the board type
	 */
	public String getUnitBoard() {
		return m_Board;
	}

	/**
	 * Returns the unit's flash type 
	 * @return the flash type
	 */
	public String getUnitFlash() {
		return m_Flash;
	}

	/**
	 * Gets the protocol version
	 * @return the protocol version
	 */
	public String getUnitProtocol() {
		return m_Protocol;
	}

	/**
	 * Gets the unit's architecture 
	 * @return the unit's archetecture 
	 */
	public String getUnitArchitecture() {
		return m_Architecture;
	}

	/**
	 * Gets teh unit's skin
	 * @return the unit's skin
	 */
	public String getUnitSkin() {
		return m_Skin;
	}

	/**
	 * Gets the unit's firmware version 
	 * @return the unit's firmware version
	 */
	public String getUnitSoftwareVersion() {
		return m_Firmware;
	}

	/**
	 * Gets the unit's firmware type 
	 * @return the unit's firmware type
	 */
	public String getUnitSoftwareType() {
		return m_FirmwareType;
	}

	/**
	 * Returns the friendly hardware revision
	 * @return the friendly hardware revision
	 */
	public String getFriendlyHardwareRevision() {
		return m_FriendlyHWRev ;
	}
	
	/**
	 * Returns the friendly firmware revision
	 * @return the friendly firmware revision
	 */
	public String getFriendlyFirmwareRevision() {
		return m_FriendlyFWRev;
	}
}
