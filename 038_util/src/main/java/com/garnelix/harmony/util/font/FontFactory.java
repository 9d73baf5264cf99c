package com.garnelix.harmony.util.font;

import com.garnelix.harmony.util.file.FileSuffixFilter;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Utility class hiding font construction details.
 */
public class FontFactory {
    private static final Logger g_logger = Logger.getLogger(FontFactory.class);

    /**
     * Flag to denote whether fonts have been created.
     */
    private static boolean g_createdFonts = false;

    /**
     * Creates a new font with the provided specification.
     * <p>
     * Note, on the first call this method loads the custom .ttf fonts from the 'fonts' resource folder.
     * 
     * @param i_family - the font family
     * @param i_style - the font style.
     * @param i_pointSize - the desired point size of the font.
     * @return a new Font instance with the desired specification.
     */
    public static Font newFont(String i_family, int i_style, int i_pointSize) {
        // The flag is set even when no fonts are found or loading fails, so loading is tried only
        // once.
        if (!g_createdFonts) {
            ClassLoader loader = FontFactory.class.getClassLoader();
            URL fontUrl = loader.getResource("fonts");
            File[] ttfFiles = null;
            if (null != fontUrl) {
                try {
                    // File(URI) throws IllegalArgumentException for a non-file URL, such as a
                    // folder inside a jar. That case is logged and treated as having no fonts.
                    ttfFiles = new File(fontUrl.toURI()).listFiles(new FileSuffixFilter(".ttf"));
                } catch (URISyntaxException e) {
                    g_logger.warn("Non-fatal error locating custom Font folder", e);
                } catch (IllegalArgumentException e) {
                    g_logger.warn("Non-fatal error locating custom Font folder", e);
                }
            }
            if (null == ttfFiles) {
                ttfFiles = new File[0];
            }
            for (int index = 0; index < ttfFiles.length; index++) {
                // The resource name is rebuilt from the file name so the font is read through the
                // class loader.
                String subPath = "fonts/" + ttfFiles[index].getName();
                loadTrueTypeFont(loader, subPath);
            }
            g_createdFonts = true;
        }
        // If the family is not available, AWT falls back to a default font rather than failing.
        Font font = new Font(i_family, i_style, i_pointSize);
        return font;
    }

    /**
     * Loads the true-type font from the designated resource.
     * @param i_loader - resource loader.
     * @param i_resourceName - resource name.
     */
    private static void loadTrueTypeFont(ClassLoader i_loader, String i_resourceName) {
        try {
            InputStream stream = i_loader.getResourceAsStream(i_resourceName);
            if (null != stream) {
                g_logger.info("Loading True-Type Font from file '" + i_resourceName + "'");
                Font created = Font.createFont(Font.TRUETYPE_FONT, stream);
                // Registering makes the family name usable by the Font constructor below.
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(created);
                stream.close();
            } else {
                g_logger.error("Unable to load font '" + i_resourceName + "'");
            }
        } catch (FontFormatException e) {
            g_logger.warn("Non-fatal error instantiating custom Font", e);
        } catch (IOException e) {
            g_logger.warn("Non-fatal error instantiating custom Font", e);
        }
    }
}
