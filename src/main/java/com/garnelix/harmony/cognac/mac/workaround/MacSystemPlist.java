/*
 * Base for reading a property list file from a fixed directory. load checks the file, parses it
 * with DomUtil, finds the top dict element and hands it to the subclass's parse, which fills
 * configMap. configMap is only as current as the last load.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.util.DomUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public abstract class MacSystemPlist
{
    protected String fileName;    
    protected String filePath;
    protected Map configMap;
    
    public MacSystemPlist(String path, String name)
    {
        fileName = name;
        filePath = path;
    }
    
    /**
     * Throws when the name or path is null, when the file is missing or not a regular file, or
     * when no dict child exists.
     */
    protected void load() throws Exception
    {
        if (fileName == null || filePath == null)
        {
            throw new Exception("Plist file not properly initialized: missing file name or path.");
        }
        File file = new File(filePath, fileName);
        if (file.exists() && file.isFile())
        {
            DomUtil.disableCache();
            Element document = DomUtil.loadXmlDocument(file);
            Element main = DomUtil.getSingleChild(document, "dict");
            if (main == null)
            {
                throw new Exception("Unknow format for file: " + fileName);
            }
            parse(main);
            DomUtil.enableCache();
        }
        else
        {
            throw new Exception("File [" + fileName + "] not found in " + filePath);
        }
    }
    
    protected abstract void parse(Element main) throws Exception;
    
    /**
     * Scans the children in order for the first whose text equals key, ignoring case, and returns
     * the next sibling. For <key>BSD Name</key><string>en5</string> it returns the string element.
     * It returns null when the key is absent or is the last child.
     */
    protected Element foundElement(Element parent, String key)
    {
        Element element = null;
        String text = null;
        boolean found = false;
        for (Iterator it = parent.elementIterator(); it.hasNext(); )
        {
            element = (Element) it.next();
            text = DomUtil.getText(element);
            if (key.equalsIgnoreCase(text))
            {
                found = true;
            }
            else if (found)
            {   
                // the element following the matching key
                return element;
            }
        }
        return null;
    }
}
