/*
 * Loads every TrueType file from a "fonts" class-path folder once, when the class is first loaded,
 * and stores each in a shared map keyed by family name. newFont then serves styled, sized copies
 * from that map, or builds a platform font for any family not in it. The static initializer fills
 * the map before any call to newFont can read it.
 */
package com.garnelix.harmony.util.font;

import com.garnelix.harmony.util.file.FileSuffixFilter;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FontFactory
{

 private static final Logger g_logger = Logger.getLogger(FontFactory.class);

 private static final Map g_fontMap;

 static {
  g_fontMap = new HashMap();

  ClassLoader loader = FontFactory.class.getClassLoader();
  URL fontUrl = loader.getResource("fonts");

  File[] ttfFiles = null;
  // Only a "file" URL can be listed as a directory, so a folder packed inside a jar, or a missing
  // one (logged as null), yields no custom fonts.
  if (null != fontUrl && "file".equals(fontUrl.getProtocol())) {
   File fontFolder;
   try {
    // toURI decodes escapes such as %20; the raw URL path is the fallback when the URL is not a
    // valid file URI.
    fontFolder = new File(fontUrl.toURI());
   } catch (URISyntaxException e) {
    fontFolder = new File(fontUrl.getPath());
   } catch (IllegalArgumentException e) {
    fontFolder = new File(fontUrl.getPath());
   }
   // listFiles gives null when the path is not a readable directory, which the loop condition
   // below allows for.
   ttfFiles = fontFolder.listFiles( new FileSuffixFilter(".ttf"));
  } else {
   g_logger.warn("Custom font folder not available as a directory: " + fontUrl);
  }

  for(int index = 0; null != ttfFiles && index < ttfFiles.length; ++index) {
   Font currentFont = FontFactory.loadTrueTypeFont(ttfFiles[index]);
   if (null != currentFont) {
    // Two files with the same family name leave only the one listed later.
    g_fontMap.put(currentFont.getFamily(), currentFont);
   }
  }
 }

 public FontFactory()
 {
  super();
 }

 public static Font newFont(String i_family, int i_style, int i_pointSize)
 {
  Font font=null;

  if(g_fontMap.containsKey(i_family)) {
   // Fonts from createFont are 1 point in size, so deriveFont applies the style and size; for
   // example, BOLD with 12 gives a 12-point bold copy.
   font = ((Font)g_fontMap.get(i_family)).deriveFont(i_style, i_pointSize);
  } else {
   font = new Font(i_family, i_style, i_pointSize);
  }

  return font;
 }

 /* This method creates a TrueType Font from a class loader resource stream.
  * The created font is not kept.
  */
 @SuppressWarnings("unused")
private static void loadTrueTypeFont(ClassLoader i_loader, String i_resourceName)
 {
  try {
   InputStream stream = i_loader.getResourceAsStream(i_resourceName);

   if(null != stream)
   {
    g_logger.info("Loading True-Type Font from file '"+i_resourceName+"'");
    Font.createFont(Font.TRUETYPE_FONT, stream);
    stream.close();
   }
   else
   {
    g_logger.error("Unable to load font '"+i_resourceName+"'");
   }
  }
  catch (FontFormatException e)
  {
   g_logger.warn("Non-fatal error instantiating custom Font",e);
  }
  catch (IOException e)
  {
   g_logger.warn("Non-fatal error instantiating custom Font",e);
  }
 }

 /* This method loads a TrueType Font from a file.
  * Returns null if the font could not be loaded.
  */
 private static Font loadTrueTypeFont(File i_fontFile)
 {
  Font font=null;
  FileInputStream stream=null;

  try
  {
   g_logger.info("Loading True-Type Font from file '"+i_fontFile.getAbsolutePath()+"'");
   stream = new FileInputStream(i_fontFile);
   font = Font.createFont(Font.TRUETYPE_FONT, stream);
  }
  catch (IllegalArgumentException iae)
  {
   g_logger.warn("Non-fatal error instantiating custom Font",iae);
  }
  catch (FontFormatException ffe)
  {
   g_logger.warn("Non-fatal error instantiating custom Font",ffe);
  }
  catch (IOException ioe)
  {
   g_logger.warn("Non-fatal error instantiating custom Font",ioe);
  }
  finally {
   if(null != stream) {
    try
    {
     // Closing in the finally block releases the file handle whether or not parsing succeeded.
     stream.close();
    }
    catch (IOException ioe)
    {
     g_logger.warn("Non-fatal error instantiating custom Font",ioe);
    }
   }
  }
  return font;
 }


}
