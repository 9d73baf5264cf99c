package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.IUnit;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The object of this clas is to determine the skin id based on the usb type or
 * the file type.
 */
public class SkinDetector {
	
	private static final Logger LOGGER = Logger.getLogger(SkinDetector.class);

	/**
	 * Get whole skin information from the file.
	 * 
	 * @param i_FileConverter
	 *            the FileConverter
	 * @param i_Filename
	 *            the file name
	 * @return a Skin
	 * @throws IOException
	 */
	public Skin getSkin(FileConverter i_FileConverter, String i_Filename)
			throws IOException {
		// Matching on the extension ignores case. "hfw" and "hcu" take the same path, and "hol" is
		// never opened but always maps to the "logitech" skin. Any other extension throws
		// IOException, so this method never returns for an unsupported type.
		Skin fileSkin = null;
		String extension = i_FileConverter.getExtensionFromFile(i_Filename);
		if (extension.equalsIgnoreCase("EZHex")) {
			fileSkin = findSkin(i_FileConverter.convertToEZHex(i_Filename));
		} else if (extension.equalsIgnoreCase("EZUp")
				|| extension.equalsIgnoreCase("EZUpgrade")) {
			fileSkin = findSkin(i_FileConverter.convertToEZUpgrade(i_Filename));
		} else if (extension.equalsIgnoreCase("EZTut")
				|| extension.equalsIgnoreCase("EZTutor")) {
			fileSkin = findSkin(i_FileConverter.convertToEZTut(i_Filename));
		} else if (extension.equalsIgnoreCase("hfw")) {
			fileSkin = findSkin(i_FileConverter
					.convertToConfigFile(i_Filename));
		} else if (extension.equalsIgnoreCase("hcu")) {
			fileSkin = findSkin(i_FileConverter
			 		.convertToConfigFile(i_Filename));
		} else if (extension.equalsIgnoreCase("hol")) {
			fileSkin = new Skin( "logitech" );
		} else {
			throw new IOException(" File :" + i_Filename
					+ " is not supported.");
		}

		return fileSkin;
	}

	/**
	 * Check whether the file contains skin id
	 * 
	 * @param i_Filename
	 *            the file name
	 * @return true if file contains skin id.
	 * @throws IOException
	 *             if the file is not found or the file is invalid.
	 */
	public boolean skinIdIncluded(String i_Filename) throws IOException {

		FileConverter i_FileConverter = new FileConverter();

		String extension = i_FileConverter.getExtensionFromFile(i_Filename);
		// -1 is the same "no skin" value that every getSkinNo overload returns when the skin
		// element is absent.
		int skinNo = -1;
		if (extension.equalsIgnoreCase("EZHex")) {
			skinNo = getSkinNo(i_FileConverter.convertToEZHex(i_Filename));
		} else if (extension.equalsIgnoreCase("EZUp")
				|| extension.equalsIgnoreCase("EZUpgrade")) {
			skinNo = getSkinNo(i_FileConverter.convertToEZUpgrade(i_Filename));
		} else if (extension.equalsIgnoreCase("EZTut")
				|| extension.equalsIgnoreCase("EZTutor")) {
			skinNo = getSkinNo(i_FileConverter.convertToEZTut(i_Filename));
		} else if (extension.equalsIgnoreCase("hfw")) {
			skinNo = getSkinNo(i_FileConverter.convertToConfigFile(i_Filename));
		} else if (extension.equalsIgnoreCase("hcu")) {
			skinNo = getSkinNo(i_FileConverter.convertToConfigFile(i_Filename));
		}
			else {
			// any other file type counts as carrying a skin id
			skinNo = 0;
		}
		// Only -1 means absent, so a skin number of 0 read from a file still counts as included.
		return skinNo != -1;
	}

