/*
 * Read-only view over a dom4j header element that answers queries by looking up named child
 * elements through DomUtil. Options are stored as CONFIGOPTION entries with KEY and VALUE under
 * CONFIGURATION. The string lookup is the base from which the int and boolean lookups convert, and
 * each falls back to a default supplied by the caller. The constructor also caches, once, the
 * ORDER_ELEMENT children of an ORDER element, and the indexed order accessors read fields from
 * that cached list. Most accessors return null when the wrapped element is null.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class HarmonyConfigXml {
	
	private Element m_xml = null;
	/**
	 * Stays null when there is no ORDER element, which lets isOrderSpecified tell "no ORDER" apart
	 * from an empty ORDER, which gives an empty list.
	 */
	private ArrayList m_orderElements = null;
	
	public HarmonyConfigXml(Element xmlData){
		m_xml = xmlData;
		// Order elements are gathered only here, so elements added to the XML later do not appear
		// in the list.
		initOrderElements();
	}
	public Element getXML(){
		return m_xml;
	}
	public boolean shouldVerify() {
		// Defaults to true, so verification stays on unless a DoVerify option says otherwise.
		return getOptionAsBoolean("DoVerify", true);	//$NON-NLS-1$
	}
	public boolean checkVersion(Element versionData) {
		return true;
	}
	public List getReadRegions() {
		// Null without XML, an empty list when there is no Regions child, and otherwise the text
		// of each Region in document order.
		if (m_xml == null) return null;
		
		ArrayList returnValues = new ArrayList();
		Element regions = DomUtil.getSingleChild(m_xml, "Regions");	//$NON-NLS-1$
		
		if (regions == null ) return returnValues;
		for (Iterator it = regions.elementIterator("Region"); it.hasNext();) { //$NON-NLS-1$
			Element region = (Element) it.next();
			returnValues.add(DomUtil.getText(region));
		}
		
		return returnValues;
	}
	public boolean shouldGetZapsOnly() {
		return getOptionAsBoolean("GetZapsOnly", false); //$NON-NLS-1$
	}
	public Element getIntendedVersion()   {
		if (m_xml == null) 
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "Intended");	//$NON-NLS-1$
	}
	public Element getIntendedVersion2()   {
		if (m_xml == null) 
		{
			return null;
		}
		return DomUtil.getSingleChild(m_xml, "INTENDEDVERSION");	//$NON-NLS-1$
	}
	public boolean isHardResetRequired()
	{
		// Any RESET child, whatever it contains, counts as requiring a reset; getFirmwareTag
		// returns that same element.
		return DomUtil.getSingleChild(m_xml, "RESET") != null; //$NON-NLS-1$
		
	}
	public Element getFirmwareTag()
	{
		if (m_xml == null) return null;
		return DomUtil.getSingleChild(m_xml, "RESET");	//$NON-NLS-1$
	}
	public String getPostUrl() {
		if (m_xml == null) return null;
		return DomUtil.getXmlValue(m_xml, "POSTURL");	//$NON-NLS-1$
	}
	public Element getRemoteSettings()
	{
		if (m_xml == null) return null;
		return DomUtil.getSingleChild(m_xml, "REMOTESETTINGS");	//$NON-NLS-1$
	}

	public Element getPostOptions() {
		if (m_xml == null) return null;
		return DomUtil.getSingleChild(m_xml, "POSTOPTIONS");	//$NON-NLS-1$
	}
	public Element getTimePostOptions() {
		if (m_xml == null) return null;
		return DomUtil.getSingleChild(m_xml, "TIMEPOSTOPTIONS");	//$NON-NLS-1$
	}
	public Element getCompletePostOptions() {
		if (m_xml == null) return null;
		return DomUtil.getSingleChild(m_xml, "COMPLETEPOSTOPTIONS");	//$NON-NLS-1$
	}
	public Element getConfigOptions()
	{
		if (m_xml == null) return null;    
		return DomUtil.getSingleChild(m_xml, "CONFIGURATION");	//$NON-NLS-1$
	}
	
    public Element getLocale()
    {
        if (m_xml == null) return null;    
        return DomUtil.getSingleChild(m_xml, "Locale");	//$NON-NLS-1$
    }
	
	public String getOptionAsString(String i_Option, String i_Default)
	{    
		if(m_xml == null) return i_Default;
		Element pConfiguration = DomUtil.getSingleChild(m_xml, "CONFIGURATION");	//$NON-NLS-1$
		if (pConfiguration != null)
	    {       
	        for (Iterator it = pConfiguration.elementIterator("CONFIGOPTION"); it.hasNext();)	//$NON-NLS-1$
	        { 
	        	Element pConfigOption = (Element) it.next();    
	            // The first CONFIGOPTION whose KEY equals the option name exactly (case-sensitive)
	            // wins, and later duplicates are ignored.
	            if(DomUtil.getXmlValue(pConfigOption, "KEY").equals(i_Option))	//$NON-NLS-1$
	            {
	                return DomUtil.getXmlValue(pConfigOption, "VALUE");	//$NON-NLS-1$
	            }
	        }
	    }
	    return i_Default;
	}
	
	public int getOptionAsInt(String i_Option, int i_Default)
    {
		// The default is passed as a string so that a missing option parses back to it; a VALUE
		// that is present but not numeric makes Integer.valueOf throw NumberFormatException.
		String o_Result = getOptionAsString(i_Option, new Integer(i_Default).toString());
		if(o_Result != null)
		{
			return Integer.valueOf(o_Result).intValue();
		}
		return i_Default;
	}

	public boolean isOrderSpecified()
	{
		return m_orderElements != null;
	}
	public List getOrderElementNames()
	{
		// Names come from each element's NAME child, so an element without one contributes a null
		// entry.
		if(!isOrderSpecified()) return null;
		ArrayList names = new ArrayList(m_orderElements.size());
		for (int i = 0; i < m_orderElements.size(); i++) {
			String fn = getOrderElementName(i);
			names.add(fn);
		}		
		return names;
	}

	public int getNumOrderElements()
	{
		if (!isOrderSpecified()) return 0;
		return m_orderElements.size();
	}
	public String getOrderElementURL(int index)
	{
		return getOrderElementValue(index, "URL"); //$NON-NLS-1$
	}
	public String getOrderElementName(int index)
	{
		return getOrderElementValue(index, "NAME"); //$NON-NLS-1$
	}
	public String getOrderElementChecksum(int index)
	{
		return getOrderElementValue(index, "CHECKSUM"); //$NON-NLS-1$
	}
	public long getOrderElementSize(int index)
	{
		// Long.valueOf throws NumberFormatException when SIZE is missing or not a decimal number;
		// "2048", for example, gives 2048L.
		return Long.valueOf(getOrderElementValue(index, "SIZE")).longValue(); //$NON-NLS-1$
	}
	public boolean isOrderElementReset(int index)
	{
		String value = getOrderElementValue(index, "RESET"); //$NON-NLS-1$
		if(value == null)
		{
			return false;
		}
		// Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" count as
		// false here, unlike in option booleans.
		return Boolean.valueOf(value).booleanValue();
	}
	public boolean isOrderElementFile(int index)
	{
		// "file" is passed as the fallback for the type attribute, so when DomUtil returns that
		// fallback for a missing attribute, an element without a type counts as a file and never
		// as a link.
		String type = getOrderElementAttrib(index, "type", "file"); //$NON-NLS-1$ //$NON-NLS-2$
		return "file".equalsIgnoreCase(type); //$NON-NLS-1$
	}
	public boolean isOrderElementLink(int index)
	{
		String type = getOrderElementAttrib(index, "type", "file"); //$NON-NLS-1$ //$NON-NLS-2$
		return "link".equalsIgnoreCase(type); //$NON-NLS-1$
	}
	
	protected String getOrderElementAttrib(int index, String attribName, String defaultValue)
	{
       	if(!isOrderSpecified()) return null;
       	// Callers must keep index within 0..getNumOrderElements()-1, otherwise ArrayList.get
       	// throws IndexOutOfBoundsException.
       	Element orderElement = (Element)m_orderElements.get(index);
       	return DomUtil.getElementAttributeValue(orderElement, attribName, defaultValue);
		
	}

	protected String getOrderElementValue(int index, String tagName)
	{
    	if(!isOrderSpecified()) return null;
    	Element orderElement = (Element)m_orderElements.get(index);
    	Element urlElement = DomUtil.getSingleChild(orderElement, tagName);
		if (urlElement != null) return DomUtil.getText(urlElement);
		return null;
	}

	
	/**
	 * Finds 'ORDER' section and gathers order elements into list.
	 */
    protected  void initOrderElements() 
    {
       // Runs only while the list is unset and XML exists, so a second call keeps the first
       // result.
       if(m_orderElements == null && m_xml != null)
       {
	       //See if ORDER section of tags is present
	       Element order = DomUtil.getSingleChild(m_xml, "ORDER"); //$NON-NLS-1$
	       if (order==null) return;
	       m_orderElements = new ArrayList();
	       for (Iterator iter = DomUtil.getElementIterator("ORDER_ELEMENT", order);iter.hasNext();) //$NON-NLS-1$
	       {
	    	   m_orderElements.add(iter.next());          
	       }
       }
    }
	
	
	
	protected boolean getOptionAsBoolean(String i_Option,  boolean i_Default)
	{
		// Example: VALUE "TRUE" gives true, "0" gives false, and "yes" falls back to i_Default; a
		// missing option comes back as the default's own string.
		String Option = getOptionAsString(i_Option, Boolean.toString(i_Default));
		return convertStringToBoolean(Option, i_Default);
	}
	
	private boolean convertStringToBoolean(String i_String, boolean i_Default)
	{
		// The digits are compared before lower-casing and must match exactly, so " 1" returns the
		// default.
		if(i_String.equals("1")) //$NON-NLS-1$
		{
			return true;
		}
		if(i_String.equals("0")) //$NON-NLS-1$
		{
			return false;
		}
		String LowerString = i_String.toLowerCase();
		if(LowerString.equals("true")) //$NON-NLS-1$
		{
			return true;
		}
		if(LowerString.equals("false")) //$NON-NLS-1$
		{
			return false;
		}
		return i_Default;

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {		
	    if(m_xml==null)
	    {
		    return "The Harmony Config XML from web is <<null>>";//$NON-NLS-1$		    
	    }
        return m_xml.asXML();
	}

}
