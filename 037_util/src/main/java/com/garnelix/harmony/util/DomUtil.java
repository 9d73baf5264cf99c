package com.garnelix.harmony.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Utility Class for manipulating XML objects in memory
 * @pattern Utility-Class
 */
abstract public class DomUtil
{
    // logger
    private static final Logger g_logger = Logger.getLogger(DomUtil.class); //$JL-LOG$

    /**
     * One factory compiles every stylesheet in this class, both the cached and the uncached ones.
     */
    private static final TransformerFactory FACTORY = TransformerFactory.newInstance();
    /** Map that contains XslTemplate's so that we don't have to load everytime */
    private static Map g_templateCache = Collections.synchronizedMap(new HashMap());
    /**
     * Parsed files keyed by absolute path. Nothing here removes entries, so a file edited after
     * its first load is not re-read while caching is on. Disabling the cache leaves the entries in
     * place, and they are served again once it is re-enabled.
     */
    private static Map g_documentCache = Collections.synchronizedMap(new HashMap());
    /** Flag to turn off caching of XSL Templates */
    private static boolean g_enableCache = true;

    /** Resolves every external entity to empty content so parsing never reaches outside resources */
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
    {
        public InputSource resolveEntity (String publicId, String systemId)
        {
            // Any DTD or external entity reference resolves to empty content, so parsing reads
            // only the given bytes.
            return new InputSource(new StringReader(""));
        }
    };

    /** Check to see if the caching is enabled */
    synchronized public static boolean isCacheEnabled ()
    {
        return g_enableCache;
    }

    /** set the cache on */
    synchronized public static void enableCache ()
    {
        g_enableCache = true;
    }

    /** set the cache off */
    synchronized public static void disableCache ()
    {
        g_enableCache = false;
    }

    /**
     * Construct an empty xml document in memory with the specified root element
     * @param i_rootElement - the root element
     * @return the new document
     */
    public static Element newXmlDocument (String i_rootElement)
    {
        // The name is inserted unescaped. For example, "Root" gives a document whose root is
        // <Root/>; a name that is not valid XML makes the parse fail, and the result is null.
        String TempXml = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(i_rootElement).append("/>").toString();

        return loadXmlDocumentFromString(TempXml);
    }

    public static Element newXmlDocumentUTF (String i_rootElement)
    {
    	String TempXml = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(i_rootElement).append("/>").toString();

        return loadXmlDocumentFromString(TempXml);
    }

    /**
     * Construct an empty xml document in memory with the specified root element
     * @param i_rootElement
     * @return the new document
     */
    public static Element NewXmlDocument (String i_rootElement)
    {
        return newXmlDocument(i_rootElement);
    }

    /** Construct a blank XML document containing an XSL stylesheet */
    static public Element newXslDocument ()
    {
        String temp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n<xsl:output method=\"xml\" /></xsl:stylesheet>";
        return loadXmlDocumentFromString(temp);
    }

    /**
     * Get a child element by xpath
     * @param i_parent - element to search under
     * @param i_tag - xpath to the element you want to find
     * @return the child if there is one there and only one.
     */
    static public Element getSingleChild (Element i_parent, String i_tag)
    {
        assert(null != i_parent);
        // i_tag is an XPath relative to i_parent; with several matches, the first in document
        // order is returned. Selecting a non-element node throws ClassCastException.
        return (Element) i_parent.selectSingleNode(i_tag);
    }

    /**
     * Get a child element by xpath
     * @param i_Parent - element to search under
     * @param i_Tag - xpath to the element you want to find
     * @return the child if there is one there and only one.
     * @pscope private
     */
    static public Element GetSingleChild (Element i_Parent, String i_Tag)
    {
        return getSingleChild(i_Parent, i_Tag);
    }

    /**
     * Return the text value of the tag specified
     * @param i_parent - element to find the tag under
     * @param i_tag - tag to retrieve the text from
     * @return The text value of the tag
     */
    static public String getXmlValue (Element i_parent, String i_tag)
    {
        Element value = getSingleChild(i_parent, i_tag);
        // With assertions disabled, a missing child surfaces as a NullPointerException from
        // getText.
        assert(null != value);
        return getText(value);
    }

