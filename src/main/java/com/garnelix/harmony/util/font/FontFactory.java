/*
 * Builds a cache of TrueType fonts found in the class-path resource directory "fonts" and hands
 * out sized, styled copies of them. The static initializer runs once when the class loads, parses
 * each .ttf file through loadTrueTypeFont(File) and fills g_fontMap. newFont only reads that
 * shared map: it derives a new Font from a cached entry or, when no entry matches, builds one from
 * the family name.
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

/**
 * Convinience class for managing fonts
 */
public class FontFactory
{
    private static final Logger LOGGER = Logger
            .getLogger(FontFactory.class);
    /**
     * Keys are family names, or full names for Bold and Roman variants; the map is written only
     * during class initialization and read by newFont.
     */
    private static final Map g_fontMap = new HashMap();
    static {
        // Loadup our font directory and setup a cache
        ClassLoader loader = FontFactory.class.getClassLoader();
        // This is null when no "fonts" resource is visible to the loader; the cache then stays
        // empty after a warning.
        URL fontUrl = loader.getResource("fonts");
        File fontFolder = null;
        if (null != fontUrl)
        {
            try
            {
                // toURI decodes escapes such as %20. File(URI) throws IllegalArgumentException for
                // a URI that is not a hierarchical file URI, such as a resource inside a jar, so
                // both catches fall back to the raw URL path.
                fontFolder = new File(fontUrl.toURI());
            }
            catch (URISyntaxException e)
            {
                fontFolder = new File(fontUrl.getPath());
            }
            catch (IllegalArgumentException e)
            {
                fontFolder = new File(fontUrl.getPath());
            }
        }
        // listFiles returns null when the path is not a readable directory, which leads to the
        // warning below and a loop that runs zero times.
        File[] ttfFiles = (null == fontFolder) ? null : fontFolder.listFiles(new FileSuffixFilter(".ttf"));
        if (null == ttfFiles)
        {
            LOGGER.warn("Unable to list custom fonts from resource 'fonts'");
            ttfFiles = new File[0];
        }
        for (int index = 0 ; index < ttfFiles.length ; index++)
        {
            Font currentFont = loadTrueTypeFont(ttfFiles[index]);
            if (currentFont == null)
            {
                continue;
            }

            // Bold and Roman variants are keyed by their full name, others by family name
            int overrideStyle = -1;

            // For example, "Foo Bold" is keyed as "Foo Bold" while "Foo Italic" is keyed by its
            // family "Foo"; only whether overrideStyle is still -1 decides the key.
            if (currentFont.getName().endsWith(" Bold"))
            {
                overrideStyle = Font.BOLD;
            }

            if (currentFont.getName().endsWith(" Roman"))
            {
                overrideStyle = Font.PLAIN;
            }

            if (overrideStyle == -1)
            {
                // A later file with an existing key replaces the earlier font, and listFiles gives
                // no fixed order, so which of two such files is kept can vary.
                g_fontMap.put(currentFont.getFamily(), currentFont);
            }
            else
            {
                g_fontMap.put(currentFont.getName(), currentFont);
            }
        }
    }

    /**
     * Get a new instance of a particular font
     *
     * @param  i_family    The font family identifier
     * @param  i_fullName  A full font identifier or null
     * @param  i_style     Font style
     * @param  i_pointSize Font size
     *
     * @return A new font
     */
    public static Font newFont(String i_family, String i_fullName, int i_style, int i_pointSize)
    {
        Font font = null;
        // A non-null full name wins, so callers pass a name such as "Foo Bold" to reach that
        // variant and pass null for family lookups.
        String key = (i_fullName == null) ? i_family : i_fullName;

        if (g_fontMap.containsKey(key))
        {
            // Get a new instance of our font, resizing it on the fly
            font = ((Font)g_fontMap.get(key)).deriveFont(i_style, i_pointSize);
        }
        else
        {
            font = new Font(i_family, i_style, i_pointSize);
        }

        return font;
    }

    /**
     * Parses a font from a class-path resource and only logs the outcome; the created Font is
     * neither returned nor cached.
     */
    private static void loadTrueTypeFont(ClassLoader i_loader, String i_resourceName)
    {
        try
        {
            InputStream stream = i_loader.getResourceAsStream(i_resourceName);
            if (null != stream)
            {
                LOGGER.info("Loading True-Type Font from file '" + i_resourceName + "'");
                Font.createFont(Font.TRUETYPE_FONT, stream);
                stream.close();
            }
            else
            {
                LOGGER.error("Unable to load font '" + i_resourceName + "'");
            }
        }
        catch (FontFormatException e)
        {
            // Non critical exception
            LOGGER.warn("Non-fatal error instantiating custom Font", e);
        }
        catch (IOException e)
        {
            // Non critical exception
            LOGGER.warn("Non-fatal error instantiating custom Font", e);
        }
    }

    /**
     * Returns the parsed font, or null after a warning when the file cannot be read or parsed; the
     * static initializer skips those nulls.
     */
    private static Font loadTrueTypeFont(File i_fontFile)
    {
        Font font = null;
        FileInputStream stream = null;

        try
        {
            LOGGER.info("Loading True-Type Font from file '" + i_fontFile.getAbsolutePath() + "'");
            stream = new FileInputStream(i_fontFile);
            font = Font.createFont(Font.TRUETYPE_FONT, stream);
        }
        catch (IllegalArgumentException e)
        {
            // Non critical exception
            LOGGER.warn("Non-fatal error instantiating custom Font", e);
        }
        catch (FontFormatException e)
        {
            // Non critical exception
            LOGGER.warn("Non-fatal error instantiating custom Font", e);
        }
        catch (IOException e)
        {
            // Non critical exception
            LOGGER.warn("Non-fatal error instantiating custom Font", e);
        }
        finally
        {
            // stream is null only if opening the file failed; a failure while closing is logged
            // rather than thrown.
            if (null != stream)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    // Non critical exception
                    LOGGER.warn("Non-fatal error instantiating custom Font", e);
                }
            }
        }

        return font;
    }
}