	/**
	 * Find the skin supported by the unit. This method will iterate all
	 * the skins. For every skin, for each of its USB type(s), we will filter
	 * out skins. If any skin supports the unit, we concider the skin is in
	 * service list.
	 * 
	 * @param unit
	 *            the unit, may be null.
	 * @return the Skin, or null if unit is null.
	 */
	public Skin findSkin( IUnit unit ) {
		if ( unit == null) {
			return null;
		}
		List supportedSkins = new ArrayList();

		ISkinService skinService = (ISkinService) ServiceManager.getInstance( )
				.getService( ISkinService.class );
		List skins = skinService.getAllSkins( );
		// Each skin is added once, on its first USB type whose product and vendor ids both equal
		// the unit's. The final pick passes no config, so with several matches the first listed
		// skin wins and with none the result is null.
		for ( Iterator it = skins.iterator( ); it.hasNext( ); ) {
			Skin skin = (Skin) it.next( );
			IMessageTranslatorService messageService = skinService
					.getMessageTranslatorService( skin );
			for ( Iterator it2 = messageService.getUSBTypes( ).iterator( ); it2
					.hasNext( ); ) {
				UsbType usbType = (UsbType) it2.next( );
				if ( usbType.getProductId( ) == unit.getProductID( )
						&& usbType.getVendorId( ) == unit.getVendorID( ) ) {
					supportedSkins.add( skin );
					break;
				}
			}
		}

		// we need to find only one Skin from the collection.
		return findSupportedSkin( null, supportedSkins );
	}

	/**
	 * List all the skins supported by the Unit. This method will iterate all
	 * the skins. For every skin, it will check whether it contain the skin no.
	 * If yes, this is a supported skin. If no, continue.
	 * 
	 * @param remoteSkinNo
	 *            the skin number
	 * @return a list of Skin objects, or null for skin no -1.
	 */
	public List findSkin(int remoteSkinNo) {

		// This returns null rather than an empty list, and findSupportedSkin treats null as zero
		// candidates.
		if (remoteSkinNo == -1) {
			return null;
		}

		RemoteSkin remoteSkin = new RemoteSkin(remoteSkinNo);

		List supportedSkins = new ArrayList();

		ISkinService skinService = (ISkinService) ServiceManager.getInstance( )
				.getService( ISkinService.class );

		List skins = skinService.getAllSkins( );

		for ( Iterator iter = skins.iterator( ); iter.hasNext( ); ) {
			Skin skin = (Skin) iter.next( );
			IMessageTranslatorService messageService = skinService
					.getMessageTranslatorService( skin );
			for ( Iterator iterSkins = messageService.getSkins( ).iterator( ); iterSkins
					.hasNext( ); ) {
				RemoteSkin serviceSkin = (RemoteSkin) iterSkins.next( );
				// The break keeps a skin from being added twice when it lists the same number more
				// than once.
				if ( serviceSkin.equals( remoteSkin ) ) {
					supportedSkins.add( skin );
					break;
				}
			}
		}

		return supportedSkins;
	}

	/**
	 * Get the skin no in the ezhex file. The skin no is usually embeded in the
	 * "USERMESSAGES" element. Find the USERMESSAGE with type "DoNothing". If
	 * none is found, try to get the skin no in the config xml.
	 * 
	 * @param file
	 *            a EZHex object.
	 * @return the skin no.if cannot be found, return invalid skin no.
	 */
	public int getSkinNo(EZHex file) {
		HarmonyConfigXml configXml = file.getConfigXml();
		if (configXml != null) {
			Element data = configXml.getXML();

			if (data != null) {
				Element userMessages = DomUtil.getSingleChild(data,
						"USERMESSAGES");
				if (userMessages != null) {
					// Only the first "DoNothing" message that has VERSIONS/VERSION decides; a
					// "DoNothing" without them is skipped and the search goes on. If none
					// qualifies, the INTENDED/VERSION/SKIN path of the same config xml is used
					// instead.
					for (Iterator it = userMessages.elementIterator("USERMESSAGE");it.hasNext(); ) {
						Element userMessage = (Element) it.next();
						String type = DomUtil.getXmlValue(userMessage, "TYPE", "");
						if ("DoNothing".equals(type)) {
							Element versions = DomUtil.getSingleChild(userMessage, "VERSIONS");
							if (versions != null) {
								Element version = DomUtil.getSingleChild(versions, "VERSION");
								if (version != null) {
									String skinNo = DomUtil.getXmlValue(version, "SKIN", "-1");
									// Integer.parseInt throws NumberFormatException for
									// non-numeric SKIN text, and it is not caught here.
									return Integer.parseInt(skinNo);
								}
							}
						}
					}
				}
			}
		}
		return getSkinNo(configXml);
	}

