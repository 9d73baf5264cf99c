package com.garnelix.harmony.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;

/**
 *
 * <b>Synopsis:</b>
 * This class provides some useful utility functions for using DOM.
 * 
 * <b>Description:</b>
 * For the most part the utilities in this class just incapsulate the existing
 * DOM functionality within a single 'concise' set of utilities. Use of these 
 * functions will return 'null' when a 'query' (such as find Element) fails 
 * rather than throwing an exception - each calling routine must be aware of 
 * this and check for null as needed.
 * 
 */
public abstract class DomUtil {

	/**
	 * Parse, read and write failures in this class are logged at warn and then swallowed, so
	 * callers see null or no effect rather than an exception.
	 */
	private static final Logger g_logger = Logger.getLogger(DomUtil.class);

	/**
	 *
	 * Create a new Xml document. The specified String is used to form the root element.
	 * 
	 * For example, passing "Profile" would create:
	 * <?Xml Version=1.0?><Profile></Profile>
	 * 
	 * @param i_rootElement - root element name
	 * @return the element associated with the root
	 */
	public static Element newXmlDocument(String i_rootElement) {
		// The root name is placed in the markup as is, so it must be a valid XML element name;
		// otherwise the parse fails, is logged, and null is returned.
		String TempXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + i_rootElement + "/>";
		return loadXmlDocumentFromString(TempXml);
	}

	/**
	 *
	 * Create a XML document with UTF-8 encoding. The specified String is used to form the root element.
	 *
	 * For example, passing "Profile" would create:
	 * <?Xml Version=1.0 encoding =UTF-8?><Profile></Profile>
	 * 
	 * @param i_rootElement - root element name
	 * @return the element associated with the root
	 */
	public static Element newXmlDocumentUTF(String i_rootElement) {
		// Builds exactly the same text as newXmlDocument, so both produce identical documents.
		String TempXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + i_rootElement + "/>";
		return loadXmlDocumentFromString(TempXml);
	}

	/**
	 *
	 * Create a new Xml document. The specified string is used to form the root element name.
	 * This is a compatibility routine and should be remove when feasible.
	 * 
	 * For example, passing "Profile" would create:
	 * <?Xml Version=1.0?><Profile></Profile>
	 * 
	 * @param i_rootElement - root element name
	 * @return the element associated with the root
	 */
	public static Element NewXmlDocument(String i_rootElement) {
		return newXmlDocument(i_rootElement);
	}

	/**
	 * Generate an XSL document that will just do a transform of the input to the output
	 * 
	 * @return result of xslt transform
	 */
	public static Element newXslDocument() {
		String temp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		        + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
		        + "<xsl:output method=\"xml\" /></xsl:stylesheet>";

		return loadXmlDocumentFromString(temp);
	}

	/**
	 *
	 * Find the first element by name.
	 * NOTE: No Checking is made as to the existence of more than one element.
	 *
	 * @param i_parent - parent element of the child
	 * @param i_tag - xpath query to find element
	 * @return the first matching child element
	 */
	public static Element getSingleChild(Element i_parent, String i_tag) {
		// Asserts run only with -ea; without it a null parent fails with a NullPointerException on
		// the next line.
		assert null != i_parent;
		// i_tag is an XPath evaluated relative to i_parent and null is returned when nothing
		// matches. A match that is not an element, such as "@id" or "text()", fails this cast with
		// ClassCastException.
		return (Element) i_parent.selectSingleNode(i_tag);
	}

	/**
	 * 	Find the first element by name.
	 * NOTE: No Checking is made as to the existence of more than one element.
	 * 
	 * This is a compatibility method.
	 * 
	 * @param i_Parent
	 * @param i_Tag
	 * @return  the first matching child element
	 */
	public static Element GetSingleChild(Element i_Parent, String i_Tag) {
		return getSingleChild(i_Parent, i_Tag);
	}

	/**
	 *
	 * Provides direct access to the tag's value.
	 * NOTE: No Checking is made as to the existence of more than one element or to the
	 * existence of the element represented by 'tag' - in either case this routine
	 * will fail - hard. -- [see getOptionalXml...etc.]
	 * 
	 * @param i_parent - the parent element to search from
	 * @param i_tag - xpath query to find element
	 * @return string representation of the value
	 */
	public static String getXmlValue(Element i_parent, String i_tag) {
		Element value = getSingleChild(i_parent, i_tag);
		// With assertions disabled a missing tag reaches getText as null and throws
		// NullPointerException.
		assert null != value;
		return getText(value);
	}

