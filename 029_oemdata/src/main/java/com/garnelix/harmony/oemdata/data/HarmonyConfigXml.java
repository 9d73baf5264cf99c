/*
 * Wraps a dom4j element holding device configuration and answers read-only queries about it. Most
 * getters return one named child element, or null when no XML is wrapped. Options are KEY/VALUE
 * pairs under CONFIGURATION, read as strings and then parsed to int or boolean with
 * caller-supplied defaults. The ORDER_ELEMENT children of ORDER are cached once by the
 * constructor, and the indexed accessors then read child tags or attributes from that cached list.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class HarmonyConfigXml
{
	private Element m_xml = null;
	/**
	 * Stays null when there is no XML or no ORDER child, so null means no order was specified. A
	 * non-null list may still be empty.
	 */
	private java.util.ArrayList m_orderElements = null;
	
	public HarmonyConfigXml(Element xmlData)
	{
		m_xml = xmlData;
		// Must run after m_xml is assigned, because initOrderElements reads it.
		initOrderElements();
	}
	public Element getXML() { return m_xml; }
	public boolean shouldVerify() { return(getOptionAsBoolean("DoVerify", true)); }
	public boolean checkVersion(org.dom4j.Element versionData) { return(true); }
	/**
	 * Returns null without XML and an empty list without a Regions child. Otherwise it holds each
	 * Region's text in document order.
	 */
	public List getReadRegions()
	{
		if (m_xml == null)
		{
			return null;
		}
		ArrayList returnValues = new ArrayList();
		
		Element regions = DomUtil.getSingleChild(m_xml, "Regions");
		if (regions == null)
		{
			return returnValues;
		}
		Iterator it = regions.elementIterator("Region");
		while (it.hasNext())
		{
			Element region = (Element)it.next();
			returnValues.add( DomUtil.getText(region));
		}
		return returnValues;
	}

	public boolean shouldGetZapsOnly()
	{ 
		return (getOptionAsBoolean("GetZapsOnly", false)); 
	}
	public Element getIntendedVersion()
	{ 
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "Intended"); 
	}
	public Element getIntendedVersion2() {
		if (m_xml == null) {
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "INTENDEDVERSION");
	}
	public boolean isHardResetRequired()
	{
		return ( DomUtil.getSingleChild(m_xml, "RESET") != null );
	}
	/**
	 * Returns the same RESET element whose presence isHardResetRequired tests.
	 */
	public Element getFirmwareTag()
	{ 
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml,"RESET");
	}
	public String getPostUrl()
	{
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getXmlValue(m_xml,"POSTURL");
	}
	public org.dom4j.Element getRemoteSettings()
	{
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "REMOTESETTINGS");
	}
	public org.dom4j.Element getPostOptions()
	{
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "POSTOPTIONS");
	}
	public org.dom4j.Element getTimePostOptions() {
		if (m_xml == null) {
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "TIMEPOSTOPTIONS");
	}
	public org.dom4j.Element getCompletePostOptions() {
		if (m_xml == null) {
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "COMPLETEPOSTOPTIONS");
	}
	public Element getConfigOptions()
	{
		if (m_xml == null)
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "CONFIGURATION");
	}
	public Element getLocale()
	{
		if (m_xml == null)
		{
			return null;
		}
		return(DomUtil.getSingleChild(m_xml, "Locale"));
	}

	/**
	 * Scans the CONFIGOPTION entries in order and compares keys case-sensitively. With duplicate
	 * keys, the first match's VALUE wins.
	 */
	public String getOptionAsString(String i_Option, String i_Default)
	{
		if (m_xml == null)
		{
			return i_Default;
		}

		Element pConfiguration = DomUtil.getSingleChild(m_xml, "CONFIGURATION");
		if(pConfiguration != null)
		{
			Iterator it=pConfiguration.elementIterator("CONFIGOPTION");
			while(it.hasNext())
			{
				Element pConfigOption = (Element)it.next();
				if( DomUtil.getXmlValue(pConfigOption,"KEY").equals(i_Option))
					return( DomUtil.getXmlValue(pConfigOption,"VALUE"));
			}
		}
		return i_Default;
	}
	/**
	 * The default goes through as a string and is parsed back; for example, a default of 5 becomes
	 * "5" and then 5. A non-numeric VALUE throws NumberFormatException from Integer.valueOf.
	 */
	public int getOptionAsInt(String i_Option, int i_Default)
	{
		int o_Result = i_Default;
		String Option = getOptionAsString(i_Option, new Integer(i_Default).toString());
		if(Option != null)
			o_Result = Integer.valueOf(Option).intValue();
		return o_Result;
	}
	/**
	 * True whenever ORDER exists, even if it has no ORDER_ELEMENT children.
	 */
	public boolean isOrderSpecified() 
	{
		return (null != m_orderElements);
	}
	/**
	 * The list holds a null entry for any order element that lacks a NAME child.
	 */
	public java.util.List getOrderElementNames()
	{
		if (isOrderSpecified() == false)
		{
			return null;
		}
		ArrayList names = new ArrayList(m_orderElements.size());
		for (int i=0;i<m_orderElements.size();i++)
		{
			String fn = getOrderElementName(i);
			names.add(fn);
		}
		return names;
	}
	public int getNumOrderElements()
	{
		if (isOrderSpecified() == false)
		{
			return 0;
		}
		return m_orderElements.size();
	}
	public String getOrderElementURL(int index)
	{
		return getOrderElementValue(index,"URL");
	}
	public String getOrderElementName(int index)
	{
		return getOrderElementValue(index,"NAME");		
	}
	public String getOrderElementChecksum(int index)
	{
		return getOrderElementValue(index,"CHECKSUM");		
	}
	/**
	 * SIZE must be present and numeric, or Long.valueOf throws NumberFormatException.
	 */
	public long getOrderElementSize(int index)
	{
		return Long.valueOf( getOrderElementValue(index,"SIZE") ).longValue();		
	}
	/**
	 * Boolean.valueOf accepts only "true", ignoring case, so "1" gives false here, unlike the
	 * option booleans.
	 */
	public boolean isOrderElementReset(int index)
	{
		String value = getOrderElementValue(index,"RESET");
		if (value == null)
		{
			return false;
		}
		return (Boolean.valueOf(value).booleanValue());
	}
	/**
	 * "file" is passed as the default for a missing type attribute. When no order is specified,
	 * the attribute lookup returns null and both this and isOrderElementLink give false.
	 */
	public boolean isOrderElementFile(int index)
	{
		String type = getOrderElementAttrib(index, "type", "file");
		return ( "file".equalsIgnoreCase(type) );
	}
	public boolean isOrderElementLink(int index)
	{
		String type = getOrderElementAttrib(index, "type", "file");
		return ( "link".equalsIgnoreCase(type) );
	}
	/**
	 * The index must be below getNumOrderElements(), or ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	protected String getOrderElementAttrib(int index, String attribName,
			String defaultValue)
	{
		if (isOrderSpecified() == false)
		{
			return null;
		}
		Element orderElement = (Element)m_orderElements.get(index);
		return DomUtil.getElementAttributeValue(orderElement, attribName, defaultValue);
	}
	protected String getOrderElementValue(int index, String tagName)
	{
		if (isOrderSpecified() == false)
		{
			return null;
		}
		Element orderElement = (Element)m_orderElements.get(index);
		Element urlElement = DomUtil.getSingleChild(orderElement, tagName);
		if (urlElement != null)
		{
			return DomUtil.getText(urlElement);
		}
		return null;
	}
	/**
	 * The guard makes repeat calls no-ops once the list is built.
	 */
	protected void initOrderElements()
	{
		if ( m_orderElements != null || m_xml == null )
		{
			return;
		}
		
		Element order = DomUtil.getSingleChild(m_xml, "ORDER");
		if (order == null)
		{
			return;// not specified - ok
		}
		m_orderElements = new ArrayList();
		Iterator iter = DomUtil.getElementIterator("ORDER_ELEMENT", order);
		while (iter.hasNext())
		{
			m_orderElements.add(iter.next());
		}
	}

	/**
	 * The default is turned into "true" or "false" so that a missing option converts back to that
	 * same default.
	 */
	protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
	{
		String Option = getOptionAsString(i_Option, Boolean.toString(i_Default));
		return convertStringToBoolean(Option, i_Default);
	}
	/**
	 * Accepts "1", "0" and case-insensitive "true" or "false". Anything else, such as "yes",
	 * yields i_Default.
	 */
	private boolean convertStringToBoolean(String i_String, boolean i_Default)
	{
		if (i_String.equals("1"))
			return true;
		
		if (i_String.equals("0"))
			return false;
		
		String LowerString = i_String.toLowerCase();
		if (LowerString.equals("true"))
			return true;
		
		if (LowerString.equals("false"))
			return false;
		
		return i_Default;
	}
	public String toString()
	{
		StringBuffer sbf = new StringBuffer();
		sbf.append("The Harmany Config Xml is:");
		if ( m_xml == null )
		{
			sbf.append(" The wrapped xml is null. The following are the default values:");
		}
		sbf.append(" shouldGetZapsOnly is ").append(shouldGetZapsOnly());
		sbf.append(" shouldVerify is ").append(shouldVerify());
		sbf.append(" isHardResetRequired is ").append(isHardResetRequired());
		return sbf.toString();
	}
}
