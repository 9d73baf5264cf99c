/*
 * Static helpers built on dom4j parse XML from files, streams and strings into root Elements, read
 * and edit child elements, text and attributes by name or XPath, copy subtrees, write documents
 * out and run XSL transforms. Parsed files and compiled stylesheets are kept in two synchronized
 * maps keyed by absolute path, and one static flag switches both on and off together. While the
 * cache is on, file loads hand out a cloned document. Every SAXReader built here has its external
 * entity features turned off, and string input gets a UTF-8 XML declaration prepended when it
 * lacks one. Most I/O, parse and transform failures are logged and turned into a null result
 * rather than thrown, and the capitalized methods only forward to their lower-case counterparts.
 */
package com.garnelix.harmony.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Declared abstract so it cannot be instantiated; every member is static.
 */
public abstract class DomUtil
{
   private static final Logger LOGGER = Logger.getLogger(DomUtil.class);

   /**
    * One shared factory compiles every stylesheet used by translateXslTemplate.
    */
   private static final TransformerFactory FACTORY = TransformerFactory.newInstance();
   /**
    * Maps an absolute stylesheet path to its compiled Templates; it is filled only when
    * translateXslTemplate gets a non-null cache name while caching is on.
    */
   private static Map g_templateCache      = Collections.synchronizedMap(new HashMap());
   /**
    * Maps an absolute file path to the root Element from its first parse; nothing in this class
    * removes entries, so later loads of that path reuse the first parse.
    */
   private static Map g_documentCache      = Collections.synchronizedMap(new HashMap());
   /**
    * Turning the flag off stops reads and writes of both maps but leaves their existing entries in
    * place.
    */
   private static boolean          g_enableCache       = true;

   synchronized public static boolean isCacheEnabled() { return g_enableCache; }

   synchronized public static void enableCache() { g_enableCache = true; }

   //
   // No checking is done to see if the cache matches the file on disk or another document source.
   //
   synchronized public static void disableCache()
   {
      g_enableCache       = false;
   }

   /**
    * Prepends a UTF-8 declaration when the trimmed text does not start with "<?xml"; for example
    * "<a/>" gains the declaration in front, while "  <?xml ...?><a/>" is returned unchanged,
    * leading spaces included.
    */
   private static String          correctMissingXmlHeader(String i_data)
   {
      String data = i_data;

       if (!i_data.trim().startsWith("<?xml")) {
           data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + i_data;
       }
      return data;
   }