	/**
	 *
	 * Provides direct access to the tag's value.
	 * NOTE: No Checking is made as to the existence of more than one element or to the
	 * existence of the element represented by 'tag' - in either case this routine
	 * will fail - hard. -- [see getOptionalXml...etc.]
	 * 
	 * This is a compatibility method.
	 * 
	 * @param i_parent
	 * @param i_tag
	 * @return the value
	 */
	public static String GetXmlValue(Element i_parent, String i_tag) {
		return getXmlValue(i_parent, i_tag);
	}

	/**
	 * 
	 * Provides access to the tag's value - if the tag exists.
	 * NOTE: No Checking is made as to the existence of more than one element.
	 * 
	 * @param i_parent the element to search from
	 * @param i_tag the XPath to the node to locate
	 * @param i_default - default value to return if the tag does not exist
	 * @return string representation of the value or the default if the tag doesn't exist
	 */
	public static String getXmlValue(Element i_parent, String i_tag, String i_default) {
		Element pValue = getSingleChild(i_parent, i_tag);

		// A tag that exists but is empty yields "", not the default; the default applies only when
		// the tag is absent.
		if (pValue != null) {
			return getText(pValue);
		}
		return i_default;
	}

	/**
	 * 
	 * Provides access to the tag's value - if the tag exists.
	 * NOTE: No Checking is made as to the existence of more than one element.
	 * 
	 * This is a compatibility method.
	 * 
	 * @param i_Parent
	 * @param i_Tag
	 * @param i_DefaultValue
	 * @return the value or the default if the tag doesn't exist
	 */
	public static String GetXmlOptionalValueDefault(Element i_Parent, String i_Tag, String i_DefaultValue) {
		return getXmlValue(i_Parent, i_Tag, i_DefaultValue);
	}

	/**
	 * Retrieves the trimmed text from the node.
	 * 
	 * @param i_value the node which has the value to be retrieved
	 * @return string containing the text
	 */
	public static String getText(Element i_value) {
		// dom4j returns only this element's own text, not text inside child elements. The trim
		// turns whitespace-only content into "".
		return i_value.getText().trim();
	}

	/**
	 * Retrieves the trimmed text from the node.
	 * 
	 * Compatibility method.
	 * 
	 * @param i_value
	 * @return string containing the text
	 */
	public static String GetText(Element i_value) {
		return getText(i_value);
	}

	/**
	 * Returns the element serialized as XML.
	 * 
	 * @param i_value
	 * @return the XML text of the element
	 */
	public static String getXml(Element i_value) {
		return i_value.asXML();
	}

	/**
	 * Sets the value of the specified tag to the specified text value.
	 * If the tag doesn't exist, it is created.
	 *
	 * @param i_parent the element to search from
	 * @param i_tag the XPath to the node to locate
	 * @param i_value the value to set it to
	 */
	public static void setXmlValue(Element i_parent, String i_tag, String i_value) {
		// The assert only runs with -ea.
		assert null != i_value;
		Element pValue = getSingleChild(i_parent, i_tag);
		// In the create branch i_tag is used as a plain element name, so it must be a single child
		// name rather than a multi-step XPath.
		if (pValue == null)
			pValue = appendXmlChild(i_parent, i_tag);
		setText(pValue, i_value);
	}

	/**
	 * Sets the value of the specified tag to the specified text value.
	 * If the tag doesn't exist, it is created.
	 *
	 * This is a compatibility method.
	 * 
	 * @param i_parent
	 * @param i_tag
	 * @param i_value
	 */
	public static void SetXmlValue(Element i_parent, String i_tag, String i_value) {
		setXmlValue(i_parent, i_tag, i_value);
	}

	/**
	 * Sets the text within a node.
	 * 
	 * @param i_parent
	 * @param i_value
	 */
	public static void setText(Element i_parent, String i_value) {
		i_parent.setText(i_value);
	}

	/**
	 * Sets the text within a node.
	 * This is a compatibility method.
	 * 
	 * @param i_Parent
	 * @param i_Value
	 */
	public static void SetText(Element i_Parent, String i_Value) {
		setText(i_Parent, i_Value);
	}

	public static Element appendXmlChild(Element i_parent, String i_tag) {
		return i_parent.addElement(i_tag);
	}

