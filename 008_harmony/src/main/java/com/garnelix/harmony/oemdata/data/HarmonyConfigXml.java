package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class wraps the harmony config xml data.
 */
public class HarmonyConfigXml
{
	/** The xml data */
	private Element m_xml = null;

	/** The ORDER_ELEMENT elements of the ORDER section */
	private ArrayList m_orderElements = null;

	/**
	 * Constructor, to provide an xml object
	 * @param xmlData The xml data
	 */
	public HarmonyConfigXml(Element xmlData)
	{
		m_xml = xmlData;
		// Must run after m_xml is assigned, since it reads the ORDER section from it; the order
		// list is built only once, here.
		initOrderElements();
	}

	/**
	 * @return The xml object
	 */
	public Element getXML()
	{
		return m_xml;
	}

	/**
	 * @return The value of the <code>DoVerify</code> option, <code>true</code> if not set
	 */
	public boolean shouldVerify()
	{
		return getOptionAsBoolean("DoVerify", true);
	}

	/** Always returns true */
	public boolean checkVersion(Element versionData)
	{
		return true;
	}

	/**
	 * Get the regions listed in the <code>Regions</code> section.
	 * @return null if no xml data, an empty list if no regions, otherwise a list of Strings
	 */
	public List getReadRegions()
	{
		if(m_xml == null)
			return null;

		// Absent xml data gives null, but absent Regions gives an empty list, so callers can tell
		// the two apart.
		ArrayList returnValues = new ArrayList();
		// Check for the Regions section
		Element regions = DomUtil.getSingleChild(m_xml, "Regions");
		if(regions == null)
			return returnValues;

		// Add each region
		for(Iterator it = regions.elementIterator("Region"); it.hasNext();)
		{
			Element region = (Element) it.next();
			returnValues.add(DomUtil.getText(region));
		}

		return returnValues;
	}

	/**
	 * @return <code>true</code> if this should only retrieve Zaps, <code>false</code> if it should retrieve zaps and
	 *         devices
	 */
	public boolean shouldGetZapsOnly()
	{
		return getOptionAsBoolean("GetZapsOnly", false);
	}