   // Turns off resolution of external entities; a parser without these features is left as it is.
   private static void disableExternalEntities(SAXReader i_reader)
   {
      try {
         i_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         i_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (SAXException e) {
         LOGGER.debug("XML parser does not support disabling external entities", e);
      }
   }

   /**
    * Parses the text of an empty element, so i_rootElement must form a valid start tag; for
    * example "Config" parses "<Config/>" into a fresh document, and an invalid name is logged and
    * gives null.
    */
   public static Element newXmlDocument(final String i_rootElement)
   {
      String TempXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + i_rootElement + "/>";
      return loadXmlDocumentFromString(TempXml);
   }

   /**
    * Builds exactly the same text as newXmlDocument.
    */
   public static Element newXmlDocumentUTF(final String i_rootElement)
   {
      String TempXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + i_rootElement + "/>";
      return loadXmlDocumentFromString(TempXml);
   }

   public static Element NewXmlDocument(final String i_rootElement)
   {
      return newXmlDocument(i_rootElement);
   }

   /**
    * Returns the xsl:stylesheet root of an empty XSLT 1.0 stylesheet with XML output, ready for
    * templates to be appended.
    */
   public static Element newXslDocument()
   {
      final String temp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                          + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
                          + "<xsl:output method=\"xml\" /></xsl:stylesheet>";
      return loadXmlDocumentFromString(temp);
   }

    /**
     * i_tag is an XPath evaluated relative to i_parent, so it may be a plain child name or a
     * longer path; the first match is returned or null, and the cast throws ClassCastException
     * when that match is an attribute or text node.
     */
    public static Element getSingleChild(final Element i_parent,
             final String i_tag)
    {
        assert (null != i_parent);

        return (Element) i_parent.selectSingleNode(i_tag);
    }

   public static Element GetSingleChild(final Element i_Parent,
            final String i_Tag)
   {
      return getSingleChild(i_Parent, i_Tag);
   }

   /**
    * Required-child form: a missing child trips the assertion when assertions are enabled;
    * otherwise getText receives null and throws NullPointerException.
    */
   public static String getXmlValue(final Element i_parent,
            final String i_tag)
   {
      final Element value = getSingleChild(i_parent, i_tag);
      assert (null != value);
      return getText(value);
   }

   public static String GetXmlValue(final Element i_parent,
            final String i_tag)
   {
      return getXmlValue(i_parent, i_tag);
   }

   /**
    * Returns i_default only when nothing matches; a child that exists but is empty gives "" rather
    * than the default.
    */
   public static String getXmlValue(final Element i_parent,
            final String i_tag, final String i_default)
   {
      final Element pValue = getSingleChild(i_parent, i_tag);
      if (pValue != null) {
         return getText(pValue);
      }
      else {
         return i_default;
      }
   }

   public static String GetXmlOptionalValueDefault(final Element i_Parent,
            final String i_Tag, final String i_DefaultValue)
   {
      return getXmlValue(i_Parent, i_Tag, i_DefaultValue);
   }

   /**
    * Trims only surrounding whitespace, so "  42 \n" gives "42" while inner spaces are kept.
    */
   public static String getText(final Element i_value)
   {
      return (i_value.getText().trim());
   }

   public static String GetText(final Element i_value)
   {
      return getText(i_value);
   }

    public static String getXml(final Element i_value)
    {
        return i_value.asXML();
    }

   /**
    * Updates the first match of i_tag, or appends a child literally named i_tag when none matches,
    * so i_tag should be a plain name whenever the child may be missing.
    */
   public static void setXmlValue(final Element i_parent, final String i_tag,
            final String i_value)
   {
      assert (null != i_value);

      Element pValue = getSingleChild(i_parent, i_tag);
      if (pValue == null) {
         pValue = appendXmlChild(i_parent, i_tag);
      }
      setText(pValue, i_value);
   }

   public static void SetXmlValue(final Element i_parent,
            final String i_tag, final String i_value)
   {
      setXmlValue(i_parent, i_tag, i_value);
   }

   public static void setText(final Element i_parent, final String i_value)
   {
      i_parent.setText(i_value);
   }
   
   public static void SetText(final Element i_Parent, final String i_Value)
   {
      setText(i_Parent, i_Value);
   }
   
   /**
    * The new element is added at the end of i_parent's content and returned so the caller can fill
    * it.
    */
   public static Element appendXmlChild(final Element i_parent, final String i_tag)
   {
      return i_parent.addElement(i_tag);

   }
   /**
    * dom4j rejects a node that already has a parent, so an element taken from another tree must be
    * detached or copied first.
    */
   public static void appendXmlChild(final Element i_parent, final Element i_child)
   {
      i_parent.add(i_child);
   }

   /**
    * Wraps deep copies of i_child's child elements in a new element named i_name and appends it to
    * i_parent; i_child's own attributes and text are not carried over, and i_parent, not the new
    * wrapper, is returned.
    */
   public static Element appendXmlChild(final Element i_parent, final Element i_child, final String i_name)
   {
      Element theChild = newXmlDocument(i_name);
      copyXml(theChild, i_child);
      
      // The content list is live, so adding at its current size appends after every existing node,
      // text nodes included.
      List list = i_parent.content();
      list.add(list.size(), theChild );
      
      return(i_parent);
   }
   
   public static Element AppendXmlChild(final Element i_Parent,
            final String i_Tag)
   {
      return appendXmlChild(i_Parent, i_Tag);
   }

   /**
    * i_index counts only element children, because elements() is used, so 0 puts the new element
    * before all existing child elements; an index above the element count throws
    * IndexOutOfBoundsException.
    */
   public static Element insertXmlChild(int i_index, final Element i_parent, final String i_name)
   {
      Element child = DOMDocumentFactory.getInstance().createElement(i_name);  // create a new element.
      // The list from elements() is backed by the parent, so adding to it inserts the element into
      // the tree.
      i_parent.elements().add(i_index, child);

      return child;
   }
   
   public static Element insertXmlChild(final Element i_parent, final String i_name)
   {
      return insertXmlChild(0, i_parent, i_name);
   }
   
   /**
    * Inserts as the first child element, whereas appendXmlValue adds at the end.
    */
   public static Element insertXmlValue(final Element i_parent, final String i_name, final String i_value)
   {
      Element child = insertXmlChild(i_parent, i_name);
      child.setText(i_value);
      return child;
   }

   public static Element loadXmlDocument(final String i_fileName)
   {
      return loadXmlDocument(new File(i_fileName));
   }

   /**
    * Lookups are keyed by absolute path, so different relative names for one file share an entry;
    * a missing or malformed file is logged and gives null, and nothing is stored because the
    * exception skips the put.
    */
   public static Element loadXmlDocument(final File i_file)
   {
      try
      {
         Element document = null;
         if (g_enableCache)
         {
            document = (Element)g_documentCache.get( i_file.getAbsolutePath() );
         }
         if ( document == null )
         {
            FileInputStream fis = new FileInputStream(i_file);
            document = loadXmlDocument(fis);
            // With caching off, the freshly parsed tree is returned directly and no copy is made.
            if ( g_enableCache )
            {
               g_documentCache.put( i_file.getAbsolutePath(), document );
            }
         }
         if ( g_enableCache )
         {
            // hand out a copy, so that edits of the caller don't change the cached document
            document = ((Document)document.getDocument().clone()).getRootElement();
         }
         return document;
      }
      catch (DocumentException e)
      {
         LOGGER.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
      } catch (FileNotFoundException e) {
         LOGGER.warn("Error reading/parsing XML file: " + i_file.getAbsolutePath(), e);
      }
      return null;
   }

   /**
    * Unlike the file and string loaders, this throws DocumentException to the caller instead of
    * logging it.
    */
   public static Element loadXmlDocument(final InputStream is) throws DocumentException
   {
      SAXReader reader = new SAXReader();
      disableExternalEntities(reader);
      org.dom4j.Document doc = reader.read(is);
      
      return doc.getRootElement();
   }
   
   public static Element LoadXmlDocument(final String i_fileName)
   {
      return loadXmlDocument(i_fileName);
   }

   /**
    * The string is encoded as UTF-8 to match the declaration that may be added; for example
    * "<Order id='7'/>" gives a root Order with attribute id "7", and malformed text is logged and
    * gives null.
    */
   public static Element loadXmlDocumentFromString(final String i_data)
   {
      String data = i_data;
      if (!i_data.trim().startsWith("<?xml"))
      {
          data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + i_data;
      }
      
      try {
         InputStream iStream = new ByteArrayInputStream (data.getBytes("UTF-8"));
         SAXReader xmlReader = new SAXReader();                     
         disableExternalEntities(xmlReader);
         org.dom4j.Document doc = xmlReader.read(iStream);
         return doc.getRootElement();
      }
      
      catch (DocumentException e)
      {
          
         LOGGER.warn("Error reading/parsing XML document", e);
      } catch (UnsupportedEncodingException e) {
         // The Java platform always supports UTF-8, so this branch is not expected to run.
         LOGGER.error("Error converting the resultset to UTF-8", e);
      }
      return null;
   }

    /**
     * Compiles a W3C XML Schema from an in-memory schema document and parses i_data against it; a
     * SAXException from compiling or reading is logged and turned into null, and other failures
     * propagate.
     */
    public static Element loadXmlDocumentFromString(String i_data, Element i_schema) throws DocumentException, SAXException
    {
       SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
       Element data = null;
       try {
           data = loadAndValidateFromString(i_data, schemaFactory.newSchema(new Source[] {
                   new DocumentSource(i_schema.getDocument())
               }));
       }
       catch (SAXException e) {
           LOGGER.warn("Error reading/parsing XML document", e);
       }
        return data;
    }

    /**
     * Same as the Element form, but the schema is read from a file.
     */
    public static Element loadXmlDocumentFromString(String i_data, File i_schema) throws DocumentException, SAXException
    {
       SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
       Element data = null;
       try {
            data = loadAndValidateFromString(i_data, schemaFactory.newSchema(new Source[] {
                   new StreamSource(i_schema)
               }));
       }
       catch (SAXException e) {
           LOGGER.warn("Error reading/parsing XML document", e);
       }
       return data;
    }

    /**
     * Schema checking comes from the Schema set on the JAXP parser factory and is applied by the
     * underlying XMLReader that the SAXReader wraps.
     */
    private static Element loadAndValidateFromString(String i_data, Schema i_schema) throws DocumentException, SAXException {
        String data = correctMissingXmlHeader(i_data);
        Element root = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setSchema(i_schema);

            InputStream iStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
            SAXParser parser = factory.newSAXParser();

            SAXReader reader = new SAXReader(parser.getXMLReader());
            // Only the reader's own DTD validation is switched off here; the factory's schema
            // still validates.
            reader.setValidation(false);
            disableExternalEntities(reader);
            // This handler turns warnings as well as errors into exceptions, so the read stops at
            // the first reported issue of any severity.
            reader.setErrorHandler(new DomUtil.SimpleErrorHandler());

            org.dom4j.Document doc = reader.read(iStream);
            root = doc.getRootElement();
        }
        catch (ParserConfigurationException e) {
            LOGGER.warn("Error reading/parsing XML document", e);
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.error("Error converting the resultset to UTF-8", e);
        }

        return root;
    }