	/**
	 * Only the child elements of i_child are copied under the new i_name element; its attributes
	 * and direct text are not. Unlike the two-argument overload, this returns the parent.
	 */
	public static Element appendXmlChild(Element i_parent, Element i_child, String i_name) {

		Element theChild = NewXmlDocument(i_name);
		copyXml(theChild, i_child);

		List list = i_parent.content();
		list.add(list.size(), theChild);

		return i_parent;
	}

	public static Element AppendXmlChild(Element i_Parent, String i_Tag) {
		return appendXmlChild(i_Parent, i_Tag);
	}

	/**
	 * Returns null on a missing or unparsable file, like the File overload.
	 */
	public static Element loadXmlDocument(String i_fileName) {
		return loadXmlDocument(new File(i_fileName));
	}

	/**
	 *
	 * Load and parse the specified XML file.
	 * 
	 * @param i_file
	 * 
	 * @return Element -  the document's root element
	 */
	public static Element loadXmlDocument(File i_file) {
		// A missing file and a parse error are both logged, and both fall through to return null.
		FileInputStream fis;
		try {
			fis = new FileInputStream(i_file);
			return loadXmlDocument(fis);
		} catch (DocumentException e) {
			g_logger.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
		} catch (FileNotFoundException e) {
			g_logger.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
		}
		return null;
	}

	/**
	 *
	 * Load and parse XML from the specified stream.
	 * 
	 * @param is
	 * 
	 * @return Element -  the document's root element
	 */
	public static Element loadXmlDocument(InputStream is) throws DocumentException {
		// Unlike the file and string loaders, this overload lets DocumentException reach the
		// caller.
		SAXReader reader = newReader();
		Document doc = reader.read(is);

		return doc.getRootElement();
	}

