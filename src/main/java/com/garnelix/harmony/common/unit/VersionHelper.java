/*
 * Reads a unit's version details from the VERSIONINFORMATION/VERSION XML and keeps them with the
 * client software name and type. It writes them back out as XML and decides whether the unit meets
 * a set of version requirements. The constructor fills the fields only when XML is given, and
 * m_IsValid gates addToXml. matchVersion checks each VERSION child, or the element itself when it
 * has none, through matchVersionTag. A CLIENTSOFTWARE child decides by exact text; otherwise six
 * hardware and firmware fields are compared against the unit's values.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * VersionHelper is a helper class responsible for managing XML version information. 
 * 
 */
public class VersionHelper
{
    /**
     * The logger for this class.
     */
    private static final Logger g_logger = Logger.getLogger(VersionHelper.class);
    
    /**
     * Sentinel home id; its hex form is "0x" plus the uppercased two's-complement digits of -1,
     * i.e. "0xFFFFFFFF", and addToXml skips HOMEID only on an exact, case-sensitive match with
     * that string.
     */
    public static final int NULL_HOME_ID_AS_INT = -1;
    private static final String NULL_HOME_ID_AS_HEX =
        "0x" + Integer.toHexString(NULL_HOME_ID_AS_INT).toUpperCase();

    /**
     * Sentinel node id; addToXml compares the stored NODEID string against its "0x"-prefixed hex
     * form and skips writing NODEID when they are equal.
     */
    public static final byte NULL_NODE_ID_AS_BYTE = (byte)-1;
    private static final String NULL_NODE_ID_AS_HEX =
        "0x" + ByteUtil.getHexFromByte(NULL_NODE_ID_AS_BYTE);
    
	/**
	 * Set true only by the constructor, and only when version XML was supplied; never reset
	 * afterwards.
	 */
	private boolean m_IsValid = false;

    /**
     * Instance members for a Version Helper.
     */
    private String m_ClientSoftware, m_ClientSoftwareType;
    private String m_Firmware = null, m_FirmwareType = null, m_Board = null, m_Flash = null, m_Protocol = null;
    private String m_Architecture = null, m_Skin = null, m_Id = null;
    private String m_FriendlyHWRev = null, m_FriendlyFWRev = null;
    private String m_HomeIdHexString;
    private String m_NodeIdHexString;
    private String m_ManufactoringPID;
    private Map m_regionVersionMap;
    
    /**
     * With null XML every unit field stays null and the helper stays invalid, so addToXml writes
     * nothing; the client software fields are stored either way.
     */
    public VersionHelper(String i_ClientSoftware, String i_ClientSoftwareType, Element i_VersionXml) {
        assert !m_IsValid;

        m_ClientSoftware = i_ClientSoftware;
        m_ClientSoftwareType = i_ClientSoftwareType;
        
        if(i_VersionXml != null) {
            Element pVersion = DomUtil.getSingleChild(i_VersionXml, "VERSIONINFORMATION/VERSION");

            m_Firmware = DomUtil.getXmlValue(pVersion, "SOFTWARE");
            m_FirmwareType = DomUtil.getXmlValue(pVersion, "SOFTWARETYPE");
            m_Id = DomUtil.getXmlValue(pVersion, "ID");
            m_Board = DomUtil.getXmlValue(pVersion, "BOARD");
            m_Flash = DomUtil.getXmlValue(pVersion, "FLASH");
            m_Protocol = DomUtil.getXmlValue(pVersion, "PROTOCOL");
            m_Architecture = DomUtil.getXmlValue(pVersion, "ARCHITECTURE");
            m_Skin = DomUtil.getXmlValue(pVersion, "SKIN");
            m_FriendlyHWRev = DomUtil.getXmlValue(pVersion, "HARDWAREREVISION");
            m_FriendlyFWRev = DomUtil.getXmlValue(pVersion, "FIRMWAREREVISION");
            m_HomeIdHexString = DomUtil.getXmlValue(pVersion, "HOMEID");
            m_NodeIdHexString = DomUtil.getXmlValue(pVersion, "NODEID");
            m_ManufactoringPID = DomUtil.getXmlValue(pVersion, "TID");
			
            m_IsValid = true;
        }
    }

	/**
	 * Add the client information to the specified parent.
	 * @param out_pVersion Parent
	 */