    /**
     * Returns the UTF-8 bytes, with a declaration added when missing, without parsing them; null
     * comes back only if the UTF-8 encoding fails.
     */
    public static InputStream loadXmlDocumentFromStringAsStream(final String i_data) {
        InputStream iStream = null;
        String data = i_data;
      
        // Add the XML header if it is missing
        if (!i_data.trim().startsWith("<?xml")) {
            data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + i_data;
        }
      
        try {
            iStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.error("Error converting the resultset to UTF-8", e);
        }
        return iStream;
    }

    /**
     * Wraps a fragment in a root element so sibling elements or plain text parse as one document;
     * for example ("<a/><b/>", "List") parses "<List><a/><b/></List>", and a fragment must not
     * carry its own declaration since it ends up inside the root.
     */
    public static Element loadXmlDocumentFromString(final String i_xmlString,
            final String i_rootNodeName)
    {
        return loadXmlDocumentFromString("<" + i_rootNodeName + ">"
                + i_xmlString + "</" + i_rootNodeName + ">");
    }

   public static Element LoadXmlDocumentFromString(final String i_data)
   {
      return loadXmlDocumentFromString(i_data);
   }

   public static Element LoadXmlDocumentFromString(final String i_xmlString,
            final String i_rootNodeName)
   {
      return loadXmlDocumentFromString(i_xmlString, i_rootNodeName);
   }
   