	/**
	 * @return The intended version element, or null if not found
	 */
	public Element getIntendedVersion()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "Intended");
	}

	/**
	 * Reads the INTENDEDVERSION child, a different tag from the Intended child read by
	 * getIntendedVersion; null if absent or no xml data.
	 */
	public Element getIntendedVersion2()
	{
		if(m_xml == null)
			return null;

		// Get the INTENDEDVERSION element
		return DomUtil.getSingleChild(m_xml, "INTENDEDVERSION");
	}

	/**
	 * @return <code>true</code> if a firmware reset is required, or <code>false</code> if not
	 */
	public boolean isHardResetRequired()
	{
		return (DomUtil.getSingleChild(m_xml, "RESET") != null);
	}

	/**
	 * @return <code>RESET</code> Element or null if not found
	 */
	public Element getFirmwareTag()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "RESET");
	}

	/**
	 * @return The post url specified in the xml file, or null if no post is required
	 */
	public String getPostUrl()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getXmlValue(m_xml, "POSTURL");
	}

	/**
	 * Get any options to be passed to the server
	 * @return the <code>POSTOPTIONS</code> Element or null if not found
	 */
	public Element getPostOptions()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "POSTOPTIONS");
	}

	/**
	 * Get the timestamp post options
	 * @return The time post options, <code>TIMEPOSTOPTIONS</code> or null if not found
	 */
	public Element getTimePostOptions()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "TIMEPOSTOPTIONS");
	}

	/**
	 * Get the complete post options
	 * @return The complete post options, <code>COMPLETEPOSTOPTIONS</code> or null if not found
	 */
	public Element getCompletePostOptions()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "COMPLETEPOSTOPTIONS");
	}

	/**
	 * Get the <code>CONFIGURATION</code> child of the root
	 * @return the configuration element, or null if not found
	 */
	public Element getConfigOptions()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "CONFIGURATION");
	}

	/**
	 * Get the <code>Locale</code> child of the root
	 * @return The locale, or null if not found
	 */
	public Element getLocale()
	{
		if(m_xml == null)
			return null;

		return DomUtil.getSingleChild(m_xml, "Locale");
	}

	/**
	 * Get a Value from the Configuration Options
	 * @param i_Option Option to get
	 * @param i_Default Value to return if the option is not defined
	 * @return The value of this option as a String, or <code>i_Default</code> if not defined
	 */
	public String getOptionAsString(String i_Option, String i_Default)
	{
		if(m_xml == null)
			return i_Default;

		Element pConfiguration = DomUtil.getSingleChild(m_xml, "CONFIGURATION");
		if(pConfiguration != null)
		{
			Iterator it = pConfiguration.elementIterator("CONFIGOPTION");
			while(it.hasNext())
			{
				Element pConfigOption = (Element) it.next();
				// The first CONFIGOPTION whose KEY matches wins; later entries with the same KEY
				// are ignored.
				if(DomUtil.getXmlValue(pConfigOption, "KEY").equals(i_Option))
					return DomUtil.getXmlValue(pConfigOption, "VALUE");
			}
		}

		return i_Default;
	}

	public int getOptionAsInt(String i_Option, int i_Default)
	{
		// The default goes in as a string so an absent option parses back to i_Default; a value
		// that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
		String o_Result = getOptionAsString(i_Option, new Integer(i_Default).toString());
		if(o_Result != null)
			return Integer.valueOf(o_Result).intValue();

		return i_Default;
	}

	/**
	 * @return <code>true</code> if an ORDER section was found in the xml data.
	 */
	public boolean isOrderSpecified()
	{
		// True whenever an ORDER section exists, even one with no ORDER_ELEMENT children, in which
		// case the list is empty.
		return (m_orderElements != null);
	}

	/**
	 * Returns a list containing all order element names in the operations file
	 * @return a list containing all order element names in the operations file or null if none were specified
	 */
	public List getOrderElementNames()
	{
		if(!isOrderSpecified())
			return null;

		ArrayList names = new ArrayList(m_orderElements.size());

		for(int i = 0; i < m_orderElements.size(); i++)
		{
			String fn = getOrderElementName(i);
			names.add(fn);
		}

		return names;
	}

	/**
	 * Returns 0 both when there is no ORDER section and when it has no elements.
	 */
	public int getNumOrderElements()
	{
		if(!isOrderSpecified())
			return 0;

		return m_orderElements.size();
	}

	public String getOrderElementURL(int index)
	{
		return getOrderElementValue(index, "URL");
	}

	public String getOrderElementName(int index)
	{
		return getOrderElementValue(index, "NAME");
	}

	public String getOrderElementChecksum(int index)
	{
		return getOrderElementValue(index, "CHECKSUM");
	}

	public long getOrderElementSize(int index)
	{
		// SIZE must be present and a decimal number, otherwise Long.valueOf throws
		// NumberFormatException.
		return Long.valueOf(getOrderElementValue(index, "SIZE"));
	}

	public boolean isOrderElementReset(int index)
	{
		String value = getOrderElementValue(index, "RESET");
		if(value == null)
			return false;
		else
			return Boolean.valueOf(value);
	}

	/**
	 * Check if element pointed to by index is of type "file".
	 */
	public boolean isOrderElementFile(int index)
	{
		// A missing type attribute counts as "file", so such an element is a file and never a
		// link; the comparison ignores case.
		String type = getOrderElementAttrib(index, "type", "file");
		return "file".equalsIgnoreCase(type);
	}

	/**
	 * Check if element pointed to by index is of type "link".
	 */
	public boolean isOrderElementLink(int index)
	{
		String type = getOrderElementAttrib(index, "type", "file");
		return "link".equalsIgnoreCase(type);
	}

	protected String getOrderElementAttrib(int index, String attribName, String defaultValue)
	{
		if(!isOrderSpecified())
			return null;

		// index must lie in 0 to getNumOrderElements() - 1, or ArrayList.get throws
		// IndexOutOfBoundsException.
		Element orderElement = (Element) m_orderElements.get(index);
		return DomUtil.getElementAttributeValue(orderElement, attribName, defaultValue);
	}

	protected String getOrderElementValue(int index, String tagName)
	{
		if(!isOrderSpecified())
			return null;

		Element orderElement = (Element) m_orderElements.get(index);
		Element urlElement = DomUtil.getSingleChild(orderElement, tagName);
		if(urlElement != null)
			return DomUtil.getText(urlElement);

		return null;
	}

	/**
	 * Initialize the orderElements list based on xml data
	 */
	protected void initOrderElements()
	{
		// With no ORDER section m_orderElements stays null, which is what isOrderSpecified tests.
		if(m_orderElements == null && m_xml != null)
		{
			Element order = DomUtil.getSingleChild(m_xml, "ORDER");
			if(order == null)
				return;

			// Add the ORDER_ELEMENT elements to the list
			m_orderElements = new ArrayList();
			Iterator iter = DomUtil.getElementIterator("ORDER_ELEMENT", order);
			while(iter.hasNext())
				m_orderElements.add(iter.next());
		}
	}

	/**
	 * Get a Boolean from the Configuration Options
	 * @param i_Option Option to get
	 * @return The value of this option as a Boolean
	 */
	protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
	{
		// The default is passed as "true" or "false" so an absent option converts back to
		// i_Default.
		String Option = getOptionAsString(i_Option, Boolean.toString(i_Default));
		return convertStringToBoolean(Option, i_Default);
	}

	private boolean convertStringToBoolean(String i_String, boolean i_Default)
	{
		// Only "1" and "0" exactly, or "true" and "false" in any case, are recognised; anything
		// else, such as "yes" or " 1", yields i_Default.
		if(i_String.equals("1"))
			return true;
		else if(i_String.equals("0"))
			return false;
		else
		{
			String LowerString = i_String.toLowerCase();
			if(LowerString.equals("true"))
				return true;
			else if(LowerString.equals("false"))
				return false;
			else
				return i_Default;
		}
	}
}