    public void addToXml(Element out_pVersion)
    {
        assert out_pVersion != null;

        // An invalid helper leaves out_pVersion untouched, so callers may pass any parent element.
        if(m_IsValid) {
            DomUtil.setXmlValue(out_pVersion, "CLIENTSOFTWARE", m_ClientSoftware);
            DomUtil.setXmlValue(out_pVersion, "CLIENTSOFTWARETYPE", m_ClientSoftwareType);

            DomUtil.setXmlValue(out_pVersion, "SOFTWARE", m_Firmware);
            DomUtil.setXmlValue(out_pVersion, "SOFTWARETYPE", m_FirmwareType);
            DomUtil.setXmlValue(out_pVersion, "ID", m_Id);
            DomUtil.setXmlValue(out_pVersion, "BOARD", m_Board);
            DomUtil.setXmlValue(out_pVersion, "FLASH", m_Flash);
            DomUtil.setXmlValue(out_pVersion, "PROTOCOL", m_Protocol);
            DomUtil.setXmlValue(out_pVersion, "ARCHITECTURE", m_Architecture);
            DomUtil.setXmlValue(out_pVersion, "SKIN", m_Skin);

            // The null home id is not written.
            if (!NULL_HOME_ID_AS_HEX.equals(m_HomeIdHexString)) {
                DomUtil.setXmlValue(out_pVersion, "HOMEID", m_HomeIdHexString);
            }

            // The node id is written as a decimal number; the null node id is not written.
            if (!NULL_NODE_ID_AS_HEX.equals(m_NodeIdHexString)) {
            	// Expects the "0x" prefix followed by hex digits: the first two characters are
            	// dropped and the rest is read as base 16, e.g. "0x1A" becomes 26 and is written
            	// as "26".
            	long nodeId = Integer.parseInt(m_NodeIdHexString.substring(2), 16);  // convert from string to decimal number
                DomUtil.setXmlValue(out_pVersion, "NODEID", "" + nodeId);
            }

            // Only write the manufacturing PID if present
			if (!Unit.EMPTY_MANUFACTORING_PID.equals(m_ManufactoringPID))
				DomUtil.setXmlValue(out_pVersion, "TID","0x"+m_ManufactoringPID);
        }
    }

    /**
     * True only when the constructor received non-null version XML.
     */
    public boolean isValid()
    {
        return m_IsValid;
    }

	/**
	 * Checks whether the client information matches the specified unit's supported client information.
	 * 
	 * @return Returns the result for further selection 
	 * @param i_ClientSoftwareVersion
	 * @param i_Versions 
	 */
	public boolean matchVersion(String i_ClientSoftwareVersion, Element i_Versions)
    {
		// A null requirements element imposes no constraint, so the unit always matches.
		if(i_Versions != null) {
			// Obtain list of possible matches
			List versionsList = i_Versions.elements("VERSION");
			
			// With no VERSION children the element itself is treated as the single requirement
			// set.
			if (versionsList.isEmpty()) {
				// New style, NO VERSION tags
				if (matchVersionTag(i_ClientSoftwareVersion, i_Versions))
					return true;
			}
			else {				
				//	find first match with matching version in this client software version.
				Element version;
				// Children are tried in document order and the first match returns true; if none
				// match, the method returns false.
				for (int iVersionIndex = 0; iVersionIndex < versionsList.size(); iVersionIndex++)
				{
					version = (Element) versionsList.get(iVersionIndex);

					if(matchVersionTag(i_ClientSoftwareVersion, version))
						return true;
				}
			}
			// No match
			return false;
		}
		// Nothing to match against
        return true;
    }