    /**
     * Return the value of text contained by the specified tag
     * @param i_parent - element to find the tag under
     * @param i_tag - tag to retrieve the text from
     * @return The text value of the tag
     * @pscope private
     */
    static public String GetXmlValue (Element i_parent, String i_tag)
    {
        return getXmlValue(i_parent, i_tag);
    }

    /**
     * Return the value of the tag specified or the default value. This good to
     * retrieve the value of optional tags
     * @param i_parent - element to find the tag under
     * @param i_tag - tag to retrieve the text from
     * @param i_default - value to use if the tag does not exist
     * @return the tags text or the default
     */
    static public String getXmlValue (Element i_parent, String i_tag, String i_default)
    {
        String t_tempValue = null;
        Element pValue = getSingleChild(i_parent, i_tag);
        if (pValue != null)
        {
            t_tempValue = getText(pValue);
        }
        else
        {
            t_tempValue = i_default;
        }
        return t_tempValue;
    }

    /**
     * Return the value of the tag specified or the default value. This good to
     * retrieve the value of optional tags
     * @param i_Parent - element to find the tag under
     * @param i_Tag - tag to retrieve the text from
     * @param i_DefaultValue - value to use if the tag does not exist
     * @return the tags text or the default
     * @pscope private
     */
    static public String GetXmlOptionalValueDefault (Element i_Parent, String i_Tag, String i_DefaultValue)
    {
        return getXmlValue(i_Parent, i_Tag, i_DefaultValue);
    }

    /**
     * Return the text of the element provided trimmed
     * @param i_value - the element to pull the text from
     * @return The text
     */
    static public String getText (Element i_value)
    {
        // Only the element's own text, with leading and trailing whitespace removed.
        return i_value.getText().trim();
    }

    /**
     * Return the text of the element provided trimmed
     * @param i_value - the element to pull the text from
     * @return The text
     * @pscope private
     */
    static public String GetText (Element i_value)
    {
        return getText(i_value);
    }

    /**
     * Get the full XML for an element
     * @param i_value - the element to get the XML for
     * @return the XML
     */
    static public String getXml (Element i_value)
    {
        return i_value.asXML();
    }

    /**
     * Assign the given value to an element, parented by the given element
     * @param i_parent - element to search under
     * @param i_tag - tag to search for
     * @param i_value - value to assign to the parent if there is one
     */
    static public void setXmlValue (Element i_parent, String i_tag, String i_value)
    {
        assert(null != i_value);
        // i_tag is both the lookup XPath and, when nothing matches, the name of the new element.
        // For the create branch it must be a plain element name.
        Element pValue = getSingleChild(i_parent, i_tag);
        if (pValue == null)
        {
            pValue = appendXmlChild(i_parent, i_tag);
        }
        // Replaces the element's existing text content.
        setText(pValue, i_value);
    }

    /**
     * Assign the given value to an element, parented by the given element
     * @param i_parent - element to search under
     * @param i_tag - tag to search for
     * @param i_value - value to assign to the parent if there is one
     * @pscope private
     */
    static public void SetXmlValue (Element i_parent, String i_tag, String i_value)
    {
        setXmlValue(i_parent, i_tag, i_value);
    }

    /**
     * Assign the given text to the element specified
     * @param i_parent - element to assign the text to
     * @param i_value - string to assign
     */
    static public void setText (Element i_parent, String i_value)
    {
        i_parent.setText(i_value);
    }

    /**
     * Assign the given text to the element specified
     * @param i_Parent - element to assign the text to
     * @param i_Value - string to assign
     * @pscope private
     */
    static public void SetText (Element i_Parent, String i_Value)
    {
        setText(i_Parent, i_Value);
    }

    /**
     * Append a child tag of a specific name
     * @param i_parent - parent to add the child to
     * @param i_tag - name of the tag to add
     * @return The new child
     */
    static public Element appendXmlChild (Element i_parent, String i_tag)
    {
        return i_parent.addElement(i_tag);
    }

