/*
 * Reads the system NetworkInterfaces.plist and finds the interfaces whose device path mentions
 * belcarra. MacSystemPlist.load locates the top dict and calls parse, which fills configMap with
 * pairs mapping a BSD name to its IOPathMatch. getBecarraNic reloads the file on each call and
 * filters that map.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class MacNetworkInterfaceConfig extends MacSystemPlist
{
    private static final String DEFAULT_LOCATION = "/Library/Preferences/SystemConfiguration";
    private static final String DEFAULT_NAME = "NetworkInterfaces.plist";
    
    public MacNetworkInterfaceConfig()
    {   super(DEFAULT_LOCATION, DEFAULT_NAME);
    }

    /**
     * Expects the dict's key to read Interfaces and its array to hold one entry per interface.
     * Entries lacking either BSD Name or IOPathMatch are skipped, and a repeated BSD name keeps
     * the last path.
     */
    protected void parse(Element main) throws Exception
    {
        String key = DomUtil.getXmlValue(main, "key");
        if (!"Interfaces".equalsIgnoreCase(key))
        {
            throw new Exception("Unknow format for file: " + fileName);
        }    
        
        Element interfaces = DomUtil.getSingleChild(main, "array");
        if (interfaces == null)
        {
            throw new Exception("Unknow format for file: " + fileName);            
        }
        
        configMap = new HashMap();
        
        for (Iterator it = interfaces.elementIterator(); it.hasNext();)
        {
            Element nic = (Element) it.next();
            String name = null;
            String path = null;
            // foundElement returns the element after the key element, which is the value in plist
            // key/value order.
            Element value = foundElement(nic, "BSD Name");
            if (value != null)
            {
                name = value.getText();
                value = null;
            }
            value = foundElement(nic, "IOPathMatch");
            if (value != null)
            {
                path = value.getText();
                value = null;                
            }
            if (name != null && path != null)
            {
                System.out.println("Name: " + name);
                System.out.println("Path: " + path);                
                configMap.put(name, path);
            }
        }
    }
    
    public List getBecarraNic() throws Exception
    {
        load();
        
        List list = new ArrayList();
        String devicePath = null;
        String nic = null;
        for (Iterator it = configMap.keySet().iterator(); it.hasNext(); )
        {
            nic = (String) it.next();
            devicePath = (String) configMap.get(nic);
            // The test is a case-insensitive substring match, so Belcarra and BELCARRA both match.
            // The result order follows HashMap iteration, not the file.
            if (devicePath != null && devicePath.toLowerCase().indexOf("belcarra") > -1)
            {
                list.add(nic);
            }
        }
        return list;
    }
}