	/**
	 * Returns true when the given requirement set is null; otherwise a CLIENTSOFTWARE child takes
	 * precedence over the hardware fields.
	 */
	private boolean matchVersionTag(String i_ClientSoftwareVersion, Element i_version)
	{
		// Nothing to match against
		if(i_version==null)
			return true;
		// Starts false so that a CLIENTSOFTWARE child whose text differs yields false without the
		// hardware fields being checked.
		boolean returnValue = false;

		Element pClientSoftwareVersion = DomUtil.getSingleChild(i_version, "CLIENTSOFTWARE");

		if(pClientSoftwareVersion != null) {
			// Exact, case-sensitive text comparison: "2.1" does not match "2.1.0".
			if(DomUtil.getText(pClientSoftwareVersion).equals(i_ClientSoftwareVersion)) {
				return true;
			}

		}
		else {
	        // Without a CLIENTSOFTWARE child the set matches unless a field check fails; every
	        // check runs, so each mismatch is logged, not just the first.
	        returnValue = true;

	        // Each requirement is read from the uppercase tag, then the mixed-case tag, and
	        // otherwise defaults to the unit's own value; only the board requirement is normalised
	        // before it is compared with the unnormalised m_Board.
	        String bver = getXmlValue(i_version, "BOARD", "Board", m_Board);
	        String board = getConvertedBoardRevision(bver);
	        
	        String flash = getXmlValue(i_version, "FLASH", "Flash", m_Flash);
	        String softwareType = getXmlValue(i_version, "SOFTWARETYPE", "SoftwareType", m_FirmwareType);
	        String protocol = getXmlValue(i_version, "PROTOCOL", "Protocol", m_Protocol);
	        String architecture = getXmlValue(i_version, "ARCHITECTURE", "Architecture", m_Architecture);
	        String skin = getXmlValue(i_version, "SKIN", "Skin", m_Skin);

	        // The order of these checks only affects the order of log lines, since none of them
	        // returns early.
	        if( !matchString(board, m_Board) ) {
	        	g_logger.info("VersionHelper: MatchString failed on 'Board' (" + board + ") [" + m_Board + "]");
	        	returnValue = false;
	        }
	        
	        if( !matchString(flash, m_Flash) ) {
	        	g_logger.info("VersionHelper: MatchString failed on 'Flash' (" + flash + ") [" + m_Flash + "]"); 
	        	returnValue = false;
	        }
	        
	        if( !matchString(softwareType, m_FirmwareType) ) {
	        	g_logger.info("VersionHelper: MatchString failed on 'SoftwareType' (" + softwareType + ") [" + m_FirmwareType + "]"); 
	        	returnValue = false;
	        }
	        
	        if( !matchString(protocol, m_Protocol) ) {
	        	g_logger.info("VersionHelper: MatchString failed on 'Protocol' (" + protocol + ") [" + m_Protocol + "]"); 
	        	returnValue = false;
	        }
	        
	        if( !matchString(architecture, m_Architecture) ){
	        	g_logger.info("VersionHelper: MatchString failed on 'Architecture' (" + architecture + ") [" + m_Architecture + "]"); 
	        	returnValue = false;
	        }
	        
	        if( !matchString(skin, m_Skin) ) {
	        	g_logger.info("VersionHelper: MatchString failed on 'Skin' (" + skin + ") [" + m_Skin + "]"); 
	        	returnValue = false;
	        }

		}
		return returnValue;
	}
	
    /**
     * Normalises a board revision: a value without a dot is parsed as an integer (non-numeric
     * becomes 0) and passed to SystemInfo.convertAsFriendStringLegacy; a three-character dotted
     * value such as "2.1" becomes "2.1.0"; anything else, e.g. "2.1.3" or "10.2", is returned
     * unchanged.
     */
    private String getConvertedBoardRevision(String originalBoard)
    {
        // Check for board revision without decimal ".x"
        if( originalBoard.indexOf(".") == -1){
			int num = 0;
			try {
				num = Integer.valueOf(originalBoard).intValue();
			}
			catch( NumberFormatException nfe ) {
				 // if it fails to convert just set it to Zero
            }
			
			return SystemInfo.convertAsFriendStringLegacy(num);
        }
        else if( originalBoard.length() == 3 ) {
			// Revision of the form x.x gets a ".0" appended
        	return originalBoard + ".0";
        }

        return originalBoard;
    }

    /**
     * If tag1 exists its text is used even when empty; otherwise tag2 is looked up with
     * defaultValue passed through to DomUtil.getXmlValue.
     */
    private static String getXmlValue(Element i_parent, String tag1, String tag2, String defaultValue)
    {
        // Use the text of tag1 if present, otherwise the value of tag2 or the default
        Element pChild = DomUtil.getSingleChild(i_parent, tag1);
        String value;
        
        if(pChild == null) {
	  	  value = DomUtil.getXmlValue(i_parent, tag2, defaultValue);
	    } else {
		  value = DomUtil.getText(pChild);
	    }
        return value; 
    }

    /**
     * A null or empty expectation matches anything; otherwise the two strings must be equal
     * ignoring case, e.g. "ARM" matches "arm" but "ARM" does not match "ARM7".
     */
    private static boolean matchString(String expected, String actual)
    {
        // case-insensitive exact match
        if (expected != null && !"".equals(expected)) { //the specified node requires that the firmware node must match the given value
            if (expected.compareToIgnoreCase(actual) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefix variant: a non-empty expectation matches any actual value starting with it, e.g.
     * "1.2" matches "1.2.7"; null or empty matches anything.
     */
    private static boolean matchStringLegacy(String expected, String actual)
    {
        if (expected != null && !"".equals(expected)) { //the specified node requires that the firmware node must match the given value
            if (!actual.startsWith(expected)) {
                return false;
            }
        }
        return true;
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

	/**
	 * Null until setRegionVersionMap is called, since the constructor does not fill it.
	 */
	public Map getRegionVersionMap() {
		return m_regionVersionMap;
	}

	/**
	 * Stores the given map reference as is; later changes to that map are visible through
	 * getRegionVersionMap.
	 */
	public void setRegionVersionMap(Map map) {
		m_regionVersionMap = map;
	}
}