   /**
    * Always appends a new child, even when one with that name exists; setXmlValue reuses the first
    * match instead.
    */
   public static Element appendXmlValue(final Element i_parent, final String i_tag, final String i_value)
   {
      assert (null != i_parent);
      final Element pChild = appendXmlChild(i_parent, i_tag);
      setText(pChild, i_value);
      return pChild;
   }

   public static Element AppendXmlValue(Element i_pParent, String i_Tag,
            String i_Value)
   {
      return appendXmlValue(i_pParent, i_Tag, i_Value);
   }

   /**
    * Evaluates i_child as an XPath from i_parent, keeps only matches whose name equals i_child
    * exactly, and in each looks for a child element whose i_tag child's text equals i_value,
    * returning the first hit or null. For example ("Item", "Id", "5") returns the first element
    * under an Item that has an Id child of "5". i_value must not contain a single quote, since it
    * is quoted with single quotes in the expression.
    */
   public static Element getSingleChildWithTagValue(Element i_parent,
            String i_child, String i_tag, String i_value)
   {
      Element singleChild = null;

      List parents = i_parent.selectNodes(i_child);
      for (Iterator it = parents.iterator(); it.hasNext();) {

         final Element parent = (Element) it.next();
         if (!parent.getName().equals(i_child)) {
            continue;
         }
         singleChild = (Element) parent.selectSingleNode("*[" + i_tag + "='"
                  + i_value + "']");
         if (singleChild != null) {
            break;
         }
      }

      return singleChild;
   }

   public static void setElementAttribute(final Element i_parent,
            final String i_name, final String i_value)
   {
      final Attribute attribute = getElementAttribute(i_parent, i_name);
      if (null == attribute) {
         addElementAttribute(i_parent, i_name, i_value);
      }
      else {
         attribute.setValue(i_value);
      }
   }

   /**
    * dom4j's addAttribute replaces the value of an existing attribute with the same name instead
    * of adding a duplicate.
    */
   public static void addElementAttribute(final Element i_parent, final String i_name, final String i_value)
   {
      i_parent.addAttribute(i_name, i_value);
   }

   public static Attribute getElementAttribute(final Element i_parent, final String i_name)
   {
      assert (null != i_parent) : "No parent for attribute @" + i_name;
      return i_parent.attribute(i_name);
   }

