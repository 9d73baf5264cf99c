/*
 * Reads the system NetworkInterfaces.plist and maps each interface's BSD name to its IOPathMatch
 * string. getBecarraNic calls the inherited load, which runs parse to rebuild configMap. It then
 * returns the first name whose path contains "belcarra" in any letter case.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.util.DomUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

public class MacNetworkInterfaceConfig extends MacSystemPlist {
	
	private static final String DEFAULT_LOCATION = 
		"/Library/Preferences/SystemConfiguration";
	private static final String DEFAULT_NAME = 
		"NetworkInterfaces.plist";
	
	public MacNetworkInterfaceConfig(){
		super(DEFAULT_LOCATION, DEFAULT_NAME);
	}

	/**
	 * Requires the top dict's key to read Interfaces, ignoring case, and requires an array child.
	 * Otherwise it throws and configMap is left as it was.
	 */
	protected void parse(Element main)
			throws Exception {
		//validate first, expect: key - Interfaces, array - NICs
		String key = DomUtil.getXmlValue(main, "key");
		if(! "Interfaces".equalsIgnoreCase(key)){
			throw new Exception("Unknow format for file: " + fileName);
		}
		Element interfaces = DomUtil.getSingleChild(main, "array");
		if(interfaces == null){
			throw new Exception("Unknow format for file: " + fileName);
		}
		//parse interafces
		configMap = new HashMap();
		Iterator it = interfaces.elementIterator();
		Element nic = null;
		String name = null;
		String path = null;
		Element value = null;
		while(it.hasNext()){
			nic = (Element) it.next();
			name = null;
			path = null;
			//1, get BSD name
			value = foundElement(nic, "BSD Name");
			if(value != null)
			{
				name = value.getText();
				value = null;
			}
			//2, get IO path
			value = foundElement(nic, "IOPathMatch");
			if(value != null){
				path = value.getText();
				value = null;
			}
			//NIC infomation
			if(name != null && path != null){
				System.out.println("Name: " + name);
				System.out.println("Path: " + path);
				configMap.put(name, path);
			}
		}
	}
	
	
	
	public String getBecarraNic()
			throws Exception{
		load();
		String nic = null;
		String devicePath = null;
		// HashMap iteration order is unspecified, so if several paths match, any one of their
		// names may be returned.
		Iterator it = configMap.keySet().iterator();
		while(it.hasNext()){
			nic = (String) it.next();
			devicePath = (String) configMap.get(nic);
			if(devicePath != null 
					&& devicePath.toLowerCase().indexOf("belcarra") > -1){
				return nic;
			}
		}
		// Null means no path matched. Both callers in the configurator then report the interface
		// as absent.
		return null;
	}
}
