/*
 * Loads skin definitions for each device family from a properties file into one static Properties
 * table, first at class initialization and again on each refresh call. The family getters all pass
 * a key prefix to getSkins, which reads numbered keys from that shared table. Each key becomes a
 * RemoteSkin, built either from a skin number or from a vendor and product id pair.
 */
package com.garnelix.harmony.common.remotedevice;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class gets the device properties from the file
 * "device.properties". This file basically has the details about the
 * device skins that can be shown in the device.
 *
 */
public class DeviceProperties
{
	public final static String CLIENT_PROPERTIES = "device.properties";
	private final static Logger LOGGER = Logger.getLogger(DeviceProperties.class);
	/**
	 * Shared by refresh and getSkins. Loading adds to it without clearing it, so keys from an
	 * earlier load stay unless the new source sets them again.
	 */
	private static Properties m_Props = new Properties();

	static
	{
		// Runs once when the class is first used, so the getters see loaded values without an
		// explicit refresh call.
		refresh();
	}

	/**
	 * Prefers a file on disk and reads the classpath resource only when no disk file was loaded.
	 */
	public static void refresh()
	{
		boolean shouldLoadInternalProperties = true;
		try {
			File propertiesFile = null;
			if (OSUtil.isMacOsx()) {
				File parentDirectory = new File(getJavaRoot());
				if (parentDirectory.exists()) {
					propertiesFile = new File(parentDirectory, CLIENT_PROPERTIES);    
				}
			}	   
			// On other systems, or when the Mac root folder does not exist, the bare name resolves
			// against the working directory.
			if (null == propertiesFile) {
				propertiesFile = new File(CLIENT_PROPERTIES);
			}
			if (propertiesFile.exists()) {
				FileInputStream fileStream = new FileInputStream(propertiesFile);
				if (null != fileStream) {
					m_Props.load(fileStream);
					shouldLoadInternalProperties = false;
				}
			}
		} catch (Exception ex) {
		}
		// Any exception above, such as an unreadable file, leaves this flag true, so loading falls
		// back to the classpath copy.
		if (shouldLoadInternalProperties) {
			// fall back to the copy bundled on the classpath
			InputStream is = DeviceProperties.class.getResourceAsStream("/" + CLIENT_PROPERTIES);
			if (is != null) {
				try {
					m_Props.load(is);
				} catch (IOException e) {
					LOGGER.error("Could not load application properties file", e);
				}
			}
		}
	}

	private DeviceProperties(){}

	public static List getIntrigueSkins()
	{
		return getSkins("Device.Intrigue");
	}

	public static List getEspressoSkins()
	{
		return getSkins("Device.Espresso");
	}

	public static List getMochaSkins()
	{
		return getSkins("Device.Mocha");
	}

	public static List getCappuccinoSkins()
	{
		return getSkins("Device.Cappuccino");
	}

	public static List getWhiskySkins()
	{
		return getSkins("Device.Whisky");
	}
	
	public static List getSugarSkins()
	{
		return getSkins("Device.Sugar");
	}

	public static List getCognacSkins()
	{
		return getSkins("Device.Cognac");
	}

	public static List getCognacNoZwaveSkins()
	{
		return getSkins("Device.Cognac.NoZwave");
	}
	
	public static List getGinSkins()
	{
		return getSkins("Device.Gin");
	}	

	/**
	 * Skin-number entries come first in the list, then vendor/product entries, each read from keys
	 * numbered from 1 upward.
	 */
	private static List getSkins(String base)
	{
		List skins = new ArrayList();
		String baseSkin = base + ".Skin";
		String skinNo = null;
		int index = 1;

		// Stops at the first missing or blank number, so Skin1, Skin2 and Skin4 yield only the
		// first two. A non-numeric value is logged and skipped, but the scan goes on.
		while((skinNo = m_Props.getProperty(baseSkin + index)) != null  && !skinNo.trim().equals(""))
		{
			try
			{
				skins.add(new RemoteSkin(Integer.parseInt(skinNo)));
			}
			catch(NumberFormatException e)
			{
				LOGGER.error("Incorrect format on " + baseSkin + index + " in " + CLIENT_PROPERTIES +".");
			}			
			index++;
		}
		
		index = 1;
		String baseProductId = base + ".ProductId";
		String baseVendorId = base + ".VendorId";
		String productId = null;
		String vendorId = null;
		// For example, Device.Gin.ProductId1=18 with Device.Gin.VendorId1=3 gives a RemoteSkin
		// with vendor 3, product 18 and skin id -1.
		while((productId = m_Props.getProperty(baseProductId + index)) != null && !productId.trim().equals(""))
		{
			if(((vendorId = m_Props.getProperty(baseVendorId + index)) != null &&	!vendorId.trim().equals("")))
			{
				try
				{
					skins.add(new RemoteSkin(parseInt(vendorId), parseInt(productId)));
				}
				catch(NumberFormatException e)
				{
					LOGGER.error("Incorrect format on " + baseSkin + index + " in " + CLIENT_PROPERTIES +".");
				}			
			
				index++;
			}
			else
			{
				// A product id with no matching non-blank vendor id ends the scan and returns what
				// was collected so far.
				return skins;
			}
		}
		
		return skins;
	}  	

  /**
   * On Mac, the application.package.root property plus the Resources/Java suffix, or else the
   * canonical working directory. Null if that lookup fails, and null on every other system.
   */
  public static String getJavaRoot() {
	  if (OSUtil.isMacOsx()) {
		  String javaroot = System.getProperty("application.package.root");
		  if (null != javaroot) {
			  javaroot += "/Contents/Resources/Java";
		  } else {
		      try{
		    	  javaroot = new File(".").getCanonicalPath();
		      }catch(IOException e){}
		  }
		  return javaroot;
	  }
	  return null;
  }
	
	/**
	 * Only a lowercase "0x" prefix goes to the hex parser; anything else must be decimal or
	 * Integer.parseInt throws NumberFormatException.
	 */
	private static int parseInt(String value)
	{
		// value could be a hex value.
		if(value.startsWith("0x"))
		{
			return ByteUtil.getIntFromHexString(value);
		}
		
		return Integer.parseInt(value);
	}
}