    /**
     * Append a new child with a specific name that receives copies of the
     * child elements of the given element (its attributes are not copied)
     * @param i_parent - parent to add the child to
     * @param i_child - Element whose children are copied
     * @param i_name - name to assign the new tag
     * @return The parent
     */
    static public Element appendXmlChild (Element i_parent, Element i_child, String i_name)
    {
        // The new child starts as the root of its own temporary document. copyXml brings over only
        // the child elements of i_child, so its text and attributes are not copied.
        Element theChild = NewXmlDocument(i_name);
        copyXml(theChild, i_child);
        List list = i_parent.content();
        // Added through the content list, so it goes after every existing node of i_parent,
        // including text. Note that the parent, not the new child, is returned.
        list.add(list.size(), theChild);
        return i_parent;
    }

    /**
     * Append a child tag of a specific name
     * @param i_Parent - parent to add the child to
     * @param i_Tag - name of the tag to add
     * @return The new child
     * @pscope private
     */
    static public Element AppendXmlChild (Element i_Parent, String i_Tag)
    {
        return appendXmlChild(i_Parent, i_Tag);
    }

    /**
     * Create an element from the xml in a file.
     * @param i_fileName - file to read
     * @return A new copy of the xml
     */
    static public Element loadXmlDocument (String i_fileName)
    {
        return loadXmlDocument(new File(i_fileName));
    }

    /**
     * Create an element from the xml in a file.
     * @param i_file - file to read
     * @return A new copy of the xml
     */
    static public Element loadXmlDocument (File i_file)
    {
        Element document = null;
        try
        {
        	if(g_enableCache)
            	document = (Element)g_documentCache.get(i_file.getAbsolutePath());
            // When caching is off, the file is parsed on every call and the result is never
            // stored.
            if((document == null) || (g_enableCache == false))
            {
                InputStream fis = new FileInputStream(i_file);
                document = loadXmlDocument(fis);
                if(g_enableCache)
                    g_documentCache.put(i_file.getAbsolutePath(),document);
            }
            // Callers always get a deep copy of the cached tree, including on the first load that
            // just filled the cache, so their edits never reach the cached copy. With caching off,
            // the freshly parsed tree is returned directly.
            if(g_enableCache)
                document = ((Document) document.getDocument().clone()).getRootElement();
        }
        catch (DocumentException e)
        {
            // Parse and open failures are logged and give null, so callers must check the result.
            g_logger.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
        }
        catch (FileNotFoundException e)
        {
            g_logger.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
        }
        return document;
    }

