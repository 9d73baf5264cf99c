package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Read-only view over one configuration element. Each getter looks up a named child and returns
 * null or a default when it is absent.
 */
public class HarmonyConfigXml
{
	private Element m_xml = null;

	public HarmonyConfigXml( Element xmlData)
	{
		m_xml = xmlData;
	}
	
	public Element getXML()
	{
		return m_xml;
	}
	
	public boolean shouldVerify()
	{
		return getOptionAsBoolean("DoVerify", true);
	}

	/**
	 * Not implemented; always returns true.
	 * 
	 * @param versionData
	 */
	public boolean checkVersion( Element versionData )
	{
		return true;
	}
	
	/**
	 * Return all the regions to read from device
	 * @return List of all regions
	 */
	public List getReadRegions()
	{
		ArrayList returnValues = new ArrayList();
		Element regions = DomUtil.getSingleChild(m_xml, "Regions");
		if (regions == null)
		{
			// No Regions element gives an empty list, never null.
			return returnValues;
		}
		Iterator it = regions.elementIterator("Region");
		while (it.hasNext())
		{
			Element region = (Element)it.next();
			returnValues.add( DomUtil.getText( region ) );
		}
		return returnValues;
	}
	
	public boolean shouldGetZapsOnly()
	{
		return getOptionAsBoolean("GetZapsOnly", false);
	}

	public Element getIntendedVersion()
	{
		return DomUtil.getSingleChild(m_xml, "Intended");
	}
	
	public Element getIntendedVersion2()
	{
		return DomUtil.getSingleChild(m_xml, "INTENDEDVERSION");
	}
	
	public String getPostUrl()
	{
		return DomUtil.getXmlValue(m_xml, "POSTURL");
	}

	public Element getPostOptions()
	{
		return DomUtil.getSingleChild(m_xml, "POSTOPTIONS");
	}
	
	public Element getTimePostOptions()
	{
		return DomUtil.getSingleChild(m_xml, "TIMEPOSTOPTIONS");
	}

	public Element getCompletePostOptions()
	{
		return DomUtil.getSingleChild(m_xml, "COMPLETEPOSTOPTIONS");
	}

	public Element getConfigOptions()
	{
		return DomUtil.getSingleChild(m_xml, "CONFIGURATION");
	}

	// Return null if nothing is specificed.
	public Element getLocale()
	{
		Element pLocale = DomUtil.getSingleChild(m_xml, "Locale");
		return pLocale;
	}

	/**
	 * Get the (option, value) pair out of the XML:
	 * <INFORMATION><CONFIGURATION>*<CONFIGOPTION><KEY>DoVerify</KEY><VALUE>1</VALUE>
	 * Etc...
	 */
	public String getOptionAsString(String i_Option, String i_Default)
	{
		Element pConfiguration = DomUtil.getSingleChild(m_xml, "CONFIGURATION");
		if( null!= pConfiguration )
		{
			// Find matching CONFIGOPTION that has KEY == option.
			Iterator it = pConfiguration.elementIterator("CONFIGOPTION");
			while (it.hasNext())
			{
				Element pConfigOption = (Element)it.next();
				// Keys match case-sensitively and the first matching CONFIGOPTION wins; later
				// duplicates are ignored.
				if( DomUtil.getXmlValue(pConfigOption,"KEY").equals( i_Option ) )
				{
					// Option found - return value.
					return DomUtil.getXmlValue(pConfigOption,"VALUE");
				}
			}
		}
		return i_Default;
	}
	
	public int getOptionAsInt(String i_Option, int i_Default)
	{
		// The default is passed as a string so that a missing option parses back to it. A
		// non-numeric VALUE throws NumberFormatException.
		String o_Result = getOptionAsString( i_Option, (new Integer(i_Default)).toString() );
		if (o_Result != null)
		{
			return Integer.valueOf( o_Result ).intValue();
		}
		return i_Default;
	}
	
	protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
	{
		// Passing the default as "true" or "false" lets convertStringToBoolean turn a missing
		// option back into it.
		String Option = getOptionAsString( i_Option, Boolean.toString( i_Default ) );
		return convertStringToBoolean(Option, i_Default);
	}
	
	/**
	 * @param i_String
	 * @param i_Default
	 * @return Converted String to bool if i_String is "1" or "0"
	 * or a case-insensitive match of "true" or "false", return default otherwise.
	 */
	private boolean convertStringToBoolean(String i_String, boolean i_Default) 
	{
		if( i_String.equals("1") ) return true;
		if( i_String.equals("0") ) return false;
		String LowerString=i_String.toLowerCase();
		if( LowerString.equals("true")) return true;
		if( LowerString.equals("false")) return false;
		// Any other text, such as "yes", also falls back to the default.
		return i_Default; // not 'true' or 'false', return default
	}
}
