package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Class to represent the Harmony config XML (actually Dom4j element).
 * It contains XML manipulation functionality that may be specific to that XML.
 */
public class HarmonyConfigXml
{
    /**
     * The root may be null. Most getters then return null, an empty result or the supplied
     * default.
     */
    private Element m_xml = null;

    /**
     * Null means there is no ORDER element. An empty list means ORDER is present but has no
     * ORDER_ELEMENT children.
     */
    private ArrayList m_orderElements = null;

    public HarmonyConfigXml(Element i_xmlData)
    {
        m_xml = i_xmlData;
        // Order elements are captured once, here. Later changes to the element returned by
        // getXML() are not reflected in them.
        initOrderElements();
    }

    public Element getXML()
    {
        return m_xml;
    }

    public boolean shouldVerify()
    {
        // A missing DoVerify option, or one with an unrecognized value, means verify.
        return getOptionAsBoolean("DoVerify", true);
    }

    public boolean checkVersion(final Element i_myVersion)
    {
        // Every version, including null, is accepted.
        return true;
    }

    /**
     * Return a list containing the text of all Region elements below the Regions element,
     * in document order. If no Regions element is found then this method returns an empty list.
     * <p/>
     * This method returns null only if m_xml is null.
     *
     * @return A <code>List</code> containing the Strings identifying the read
     *         regions.
     */
    public List getReadRegions()
    {

        if (m_xml == null) {
            return null;
        }

        ArrayList returnValues = new ArrayList();
        Element regions = DomUtil.getSingleChild(m_xml, "Regions");

        // list Regions not found
        if (regions == null) {
            return returnValues;
        }

        Iterator it = regions.elementIterator("Region");
        while (it.hasNext()) {
            Element region = (Element) it.next();
            returnValues.add(DomUtil.getText(region));
        }

        return returnValues;
    }


    public boolean shouldGetZapsOnly()
    {
        return getOptionAsBoolean("GetZapsOnly", false);
    }

    /**
     * Returns the element tagged Intended.
     *
     * @see HarmonyConfigXml#checkVersion(org.dom4j.Element) 
     */
    public Element getIntendedVersion()
    {
        if (m_xml == null) {
            return null;
        }

        return DomUtil.getSingleChild(m_xml, "Intended");
    }

    public Element getIntendedVersion2()
    {
        if (m_xml == null) {
            return null;
        } else {
            return DomUtil.getSingleChild(m_xml, "INTENDEDVERSION");
        }
    }

    public boolean isHardResetRequired()
    {
        // A RESET child of any content requires a hard reset. It is the same element that
        // getFirmwareTag() returns.
        return (DomUtil.getSingleChild(m_xml, "RESET") != null) ;
    }

    public Element getFirmwareTag()
    {
        if (m_xml == null) {
            return null;
        } else {
            return DomUtil.getSingleChild(m_xml, "RESET");
        }
    }