    /**
     * Create an element from the xml in a stream
     * @param is - input stream to read
     * @return A new copy of the xml
     */
    static public Element loadXmlDocument (InputStream is) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        // Same entity rule as for strings: external references resolve to empty content.
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        org.dom4j.Document doc = reader.read(is);
        return doc.getRootElement();
    }

    /**
     * Create a hierarchy of elements from an xml document
     * @param i_fileName - file to extract from
     * @return a copy of the document
     * @pscope private
     */
    static public Element LoadXmlDocument (String i_fileName)
    {
        return loadXmlDocument(i_fileName);
    }

    /**
     * Load the xml from a string
     * @param i_data - string to get data from
     * @return A new tree of elements
     */
    static public Element loadXmlDocumentFromString (String i_data)
    {
        String data = i_data;
        // A declaration is added only when none is present; the added one names UTF-8 because the
        // text is encoded as UTF-8 below.
        if(!i_data.trim().startsWith("<?xml")) //$JL-XML_DEF$
        {
            data = new StringBuffer().append(  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>")/*$JL-I18N$*/.append(i_data).toString();
        }

        Element element = null;
        try
        {
            InputStream iStream = new ByteArrayInputStream((data).getBytes("UTF-8"));/*$JL-I18N$*/
            SAXReader xmlReader = new SAXReader();
            xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document doc = xmlReader.read ( iStream );
            element = doc.getRootElement();
        }
        catch (DocumentException e)
        {
            g_logger.warn("Error reading/parsing XML document",e);
        }
        catch (UnsupportedEncodingException e)
        {
            g_logger.error("Error converting the resultset to UTF-8",e);/*$JL-I18N$*/
        }
        return element;
    }

    /**
     * Load XML document from the string
     * @param i_xmlString String in XML format
     * @param i_rootNodeName Name of the root node
     * @return Document
     */
    static public Element loadXmlDocumentFromString (String i_xmlString, String i_rootNodeName)
    {
        // Wrapping lets a fragment with several top-level elements parse. For example,
        // ("<a/><b/>", "List") gives "<List><a/><b/></List>". The root name is inserted unescaped.
        return loadXmlDocumentFromString(new StringBuffer().append("<").append(i_rootNodeName).append(">").append(i_xmlString).append("</").append(i_rootNodeName).append(">").toString()); //$JL-XML_DEF$
    }
    /**
     * Load xml from string
     * @param i_data - xml string
     * @return the copied element
     * @pscope private
     */
    static public Element LoadXmlDocumentFromString (String i_data)
    {
        return loadXmlDocumentFromString(i_data);
    }

    /**
     * Load xml from string
     * @param i_xmlString - xml string
     * @param i_rootNodeName - node name
     * @return the copied element
     * @pscope private
     */
    static public Element LoadXmlDocumentFromString (String i_xmlString, String i_rootNodeName)
    {
        return loadXmlDocumentFromString(i_xmlString, i_rootNodeName);
    }

    /**
     * Create a child element and set it's value
     * @param i_parent - the parent node
     * @param i_tag - the name of the child to add
     * @param i_value - the value to set the tag to
     */
    static public Element appendXmlValue (Element i_parent, String i_tag, String i_value)
    {
        assert(null != i_parent);
        Element pChild = appendXmlChild(i_parent, i_tag);
        setText(pChild, i_value);
        return pChild;
    }

    /**
     * Create a child element and set it's value
     * @param i_pParent - the parent node
     * @param i_Tag - the name of the child to add
     * @param i_Value - the value to set the tag to
     * @return the new tag
     * @pscope private
     */
    static public Element AppendXmlValue (Element i_pParent, String i_Tag, String i_Value)
    {
        return appendXmlValue(i_pParent, i_Tag, i_Value);
    }

    public static Element getSingleChildWithTagValue(Element i_parent, String i_child, String i_tag, String i_value)
    {
        Element singleChild = null;
        // i_child is run as an XPath, but only matches whose name equals i_child are used. In
        // practice it must be a plain element name.
        List parents = i_parent.selectNodes(i_child);
        Element parent =  null;
        Iterator it = parents.iterator();
        while(it.hasNext())
        {
            parent = (Element) it.next();
            if(parent.getName().equals(i_child))
            {
                // the value is bound as an XPath variable so it is never parsed as part of the expression
                XPath xpath = parent.createXPath(new StringBuffer().append("*[").append(i_tag).append("=$value]").toString());
                SimpleVariableContext variables = new SimpleVariableContext();
                // A null i_value is turned into the text "null" and compared as such.
                variables.setVariableValue("value", String.valueOf(i_value));
                xpath.setVariableContext(variables);
                singleChild = (Element)xpath.selectSingleNode(parent);
                // Stops at the first parent that has a match; parents are tried in document order.
                if(singleChild != null)
                {
                    break;
                }
            }

        }
        return singleChild;
    }

    static public void setElementAttribute (Element i_parent, String i_name, String i_value)
    {
        // Updates the value if the attribute exists and creates it otherwise.
        Attribute attribute = getElementAttribute(i_parent, i_name);
        if (null == attribute)
        {
            addElementAttribute(i_parent, i_name, i_value);
        }
        else
        {
            attribute.setValue(i_value);
        }
    }

    static public void addElementAttribute (Element i_parent, String i_name, String i_value)
    {
        i_parent.addAttribute(i_name, i_value);
    }

    static public Attribute getElementAttribute (Element i_parent, String i_name)
    {
        assert(null != i_parent) : "No parent for attribute @" + i_name;
        return i_parent.attribute(i_name);
    }

    static public String getElementAttributeValue (Element i_parent, String i_name, String i_default)
    {
        String value = i_default;
        Attribute attribute = getElementAttribute(i_parent, i_name);
        if (null != attribute)
        {
            // A present attribute with an empty value gives "" rather than the default.
            value = attribute.getValue();
        }

        return value;
    }

    /**
     * Remove all children of a specific type
     * @param i_parent - element to find the children in
     * @param i_name - name of the children to remove from the parent
     */
    static public void removeChildren (Element i_parent, String i_name)
    {
        Element child = null;
        // The lookup runs again after each removal until nothing matches, so every match is
        // removed. Matches must be direct children of i_parent for the loop to end.
        while(null != (child = getSingleChild(i_parent, i_name)))
            i_parent.remove(child);
    }

    /**
     * Remove elements if they exist
     * @param i_parent - element to find the children in
     * @param i_name - name of the children to remove from the parent
     */
    static public void removeOptionalElement (Element i_parent, String i_name)
    {
        // Only the first match is removed.
        Element child = getSingleChild(i_parent, i_name);
        if (null != child)
            i_parent.remove(child);
    }

    /**
     * Remove the named attribute from an element
     * @param i_parent - element to remove the attribute from
     * @param i_name - name of the attribute
     */
    static public void removeElementAttribute (Element i_parent, String i_name)
    {
        i_parent.remove(getElementAttribute(i_parent, i_name));
    }

    /**
     * Remove every attribute from an element
     * @param i_parent - element to remove the attributes from
     */
    static public void removeAllElementAttributes (Element i_parent)
    {
        while(i_parent.attributeCount() > 0)
        {
            // Always removes index 0 because the remaining attributes shift down after each
            // removal.
            i_parent.remove(i_parent.attribute(0));
        }
    }

    /**
     * Copy element child elements to another element
     * @param i_dest - element to copy to
     * @param i_source - element to copy from
     * @return the tag copied to
     */
    static public Element copyXml (Element i_dest, Element i_source)
    {
        Element element = null;
        Iterator it = i_source.elementIterator();
        while(it.hasNext())
        {
            element = (Element)it.next();
            // Each child element is deep-copied and appended after i_dest's existing content;
            // text, comments and i_source's attributes are not copied.
            i_dest.add(element.createCopy());
        }
        return i_dest;
    }

    /**
     * Copy elements and attributes from one to another
     * @param o_dest - element to copy to
     * @param i_source - element to copy from
     * @return the tag copied to
     */
    static public Element copyFullXml (Element o_dest, Element i_source)
    {
        copyXml(o_dest, i_source);
        Attribute attr = null;
        for(Iterator attributes = i_source.attributeIterator(); attributes.hasNext();)
        {
            attr = (Attribute)attributes.next();
            // Cloned so that i_source keeps its own attributes.
            o_dest.add((Attribute)attr.clone());
        }
        return o_dest;
    }

    /**
     * Count the number of children of an element that have a specific name
     * @param i_parent - element to search in
     * @param i_name - name of the children to count
     * @return the number of children
     */
    static public int countElements (Element i_parent, String i_name)
    {
        // A null name counts as zero; only direct children are counted.
        if(null == i_name)
            return 0;
        return i_parent.elements(i_name).size();
    }

    /**
     * Write the element to an xml file
     * @param i_xml - element to write
     * @param i_fileName - file to write to
     */
    static public void writeXmlDocument (Element i_xml, String i_fileName)
    {
        // Writes the whole document that owns the element, not just the element's subtree.
        writeXmlDocument(i_xml.getDocument(), i_fileName);
    }


    /**
     * Write the element to an xml file
     * @param i_xmlDocument - element to write
     * @param i_fileName - file to write to
     */
    static public void writeXmlDocument (Document i_xmlDocument, String i_fileName)
    {
        try
        {
            File outfile = new File(i_fileName);
            if(!outfile.exists())
            {
                outfile.createNewFile();
            }

            // An existing file is overwritten; write failures are logged, not thrown.
            XMLWriter writer = new XMLWriter(new FileOutputStream(outfile));
            writer.write(i_xmlDocument);
            writer.close();
        }
        catch(FileNotFoundException e)
        {
            g_logger.warn("Error writing XML document",e);
        }
        catch(UnsupportedEncodingException e)
        {
            g_logger.warn("Error writing XML document",e);
        }
        catch(IOException e)
        {
            g_logger.warn("Error writing XML document",e);
        }
    }

    /**
     * Use an xsl template to translate an xml file into an element
     * @param i_templateFile - xsl to use
     * @param i_data - xml to translate
     * @return the converted xml
     */
    static public Element translateXslTemplate (File i_templateFile, Element i_data)
    {
        Element rc = null;
        // The stylesheet file goes through the document cache, and its absolute path becomes the
        // template cache key.
        Element template = loadXmlDocument(i_templateFile);
        if(template != null)
            rc = translateXslTemplate(template, i_data, i_templateFile.getAbsolutePath());
        return rc;
    }

    /**
     * Use an xsl template to translate an xml file into an element
     * @param i_templateFileName - xsl to use
     * @param i_data - xml to translate
     * @return the converted xml
     */
    static public Element translateXslTemplate (String i_templateFileName, Element i_data)
    {
        return translateXslTemplate(new File(i_templateFileName), i_data);
    }

    /**
     * Use an xsl template to translate an xml file into an element
     * @param i_stream - input Stream to translate
     * @param i_data - xml to translate
     * @return the converted xml
     */
    static public Element translateXslTemplate (InputStream i_stream, Element i_data) throws DocumentException
    {
        // No cache name is passed, so a stylesheet read from a stream is compiled on every call.
        return translateXslTemplate(loadXmlDocument(i_stream), i_data, null);
    }

    /**
     * Use an xsl template to translate an xml file into an element
     * @param i_template - xsl to use
     * @param i_data - xml to translate
     * @return the converted xml
     */
    static public Element translateXslTemplate (Element i_template, Element i_data)
    {
        return translateXslTemplate(i_template, i_data, null);
    }

    /**
     * Use an xsl template to translate an xml file into an element
     * @param i_template - xsl to use
     * @param i_data - xml to translate
     * @param i_cachedName Name of the translate
     * @return the converted xml
     */
    static private Element translateXslTemplate (Element i_template, Element i_data, String i_cachedName)
    {
        Element result = null;

        // copy the data into a fresh document before transforming it
        Element inputData = newXmlDocument(i_data.getName());
        inputData.appendAttributes(i_data);
        inputData.appendContent(i_data);

        try
        {
            Templates template = null;
            // The template cache is keyed only by name, so once a name is compiled, later calls
            // with that name reuse it even if i_template differs. Calls without a name (stream or
            // element input) compile every time.
            if( null != i_cachedName && g_enableCache)
            {
                template = (Templates)g_templateCache.get(i_cachedName);
                if( null == template)
                {
                    template = FACTORY.newTemplates(new DocumentSource(i_template.getDocument()));
                    g_templateCache.put(i_cachedName, template);
                }
            }
            else
            {
                template = FACTORY.newTemplates(new DocumentSource(i_template.getDocument()));
            }

            Transformer xformer = null;
            // The compiled Templates is reused, but each transform gets its own Transformer.
            xformer = template.newTransformer();
            Source data = new DocumentSource(inputData);
            DocumentResult resultDoc = new DocumentResult();
            xformer.transform(data, resultDoc);

            // Any configuration or transform error is logged and yields null instead of an
            // exception.
            result = (Element) resultDoc.getDocument().getRootElement();
        }
        catch (TransformerConfigurationException e)
        {
            g_logger.warn("Error executing XSL transform",e);
        }
        catch (TransformerException e)
        {
            g_logger.warn("Error executing XSL transform",e);
        }

        return result;
    }

    /**
     * To get the first element with the name passed, from its parent.
     * @param elemName - Name of the element
     * @param parent - Parent in which the element has to be found.
     * @return The first element with the name passed, null otherwise
     */
    public static Element findFirstElement(String elemName, Element parent)
    {
        return parent.element(elemName);
    }

    /**
     * To get the iterator for the elements with the name passed, from its parent.
     * @param elemName - Name of the element
     * @param parent - Parent in which the element has to be found.
     * @return An iterator over the child elements with the name passed
     */
    public static Iterator getElementIterator (String elemName, Element parent)
    {
        return parent.elementIterator(elemName);
    }
}
