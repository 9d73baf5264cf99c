/*
 * Finds locale-specific variants of data and stylesheet files by inserting a locale id before the
 * file extension, falling back to the plain name when no such file exists, and loads them through
 * DomUtil. XML that holds a Translations element anywhere is localized by tagging its root with
 * the locale and running a fixed translation stylesheet over it. It also replaces numbered %n%
 * placeholders for subclasses.
 */
package com.garnelix.harmony.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Extends HashMap, but every method shown is static and uses no map state.
 */
public class Localizations extends HashMap
{
   /**
    * Allow serialization
    */
   private static final long   serialVersionUID = -1471326502550318258L;
   
   /**
    * An unchanged name means no variant exists, so the base file is loaded and passed through the
    * Translations stylesheet; otherwise the localized file is returned as loaded, without that
    * step.
    */
   public static Element localizeXml (final String i_localeId, 
                                       final String i_fileName)
   {
      if( i_fileName.equals( getLocalizedFileName (i_fileName, i_localeId) ) )
      {
         // No localized file exists
         Element data = DomUtil.loadXmlDocument(new File (i_fileName) );
         return localizeXml (i_localeId, data);
      }
      else
         return loadLocalizedFile( i_fileName, i_localeId);
   }
   
   public static Element localizeXml (final String i_localeId, 
                                       final Element i_data)
   {
      // "//Translations" searches the whole document, and the LocaleId attribute is added to the
      // caller's element in place before the transform.
      if ( null != i_data.selectSingleNode ("//Translations") )
      {
         DomUtil.addElementAttribute(i_data, "LocaleId", i_localeId);
         return DomUtil.translateXslTemplate( 
            getLocalizedFileName("S:/Harmony/Data/Xsl/Utility/TranslateXml.xsl", i_localeId), 
            i_data);
      }
      else
         return i_data;
   }


   public static Element loadLocalizedFile ( final String i_fileName,
                                             final String i_localeId)
   {
         Element data = DomUtil.loadXmlDocument( new File( getLocalizedFileName(i_fileName, i_localeId) ));
         assert (null != data);
      return data;
   }
   
   public static Element loadConvertLocalizedFile (
                                             final String i_fileName,
                                             final String i_xslFileName,
                                             final String i_localeId)
   {
      assert (null != i_xslFileName) : "File name path is expected";
         Element data = DomUtil.loadXmlDocument( new File( getLocalizedFileName(i_fileName, i_localeId) ));
         assert (null != data);
         return DomUtil.translateXslTemplate (
            getLocalizedFileName(i_xslFileName, i_localeId), 
            data);
   }
   
   /**
    * For example ("Data/Menu.xml", "fr") gives "Data/Menu.fr.xml" when that file exists and
    * "Data/Menu.xml" otherwise; for "Data.v2/Menu" the last dot lies in a folder name, so nothing
    * is inserted.
    */
   public static String getLocalizedFileName ( final String i_fileName,
                                               final String i_localeId )
   {
      // the locale goes before the extension of the file name, not at a dot of a folder
      final int dot = i_fileName.lastIndexOf('.');
      String name = i_fileName;
      if ( dot > Math.max( i_fileName.lastIndexOf('/'), i_fileName.lastIndexOf('\\') ) )
         name = i_fileName.substring(0, dot + 1) +
            i_localeId + i_fileName.substring( dot );
      File file = new File (name);
      if ( !file.exists() )
         name = i_fileName;  // no change. localized file doesn't exist.
      
      return name;
   }
   
   /**
    * Replaces every %1% with the first list item, %2% with the second, and so on; items must be
    * Strings, and markers beyond the list size stay as they are, so "%1% of %2%" with ["3", "10"]
    * gives "3 of 10".
    */
   protected static String replaceParameters (final String i_input, final List i_parameters)
   {
      String result = i_input;

      int index = 1;
      for( Iterator iter = i_parameters.iterator(); iter.hasNext(); )
      {
         result = result.replace( "%" + index + "%", (String)iter.next());
         ++index;
      }
      return result;
   }

}