   /**
    * Returns i_default only when the attribute is absent; an attribute with an empty value gives
    * "".
    */
   public static String getElementAttributeValue(final Element i_parent,
            final String i_name, final String i_default)
   {
      String value = i_default;
      final Attribute attribute = getElementAttribute(i_parent, i_name);
      if (null != attribute) {
         value = attribute.getValue();
      }
      return value;
   }

   /**
    * Removes one match at a time and reruns the lookup after each removal until nothing matches,
    * so each pass starts again from the beginning.
    */
   public static void removeChildren(final Element i_parent, final String i_name)
   {
      Element child;
      while (null != (child = getSingleChild(i_parent, i_name))) {
         i_parent.remove(child);
      }
   }

   public static void removeOptionalElement(final Element i_parent,
            final String i_name)
   {
      final Element child = getSingleChild(i_parent, i_name);
      if (null != child) {
         i_parent.remove(child);
      }
   }

   public static void removeElementAttribute(final Element i_parent,
            final String i_name)
   {
      i_parent.remove(getElementAttribute(i_parent, i_name));
   }

   /**
    * Walks from the last index down so that removals don't shift the indexes still to be visited.
    */
   public static void removeAllElementAttributes(final Element i_parent)
   {
      for (int index = i_parent.attributeCount() - 1; index >= 0; index--) {
         i_parent.remove(i_parent.attribute(index));
      }
   }

   public static void removeElement(final Element i_parent,
            final Element i_child)
   {
      assert(null != i_parent);
      assert(null != i_child);
      i_parent.remove(i_child);
   }

   /**
    * Adds a deep copy of i_source itself, with its own name and attributes, as the last child of
    * i_dest.
    */
   public static Element copyRootAndFullXml (final Element i_dest, final Element i_source)
   {
      i_dest.add(i_source.createCopy());
      return(i_dest);
   }
   
   /**
    * Copies only i_source's child elements, each as a deep copy appended to i_dest; its
    * attributes, text and other nodes are not copied.
    */
   public static Element copyXml(final Element i_dest, final Element i_source)
   {
      for(Iterator it = i_source.elementIterator(); it.hasNext();)
      {
         i_dest.add(((Element)it.next()).createCopy());
      }
      return i_dest;
   }

   /**
    * Attributes are cloned because each one already belongs to i_source and cannot be added to a
    * second element as it is.
    */
   public static Element copyFullXml(final Element o_dest, final Element i_source)
   {
      copyXml (o_dest, i_source);
      for(Iterator it = i_source.attributeIterator(); it.hasNext();)
      {
          o_dest.add((Attribute)((Attribute)it.next()).clone());
      }
      return o_dest;
   }
   
   /**
    * A null name counts as zero; otherwise only direct children with that name are counted.
    */
   public static int countElements(final Element i_parent, final String i_name)
   {
      if (null == i_name) {
         return(0);
      }
      return i_parent.elements(i_name).size();
   }

   public static void writeXmlDocument(final Element i_xml,
            final String i_fileName)
   {
      writeXmlDocument(i_xml.getDocument(), i_fileName, new OutputFormat());
   }

   public static void writeXmlDocument(final Element i_xml,
            final String i_fileName, final OutputFormat outputFormat)
   {
      writeXmlDocument(i_xml.getDocument(), i_fileName, outputFormat);
   }

   public static void writeXmlDocument(final Document i_xmlDocument,
            final String i_fileName)
   {
      writeXmlDocument(i_xmlDocument, i_fileName, new OutputFormat());
   }

   /**
    * I/O failures are logged and not rethrown, so the method returns normally even when nothing
    * was written.
    */
   public static void writeXmlDocument(final Document i_xmlDocument,
            final String i_fileName, final OutputFormat i_outputFormat)
   {
      try {
         File outfile = new File(i_fileName);
         if (!outfile.exists()) {
            outfile.createNewFile();
         }
         writeXmlDocument(i_xmlDocument, new FileOutputStream(outfile),
                  i_outputFormat);
      }
      catch (FileNotFoundException e) {
         LOGGER.warn("Error writing XML document", e);
      }
      catch (IOException e) {
         LOGGER.warn("Error writing XML document", e);
      }

   }

   public static void writeXmlDocument(final Element i_xml,
      final OutputStream o_stream)
   {
      writeXmlDocument(i_xml.getDocument(), o_stream, new OutputFormat());
   }

