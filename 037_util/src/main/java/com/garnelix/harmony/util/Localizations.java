package com.garnelix.harmony.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
    Utility function to make dealing with localizations easier.
 */
public class Localizations extends HashMap
{
    private static final long serialVersionUID = -1471326502550318258L;

    /**
    Pass in a name of a file and have it localized.
    If a locale specific file exists (for example actions.en.xml for
    actions.xml and the locale en) it is loaded as is, otherwise the base
    file is loaded and localized.

    @param i_localeId The locale requested
    @param i_fileName Source xml file you'd like to have localized
    @return the localized data
    */
    public static Element localizeXml(final String i_localeId,
        final String i_fileName)
    {
        Element data = null;
        // The names are equal only when no locale-specific file exists beside the base file, or
        // the name has no extension. In that case the base file is loaded and translated.
        if (i_fileName.equals(getLocalizedFileName(i_fileName,i_localeId)))
        {
            // should be non-translated file
            data = DomUtil.loadXmlDocument(new File(i_fileName));
            data = localizeXml(i_localeId, data);
        }
        else
        {
            data = loadLocalizedFile(i_fileName, i_localeId);
        }
        return data;
    }

    /**
        Localize a bit of xml
    */
    public static Element localizeXml(final String i_localeId,
        final Element i_data)
    {
        Element data = i_data;
        // "//" searches the whole document, so a Translations element anywhere triggers the
        // transform; otherwise the input is returned unchanged.
        if (null != data.selectSingleNode("//Translations"))
        {
            // The locale is added to the root before transforming, so it is part of the
            // stylesheet's input.
            DomUtil.addElementAttribute(data, "LocaleId", i_localeId); //$JL-I18N$
            // A locale-specific variant of the stylesheet is used when that file exists. A failed
            // transform yields null.
            data = DomUtil.translateXslTemplate(getLocalizedFileName("S:/Harmony/Data/Xsl/Utility/TranslateXml.xsl", i_localeId), data);
        }
        return data;
    }

    /**
        Loads the localized xml file.  Asserts if it cannot do the localize

    */
    public static Element loadLocalizedFile(final String i_fileName,
        final String i_localeId)
    {
        Element data = DomUtil.loadXmlDocument(new File(getLocalizedFileName(i_fileName, i_localeId))); //$JL-I18N$
        assert(null != data);
        return data;
    }

    /**
        Loads the localized xml file and transforms it via a translation file
        Asserts if the file cannot be loaded

    @param i_xslFileName @i_fileName is assumed to be previously translated via
    loadLocalizedFile, this just doing style transformations

    @return transormed xml data
    */
    public static Element loadConvertLocalizedFile(final String i_fileName,
        final String i_xslFileName, final String i_localeId)
    {
        assert(null != i_xslFileName) : "File name path is expected";
        Element data = DomUtil.loadXmlDocument(new File(getLocalizedFileName(i_fileName, i_localeId))); //$JL-I18N$
        assert(null != data);

        data = DomUtil.translateXslTemplate(getLocalizedFileName(i_xslFileName,i_localeId), data); //$JL-I18N$
        return data;
    }

    /*
        Internally reused
    */
    public static String getLocalizedFileName(final String i_fileName,
        final String i_localeId)
    {
        final int dot = i_fileName.lastIndexOf(".");
        String name = i_fileName;
        // The dot must come after the last path separator, so a dot in a directory name is
        // ignored. For example, "data/actions.xml" with "en" gives "data/actions.en.xml".
        if (dot > Math.max(i_fileName.lastIndexOf('/'), i_fileName.lastIndexOf('\\')))
        {
            name = new StringBuffer().append(i_fileName.substring(0,dot + 1)).append(i_localeId).append(i_fileName.substring(dot)).toString(); //$JL-I18N$
        }
        File file = new File(name);
        // Falls back to the base name when the localized file does not exist.
        if (!file.exists())
        {
            name = i_fileName;
        }
        return name;
    }
//------------------------------------------------------------------------------------------
    /*
        Internally reused
    */
    protected static String replaceParameters(final String i_input, final List i_parameters)
    {
        String result = i_input;
        int index = 1;
        for (final Iterator it = i_parameters.iterator(); it.hasNext(); index++)
        {
            final String value = (String) it.next();
            // "%1%" takes the first value, "%2%" the second, and so on. A value that itself
            // contains a later marker is replaced again. A null value throws NullPointerException.
            result = result.replace(new StringBuffer().append("%").append(index).append("%").toString(), value); //$JL-I18N$
        }
        return result;
    }
}
