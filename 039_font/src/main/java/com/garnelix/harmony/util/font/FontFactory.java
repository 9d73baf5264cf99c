/*
 * Loads custom TrueType fonts once, at class initialisation, from the .ttf files in a "fonts"
 * folder on the class path, and hands out sized, styled copies of them. newFont looks up the full
 * name, or else the family, and derives from a registered font. When no key matches, it falls back
 * to a plain AWT font.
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
    /** class logger */
	private static final Logger g_logger = Logger.getLogger(com.garnelix.harmony.util.font.FontFactory.class);
	/**
	 * Keys are a font's family, or its full name when that ends with " Bold" or " Roman". A later
	 * file with the same key replaces an earlier one.
	 */
	private static final Map g_fontMap = new HashMap(); // Map font family or full name to Font object

	static
	{
		// Use the Classloader that was used to load the class com.garnelix.harmony.util.font.FontFactory
		ClassLoader loader = com.garnelix.harmony.util.font.FontFactory.class.getClassLoader();
		URL fontUrl = loader.getResource("fonts");
		
		File[] ttfFiles = null;
		if (null != fontUrl)
		{
			try
			{
				// File(URI) throws IllegalArgumentException for a non-file URI, such as a folder
				// inside a jar. listFiles returns null for a path that is not a directory, so
				// either case leaves ttfFiles null.
				ttfFiles = new File(fontUrl.toURI()).listFiles(new FileSuffixFilter(".ttf"));
			}
			catch (URISyntaxException use)
			{
				g_logger.warn("Non-fatal error locating custom Font folder", use);
			}
			catch (IllegalArgumentException iae)
			{
				g_logger.warn("Non-fatal error locating custom Font folder", iae);
			}
		}
		if (null == ttfFiles)
		{
			// An empty array lets the loop run zero times.
			ttfFiles = new File[0];
		}
		for (int index = 0; index < ttfFiles.length; ++index)
		{
			Font currentFont = loadTrueTypeFont(ttfFiles[index]);
			if (null == currentFont)
			{
				// the font could not be loaded; the error has already been logged
				continue;
			}
			
			int overrideStyle = -1;
			if (currentFont.getName().endsWith(" Bold"))
			{
				 overrideStyle = Font.BOLD;
			}
			if (currentFont.getName().endsWith(" Roman"))
			{
				 overrideStyle = Font.PLAIN;
			}
			
			// Example: "Sans Bold" of family "Sans" is stored under "Sans Bold", so it does not
			// overwrite a font stored under the family "Sans".
			if (overrideStyle == -1)
			{
				g_fontMap.put(currentFont.getFamily(), currentFont);
			}
			else
			{
				g_fontMap.put(currentFont.getName(), currentFont);
			}
		}
	}

	public static Font newFont(String i_family, String i_fullName, int i_style, int i_pointSize)
	{
		Font font = null;
		String styleString = null;
        // A non-null full name wins even when it is not registered; the family is then passed to
        // the AWT constructor.
        String key = null != i_fullName ? i_fullName : i_family;
		if (g_fontMap.containsKey(key))
		{
			Font derivedFont = (Font)g_fontMap.get(key);
			// deriveFont returns a new Font and leaves the shared map entry as it was.
			font = derivedFont.deriveFont(i_style, i_pointSize);
		}
		else
		{
			font = new Font(i_family, i_style, i_pointSize);
		}
		
		return font;
	}
	
	private static void loadTrueTypeFont(ClassLoader i_loader, String i_resourceName)
	{
		try
		{
			InputStream stream = i_loader.getResourceAsStream(i_resourceName);
			
			if (null != stream)
			{
				g_logger.info("Loading True-Type Font from file '"+i_resourceName+"'");
				Font.createFont(java.awt.Font.TRUETYPE_FONT, stream);
				stream.close();
			}
			else
			{
				g_logger.error("Unable to load font '"+i_resourceName+"'");
			}
		}
		catch (FontFormatException ffe)
		{
			g_logger.warn("Non-fatal error instantiating custom Font", ffe);
		}
		catch (IOException ioe)
		{
			g_logger.warn("Non-fatal error instantiating custom Font", ioe);
		}
	}
	
	/**
	 * Logs any failure and returns null, which the static block skips. The finally block closes
	 * the stream either way.
	 */
	private static Font loadTrueTypeFont(File i_fontFile)
	{
		Font font = null;
		FileInputStream stream = null;
		
		try
		{
			g_logger.info("Loading True-Type Font from file '"+i_fontFile.getAbsolutePath()+"'");
			stream = new FileInputStream(i_fontFile);
			font = Font.createFont(java.awt.Font.TRUETYPE_FONT, stream);
		}
		catch (IllegalArgumentException iae)
		{
			g_logger.warn("Non-fatal error instantiating custom Font", iae);
		}
		catch (FontFormatException ffe)
		{
			g_logger.warn("Non-fatal error instantiating custom Font", ffe);
		}
		catch (IOException ioe)
		{
			g_logger.warn("Non-fatal error instantiating custom Font", ioe);
		}
		finally
		{
			if (null != stream)
			{
				try
				{
					stream.close();
				}
				catch (IOException ioe)
				{
					g_logger.warn("Non-fatal error instantiating custom Font", ioe);
				}
			}
		}
		
		return font;
	}
}