	/**
	 * Creates a reader that does not resolve external entities.
	 */
	private static SAXReader newReader() {
		// External general and parameter entities are switched off before any document is read.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// If the parser rejects either feature, the reader is still returned with its default
			// entity handling and only this warning is logged.
			g_logger.warn("Could not disable external entities", e);
		}
		return reader;
	}

	/**
	 * This is a compatibility method.
	 * 
	 * @param i_fileName
	 * @return the document's root element
	 */
	public static Element LoadXmlDocument(String i_fileName) {
		return loadXmlDocument(i_fileName);
	}

	/**
	 * 
	 * Parses the specified string into an XML structure and return a pointer
	 * to the top most node.
	 * 
	 * @param i_data - the xml document
	 * 
	 * @return Element - pointer to the top most node.
	 */
	public static Element loadXmlDocumentFromString(String i_data) {
		String data = i_data;
		// A declaration is prepended when missing so the UTF-8 bytes below are read as UTF-8.
		// Example: "<a/>" becomes "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a/>". A null i_data
		// throws NullPointerException here.
		if (!i_data.trim().startsWith("<?xml")) {
			data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + i_data;
		}
		try {
			// Every Java platform must support UTF-8, so the UnsupportedEncodingException branch
			// exists only to satisfy the checked signature.
			InputStream iStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			SAXReader xmlReader = newReader();
			Document doc = xmlReader.read(iStream);

			return doc.getRootElement();
		} catch (DocumentException e) {
			g_logger.warn("Error reading/parsing XML document", e);
		} catch (UnsupportedEncodingException e) {
			g_logger.error("Error converting the resultset to UTF-8", e);
		}

		return null;
	}

	/**
	 * 
	 * Parses the specified string into an XML structure and return a pointer
	 * to the top most node.
	 * 
	 * This method wraps the passed in string in root element. For ex, 
	 * for input args: 	xmlString = "<a> element-a </a><b> element-b </b> and 
	 * 					rootNode = "root" 
	 * 
	 *  the final XML which gets parsed would look like.
	 *  "<root><a> element-a </a><b> element-b </b></root>"
	 * 
	 * Note, that xmlString need not be a valid (self contained) xml.
	 * 
	 * @param i_xmlString - the xml content
	 * @param i_rootNodeName - name of the root element
	 * @return Element - pointer to the top most node.
	 */
	public static Element loadXmlDocumentFromString(String i_xmlString, String i_rootNodeName) {
		// i_xmlString is inserted unescaped between the tags, so it may hold several sibling
		// elements or bare text but must be well-formed once wrapped. The wrapped string has no
		// declaration, so the one-argument overload adds one.
		return (loadXmlDocumentFromString("<" + i_rootNodeName + ">" + i_xmlString + "</" + i_rootNodeName + ">"));
	}

	/**
	 * This is a compatibility method.
	 * 
	 * @param i_data
	 * @return the top most node
	 */
	public static Element LoadXmlDocumentFromString(String i_data) {
		return loadXmlDocumentFromString(i_data);
	}

	/**
	 * This is a compatibility method.
	 * 
	 * @param i_xmlString
	 * @param i_rootNodeName
	 * @return the top most node
	 */
	public static Element LoadXmlDocumentFromString(String i_xmlString, String i_rootNodeName) {
		return loadXmlDocumentFromString(i_xmlString, i_rootNodeName);
	}

	/**
	 *
	 * Create a child of the specified name and append it to the parent. The new
	 * child is set to the specified value.
	 *
	 * @param i_parent the element parent
	 * @param i_tag - tag (name) of the new element
	 * @param i_value - the value to be assigned to the new element
	 * @return the new element
	 */
	public static Element appendXmlValue(Element i_parent, String i_tag, String i_value) {
		// Unlike appendXmlChild(Element, Element, String), this returns the new child rather than
		// the parent.
		assert null != i_parent;
		Element pChild = appendXmlChild(i_parent, i_tag);

		setText(pChild, i_value);

		return pChild;
	}

	/**
	 *
	 * Create a child of the specified name and append it to the parent. The new
	 * child is set to the specified value.
	 * 
	 * This is a compatibility method.
	 * 
	 * @param i_pParent
	 * @param i_Tag
	 * @param i_Value
	 * @return the new element
	 */
	public static Element AppendXmlValue(Element i_pParent, String i_Tag, String i_Value) {
		return appendXmlValue(i_pParent, i_Tag, i_Value);
	}

	/**
	 * 
	 * Retrieves a descendant of i_parent with specific tag,value pairs
	 * 
	 * e.g. to retrieve the a 'group' with specific a siblings 'tag' field with 
	 * specific 'value', issue a query like:
	 * 
	 *  Element Group = getSingleChildWithTagValue(i_Parent, "Group", "Name", "DisplayName");
	 * 
	 *  @param i_parent - Element containing the child that it searches for
	 *  @param i_child - the name of the child being searched/queried
	 *  @param i_tag - the field that is stored as element text within the child 
	 *  @param i_value - the value that matches a specific tag
	 */
	public static Element getSingleChildWithTagValue(Element i_parent, String i_child, String i_tag, String i_value) {
		Element singleChild = null;
		// i_child is evaluated as XPath, but the name check below skips any result not named
		// exactly i_child, so in effect it must be a plain element name.
		List parents = i_parent.selectNodes(i_child);
		Iterator it = parents.iterator();

		while (it.hasNext()) {
			Element parent = (Element) it.next();
			if (parent.getName().equals(i_child)) {
				// the value is bound as a variable so quotes in it cannot alter the query
				XPath query = DocumentHelper.createXPath("*[" + i_tag + "=$value]");
				SimpleVariableContext variables = new SimpleVariableContext();
				variables.setVariableValue("value", i_value);
				query.setVariableContext(variables);
				// This selects child elements of the matched element that themselves have a
				// matching i_tag child. The first such child is returned, and null is returned
				// when no element qualifies.
				singleChild = (Element) query.selectSingleNode(parent);
				if (singleChild != null) {
					return singleChild;
				}
			}
		}

		return singleChild;
	}

	/**
	 *
	 * Add attribute to element.  In the event the attribute already exists its
	 * value will be replaced.
	 *
	 * @param i_parent - parent to receive new attribute
	 * @param i_name - name of the new attribute
	 * @param i_value - value to given to the attribute
	 */
	public static void setElementAttribute(Element i_parent, String i_name, String i_value) {
		// Checking first lets an existing attribute keep its position and just take the new value.
		Attribute attribute = getElementAttribute(i_parent, i_name);
		if (null == attribute) {
			addElementAttribute(i_parent, i_name, i_value);
		} else {
			attribute.setValue(i_value);
		}
	}

	/**
	 * 
	 * Add attribute to element.
	 *
	 * @param i_parent - parent to receive new attribute
	 * @param i_name - name of the new attribute
	 * @param i_value - value to given to the attribute
	 */
	public static void addElementAttribute(Element i_parent, String i_name, String i_value) {
		i_parent.addAttribute(i_name, i_value);
	}

	/**
	 *
	 * Retrieves an attribute.
	 *
	 * @param i_parent - the element whose attribute almost reside
	 * @param i_name - the name of the xml element attribute
	 * @return the attribute, or null if it is not present
	 */
	public static Attribute getElementAttribute(Element i_parent, String i_name) {
		assert null != i_parent : "No parent for attribute @" + i_name;
		// Returns null when the attribute is absent.
		return i_parent.attribute(i_name);
	}

	/**
	 *
	 * Retrieves the value of the attribute.  Utility just encapsulates 'getAttributeValue'.
	 *
	 * @param i_parent - the element whose attribute almost reside
	 * @param i_name - the name of the xml element attribute
	 * @param  i_default - default value to use if the attribute is missing
	 * 
	 * @return the attribute value or the default specified value if the attribute was not present.
	 */
	public static String getElementAttributeValue(Element i_parent, String i_name, String i_default) {
		String value = i_default;
		Attribute attribute = getElementAttribute(i_parent, i_name);
		if (null != attribute) {
			// A present but empty attribute yields "", not the default.
			value = attribute.getValue();
		}

		return value;
	}

	/**
	 *
	 * Remove all occurrences of a child with a particular name.
	 *
	 * @param i_parent
	 * @param i_name
	 */
	public static void removeChildren(Element i_parent, String i_name) {
		Element child;
		// Each pass re-queries from the start and relies on remove detaching the found node, so
		// i_name must select direct children of i_parent. Each removal costs a fresh XPath
		// evaluation.
		while (null != (child = getSingleChild(i_parent, i_name))) {
			i_parent.remove(child);
		}
	}

	/**
	 *
	 * Removes the single specified child if present.
	 *
	 * @param i_parent - the parent of the element to be removed
	 * @param i_name - the name (xpath query) of the element
	 */
	public static void removeOptionalElement(Element i_parent, String i_name) {
		Element child = getSingleChild(i_parent, i_name);
		if (null != child) {

			// remove only detaches direct children, so i_name should select a direct child of
			// i_parent.
			i_parent.remove(child);
		}
	}

	/**
	 *
	 * Remove an attribute.
	 *
	 * @param i_parent - the element owning the attribute
	 * @param i_name - the name of the attributed to remove
	 */
	public static void removeElementAttribute(Element i_parent, String i_name) {
		i_parent.remove(getElementAttribute(i_parent, i_name));
	}

	/**
	 *
	 * Remove all attributes.
	 *
	 * @param i_parent - the element whose attributes are removed
	 */
	public static void removeAllElementAttributes(Element i_parent) {
		// Removing from the last index down keeps the indexes of attributes not yet visited
		// unchanged. With three attributes, indexes 2, 1 and 0 are removed in that order.
		for (int index = i_parent.attributeCount() - 1; index >= 0; index--) {
			i_parent.remove(i_parent.attribute(index));
		}
	}

	/**
	 * 
	 * Copies the contents of source to the destination.
	 * 
	 * @param i_dest - destination of the copy.
	 * @param i_source - source document to copy.
	 * 
	 * @return the destination element of the copy.
	 */
	public static Element copyXml(Element i_dest, Element i_source) {
		// Only child elements are copied, each with its full subtree. Text, comments and the
		// source's attributes are left out, and existing content of i_dest is kept.
		Iterator it = i_source.elements().iterator();
		while (it.hasNext()) {
			i_dest.add(((Element) it.next()).createCopy());
		}
		return i_dest;
	}

	/**
	 * 
	 * Counts the number of elements with a particular tag.
	 * 
	 * @param i_parent - the element whose elements we'll count.
	 * @param i_name - the name of the elements to count.
	 * @return the number of elements found
	 */
	public static int countElements(Element i_parent, String i_name) {
		// Unlike the XPath-based helpers, the name here is matched literally against direct
		// children only.
		if (null == i_name) {
			return 0;
		}

		return i_parent.elements(i_name).size();
	}


	/**
	 *
	 * Writes and XML document to disk.
	 *
	 * @param i_xml element to write
	 * @param i_fileName - fully qualified name of the file to write to
	 */
	public static void writeXmlDocument(Element i_xml, String i_fileName) {
		writeXmlDocument(i_xml.getDocument(), i_fileName);
	}

	/**
	 *
	 * Writes and XML document to disk.
	 *
	 * @param i_xmlDocument document to write
	 * @param i_fileName - fully qualified name of the file to write to
	 */
	public static void writeXmlDocument(Document i_xmlDocument, String i_fileName) {

		// Every I/O failure is only logged, so the caller cannot tell whether the file was
		// written.
		try {
			File outfile = new File(i_fileName);
			if (!outfile.exists()) {
				outfile.createNewFile();
			}
			XMLWriter writer = new XMLWriter(new FileOutputStream(outfile));
			writer.write(i_xmlDocument);
			writer.close();
		} catch (FileNotFoundException e) {
			g_logger.warn("Error writing XML document", e);
		} catch (UnsupportedEncodingException e) {
			g_logger.warn("Error writing XML document", e);
		} catch (IOException e) {
			g_logger.warn("Error writing XML document", e);
		}
	}

	/**
	 * 
	 * Apply a template to the passed in XML.
	 * 
	 * @param i_templateFile - file of the XSL template to apply to the data
	 * @param i_data - XML to apply the template to
	 * 
	 * @return XML element of the processed template, or null if there was a transform error
	 */
	public static Element translateXslTemplate(File i_templateFile, Element i_data) {
		// A missing or unparsable template returns null before any transform is attempted.
		Element template = loadXmlDocument(i_templateFile);
		if (template == null) {
			return null;
		}
		return translateXslTemplate(template, i_data);
	}

	/**
	 * 
	 * Apply a template to the passed in XML.
	 * 
	 * @param i_templateFileName - file of the XSL template to apply to the data
	 * @param i_data - XML to apply the template to
	 * 
	 * @return XML element of the processed template, or null if there was a transform error
	 */
	public static Element translateXslTemplate(String i_templateFileName, Element i_data) {
		return translateXslTemplate(new File(i_templateFileName), i_data);
	}

	/**
	 * 
	 * Apply a template to the passed in XML.
	 * 
	 * @param i_stream - file stream of the XSL template to apply to the data
	 * @param i_data - XML to apply the template to
	 * 
	 * @return XML element of the processed template, or null if there was a transform error
	 */
	public static Element translateXslTemplate(InputStream i_stream, Element i_data) throws DocumentException {
		// Here a parse error in the template is thrown as DocumentException instead of yielding
		// null.
		return translateXslTemplate(loadXmlDocument(i_stream), i_data);
	}

	/**
	 * 
	 * Apply a template to the passed in XML.
	 * 
	 * @param i_template - document containing the template to apply to the data
	 * @param i_data - XML to apply the template to
	 * 
	 * @return XML element of the processed template, or null if there was a transform error
	 */
	public static Element translateXslTemplate(Element i_template, Element i_data) {
		Element result = null;

		// The data is rebuilt as the root of a new document. The stylesheet's "/" then matches an
		// element with i_data's name, attributes and content, even when i_data sits deep inside a
		// larger document.
		Element inputData = newXmlDocument(i_data.getName());
		inputData.appendAttributes(i_data);
		inputData.appendContent(i_data);

		// A new factory and compiled Templates are built on every call; nothing is cached between
		// transforms.
		TransformerFactory factory = TransformerFactory.newInstance();
		Templates template;
		try {
			template = factory.newTemplates(new DocumentSource(i_template.getDocument()));
			Transformer xformer = template.newTransformer();
			Source data = new DocumentSource(inputData);

			DocumentResult resultDoc = new DocumentResult();
			xformer.transform(data, resultDoc);

			// Both configuration and runtime transform errors leave result null.
			result = resultDoc.getDocument().getRootElement();
		} catch (TransformerConfigurationException e) {
			g_logger.warn("Error executing XSL transform", e);
		} catch (TransformerException e) {
			g_logger.warn("Error executing XSL transform", e);
		}
		return result;
	}

	/**
	 * findFirstElement retuns the first element by name contained within the
	 * specified element. If there are multiple occurrences of the specified
	 * element then the first is returned. If the specified element does not
	 * exist null will be returned.
	 * 
	 * @param elemName
	 * @param parent
	 * @return the first matching element or null
	 */
	public static Element findFirstElement(String elemName, Element parent) {
		// Looks up direct children by literal name, not XPath, and returns null when none match.
		return parent.element(elemName);
	}

	/**
	 * getElementIterator returns an object for iterating through all of the
	 * elements contained within the specified parent element that match the
	 * specified element name. If the specified element does not exist an empty
	 * iterator will be returned.
	 * 
	 * @param elemName
	 * @param parent
	 * @return iterator over the matching elements
	 */
	public static Iterator getElementIterator(String elemName, Element parent) {
		// Direct children by literal name only.
		return parent.elementIterator(elemName);
	}
}