    public String getPostUrl()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getXmlValue(m_xml, "POSTURL");
    }

    public Element getRemoteSettings()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "REMOTESETTINGS");
    }

    public Element getPostOptions()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "POSTOPTIONS");
    }

    public Element getTimePostOptions()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "TIMEPOSTOPTIONS");
    }

    public Element getCompletePostOptions()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "COMPLETEPOSTOPTIONS");
    }

    public Element getConfigOptions()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "CONFIGURATION");
    }

    public Element getLocale()
    {
        if (m_xml == null) {
            return null;
        }
        return DomUtil.getSingleChild(m_xml, "Locale");
    }

    /**
     * getOption retrieves the option i_option from the config XML.
     * If the option was not part of the xml, the default value i_default is returned.
     *
     * @param i_Option  The option to retrieve.
     * @param i_Default The value to use if the option was not explicitly set.
     * @return The CONFIG OPTION, if it exists.
     */
    public String getOptionAsString(String i_Option, String i_Default)
    {
        // The first CONFIGOPTION whose KEY matches wins, and later duplicates are ignored.
        String o_Result = i_Default;

        if (m_xml == null) {
            return i_Default;
        }

        // get list of config option
        Element pConfiguration = DomUtil.getSingleChild(m_xml, "CONFIGURATION");

        if (pConfiguration != null) {
            // search for the field specified by i_Option
            Iterator it = pConfiguration.elementIterator("CONFIGOPTION");

            while (it.hasNext()) {

                // get the configuration option
                Element pConfigOption = (Element) it.next();

                // KEY must match exactly, with case sensitivity.
                if (DomUtil.getXmlValue(pConfigOption, "KEY").equals(i_Option)) {
                    o_Result = DomUtil.getXmlValue(pConfigOption, "VALUE");
                    return o_Result;
                }
            }
        }
        return o_Result;
    }

    public int getOptionAsInt(String i_Option, int i_Default)
    {
        // The default goes through as text so that a missing option converts back to it, e.g. 5 ->
        // "5" -> 5. A non-numeric VALUE makes Integer.valueOf throw NumberFormatException.
        String o_Result = getOptionAsString(i_Option, new Integer(i_Default).toString());
        if (o_Result != null) {
            return Integer.valueOf(o_Result).intValue();
        } else {
            return i_Default;
        }
    }

    /**
     * Returns whether the config XML contains order elements specifying the file order.
     */
    public boolean isOrderSpecified()
    {
        // This is true even when ORDER contains no ORDER_ELEMENT children.
        return m_orderElements != null;
    }

    /**
     * Returns a list of strings containing the NAME field from the order elements, one entry
     * per order element.
     *
     * @return null if this doesn't have order elements, otherwise returns a list of strings.
     */
    public List getOrderElementNames()
    {
        if (!isOrderSpecified()) {
            return null;
        }

        // Entries stay in document order, and an index into this list is an index for the other
        // getOrderElement methods.
        ArrayList names = new ArrayList(m_orderElements.size());

        // add the name of each order element to the list
        for (int i = 0; i < m_orderElements.size(); i++) {
            String fn = getOrderElementName(i);
            names.add(fn);
        }
        return names;
    }

    /**
     * Returns the number of ORDER_ELEMENT elements specified in this xml.
     */
    public int getNumOrderElements()
    {
        if (!isOrderSpecified()) {
            return 0;
        }
        return m_orderElements.size();
    }

    /**
     * Returns the value of the URL specified in the ORDER_ELEMENT whose index is index.
     */
    public String getOrderElementURL(int index)
    {
        return getOrderElementValue(index, "URL");
    }

    /**
     * Returns the value of the NAME specified in the ORDER_ELEMENT whose index is index.
     */
    public String getOrderElementName(int index)
    {
        return getOrderElementValue(index, "NAME");
    }

    /**
     * Returns the value of the CHECKSUM specified in the ORDER_ELEMENT whose index is index.
     */
    public String getOrderElementChecksum(int index)
    {
        return getOrderElementValue(index, "CHECKSUM");
    }

    /**
     * Returns the value of the SIZE specified in the ORDER_ELEMENT whose index is index.
     */
    public long getOrderElementSize(int index)
    {
        // A missing SIZE passes null to Long.valueOf, which throws NumberFormatException.
        return Long.valueOf(getOrderElementValue(index, "SIZE")).longValue();
    }

    /**
     * Returns the value of the RESET specified in the ORDER_ELEMENT whose index is index.
     */
    public boolean isOrderElementReset(int index)
    {
        String value = getOrderElementValue(index, "RESET");

        if (value == null) {
            return false;
        } else {
            // Boolean.valueOf gives true only for "true" in any case. "1" gives false here, unlike
            // getOptionAsBoolean.
            return Boolean.valueOf(value).booleanValue();
        }
    }

    public boolean isOrderElementFile(int index)
    {
        // A missing type attribute counts as "file". Without any ORDER element both this method
        // and isOrderElementLink return false.
        String type = getOrderElementAttrib(index, "type", "file");
        return ("file".equalsIgnoreCase(type));
    }

    public boolean isOrderElementLink(int index)
    {
        String type = getOrderElementAttrib(index, "type", "file");
        return ("link".equalsIgnoreCase(type));
    }

    /**
     * Returns the value of the specified attribName in the ORDER_ELEMENT whose index is index.
     * If the order element does not contain this attribute, then the value of defaultValue is returned
     * which may be null if it was never set.
     *
     * @param index the index of the order element
     * @param attribName the element attribute name specified in ORDER_ELEMENT
     * @param defaultValue the value returned if the attribute is missing
     * @return the attribute value, or null if no order elements are specified
     */
    protected String getOrderElementAttrib(int index, String attribName, String defaultValue)
    {
        if (!isOrderSpecified()) {
            return null;
        }
        // An index outside 0..getNumOrderElements()-1 throws IndexOutOfBoundsException.
        Element orderElement = (Element) m_orderElements.get(index);
        return DomUtil.getElementAttributeValue(orderElement, attribName, defaultValue);
    }

    /**
     * Returns the element value of the element with tagName which is a child of the ORDER_ELEMENT
     * indicated by index.
     *
     * @param index the index of the order element
     * @param tagName the tag name of the element whose value is needed
     * @return the value of the specified tag, or null if the element is null
     */
    protected String getOrderElementValue(int index, String tagName)
    {
        if (!isOrderSpecified()) {
            return null;
        }
        Element orderElement = (Element) m_orderElements.get(index);

        Element urlElement = DomUtil.getSingleChild(orderElement, tagName);
        if (urlElement != null) {
            return DomUtil.getText(urlElement);
        } else {
            return null;
        }
    }

    /**
     * Finds the ORDER element and stores references to its ORDER_ELEMENT children in an ArrayList.
     */
    protected void initOrderElements()
    {
        // root xml element is initialized and order elements not set
        if (m_orderElements == null && m_xml != null) {
            // This runs only while the list is unset, so calling it again does not rebuild it.
            Element order = DomUtil.getSingleChild(m_xml, "ORDER");

            // return if no order was specified
            if (order == null) {
                return;
            }

            // initialize order elements and iterate the elements storing them in the arraylist
            m_orderElements = new ArrayList();
            Iterator iter = DomUtil.getElementIterator("ORDER_ELEMENT", order);
            while (iter.hasNext()) {
                m_orderElements.add(iter.next());
            }
        }
    }

    /**
     * getOption retrieves the boolean option i_Name from the config XML.
     * If the option was not part of the xml, the default value i_Default is returned.
     * The values "1"/"0" and "true"/"false" (any case) are recognized; any other value
     * yields i_Default.
     *
     * @param i_Option  The option to retrieve.
     * @param i_Default The value to use if the option was not explicitly set.
     * @return The CONFIG OPTION, if it exists.
     */
    protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
    {
        // The default is turned into "true" or "false" so that a missing option converts back to
        // it below.
        String Option = getOptionAsString(i_Option, Boolean.toString(i_Default));

        return convertStringToBoolean(Option, i_Default);
    }


    private boolean convertStringToBoolean(String i_String, boolean i_Default)
    {
        // "1" and "0" must match exactly. Values with spaces, such as " 1", fall through to the
        // default.
        if (i_String.equals("1")) {
            return true;
        }
        if (i_String.equals("0")) {
            return false;
        }

        // Only "true" and "false" are recognized without regard to case.
        String LowerString = i_String.toLowerCase();
        if (LowerString.equals("true")) {
            return true;
        }
        if (LowerString.equals("false")) {
            return false;
        }
        return i_Default;
    }

    @Override
    public String toString()
    {
        if (m_xml == null) {
            return "The Harmony Config XML from web is <<null>>";
        } else {
            return m_xml.asXML();
        }
    }
}