	/**
	 * This uses the upper-case INTENDED/VERSION/SKIN path. The HarmonyConfigFile overload below
	 * reads mixed-case Intended/Skin with no VERSION level.
	 */
	protected int getSkinNo(HarmonyConfigXml configXml) {
		if (configXml != null) {
			Element data = configXml.getXML();
			if (data != null) {
				Element intended = DomUtil.getSingleChild(data, "INTENDED");
				if (intended != null) {
					Element version = DomUtil.getSingleChild(intended, "VERSION");
					if (version != null) {
						String skinNo = DomUtil.getXmlValue(version, "SKIN", "-1");
						return Integer.parseInt(skinNo);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Get teh skin no from the ezupgrade file
	 * 
	 * @param file
	 *            obejct
	 * @return the skin no
	 */
	public int getSkinNo(EZUpgrade file) {
		return getSkinNo(file.getConfigXml());
	}

	/**
	 * Get the skin no from the eztut file
	 * 
	 * @param file
	 *            obejct
	 * @return the skin no
	 */
	public int getSkinNo(EZTut file) {
		return getSkinNo(file.getConfigXml());
	}

	/**
	 * Get the skin for the hfw file
	 * 
	 * @param harmonyConfigFile
	 *            the HarmonyConfigFile object
	 * @return the skin no.
	 */
	public int getSkinNo(HarmonyConfigFile harmonyConfigFile) {
		Element data = harmonyConfigFile.getXml();
		if (data != null) {
			Element intended = DomUtil.getSingleChild(data, "Intended");
			if (intended != null) {
				String skinNo = DomUtil.getXmlValue(intended, "Skin", "-1");
				return Integer.parseInt(skinNo);
			}
		}
		return -1;
	}

	/**
	 * Find skin from the EZUpgrade file.
	 * 
	 * @param file
	 *            file
	 * @return the skin
	 */
	public Skin findSkin(EZUpgrade file) {
		int fileSkinNo = getSkinNo(file);
		List skins = findSkin(fileSkinNo);
		// The file's skin number narrows the candidates. The config xml is only consulted when no
		// skin or several skins remain.
		return findSupportedSkin(file.getConfigXml(), skins);
	}

	/**
	 * Find skin from the EZHex file.
	 * 
	 * @param file
	 *            file
	 * @return the skin
	 */
	public Skin findSkin(EZHex file) {
		int fileSkinNo = getSkinNo(file);
		List skins = findSkin(fileSkinNo);
		return findSupportedSkin(file.getConfigXml(), skins);
	}

	/**
	 * Find skin from the EZTut file.
	 * 
	 * @param file
	 *            object
	 * @return the skin
	 */
	public Skin findSkin(EZTut file) {
		int fileSkinNo = getSkinNo(file);
		List skins = findSkin(fileSkinNo);
		return findSupportedSkin(file.getConfigXml(), skins);
	}

	/**
	 * Find Skin from the hfw file
	 * 
	 * @param configFile
	 *            object
	 * @return The skin
	 */
	public Skin findSkin(HarmonyConfigFile configFile) {
		int fileSkinNo = getSkinNo(configFile);
		List skins = findSkin(fileSkinNo);
		return findSupportedSkin(configFile.getConfigXml(), skins);
	}
	

	/**
	 * The match relies on skins.contains, that is Skin.equals on a freshly built Skin. A
	 * "logitech" vendor falls back to "logicool" when only that one is installed; otherwise this
	 * returns null.
	 */
	private Skin findSkinFromCookie( HarmonyConfigXml configXml, List skins )
	{
		String vendorId = getVendorSkin( configXml );

		Skin skinDesired = new Skin( vendorId );
		if ( skins.contains( skinDesired ) )
		{
			return skinDesired;
		}

		if ( "logitech".equals( vendorId ) )
		{
			skinDesired = new Skin( "logicool" );
			if ( skins.contains( skinDesired ) )
			{
				return skinDesired;
			}
		}

		return null;
	}	

	/**
	 * The SERVER prefixes are checked first, after lower-casing, because indexOf == 0 is a
	 * starts-with test. The Cookie header is read only when no prefix matches, and the generic
	 * skin name is returned when nothing matches.
	 */
	protected String getVendorSkin(HarmonyConfigXml configXml) {
		if (configXml != null) {
			Element postOptions = configXml.getPostOptions();
			if (postOptions != null) {
				String server = DomUtil.getXmlValue(postOptions, "SERVER", "").toLowerCase();
				if (server.indexOf("console.vendor-portal.example") == 0) {
					return "rma";
				}
				if (server.indexOf("support.vendor-portal.example") == 0) {
					return "rma";
				}
				if (server.indexOf("partners.vendor-portal.example") == 0) {
					return "logitech";
				}
				
				Element headers = DomUtil.getSingleChild(postOptions, "HEADERS");
				if (headers != null) {
					for (Iterator it = headers.elementIterator("HEADER"); it.hasNext(); ) {
						Element header = (Element)it.next();
						String key = DomUtil.getXmlValue(header, "KEY", "");
						if ("Cookie".equals(key)) {
							String value = DomUtil.getXmlValue(header, "VALUE", "" );
							// The search for "SKIN" is case-sensitive and uses only its first
							// occurrence. The value runs from the next '=' to the next ';' and is
							// not trimmed. For example, "a=1; SKIN=Mocha; b=2" gives "Mocha", then
							// "mocha", then "logitech".
							int index = value.indexOf( "SKIN" );
							if ( index > -1 ) {
								int equalsIndex = value.indexOf( "=", index );
								if ( equalsIndex > -1 ) {
									value = value.substring( equalsIndex + 1 );
									int semiColonIndex = value.indexOf( ";" );
									if ( semiColonIndex > -1 ) {
										value = value.substring( 0, semiColonIndex );
									}
									String skin = value.toLowerCase( );
									if ( skin.equals( "harmony" ) || skin.equals( "mocha" ) ) {
										skin = "logitech";
									} else if ( skin.equals( "godzilla" ) ) {
										skin = "monster";
									}
									return skin;
								}
							} // end of - found the SKIN
						} // end of - found the Cookie header
					} // end of - looping through the headers.
				} // end of - found the headers.
			} // end of - found the postOptions.
		} // end of - found the configXml.
		
		return Skin.GENERIC_SKIN.getSkinName( );
	}

	/**
	 * Zero candidates means the cookie is matched against every installed skin, and the result may
	 * be null. Several candidates means the cookie chooses among them, falling back to the first.
	 * Exactly one candidate is returned without reading the config.
	 */
	private Skin findSupportedSkin(HarmonyConfigXml i_ConfigXml, List i_Skins) {
		
		Skin skinDesired;
		
		final int numberSupportedSkin = 
				i_Skins == null ? 0 : i_Skins.size( ) ;
			
		
			
		if (numberSupportedSkin == 0) {
			LOGGER.error("no skin is specified this device. Forgot to installed??");

			ISkinService skinService = (ISkinService) ServiceManager.getInstance( )
					.getService( ISkinService.class );
			List skins = skinService.getAllSkins( );
			
			skinDesired = null;

			if ( i_ConfigXml != null )
			{
				skinDesired = findSkinFromCookie( i_ConfigXml, skins );
			}		
					
			return skinDesired;
		} else if (numberSupportedSkin > 1 ) {
			
			skinDesired = null;

			if ( i_ConfigXml != null )
			{
				skinDesired = findSkinFromCookie( i_ConfigXml, i_Skins );
			}					
			
			if ( skinDesired == null )
			{
				LOGGER.error( "The unit has been supported by multiple skins. Use the first sorted " );
				
				// "First" means the order of the list passed in.
				skinDesired = (Skin) i_Skins.get(0);
			}
		} else {
			skinDesired = (Skin) i_Skins.get(0);
		}
		return skinDesired;
	}
}