   public static void writeXmlDocument(final org.dom4j.Document i_xmlDocument,
      final OutputStream o_stream)
   {
      writeXmlDocument(i_xmlDocument, o_stream, new OutputFormat());
   }

   /**
    * Closing the writer also closes o_stream, so the stream cannot be used again after this call.
    */
   public static void writeXmlDocument(final org.dom4j.Document i_xmlDocument,
      final OutputStream o_stream, final OutputFormat i_outputFormat)
   {
      try
      {
         XMLWriter writer = new XMLWriter(o_stream, i_outputFormat);
         writer.write(i_xmlDocument);
         writer.close();
      } catch (UnsupportedEncodingException e) {
         LOGGER.warn("Error writing XML document", e);
      } catch (IOException e) {
         LOGGER.warn("Error writing XML document", e);
      }
   }
   
   /**
    * Only this file-based path uses the stylesheet cache, keyed by the absolute path; the
    * stylesheet file also goes through the document cache, and null is returned when it cannot be
    * loaded.
    */
   public static Element translateXslTemplate(final File i_templateFile, final Element i_data)
   {
      Element template = loadXmlDocument(i_templateFile);
      if ( null == template )
      {
         return null;
      }
      return translateXslTemplate(template, i_data, i_templateFile.getAbsolutePath());
   }

   public static Element translateXslTemplate(final String i_templateFileName, final Element i_data)
   {
      return translateXslTemplate(new File(i_templateFileName), i_data);
   }

   /**
    * A stylesheet from a stream has no cache name, so it is compiled on every call; a parse
    * failure is thrown as DocumentException.
    */
   public static Element translateXslTemplate(final InputStream i_stream, final Element i_data) throws DocumentException
   {
      return translateXslTemplate(loadXmlDocument(i_stream), i_data, null);
   }
   
   public static Element translateXslTemplate( final Element i_template, final Element i_data )
   {
      return translateXslTemplate(i_template, i_data, null);
   }
   
   /**
    * Rebuilds i_data under a fresh root of the same name, then compiles or fetches the Templates
    * and runs a new Transformer into a DocumentResult; a configuration or transform error is
    * logged and gives null.
    */
   private static Element translateXslTemplate( final Element i_template, final Element i_data, 
            final String i_cachedName )
   {
      Element result = null;
      Element inputData = newXmlDocument(i_data.getName());
      inputData.appendAttributes (i_data);  
      inputData.appendContent (i_data);

      try {
         Templates template = null;
         // Both a cache name and the flag are needed; the first call with a given name compiles
         // and stores the Templates, and later calls reuse them.
         if ( null != i_cachedName && g_enableCache )
         {
            template = (Templates)( g_templateCache.get (i_cachedName) );
            if ( null == template )
            {
               template = FACTORY.newTemplates (new DocumentSource( i_template.getDocument()) );
               g_templateCache.put (i_cachedName, template );
            }
         }
         else
         {
            template = FACTORY.newTemplates (new DocumentSource( i_template.getDocument()) );
         }
         // A Transformer is made for each call, since Templates may be shared but a single
         // Transformer must not be used from several threads at once.
         Transformer xformer = template.newTransformer();
         final Source data = new DocumentSource(inputData);
         DocumentResult resultDoc = new DocumentResult();
         xformer.transform(data, resultDoc);
         result = resultDoc.getDocument().getRootElement();
      } catch (TransformerConfigurationException e) {
         LOGGER.warn("Error executing XSL transform", e);
      } catch (TransformerException e) {
         LOGGER.warn("Error executing XSL transform", e);
      }
      return result;
   }

   //Misleading. This doesn't look recursively. Should be renamed to findFirstChildElement
   public static Element findFirstElement(String elemName, Element parent)
   {
      return parent.element(elemName);
   }
   
   //Misleading. This doesn't look recursively. Should be renamed to findAllChildElement
   public static Iterator getElementIterator(String elemName, Element parent)
   {
      return parent.elementIterator(elemName);
   }

   
   /**
    * Each of the three callbacks rethrows with only the message, so the line and column from the
    * parse exception are not carried over.
    */
   public static class SimpleErrorHandler implements ErrorHandler {
       
       public void warning(SAXParseException e) throws SAXException {
           throw new SAXException(e.getMessage());
       }
       
       public void error(SAXParseException e) throws SAXException {
           throw new SAXException(e.getMessage());
       }
       
       public void fatalError(SAXParseException e) throws SAXException {
           throw new SAXException(e.getMessage());
       }
       
   }
}
